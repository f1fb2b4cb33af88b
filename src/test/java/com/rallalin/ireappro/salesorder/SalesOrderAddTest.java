/*
 * Exercises SalesOrderAddActivity against the logged-in test database, mostly in landscape.
 * orderForm() puts two Drinks articles and a fresh draft order on the application, opens the form
 * and taps articles on its first category page. Each test then sets or leaves out a customer,
 * applies a discount and voids, or changes the customer. Results are read from the application's
 * current order or from the saved rows.
 */
package com.rallalin.ireappro.salesorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.SalesOrder;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.Date;
import java.util.List;

/**
 * A sales order taken on the order form: articles tapped on their category pages, saved for the
 * customer; without a customer the form refuses.
 */
@Config(qualifiers = "land")
public class SalesOrderAddTest extends LoggedInTest {

    private SalesOrderAddActivity orderForm() {
        // A1 costs 10 and A2 costs 4. Tapping A1, A2, A1 makes two lines: 2 * 10 + 1 * 4 = 24.
        article("A1", "Drinks", 10, 0, 0);
        article("A2", "Drinks", 4, 0, 0);
        SalesOrder order = new SalesOrder();
        order.setType("SALES");
        order.setCreateTime(new Date());
        order.setDocDate(new Date());
        order.setDocNum("O-draft");
        app.setCurrentSalesOrder(order);
        SalesOrderAddActivity form = open(SalesOrderAddActivity.class, null);
        ViewPager pager = form.findViewById(R.id.pager);
        // instantiateItem hands back the page view itself; page 0 is the Drinks category.
        GridView drinks = (GridView) pager.getAdapter().instantiateItem(pager, 0);
        drinks.performItemClick(null, 0, 0);
        drinks.performItemClick(null, 1, 1);
        drinks.performItemClick(null, 0, 0);
        return form;
    }

    @Test
    public void anOrderOfTappedArticlesIsSavedForItsCustomer() {
        db.documentCounterDao.database.execSQL("INSERT INTO PARTNER (id, email, name, type, store_id) VALUES (1, 'a@example.com', 'Apotek Sehat', 'CUSTOMER', 1)");
        SalesOrderAddActivity form = orderForm();
        app.getCurrentSalesOrder().setPartner(db.partnerDao.findPartnerById(1));
        // a save within 2 s of boot counts as a double tap
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        form.findViewById(R.id.button_confirm).performClick();

        // Exactly one order is saved today; it is reloaded by id for its lines.
        List<SalesOrder> saved = db.salesOrderDao.findByDatePaged(new Date(), 20, 0, true, false);
        assertEquals(1, saved.size());
        SalesOrder order = db.salesOrderDao.findById(saved.get(0).getId());
        assertEquals(2, order.getLines().size());
        // Two lines totalling 24: the repeated A1 tap raised its quantity rather than adding a
        // line.
        assertEquals(24, order.getTotalAmount(), 0.001);
        assertTrue(form.isFinishing());
    }

    @Test
    public void anOrderWithoutCustomerIsRefused() {
        SalesOrderAddActivity form = orderForm();
        form.findViewById(R.id.button_confirm).performClick();
        // Without a customer the form shows a toast and saves nothing.
        assertEquals(app.getString(R.string.msg_customer_not_null), ShadowToast.getTextOfLatestToast());
        assertTrue(db.salesOrderDao.findByDatePaged(new Date(), 20, 0, true, false).isEmpty());
    }

    /** A 50 % total discount, then the order voided: an article tapped afterwards is not discounted. */
    @Test
    public void aVoidedOrderGivesNewArticlesNoTotalDiscount() {
        // Action 612 is created and granted to role 3; the test needs it to reach the discount
        // dialog.
        db.documentCounterDao.database.execSQL("INSERT INTO ACTION (id, name) VALUES (612, 'a612')");
        db.documentCounterDao.database.execSQL("INSERT INTO ROLEACTION (role_id, action_id) VALUES (3, 612)");
        SalesOrderAddActivity form = orderForm();
        form.findViewById(R.id.btnDisc).performClick();
        Dialog discount = ShadowDialog.getLatestDialog();
        ((EditText) discount.findViewById(R.id.form_discount_percent)).setText("50");
        discount.findViewById(R.id.form_discount_button_save).performClick();
        // 50 % off 24 leaves 12.
        assertEquals(12, app.getCurrentSalesOrder().getTotalAmount(), 0.001);
        form.findViewById(R.id.button_sales_add_void).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = form.findViewById(R.id.pager);
        ((GridView) pager.getAdapter().instantiateItem(pager, 0)).performItemClick(null, 0, 0);
        // A single A1 tap now totals 10, not 5, so the total discount went with the voided order.
        assertEquals(10, app.getCurrentSalesOrder().getTotalAmount(), 0.001);
    }

    /** A price-list line of 3 with a tier of 1 off a unit, the customer changed to one without the list: 1 off each unit. */
    @Test
    @Config(qualifiers = "port")
    public void aCustomerLeavingThePriceListKeepsTheTierOnEachUnit() {
        SQLiteDatabase sql = db.documentCounterDao.database;
        Article a1 = article("A1", "Drinks", 10, 0, 0);
        sql.execSQL("INSERT INTO PRICELIST (id, name, create_time, update_time) VALUES (1, 'Members', '2024-01-01 00:00:00', '2024-01-01 00:00:00')");
        sql.execSQL("INSERT INTO PARTNER (id, email, name, type, store_id) VALUES (2, 'b@example.com', 'Toko Baru', 'CUSTOMER', 1)");
        // A quantity-discount header for A1, valid from 2000 to 2099, with version 4.
        sql.execSQL("INSERT INTO DISCOUNTBYQTY (id, article_id, update_time, start_date, stop_date, version) SELECT 1, id, '2024-01-01 00:00:00', '2000-01-01', '2099-12-31', 4 FROM ARTICLE WHERE itemcode = 'A1'");
        // Its single tier starts at quantity 1 and takes 1 off each unit, with no percentage.
        sql.execSQL("INSERT INTO DISCOUNTBYQTYLINE (header_id, line_no, min_qty, discount_percentage, discount_amount) VALUES (1, 1, 1, 0, 1)");
        SalesOrder order = new SalesOrder();
        order.setCreateTime(new Date());
        order.setDocDate(new Date());
        order.setDocNum("O-draft");
        // Three A1 at 8 under price list 1.
        order.addLine(a1, 3, 8, "", 0, db.priceListDao.findById(1), 0, 0);
        app.setCurrentSalesOrder(order);
        SalesOrderAddActivity form = open(SalesOrderAddActivity.class, null);
        // The form's fragment receives a customer pick of id 2, as if it came back from the
        // chooser with request code 1.
        form.getFragmentManager().findFragmentById(R.id.container).onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("id", 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tier still applies per unit: 3 * 1 = 3 off. The price goes back to 10, so 3 * 10 - 3
        // = 27.
        assertEquals(3 * 1, order.getLines().get(0).getDiscount(), 0.001);
        assertEquals(27, order.getTotalAmount(), 0.001);
    }
}
