/*
 * Drives the portrait sales order form through its real screens. Before each test, rows are
 * written straight into the database: two articles, one price list with a price for the first
 * article, and two customers, one of which carries that list. form() opens the order list, presses
 * its add button, starts the add form from the intent that button fired and switches the barcode
 * field on through the options menu. Codes are entered one at a time as text plus Enter. The form
 * builds its order in the application's current sales order, which the tests read back.
 */
package com.rallalin.ireappro.salesorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;
import java.util.List;

/**
 * The portrait order form (the default orientation): codes typed into the barcode field that the
 * host's menu shows, a customer picked, the order saved; an unknown code; a customer whose price
 * list reprices the lines.
 */
public class SalesOrderPortraitTest extends LoggedInTest {

    @Before
    public void articlesAndCustomers() {
        // Raw SQL goes through the documentCounterDao's database handle and runs before every
        // test. Article A1 costs 10 and A2 costs 4, and neither has a promo price.
        db.documentCounterDao.database.execSQL("INSERT INTO CATEGORY (id, name) VALUES (1, 'Drinks')");
        db.documentCounterDao.database.execSQL("INSERT INTO ARTICLE (id, itemcode, description, category_id, currency, normalprice, promoprice) VALUES (1, 'A1', 'Item A1', 1, 'IDR', 10, 0), (2, 'A2', 'Item A2', 1, 'IDR', 4, 0)");
        db.documentCounterDao.database.execSQL("INSERT INTO PRICELIST (id, name, create_time, update_time) VALUES (1, 'Member', '2020-01-01 00:00:00', '2020-01-01 00:00:00')");
        // The ZALRIRO row gives price list 1 the price 8 for article 1, the value the repricing
        // test expects after confirming.
        db.documentCounterDao.database.execSQL("INSERT INTO ZALRIRO (header_id, article_id, normal_price, create_time, update_time) VALUES (1, 1, 8, '2020-01-01 00:00:00', '2020-01-01 00:00:00')");
        // Customer 1 has no price list, so its lines keep the article price. Customer 2 points at
        // price list 1.
        db.documentCounterDao.database.execSQL("INSERT INTO PARTNER (id, email, name, type, store_id, pricelist_id) VALUES (1, 'a@example.com', 'Apotek Sehat', 'CUSTOMER', 1, NULL), (2, 'b@example.com', 'Toko Member', 'CUSTOMER', 1, 1)");
    }

    private SalesOrderAddActivity form() {
        SalesOrderListActivity list = open(SalesOrderListActivity.class, new Intent(app, SalesOrderListActivity.class).putExtra("condition", false));
        list.findViewById(R.id.button_sales_order_add).performClick();
        // The add form is built from the intent the add button started, so it gets the same extras
        // the list gives it.
        SalesOrderAddActivity form = open(SalesOrderAddActivity.class, shadowOf(list).getNextStartedActivity());
        // Rebuilds the options menu so the shadow's menu holds the barcode toggle item that the
        // next line selects.
        form.invalidateOptionsMenu();
        form.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(form).getOptionsMenu().findItem(R.id.action_togglebarcode));
        // Every test enters codes through the barcode field, so the toggle must have made its
        // layout visible.
        assertEquals(View.VISIBLE, form.findViewById(R.id.barcode_layout).getVisibility());
        return form;
    }

    private void enter(SalesOrderAddActivity form, String code) {
        EditText field = form.findViewById(R.id.field_barcode);
        field.setText(code);
        // A key-down Enter is the only event sent; the test relies on it alone to submit the typed
        // code.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private void pickCustomer(SalesOrderAddActivity form, int id) {
        form.findViewById(R.id.button_sales_customer).performClick();
        // Hands the picker's result back as if the picker had returned OK with the partner id as
        // "id".
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("id", id));
    }

    @Test
    public void anOrderOfEnteredCodesIsSavedWithItsQuantityDiscount() {
        // A quantity discount header for article 1 whose date range covers the test run.
        db.documentCounterDao.database.execSQL("INSERT INTO DISCOUNTBYQTY (id, update_time, article_id, start_date, stop_date, version) VALUES (1, '2020-01-01 00:00:00', 1, '2020-01-01', '2099-12-31', 5)");
        // One discount step: from quantity 2 the discount amount is 1.5.
        db.documentCounterDao.database.execSQL("INSERT INTO DISCOUNTBYQTYLINE (header_id, line_no, min_qty, discount_amount) VALUES (1, 1, 2, 1.5)");
        SalesOrderAddActivity form = form();
        enter(form, "A1");
        enter(form, "A2");
        // A1 is entered a second time, which raises its line to quantity 2 instead of adding a
        // third line.
        enter(form, "A1");
        pickCustomer(form, 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        form.findViewById(R.id.button_confirm).performClick();
        assertTrue(form.isFinishing());

        // Reads today's orders as the first page of up to 20, then loads the first one by id with
        // its lines and partner.
        List<SalesOrder> saved = db.salesOrderDao.findByDatePaged(new Date(), 20, 0, true, false);
        SalesOrder order = db.salesOrderDao.findById(saved.get(0).getId());
        assertEquals("ORDER", order.getType());
        assertEquals("Apotek Sehat", order.getPartner().getName());
        assertEquals(2, order.getLines().size());
        SalesOrderLine a1 = order.getLines().get(0);
        assertEquals(2, a1.getQuantity(), 0.001);
        // The 1.5 step is counted per unit: 1.5 × 2 = 3.
        assertEquals(3, a1.getDiscount(), 0.001);
        // A1 gives 2 × 10 − 3 = 17 and A2 gives 4, so the total is 21.
        assertEquals(21, order.getTotalAmount(), 0.001);
    }

    @Test
    public void anUnknownCodeIsReportedAndAddsNothing() {
        SalesOrderAddActivity form = form();
        enter(form, "ZZ9");
        // The rejected code itself is shown as the alert's title.
        assertEquals("ZZ9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(app.getCurrentSalesOrder().getLines().isEmpty());
    }

    @Test
    public void aCustomerWithAPriceListRepricesTheLinesOnceConfirmed() {
        SalesOrderAddActivity form = form();
        enter(form, "A1");
        pickCustomer(form, 2);
        // Right after picking the customer, the line still has the article's normal price of 10
        // until the dialog is confirmed.
        assertEquals(10, app.getCurrentSalesOrder().getLines().get(0).getPrice(), 0.001);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button posted to the main looper, which is where the
        // repricing happens.
        ShadowLooper.idleMainLooper();
        SalesOrderLine line = app.getCurrentSalesOrder().getLines().get(0);
        assertEquals(8, line.getPrice(), 0.001);
        assertEquals("Member", line.getPriceList().getName());
    }
}
