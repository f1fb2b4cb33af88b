package com.rallalin.ireappro.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Sales;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.ServerStandIn;

/**
 * Sales as the main menu opens them: the sales list, the cart filled through the line form, and
 * each way of paying.
 */
public class SalesJobsTest extends LoggedInTest {

    @Override
    protected int[] granted() {
        return new int[]{61, 611, 62, 612};
    }

    /** What a sync brings: two articles, and cash, card, credit and QRIS to pay with. */
    @Before
    public void syncedData() {
        article("A1", "Goods", 15000, 0, 0);
        article("A2", "Goods", 8000, 0, 0);
        // the device starts the manifest's providers; Robolectric leaves that to the test
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.rallalin.ireappro.firebaseinitprovider");
        String[][] methods = {{"CASH", "T"}, {"CARD", "C"}, {"CREDIT", "CR"}, {"QRIS", "Q"}};
        for (String[] m : methods) {
            PayMethod method = new PayMethod();
            method.setName(m[0]);
            method.setType(m[1]);
            method.setDescription(m[0]);
            db.stockListDao.insert(method);
        }
    }

    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> target) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(target, intent).setup();
    }

    /** Main menu → sales list → new sale; the cart holds a line per code, quantities as given. */
    private ActivityController<SalesAddActivity> cart(Object... codeAndQty) {
        return document(R.id.action_add_sales, SalesAddActivity.class, codeAndQty);
    }

    private <T extends SalesAddActivity> ActivityController<T> document(int menuItem, Class<T> screen, Object... codeAndQty) {
        MainActivity main = open(MainActivity.class, null);
        ListView menu = main.findViewById(R.id.main_menu);
        menu.performItemClick(null, 2, 2);
        SalesActivity list = next(main, SalesActivity.class).get();
        shadowOf(list).clickMenuItem(menuItem);
        ActivityController<T> cart = next(list, screen);
        for (int i = 0; i < codeAndQty.length; i += 2) {
            cart.get().findViewById(R.id.button_sales_add_line).performClick();
            Activity form = next(cart.get(), SalesLineAddActivity.class).get();
            ((EditText) form.findViewById(R.id.form_edit_salesline_itemcode)).setText((String) codeAndQty[i]);
            form.findViewById(R.id.form_edit_salesline_itemcode).getOnFocusChangeListener()
                    .onFocusChange(form.findViewById(R.id.form_edit_salesline_itemcode), false);
            ((EditText) form.findViewById(R.id.form_edit_salesline_quantity)).setText(String.valueOf(codeAndQty[i + 1]));
            form.findViewById(R.id.button_salesline_save).performClick();
            assertEquals(screen.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
            cart.pause().resume();
        }
        return cart;
    }

    private void choosePayMethod(SalesAddActivity cart, String name) {
        cart.findViewById(R.id.button_pay).performClick();
        ListView methods = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < methods.getCount(); i++) {
            if (name.equals(((PayMethod) methods.getItemAtPosition(i)).getName())) {
                methods.performItemClick(methods.getAdapter().getView(i, null, methods), i, i);
                return;
            }
        }
        throw new AssertionError(name + " not offered");
    }

    private void payCash(SalesAddActivity cart, String paid) {
        choosePayMethod(cart, "CASH");
        AlertDialog cash = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) cash.findViewById(R.id.form_paycash_amountpaid)).setText(paid);
        cash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Sales onlySale() {
        List<Sales> saved = db.transferOutDao.getSalesByDate(new Date(), true);
        assertEquals(1, saved.size());
        return db.transferOutDao.findSalesById(saved.get(0).getId());
    }

    private void confirm(Activity screen, int button) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        screen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSaleOfTwoLinesPaidInCashGivesChange() {
        SalesAddActivity cart = cart("A1", 2, "A2", 1).get();
        payCash(cart, "30000");
        assertEquals(cart.getString(R.string.error_amountpaid), ShadowToast.getTextOfLatestToast());
        payCash(cart, "50000");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": 12,000"));

        Sales sale = onlySale();
        assertEquals(2, sale.getLines().size());
        assertEquals(38000, sale.getTotalAmount(), 0.001);
        assertEquals(12000, sale.getPayment().getChanges(), 0.001);
        assertTrue(cart.isFinishing());
    }

    @Test
    public void aCardPaymentNeedsTheCardNumber() {
        SalesAddActivity cart = cart("A1", 1, "A2", 2).get();
        choosePayMethod(cart, "CARD");
        PayCardActivity card = next(cart, PayCardActivity.class).get();
        ((CheckBox) card.findViewById(R.id.form_paycard_print)).setChecked(false);
        confirm(card, R.id.button_paycard_confirm);
        assertEquals(card.getString(R.string.error_empty_cardno), ShadowToast.getTextOfLatestToast());
        ((EditText) card.findViewById(R.id.form_paycard_cardno)).setText("4111111111111111");
        confirm(card, R.id.button_paycard_confirm);

        Sales sale = onlySale();
        assertEquals("CARD", sale.getPayment().getType());
        assertEquals(31000, sale.getPayment().getPaid(), 0.001);
        assertTrue(sale.getPayment().getCardno().endsWith("1111"));
    }

    @Test
    public void aCreditSaleFallsDueAWeekLater() {
        SalesAddActivity cart = cart("A1", 1, "A2", 1).get();
        choosePayMethod(cart, "CREDIT");
        PayCreditSalesActivity credit = next(cart, PayCreditSalesActivity.class).get();
        ((CheckBox) credit.findViewById(R.id.form_paycard_print)).setChecked(false);
        confirm(credit, R.id.button_paycard_confirm);

        Sales sale = onlySale();
        assertEquals("CREDIT", sale.getPayment().getType());
        assertEquals(23000, sale.getPayment().getAmount(), 0.001);
        assertEquals(7, Math.round((sale.getPayment().getDueDate().getTime() - sale.getDocDate().getTime()) / 86400000.0));
    }

    @Test
    public void aQrisSaleIsSavedOnceThePayerHasPaid() throws Exception {
        ServerStandIn server = standIn();
        try {
            SalesAddActivity cart = cart("A1", 1, "A2", 1).get();
            choosePayMethod(cart, "QRIS");
            QRPaymentActivity qris = next(cart, QRPaymentActivity.class).get();
            until(() -> !"".equals(app.getOrganizationName()) && app.getOrganizationName() != null);
            String trxId = app.getOrganizationName();

            confirm(qris, R.id.button_check_status);
            String waiting = qris.getString(R.string.msg_waiting_payment);
            until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && waiting.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
            assertTrue(db.transferOutDao.getSalesByDate(new Date(), true).isEmpty());

            HttpURLConnection payer = (HttpURLConnection) new URL(server.url() + "espay/pay?trxid=" + trxId).openConnection();
            payer.setRequestMethod("POST");
            assertEquals(200, payer.getResponseCode());
            confirm(qris, R.id.button_check_status);
            until(() -> shadowOf(qris).getNextStartedActivity() != null);

            Sales sale = onlySale();
            assertEquals("QRIS", sale.getPayment().getType());
            assertEquals(trxId, sale.getPayment().getApproval());
            assertEquals(23000, sale.getPayment().getPaid(), 0.001);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aReturnOfTwoLinesIsSavedNegative() {
        ReturnAddActivity cart = document(R.id.action_add_return, ReturnAddActivity.class, "A1", 1, "A2", 2).get();
        choosePayMethod(cart, "CASH");
        Dialog confirmation = ShadowDialog.getLatestDialog();
        confirmation.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Sales sale = onlySale();
        assertEquals("RETURN", sale.getType());
        assertTrue(sale.getDocNum().startsWith("R"));
        assertEquals(-31000, sale.getTotalAmount(), 0.001);
        assertEquals(-2, sale.getLines().get(1).getQuantity(), 0.001);
    }

    @Test
    public void aHeldCartIsRecalledByItsKey() {
        SalesAddActivity cart = cart("A1", 1, "A2", 2).get();
        cart.findViewById(R.id.button_hold).performClick();
        Dialog hold = ShadowDialog.getLatestDialog();
        hold.findViewById(R.id.button_hold_ok).performClick();
        assertEquals(cart.getString(R.string.error_empty_holdkey), ShadowToast.getTextOfLatestToast());
        ((EditText) hold.findViewById(R.id.hold_no)).setText("Table 4");
        hold.findViewById(R.id.button_hold_ok).performClick();
        assertTrue(app.getSales().getLines().isEmpty());

        cart.findViewById(R.id.button_recall).performClick();
        ListView holds = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        holds.performItemClick(holds.getAdapter().getView(0, null, holds), 0, 0);
        assertEquals("Table 4", app.getSales().getHoldNo());
        assertEquals(2, app.getSales().getLines().size());
        assertEquals(31000, app.getSales().getTotalAmount(), 0.001);
    }

    @Test
    public void aTotalDiscountInPercentLowersWhatIsPaidAndStored() {
        SalesAddActivity cart = cart("A1", 1, "A2", 2).get();
        cart.findViewById(R.id.button_discount_total).performClick();
        Dialog discount = ShadowDialog.getLatestDialog();
        ((EditText) discount.findViewById(R.id.form_discount_percent)).setText("10");
        assertEquals("3100", ((EditText) discount.findViewById(R.id.form_discount)).getText().toString().replaceAll("[^0-9]", ""));
        discount.findViewById(R.id.form_discount_button_save).performClick();
        payCash(cart, "27900");

        Sales sale = onlySale();
        assertEquals(3100, sale.getDiscTotal(), 0.001);
        assertEquals(27900, sale.getTotalAmount(), 0.001);
        assertEquals(0, sale.getPayment().getChanges(), 0.001);
    }
}
