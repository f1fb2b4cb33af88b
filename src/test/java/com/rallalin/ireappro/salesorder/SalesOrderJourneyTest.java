package com.rallalin.ireappro.salesorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.provider.FirebaseInitProvider;
import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.sales.PayCardActivity;
import com.rallalin.ireappro.sales.PaymentCompleteActivity;
import com.rallalin.ireappro.sales.QRPaymentActivity;
import com.rallalin.ireappro.sales.SalesAddActivity;
import com.rallalin.ireappro.salesman.SalesmanActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import standin.ServerStandIn;

/**
 * From the salesman home: the order list, a two-line order taken for a customer, its review shared
 * as text and turned into a sale; the sale paid by QRIS or card completes the order it came from.
 */
@Config(qualifiers = "land")
public class SalesOrderJourneyTest extends LoggedInTest {

    @Override
    protected int[] granted() {
        // The actions granted to the logged-in role in this class.
        return new int[]{61, 62};
    }

    @Test
    public void anOrderTakenFromTheSalesmanHomeIsReviewedSharedAndSold() {
        SalesOrderListActivity list = orderList();
        takeOrder(list);

        SalesOrderReviewActivity review = review(list, 0);
        // One A1 at 10 and one A2 at 4 make 14.
        assertEquals("14", ((TextView) review.findViewById(R.id.total_amount)).getText().toString());

        shadowOf(review).clickMenuItem(R.id.action_share);
        // Idling lets the share bottom sheet attach under its tag before its text option is
        // tapped.
        ShadowLooper.idleMainLooper();
        ((DialogFragment) review.getSupportFragmentManager().findFragmentByTag("bottom sheet")).getView().findViewById(R.id.share_text).performClick();
        // The started activity is a chooser; the share intent itself rides in EXTRA_INTENT.
        Intent shared = shadowOf(review).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String docNum = ((TextView) review.findViewById(R.id.docnum)).getText().toString();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(docNum));

        review.findViewById(R.id.create_sales).performClick();
        assertEquals(SalesAddActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
        // The new sale copies both order lines and names the order in its note, as Order :
        // followed by the doc number.
        Sales sale = app.getSales();
        assertEquals(2, sale.getLines().size());
        assertEquals("Order : " + docNum, sale.getNote());
    }

    /** An order turned into a sale and paid by QRIS: the sale completes it. */
    @Test
    public void anOrderSoldByQrisIsCompleted() throws Exception {
        // FirebaseInitProvider is registered under its authority so Firebase is set up before the
        // payment path runs.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.rallalin.ireappro.firebaseinitprovider");
        // Kept in the field so the @After method stops it.
        server = standIn();
        SalesOrderListActivity list = orderList();
        takeOrder(list);
        int order = orderAt(list, 0).getId();
        QRPaymentActivity qris = pay(toSale(list, 0), "QRIS", "Q", QRPaymentActivity.class);
        // The organization name serves as the transaction id, so it must be loaded before the
        // payer call.
        until(() -> app.getOrganizationName() != null && !"".equals(app.getOrganizationName()));
        HttpURLConnection payer = (HttpURLConnection) new URL(server.url() + "espay/pay?trxid=" + app.getOrganizationName()).openConnection();
        payer.setRequestMethod("POST");
        assertEquals(200, payer.getResponseCode());
        // Three seconds on, the status check is not taken for a double tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        qris.findViewById(R.id.button_check_status).performClick();
        // The status check finishes in the background, so the test polls for the next screen.
        until(() -> shadowOf(qris).peekNextStartedActivity() != null);
        assertEquals(PaymentCompleteActivity.class.getName(), shadowOf(qris).getNextStartedActivity().getComponent().getClassName());
        assertEquals("COMPLETE", db.salesOrderDao.findById(order).getStatus());
    }

    /** Of two orders taken on the form, the first turned into a sale and paid by card: only it is completed. */
    @Test
    public void aCardPaymentCompletesOnlyTheOrderTheSaleCameFrom() {
        SalesOrderListActivity list = orderList();
        takeOrder(list);
        takeOrder(list);
        // The list shows newest first, so row 1 is the first order and row 0 the second.
        int first = orderAt(list, 1).getId(), second = orderAt(list, 0).getId();
        PayCardActivity card = pay(toSale(list, 1), "CARD", "C", PayCardActivity.class);
        ((CheckBox) card.findViewById(R.id.form_paycard_print)).setChecked(false);
        ((EditText) card.findViewById(R.id.form_paycard_cardno)).setText("4111111111111111");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        card.findViewById(R.id.button_paycard_confirm).performClick();
        // Only the order the paid sale came from becomes COMPLETE; the other stays NEW.
        assertEquals("COMPLETE", db.salesOrderDao.findById(first).getStatus());
        assertEquals("NEW", db.salesOrderDao.findById(second).getStatus());
    }

    /**
     * Set only by the QRIS test; in the others it stays null, which stopStandIn checks.
     */
    private ServerStandIn server;

    @After
    public void stopStandIn() {
        if (server != null) server.stop();
    }

    /** Two drinks and a customer; the order list opened from the salesman home. */
    private SalesOrderListActivity orderList() {
        article("A1", "Drinks", 10, 0, 0);
        article("A2", "Drinks", 4, 0, 0);
        db.documentCounterDao.database.execSQL("INSERT INTO PARTNER (id, email, name, type, store_id) VALUES (1, 'a@example.com', 'Apotek Sehat', 'CUSTOMER', 1)");
        SalesmanActivity home = open(SalesmanActivity.class, null);
        home.findViewById(R.id.button_order).performClick();
        return open(SalesOrderListActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /** A new order on the form: both drinks for the customer, confirmed. */
    private void takeOrder(SalesOrderListActivity list) {
        list.findViewById(R.id.button_sales_order_add).performClick();
        SalesOrderAddActivity form = open(SalesOrderAddActivity.class, shadowOf(list).getNextStartedActivity());
        ViewPager pager = form.findViewById(R.id.pager);
        GridView drinks = (GridView) pager.getAdapter().instantiateItem(pager, 0);
        drinks.performItemClick(null, 0, 0);
        drinks.performItemClick(null, 1, 1);
        // The customer is set on the application's order directly, not through the chooser.
        app.getCurrentSalesOrder().setPartner(db.partnerDao.findPartnerById(1));
        // Three seconds on, the confirm is not taken for a double tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        form.findViewById(R.id.button_confirm).performClick();
        assertTrue(form.isFinishing());
    }

    private SalesOrder orderAt(SalesOrderListActivity list, int row) {
        // Rows are read only after tapping the filter; the tests rely on this to see orders saved
        // since the list opened.
        list.findViewById(R.id.filter).performClick();
        return (SalesOrder) list.getListView().getAdapter().getItem(row);
    }

    /** The list's order at this row (newest first) opened in its review. */
    private SalesOrderReviewActivity review(SalesOrderListActivity list, int row) {
        list.findViewById(R.id.filter).performClick();
        ListView orders = list.getListView();
        // A tap on the row's card opens its review.
        orders.getAdapter().getView(row, null, orders).findViewById(R.id.card_layout).performClick();
        return open(SalesOrderReviewActivity.class, shadowOf(list).getNextStartedActivity());
    }

    /** The order at this row turned into a sale: the cart it opens. */
    private SalesAddActivity toSale(SalesOrderListActivity list, int row) {
        SalesOrderReviewActivity review = review(list, row);
        review.findViewById(R.id.create_sales).performClick();
        return open(SalesAddActivity.class, shadowOf(review).getNextStartedActivity());
    }

    /** The cart paid by the one pay method stored, of this name and type: the screen that opens. */
    private <T extends Activity> T pay(SalesAddActivity cart, String name, String type, Class<T> screen) {
        PayMethod method = new PayMethod();
        method.setName(name);
        method.setType(type);
        method.setDescription(name);
        db.payMethodDao.insert(method);
        cart.findViewById(R.id.button_pay).performClick();
        // The pay button opens a dialog with a plain list. With a single method stored, row 0 is
        // the one just inserted.
        ListView methods = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        methods.performItemClick(methods.getAdapter().getView(0, null, methods), 0, 0);
        return open(screen, shadowOf(cart).getNextStartedActivity());
    }
}
