package com.rallalin.ireappro.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesCategorySummary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import app.ui.AppDatabase;
import chart.ChartView;

/**
 * Reports computed from sales that the app's own DAOs saved, through the report screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    private AppDatabase db;

    private Article article(String code, String categoryName, double price, double cost) {
        Category category = new Category();
        category.setName(categoryName);
        db.paymentDao.insert(category);
        Article article = new Article();
        article.setItemCode(code);
        article.setDescription("Item " + code);
        article.setCategory(db.paymentDao.findByName(categoryName));
        article.setNormalPrice(price);
        article.setCost(cost);
        article.setCurrency("IDR");
        db.categoryDao.insert(article);
        return db.categoryDao.findByItemCode(code);
    }

    private void sell(Article article, double quantity) throws Exception {
        Sales sales = new Sales();
        sales.setDocDate(new Date());
        sales.setType("SALES");
        sales.setNote("");
        sales.setCreateBy("cashier@example.com");
        sales.addLine(article, quantity, article.getNormalPrice(), 0, "");
        sales.recalculate();
        Payment payment = new Payment();
        payment.setAmount(sales.getTotalAmount());
        payment.setPaid(sales.getTotalAmount());
        sales.setPayment(payment);
        db.transferOutDao.addSales(sales, null, null);
    }

    @Before
    public void setUp() throws Exception {
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.dropAllTables();
        sell(article("A1", "Drinks", 10, 6), 2);
        sell(article("B1", "Food", 25, 15), 1);
    }

    @Test
    public void salesByCategoryListsEachCategoryWithItsChart() {
        ReportSalesByCategory form = Robolectric.buildActivity(ReportSalesByCategory.class).setup().get();
        form.findViewById(R.id.button_salesbycategory_view_report).performClick();
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ReportSalesByCategoryResult.class.getName(), next.getComponent().getClassName());

        ReportSalesByCategoryResult result = Robolectric.buildActivity(ReportSalesByCategoryResult.class, next).setup().get();
        ListAdapter rows = result.getListAdapter();
        assertEquals(2, rows.getCount());
        SalesCategorySummary drinks = (SalesCategorySummary) rows.getItem(0);
        assertEquals("Drinks", drinks.getName());
        assertEquals(20, drinks.getAmount(), 0.001);
        assertEquals(25, ((SalesCategorySummary) rows.getItem(1)).getAmount(), 0.001);
        LinearLayout chart = result.findViewById(R.id.report_salesbycategory_chart);
        assertEquals(ChartView.class, chart.getChildAt(0).getClass());

        shadowOf(result).clickMenuItem(R.id.action_report_bycategory_email);
        Intent share = shadowOf(result).getNextStartedActivity();
        assertNotNull(share);
    }

    @Test
    public void salesByCategoryRefusesAnUnreadableDate() {
        ReportSalesByCategory form = Robolectric.buildActivity(ReportSalesByCategory.class).setup().get();
        EditText from = form.findViewById(R.id.form_salesbycategory_from_date);
        from.setText("");
        form.findViewById(R.id.button_salesbycategory_view_report).performClick();
        assertNotNull(from.getError());
        assertNull(shadowOf(form).getNextStartedActivity());
    }
}
