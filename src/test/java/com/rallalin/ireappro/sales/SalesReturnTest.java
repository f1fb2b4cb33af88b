/*
 * Checks the arithmetic of sales lines and the screen that picks a return from an earlier sale.
 * Two tests build Sales and Line objects directly and trace discounts, totals and line
 * renumbering. The third serializes an original sale, an empty payment and the return being built
 * as JSON extras, launches SalesReferenceActivity, and reads its result intent. All JSON goes
 * through the one Gson field, so both the screen's input and its returned lines carry only @Expose
 * fields.
 */
package com.rallalin.ireappro.sales;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Sales rules the cart rests on, and a return picked from an earlier sale: quantities already in
 * the return are prefilled, and no line may return more than is left of it.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesReturnTest {

    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * The wholesale price is set 1000 below the normal one, so Coffee gets 14000; no test here
     * reads it.
     */
    private static Article article(int id, String description, double price) {
        Article a = new Article();
        a.setId(id);
        a.setDescription(description);
        a.setNormalPrice(price);
        a.setWholesalePrice(price - 1000);
        return a;
    }

    /**
     * Five coffees at a promo price of 12000 against a list price of 15000, and three teas at
     * their list price. The doc number S-0001 is what the return line's salesRef names.
     */
    private Sales sale() {
        Sales sales = new Sales();
        sales.setDocNum("S-0001");
        sales.addLine(article(1, "Coffee", 15000), 5, 12000, 0, "");
        sales.addLine(article(2, "Tea", 8000), 3, 8000, 0, "");
        return sales;
    }

    @Test
    public void promoPriceBecomesTheLineDiscountAndTotalsFollow() {
        Sales sales = sale();
        // addLine keeps the normal price on the line and books the promo gap as discount: (15000 -
        // 12000) * 5 = 15000.
        assertEquals(15000, sales.getLines().get(0).getPrice(), 0.001);
        assertEquals(5 * 3000, sales.getLines().get(0).getDiscount(), 0.001);
        // 5 + 3 = 8 units; gross 75000 + 24000 = 99000; after the discount 60000 + 24000 = 84000.
        assertEquals(8, sales.getTotalQuantity(), 0.001);
        assertEquals(5 * 15000 + 3 * 8000, sales.getGrossAmount(), 0.001);
        assertEquals(5 * 12000 + 3 * 8000, sales.getTotalAmount(), 0.001);
        sales.removeLine(0);
        assertEquals(3 * 8000, sales.getTotalAmount(), 0.001);
        assertEquals(1, sales.getLines().get(0).getLineNo());
    }

    /** 3 coffees with a line discount of 1000, raised to 6: the discount per unit follows. */
    @Test
    public void aLineDiscountThatDoesNotDivideEvenlyFollowsTheQuantity() {
        // A discount of 1000 over 3 units is 333.33 a unit. Raising the quantity to 6 keeps that
        // rate, giving 2000 and an amount of 90000 - 2000 = 88000.
        Sales.Line line = new Sales.Line();
        line.setArticle(article(1, "Coffee", 15000));
        line.setQuantity(3);
        line.setPrice(15000);
        line.setDiscount(1000);
        line.setQuantity(6);
        assertEquals(2000, line.getDiscount(), 0.001);
        assertEquals(6 * 15000 - 2000, line.getAmount(), 0.001);
    }

    /**
     * Each call serializes both sales afresh, so a change made to original between calls reaches
     * only the screen built after it.
     */
    private ActivityController<SalesReferenceActivity> reference(Sales original, Sales current) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SalesReferenceActivity.class);
        intent.putExtra("sales", gson.toJson(original));
        intent.putExtra("payment", gson.toJson(new Payment()));
        intent.putExtra("current_sales", gson.toJson(current));
        return Robolectric.buildActivity(SalesReferenceActivity.class, intent).setup();
    }

    @Test
    public void returnTakesTheQuantitiesAlreadyPickedAndRefusesMoreThanIsLeft() {
        Sales original = sale();
        Sales current = new Sales();
        Sales.Line picked = new Sales.Line();
        picked.setArticle(original.getLines().get(0).getArticle());
        picked.setQuantity(-2);
        picked.setLineRef(1);
        picked.setSalesRef("S-0001");
        current.getLines().add(picked);

        // 4 of the 5 coffees were returned before: 2 more is too many
        original.getLines().get(0).setReturQty(-4);
        // Four coffees returned before plus the two picked is 6, more than the 5 sold, so
        // confirming leaves the screen open.
        SalesReferenceActivity tooMany = reference(original, current).get();
        tooMany.findViewById(R.id.button_confirm).performClick();
        assertFalse(tooMany.isFinishing());

        // With nothing returned before, the two picked fit within the five sold.
        original.getLines().get(0).setReturQty(0);
        SalesReferenceActivity screen = reference(original, current).get();
        screen.findViewById(R.id.button_confirm).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // qty is positive and indexed by the original line: 2 coffees taken from the return under
        // way, 0 teas.
        assertArrayEquals(new double[]{2, 0}, result.getDoubleArrayExtra("qty"), 0.001);
        Sales.Line[] lines = gson.fromJson(result.getStringExtra("returLine"), Sales.Line[].class);
        assertEquals("S-0001", lines[1].getSalesRef());
        assertEquals(2, lines[1].getLineRef());
    }
}
