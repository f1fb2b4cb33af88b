/*
 * Drives the sales screens end to end under Robolectric, starting from the main menu: helpers open
 * the sales list, start a sale or a return, fill the cart through the line form and pick a payment
 * method from the dialog. The tests then read the saved record back from the database. Each cart
 * is built through document(), which follows the chain of started activities with next(), so the
 * helpers must be called in screen order. Tests that need server answers start the test server
 * through companyKey() or qris(), and the shared field that holds it is stopped after each test.
 */
package com.rallalin.ireappro.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.MyGcmListenerService;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ComponentLine;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.sync.SingleSalesService;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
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
        // Both articles are set up before every test, A1 at 15000 and A2 at 8000, and they give
        // the sums asserted below; for example, two A1 and one A2 make 38000.
        article("A1", "Goods", 15000, 0, 0);
        article("A2", "Goods", 8000, 0, 0);
        // the device starts the manifest's providers; Robolectric leaves that to the test
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.rallalin.ireappro.firebaseinitprovider");
        // Each pair is a method's name and its type code. choosePayMethod matches the name against
        // the dialog's items, so these four names must stay spelled as the tests use them.
        String[][] methods = {{"CASH", "T"}, {"CARD", "C"}, {"CREDIT", "CR"}, {"QRIS", "Q"}};
        for (String[] m : methods) {
            PayMethod method = new PayMethod();
            method.setName(m[0]);
            method.setType(m[1]);
            method.setDescription(m[0]);
            db.payMethodDao.insert(method);
        }
    }

    /**
     * Set by companyKey() and qris() and kept in a field so stopStandIn can stop it after the
     * test; it stays null in tests that never start a server.
     */
    private ServerStandIn server;

    /** The stand-in (stopped after the test) with this device's company registered; gives the company's key in its store. */
    private String companyKey() throws Exception {
        server = standIn();
        // The key is the first stored company's id followed by a slash. Tests prefix store names
        // with it, as in key + "partner" or key + "pointtrx".
        return server.list("company").get(0).get("id").getAsLong() + "/";
    }

    @After
    public void stopStandIn() {
        // The null check covers tests that ran without the server.
        if (server != null) server.stop();
    }

    private <T extends Activity> ActivityController<T> next(Activity from, Class<T> target) {
        // Takes the intent that from started last and fails unless it names target, so each call
        // also checks that the expected screen opened. setup() then takes the new activity through
        // create, start and resume with that intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(target, intent).setup();
    }

    /** Main menu → sales list → new sale; the cart holds a line per code, quantities as given. */
    private ActivityController<SalesAddActivity> cart(Object... codeAndQty) {
        // document() reads the arguments two at a time: ("A1", 2, "A2", 1) adds a line of two A1,
        // then a line of one A2.
        return document(R.id.action_add_sales, SalesAddActivity.class, codeAndQty);
    }

    private SalesActivity salesList() {
        MainActivity main = open(MainActivity.class, null);
        ((ListView) main.findViewById(R.id.main_menu)).performItemClick(null, 2, 2);
        return next(main, SalesActivity.class).get();
    }

    private <T extends SalesAddActivity> ActivityController<T> document(int menuItem, Class<T> screen, Object... codeAndQty) {
        SalesActivity list = salesList();
        // The menu item decides the screen: action_add_sales opens SalesAddActivity and
        // action_add_return opens ReturnAddActivity, which the tests also treat as a cart.
        shadowOf(list).clickMenuItem(menuItem);
        ActivityController<T> cart = next(list, screen);
        // The array must hold an even number of items, each String code followed by its quantity;
        // an odd length reads past the end at i + 1. With no arguments the loop is skipped and an
        // empty cart comes back.
        for (int i = 0; i < codeAndQty.length; i += 2) {
            saveLine(cart, lineForm(cart.get(), (String) codeAndQty[i]), codeAndQty[i + 1]);
        }
        return cart;
    }

    /** The line form opened from the cart, the item code typed and the field left. */
    private Activity lineForm(Activity cart, String code) {
        // Each line goes through a new SalesLineAddActivity started from the cart.
        cart.findViewById(R.id.button_sales_add_line).performClick();
        Activity form = next(cart, SalesLineAddActivity.class).get();
        ((EditText) form.findViewById(R.id.form_edit_salesline_itemcode)).setText(code);
        // Calling the focus listener with false acts as the cashier leaving the code field. The
        // tests read the price the form shows right after this step, e.g. "11,000" for A1 with a
        // special price.
        form.findViewById(R.id.form_edit_salesline_itemcode).getOnFocusChangeListener()
                .onFocusChange(form.findViewById(R.id.form_edit_salesline_itemcode), false);
        return form;
    }

    private void saveLine(ActivityController<?> cart, Activity form, Object qty) {
        ((EditText) form.findViewById(R.id.form_edit_salesline_quantity)).setText(String.valueOf(qty));
        form.findViewById(R.id.button_salesline_save).performClick();
        // Saving must start the cart's own class again. Comparing class names lets the same helper
        // serve both sales and return carts.
        assertEquals(cart.get().getClass().getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // The cart is paused and resumed, as it would be on returning from the form, so it picks
        // up the saved line before the next step.
        cart.pause().resume();
    }

    private void choosePayMethod(SalesAddActivity cart, String name) {
        cart.findViewById(R.id.button_pay).performClick();
        // Pressing Pay shows a dialog whose android.R.id.list holds PayMethod items. The search
        // compares getName(), so the offered names are the ones inserted in syncedData.
        ListView methods = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < methods.getCount(); i++) {
            if (name.equals(((PayMethod) methods.getItemAtPosition(i)).getName())) {
                // The item's view is made through the adapter so the click carries a real view
                // rather than null.
                methods.performItemClick(methods.getAdapter().getView(i, null, methods), i, i);
                return;
            }
        }
        // Reached only when no offered method has that name, so a missing method fails the test
        // here rather than at a later assertion.
        throw new AssertionError(name + " not offered");
    }

    /**
     * Picks CASH, types the amount paid into the cash dialog and presses its positive button.
     * Idling the main looper afterwards lets work posted by that press, such as the toast and the
     * save, run before the caller asserts.
     */
    private void payCash(SalesAddActivity cart, String paid) {
        choosePayMethod(cart, "CASH");
        AlertDialog cash = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) cash.findViewById(R.id.form_paycash_amountpaid)).setText(paid);
        cash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Sales onlySale() {
        // Only today's sales are read, so a sale made during the test is found. Exactly one is
        // required, and it is loaded again by id; the tests read lines and payment from that copy.
        List<Sales> saved = db.salesDao.getSalesByDate(new Date(), true);
        assertEquals(1, saved.size());
        return db.salesDao.findSalesById(saved.get(0).getId());
    }

    private void confirm(Activity screen, int button) {
        // Every confirm first moves the Robolectric clock three seconds ahead, so repeated
        // confirms in one test are spread out in clock time. Idling afterwards runs whatever the
        // click posted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        screen.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSaleOfTwoLinesPaidInCashGivesChange() {
        // 2 × 15000 + 1 × 8000 = 38000 to pay.
        SalesAddActivity cart = cart("A1", 2, "A2", 1).get();
        // 30000 is less than 38000, so the payment is refused with error_amountpaid and nothing is
        // saved.
        payCash(cart, "30000");
        assertEquals(cart.getString(R.string.error_amountpaid), ShadowToast.getTextOfLatestToast());
        // 50000 − 38000 = 12000, which the toast shows with a thousands separator.
        payCash(cart, "50000");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": 12,000"));

        Sales sale = onlySale();
        assertEquals(2, sale.getLines().size());
        assertEquals(38000, sale.getTotalAmount(), 0.001);
        assertEquals(12000, sale.getPayment().getChanges(), 0.001);
        // The cart finishes once the sale is saved.
        assertTrue(cart.isFinishing());
    }

    @Test
    public void aCardPaymentNeedsTheCardNumber() {
        // 15000 + 2 × 8000 = 31000, the amount the card payment records as paid.
        SalesAddActivity cart = cart("A1", 1, "A2", 2).get();
        choosePayMethod(cart, "CARD");
        PayCardActivity card = next(cart, PayCardActivity.class).get();
        ((CheckBox) card.findViewById(R.id.form_paycard_print)).setChecked(false);
        // The first confirm has no card number and must only show error_empty_cardno. The second,
        // made after the number is typed, saves the sale.
        confirm(card, R.id.button_paycard_confirm);
        assertEquals(card.getString(R.string.error_empty_cardno), ShadowToast.getTextOfLatestToast());
        ((EditText) card.findViewById(R.id.form_paycard_cardno)).setText("4111111111111111");
        confirm(card, R.id.button_paycard_confirm);

        Sales sale = onlySale();
        assertEquals("CARD", sale.getPayment().getType());
        assertEquals(31000, sale.getPayment().getPaid(), 0.001);
        // Only the last four digits are checked, so the stored form of the number may differ in
        // its leading part.
        assertTrue(sale.getPayment().getCardno().endsWith("1111"));
    }

    /** The wired Epson plugged in and permitted: a card sale with print ticked reaches its bulk-out endpoint. */
    @Test
    public void aCardSaleIsPrintedOnTheUsbPrinter() throws Exception {
        // The model name and the attached device must both be in place before the card screen
        // opens, because that screen's usbConnection is read right after it starts.
        app.setPrinterModel("EPSON LX-300+II USB");
        // A single printer-class interface holds one bulk endpoint. Address 0x01 has the direction
        // bit clear, which in USB marks an OUT endpoint, the one the host writes to.
        UsbInterface printerClass = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerClass.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{printerClass});
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04B8, 0x0005, 0, 0, 0, "EPSON", "LX-300+II",
                "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // true marks the device as permitted, so no permission request comes up.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, true);
        SalesAddActivity cart = cart("A1", 1, "A2", 2).get();
        choosePayMethod(cart, "CARD");
        PayCardActivity card = next(cart, PayCardActivity.class).get();
        // the connection the screen opened and claimed when it found the printer
        InputStream wire = shadowOf((UsbDeviceConnection) ReflectionHelpers.getField(card, "usbConnection")).getOutgoingDataStream();
        ((CheckBox) card.findViewById(R.id.form_paycard_print)).setChecked(true);
        ((EditText) card.findViewById(R.id.form_paycard_cardno)).setText("4111111111111111");
        confirm(card, R.id.button_paycard_confirm);

        // Collects what reaches the connection's outgoing stream. ISO-8859-1 maps each byte to one
        // character, so no byte is lost when the data is turned into text.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Keeps reading until the text holds "(1 / 1)" and fails after 10 seconds, showing what
        // arrived so far. When nothing is waiting, the loop sleeps 20 ms to let more writes
        // arrive.
        for (long deadline = System.currentTimeMillis() + 10000; !printed.toString("ISO-8859-1").contains("(1 / 1)"); ) {
            if (wire.available() > 0) printed.write(buffer, 0, wire.read(buffer));
            else if (System.currentTimeMillis() > deadline) throw new AssertionError("printer got: " + printed);
            else Thread.sleep(20);
        }
        String text = printed.toString("ISO-8859-1");
        // The printout must begin with the asserted prefix and hold the saved sale's number, both
        // item lines and the 31,000 total.
        assertTrue(text, text.startsWith("\u001b@") && text.contains(onlySale().getDocNum())
                && text.contains("A1 - Item A1") && text.contains("A2 - Item A2") && text.contains("31,000"));
    }

    @Test
    public void aCreditSaleFallsDueAWeekLater() {
        // 15000 + 8000 = 23000, stored as the payment amount.
        SalesAddActivity cart = cart("A1", 1, "A2", 1).get();
        choosePayMethod(cart, "CREDIT");
        PayCreditSalesActivity credit = next(cart, PayCreditSalesActivity.class).get();
        ((CheckBox) credit.findViewById(R.id.form_paycard_print)).setChecked(false);
        confirm(credit, R.id.button_paycard_confirm);

        Sales sale = onlySale();
        assertEquals("CREDIT", sale.getPayment().getType());
        assertEquals(23000, sale.getPayment().getAmount(), 0.001);
        // The due date minus the document date, in milliseconds, is divided by 86400000 (one day)
        // and rounded, and must come to 7. Rounding absorbs any part-day offset.
        assertEquals(7, Math.round((sale.getPayment().getDueDate().getTime() - sale.getDocDate().getTime()) / 86400000.0));
    }

    /** A cart of two lines paid by QRIS: the payment screen once it shows the stand-in's QR. */
    private QRPaymentActivity qris() throws Exception {
        // Sets the shared server field, so the @After method stops it.
        server = standIn();
        SalesAddActivity cart = cart("A1", 1, "A2", 1).get();
        choosePayMethod(cart, "QRIS");
        QRPaymentActivity qris = next(cart, QRPaymentActivity.class).get();
        // The wait ends once app.getOrganizationName() holds a non-empty value. The QRIS tests use
        // that value as the transaction id, so they read it only after qris() returns.
        until(() -> !"".equals(app.getOrganizationName()) && app.getOrganizationName() != null);
        return qris;
    }

    private void assertPaidByQris(String trxId) {
        Sales sale = onlySale();
        assertEquals("QRIS", sale.getPayment().getType());
        // The payment's approval field carries the transaction id.
        assertEquals(trxId, sale.getPayment().getApproval());
        // 23000 is A1 plus A2, both untaxed here.
        assertEquals(23000, sale.getPayment().getPaid(), 0.001);
    }

    @Test
    public void aQrisSaleIsSavedOnceThePayerHasPaid() throws Exception {
        QRPaymentActivity qris = qris();
        String trxId = app.getOrganizationName();

        // Before the payer has paid, the status check answers with msg_waiting_payment in an
        // alert, and no sale is saved.
        confirm(qris, R.id.button_check_status);
        String waiting = qris.getString(R.string.msg_waiting_payment);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && waiting.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        assertTrue(db.salesDao.getSalesByDate(new Date(), true).isEmpty());

        // A POST to the server's espay/pay with the transaction id marks it paid. After that, the
        // next status check starts the next screen.
        HttpURLConnection payer = (HttpURLConnection) new URL(server.url() + "espay/pay?trxid=" + trxId).openConnection();
        payer.setRequestMethod("POST");
        assertEquals(200, payer.getResponseCode());
        confirm(qris, R.id.button_check_status);
        // The sale is asserted only after the next screen has been started, since it is saved on
        // the answer to the check.
        until(() -> shadowOf(qris).peekNextStartedActivity() != null);
        assertPaidByQris(trxId);

        PaymentCompleteActivity complete = next(qris, PaymentCompleteActivity.class).get();
        assertEquals(onlySale().getDocNum(), ((TextView) complete.findViewById(R.id.docnum)).getText().toString());
        // The amount is shown as the currency code, a space and 23,000.
        assertEquals(app.getCurrencyCode() + " 23,000", ((TextView) complete.findViewById(R.id.amount)).getText().toString());
        // The complete screen's button leads back to the sales list.
        confirm(complete, R.id.button_check_status);
        assertEquals(SalesActivity.class.getName(), shadowOf(complete).getNextStartedActivity().getComponent().getClassName());
    }

    /** A taxed line (10 % on A1): the QR asks the payer for the sale's total, tax included. */
    @Test
    public void aQrisQrAsksForTheSalesTotal() throws Exception {
        // Gives A1 a 10 % tax, so the QR amount is 15000 + 1500 + 8000 = 24500.
        db.documentCounterDao.database.execSQL("UPDATE ARTICLE SET tax = 10 WHERE itemcode = 'A1'");
        qris();
        // The transaction is looked up by its trxId in the company's espay store.
        JsonObject trx = server.find(server.list("company").get(0).get("id").getAsLong() + "/espay", "trxId", app.getOrganizationName(), "no QR");
        assertEquals(24500, trx.get("amount").getAsDouble(), 0.001);
    }

    /** The gateway's push (FCM "paymentnotif") completes the sale whose order it names, and no other. */
    @Test
    public void aQrisPaymentPushedForItsOrderCompletesTheSale() throws Exception {
        QRPaymentActivity qris = qris();
        String trxId = app.getOrganizationName();
        // Robolectric creates the service, and the test hands it messages directly, as an arriving
        // push would.
        MyGcmListenerService push = Robolectric.setupService(MyGcmListenerService.class);
        // The first message names another order and must leave nothing saved; the emptiness check
        // at the top of the second round proves this. The second message names the order held in
        // app.getSyncStatus() and completes the sale.
        for (String order : new String[]{"OTHER-1", app.getSyncStatus()}) {
            assertTrue(db.salesDao.getSalesByDate(new Date(), true).isEmpty());
            push.onMessageReceived(new RemoteMessage.Builder("to").addData("message", "paymentnotif")
                    .addData("order_id", order).addData("trx_id", trxId).addData("status", "S").build());
            shadowOf(Looper.getMainLooper()).idle();
        }
        // next() asserts that PaymentCompleteActivity was started.
        next(qris, PaymentCompleteActivity.class);
        assertPaidByQris(trxId);
    }

    /** After three unanswered checks the cashier confirms the payment by hand, typing the confirmation word. */
    @Test
    public void aQrisPaymentConfirmedByHandIsSavedAndSynced() throws Exception {
        QRPaymentActivity qris = qris();
        String trxId = app.getOrganizationName();
        // Four status checks are made with no payment; after them the manual button must be
        // visible.
        for (int i = 0; i < 4; i++) confirm(qris, R.id.button_check_status);
        assertEquals(View.VISIBLE, qris.findViewById(R.id.button_payment_manual).getVisibility());
        confirm(qris, R.id.button_payment_manual);
        SkipCheckQRISActivity skip = next(qris, SkipCheckQRISActivity.class).get();
        ((CheckBox) skip.findViewById(R.id.form_paycard_print)).setChecked(true);
        // Confirming without the confirmation word only shows skip_check_confirm_valid and saves
        // nothing.
        confirm(skip, R.id.button_paycard_confirm);
        assertEquals(skip.getString(R.string.skip_check_confirm_valid), ShadowToast.getTextOfLatestToast());
        assertTrue(db.salesDao.getSalesByDate(new Date(), true).isEmpty());

        ((EditText) skip.findViewById(R.id.form_paycard_approval)).setText(skip.getString(R.string.skip_check_confirm_value));
        // With the word from skip_check_confirm_value typed, the sale is saved as a QRIS payment
        // carrying the transaction id.
        confirm(skip, R.id.button_paycard_confirm);
        assertPaidByQris(trxId);
        // The started sync service is asked for SPECIFIC_TRX through the SYNC_SPECIFIC_KEY extra,
        // and then the sales list opens.
        assertEquals("SPECIFIC_TRX", shadowOf(skip).getNextStartedService().getStringExtra("SYNC_SPECIFIC_KEY"));
        assertEquals(SalesActivity.class.getName(), shadowOf(skip).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReturnOfTwoLinesIsSavedNegative() {
        // 15000 + 2 × 8000 = 31000, stored with a negative sign for a return.
        ReturnAddActivity cart = document(R.id.action_add_return, ReturnAddActivity.class, "A1", 1, "A2", 2).get();
        // For a return, choosing CASH shows a confirmation whose ok button saves it; no amount is
        // typed.
        choosePayMethod(cart, "CASH");
        Dialog confirmation = ShadowDialog.getLatestDialog();
        confirmation.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Sales sale = onlySale();
        assertEquals("RETURN", sale.getType());
        // Return numbers start with R, and the second line's quantity of 2 is stored as -2.
        assertTrue(sale.getDocNum().startsWith("R"));
        assertEquals(-31000, sale.getTotalAmount(), 0.001);
        assertEquals(-2, sale.getLines().get(1).getQuantity(), 0.001);
    }

    /** Three sets of 2 × A1 and 1 × A2 sold, then the sale cancelled: the components get their stock back and lose their movements. */
    @Test
    public void aCancelledSaleOfASetPutsItsComponentsBack() {
        // SET is a non-stock set article. The component lines below make it 2 × A1 and 1 × A2, the
        // quantity being 2 − i for index i.
        Article set = article("SET", "Goods", 30000, 0, 0);
        set.setNonStock(true);
        set.setSets(true);
        db.articleDao.update(set);
        String[] components = {"A1", "A2"};
        for (int i = 0; i < components.length; i++) {
            ComponentLine line = new ComponentLine();
            line.setParent(set);
            line.setComponent(db.articleDao.findByItemCode(components[i]));
            line.setQuantity(2 - i);
            line.setListindex(i);
            db.complineDao.insertComponentLine(line);
        }
        // Three sets at 30000 each make 90000, paid exactly.
        payCash(cart("SET", 3).get(), "90000");
        Sales sale = onlySale();
        // Selling three sets takes 3 × 2 = 6 A1 out of stock, leaving -6.
        assertEquals(-6, db.articleDao.findByItemCode("A1").getQuantity(), 0.001);

        // Cancelling removes the sale from today's list and returns both components to 0. The
        // non-stock set stays at 0, and the movements of the sale's first line are gone.
        db.salesDao.cancelSales(sale.getDocNum());
        assertTrue(db.salesDao.getSalesByDate(new Date(), true).isEmpty());
        assertEquals(0, db.articleDao.findByItemCode("A1").getQuantity(), 0.001);
        assertEquals(0, db.articleDao.findByItemCode("A2").getQuantity(), 0.001);
        assertEquals(0, db.articleDao.findByItemCode("SET").getQuantity(), 0.001);
        assertTrue(db.invTransDao.findByDocNumLine(sale.getDocNum(), 1).isEmpty());
    }

    @Test
    public void aHeldCartIsRecalledByItsKey() {
        SalesAddActivity cart = cart("A1", 1, "A2", 2).get();
        cart.findViewById(R.id.button_hold).performClick();
        Dialog hold = ShadowDialog.getLatestDialog();
        // Holding without a key shows error_empty_holdkey. With "Table 4" typed, the cart is held
        // and app.getSales() is emptied.
        hold.findViewById(R.id.button_hold_ok).performClick();
        assertEquals(cart.getString(R.string.error_empty_holdkey), ShadowToast.getTextOfLatestToast());
        ((EditText) hold.findViewById(R.id.hold_no)).setText("Table 4");
        hold.findViewById(R.id.button_hold_ok).performClick();
        assertTrue(app.getSales().getLines().isEmpty());

        cart.findViewById(R.id.button_recall).performClick();
        ListView holds = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Recalling the first held entry brings back its key, both lines and the 15000 + 2 × 8000
        // = 31000 total.
        holds.performItemClick(holds.getAdapter().getView(0, null, holds), 0, 0);
        assertEquals("Table 4", app.getSales().getHoldNo());
        assertEquals(2, app.getSales().getLines().size());
        assertEquals(31000, app.getSales().getTotalAmount(), 0.001);
    }

    /** Points redeemed on a cart that is then held: the next customer's sale is not lowered by them. */
    @Test
    public void aHeldCartTakesItsRedeemedPointsAlong() {
        ActivityController<SalesAddActivity> cart = cart("A1", 1);
        // Ten points worth 5000 come off A1's 15000, leaving 10000.
        cart.get().redeem(10, 5000);
        assertEquals(10000, app.getSales().getTotalAmount(), 0.001);
        cart.get().findViewById(R.id.button_hold).performClick();
        Dialog hold = ShadowDialog.getLatestDialog();
        ((EditText) hold.findViewById(R.id.hold_no)).setText("Table 6");
        hold.findViewById(R.id.button_hold_ok).performClick();

        // The line added after the hold goes onto a fresh cart: its total is A2's 8000 alone, and
        // no points are discounted.
        saveLine(cart, lineForm(cart.get(), "A2"), 1);
        assertEquals(8000, app.getSales().getTotalAmount(), 0.001);
        assertEquals(0, app.getSales().getDiscountPoint());
    }

    /** A sale's line keeps the tax it was sold with after the article's tax rate changes. */
    @Test
    public void aSavedLineKeepsItsTaxWhenTheArticleRateChanges() {
        // With 10 % tax, A1 costs 16500, which is paid exactly.
        db.documentCounterDao.database.execSQL("UPDATE ARTICLE SET tax = 10 WHERE itemcode = 'A1'");
        payCash(cart("A1", 1).get(), "16500");
        // The rate is reset to 0 after the sale, yet the saved line still holds 1500 tax and 16500
        // amount.
        db.documentCounterDao.database.execSQL("UPDATE ARTICLE SET tax = 0 WHERE itemcode = 'A1'");
        Sales.Line line = onlySale().getLines().get(0);
        assertEquals(1500, line.getTax(), 0.001);
        assertEquals(16500, line.getAmount(), 0.001);
    }

    /** The copies field cleared: the cart is held all the same. */
    @Test
    public void aCartIsHeldWithTheCopiesFieldCleared() {
        SalesAddActivity cart = cart("A1", 1).get();
        cart.findViewById(R.id.button_hold).performClick();
        Dialog hold = ShadowDialog.getLatestDialog();
        ((EditText) hold.findViewById(R.id.hold_no)).setText("Table 5");
        ((EditText) hold.findViewById(R.id.textcopies)).setText("");
        // An empty copies field must not stop the hold; the emptied cart shows that the hold went
        // through.
        hold.findViewById(R.id.button_hold_ok).performClick();
        assertTrue(app.getSales().getLines().isEmpty());
    }

    @Test
    public void aTotalDiscountInPercentLowersWhatIsPaidAndStored() {
        SalesAddActivity cart = cart("A1", 1, "A2", 2).get();
        cart.findViewById(R.id.button_discount_total).performClick();
        Dialog discount = ShadowDialog.getLatestDialog();
        ((EditText) discount.findViewById(R.id.form_discount_percent)).setText("10");
        // 10 % of 15000 + 2 × 8000 = 31000 is 3100, which the amount field shows once the percent
        // is typed. Only digits are compared, so separators don't matter.
        assertEquals("3100", ((EditText) discount.findViewById(R.id.form_discount)).getText().toString().replaceAll("[^0-9]", ""));
        discount.findViewById(R.id.form_discount_button_save).performClick();
        // 31000 − 3100 = 27900, paid exactly, so no change is given.
        payCash(cart, "27900");

        Sales sale = onlySale();
        assertEquals(3100, sale.getDiscTotal(), 0.001);
        assertEquals(27900, sale.getTotalAmount(), 0.001);
        assertEquals(0, sale.getPayment().getChanges(), 0.001);
    }

    /** The line form: a special price, a 25 % line discount through DiscountDialog, the wholesale price level. */
    @Test
    public void aLineIsPricedBySpecialPriceLineDiscountAndPriceLevel() {
        article("W1", "Goods", 20000, 0, 0);
        // W1 sells at 20000 with a wholesale price of 18000.
        db.documentCounterDao.database.execSQL("UPDATE ARTICLE SET wholesaleprice = 18000 WHERE itemcode = 'W1'");
        // A1 gets a special price: 12000 normal, 11000 promo.
        db.documentCounterDao.database.execSQL("INSERT INTO SPECIALPRICE (article_id, normalprice, promoprice) SELECT id, 12000, 11000 FROM ARTICLE WHERE itemcode = 'A1'");
        ActivityController<SalesAddActivity> cart = cart();
        Activity form = lineForm(cart.get(), "A1");
        EditText price = form.findViewById(R.id.form_edit_salesline_price);
        // The form shows A1's promo price of 11000.
        assertEquals("11,000", price.getText().toString());
        form.findViewById(R.id.button_salesline_discount).performClick();
        Dialog discount = ShadowDialog.getLatestDialog();
        ((EditText) discount.findViewById(R.id.form_discount_percent)).setText("25");
        discount.findViewById(R.id.form_discount_button_save).performClick();
        // The 25 % line discount is taken from the normal 12000, 3000 off each unit, so the field
        // shows 9000. The stored line keeps price 12000 and, over 2 units, a discount of 6000.
        assertEquals("9,000", price.getText().toString());
        saveLine(cart, form, 2);

        form = lineForm(cart.get(), "W1");
        ((android.widget.Spinner) form.findViewById(R.id.form_salesline_pricetype)).setSelection(1);
        // Spinner position 1 picks the wholesale level, and idling lets the selection take effect
        // before the line is saved.
        shadowOf(Looper.getMainLooper()).idle();
        saveLine(cart, form, 1);

        List<Sales.Line> lines = app.getSales().getLines();
        assertEquals(12000, lines.get(0).getPrice(), 0.001);
        assertEquals(6000, lines.get(0).getDiscount(), 0.001);
        assertEquals(18000, lines.get(1).getPrice(), 0.001);
        assertEquals(1, lines.get(1).getPricetype());
        // 2 × 9000 + 18000 = 36000.
        assertEquals(36000, app.getSales().getTotalAmount(), 0.001);
    }

    /**
     * Lines edited in the cart (DiscountDialog2): a quantity discount tier by quantity reached, the
     * wholesale price level, a price-list line (an order turned into a sale) keeps the list's price.
     */
    @Test
    public void linesEditedInTheCartTakeTierPriceLevelOrPriceList() {
        article("W1", "Goods", 20000, 0, 0);
        SQLiteDatabase sql = db.documentCounterDao.database;
        sql.execSQL("UPDATE ARTICLE SET wholesaleprice = 18000 WHERE itemcode = 'W1'");
        // A2 gets a quantity-discount header, version 4, valid over the inserted range.
        sql.execSQL("INSERT INTO DISCOUNTBYQTY (id, article_id, update_time, start_date, stop_date, version) SELECT 1, id, '2024-01-01 00:00:00', '2000-01-01', '2099-12-31', 4 FROM ARTICLE WHERE itemcode = 'A2'");
        // The header has two tiers: 10 % from 3 units, and 1000 off each unit from 5 units.
        sql.execSQL("INSERT INTO DISCOUNTBYQTYLINE (header_id, line_no, min_qty, discount_percentage, discount_amount) VALUES (1, 1, 3, 10, 0), (1, 2, 5, 0, 1000)");
        sql.execSQL("INSERT INTO PRICELIST (id, name, create_time, update_time) VALUES (1, 'Members', '2024-01-01 00:00:00', '2024-01-01 00:00:00')");
        // The price list Members gives A1 a price of 12000 through a ZALRIRO row.
        sql.execSQL("INSERT INTO ZALRIRO (header_id, article_id, normal_price, create_time, update_time) SELECT 1, id, 12000, '2024-01-01 00:00:00', '2024-01-01 00:00:00' FROM ARTICLE WHERE itemcode = 'A1'");
        ActivityController<SalesAddActivity> controller = cart("A2", 1, "W1", 1);
        // A1 is added straight to the cart at 12000 with that price list, and the cart is cycled
        // so it shows the line.
        app.getSales().addLine(db.articleDao.findByItemCode("A1"), 2, 12000, "", 0, db.priceListDao.findById(1), 0, 0);
        controller.pause().resume();
        ListView lines = controller.get().findViewById(R.id.sales_lines_list);
        for (String qty : new String[]{"3", "6"}) {
            lines.performItemClick(null, 0, 0);
            Dialog edit = ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.form_discount_quantity)).setText(qty);
            edit.findViewById(R.id.form_discount_button_save).performClick();
        }
        lines.performItemClick(null, 1, 1);
        ((android.widget.Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.form_discount_pricetype)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.form_discount_button_save).performClick();
        lines.performItemClick(null, 2, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.form_discount_button_save).performClick();

        Sales.Line tier = app.getSales().getLines().get(0), wholesale = app.getSales().getLines().get(1), listed = app.getSales().getLines().get(2);
        // The tier discount is 6 × 1000, marked with line type Q and the header's version 4.
        assertEquals(6 * 1000, tier.getDiscount(), 0.001);
        assertEquals("Q", tier.getDiscountLineType());
        assertEquals(4, tier.getDiscountVersion());
        assertEquals(1, wholesale.getPricetype());
        assertEquals(18000, wholesale.getPrice(), 0.001);
        assertEquals(12000, listed.getPrice(), 0.001);
        assertEquals(0, listed.getDiscount(), 0.001);
        // 6 × 7000 + 18000 + 2 × 12000 = 84000.
        assertEquals(6 * 7000 + 18000 + 2 * 12000, app.getSales().getTotalAmount(), 0.001);
    }

    /** A quantity typed up to a tier, the manual discount ticked and unticked: the tier of the typed quantity applies. */
    @Test
    public void leavingManualDiscountAppliesTheTierOfTheTypedQuantity() {
        SQLiteDatabase sql = db.documentCounterDao.database;
        // A2 gets a single tier: 1000 off each unit from 5 units.
        sql.execSQL("INSERT INTO DISCOUNTBYQTY (id, article_id, update_time, start_date, stop_date, version) SELECT 1, id, '2024-01-01 00:00:00', '2000-01-01', '2099-12-31', 4 FROM ARTICLE WHERE itemcode = 'A2'");
        sql.execSQL("INSERT INTO DISCOUNTBYQTYLINE (header_id, line_no, min_qty, discount_percentage, discount_amount) VALUES (1, 1, 5, 0, 1000)");
        ActivityController<SalesAddActivity> controller = cart("A2", 1);
        ((ListView) controller.get().findViewById(R.id.sales_lines_list)).performItemClick(null, 0, 0);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.form_discount_quantity)).setText("6");
        CheckBox manual = edit.findViewById(R.id.checkbox_disc_manual);
        // Ticking and then unticking the manual box must not lose the tier, so saving with 6 typed
        // gives 6 × 1000.
        manual.setChecked(true);
        manual.setChecked(false);
        edit.findViewById(R.id.form_discount_button_save).performClick();
        assertEquals(6 * 1000, app.getSales().getLines().get(0).getDiscount(), 0.001);
    }

    /** Selling more than is on hand: a warning lets the sale go on, a block stops it. */
    @Test
    public void aSaleOverStockIsWarnedOrBlockedByTheStorePolicy() {
        SalesAddActivity cart = cart("A1", 2).get();
        // A1's quantity is 0 here, so two units go over stock. Under Block the continue button is
        // gone, and cancel closes the dialog without saving.
        app.setNegativeStockPolicy("Block");
        choosePayMethod(cart, "CASH");
        Dialog block = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, block.findViewById(R.id.button_negativestock_continue).getVisibility());
        block.findViewById(R.id.button_negativestock_cancel).performClick();

        // Under Warning, continue leads on to the cash dialog, and the 2 × 15000 = 30000 sale is
        // saved.
        app.setNegativeStockPolicy("Warning");
        choosePayMethod(cart, "CASH");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_negativestock_continue).performClick();
        AlertDialog cash = (AlertDialog) ShadowDialog.getLatestDialog();
        cash.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, onlySale().getTotalAmount(), 0.001);
    }

    /** A paid sale to a member earns points; points fetched from the server are redeemed on the next sale, taken on the server first. */
    @Test
    public void pointsAreEarnedOnASaleAndRedeemedOnTheNext() throws Exception {
        String key = companyKey();
        // The server holds partner 5 with 20 points. The same id is inserted locally so the sale
        // can name that partner.
        server.save(key + "partner", JsonParser.parseString("{id:5,name:'Ann',point:20}").getAsJsonObject());
        db.documentCounterDao.database.execSQL("INSERT INTO PARTNER (id, email, name, type) VALUES (5, 'ann@example.com', 'Ann', 'CUSTOMER')");
        // The loyalty rule: 1 point per 10000 spent, and 10 points redeem 5000.
        db.documentCounterDao.database.execSQL("INSERT INTO LOYALTYCONFIG (accumulated_amount, accumulated_point, redeem_amount, redeem_point, update_time, version) "
                + "VALUES (10000, 1, 5000, 10, '2024-01-01 00:00:00', 2)");
        SalesAddActivity cart = cart("A1", 2, "A2", 1).get();
        app.getSales().setPartner(db.partnerDao.findPartnerById(5));
        payCash(cart, "38000");
        // 38000 earns 3 points at 1 per 10000, with the remainder dropped.
        assertEquals(3, onlySale().getEarningPoint());

        SalesAddActivity second = cart("A1", 1).get();
        app.getSales().setPartner(db.partnerDao.findPartnerById(5));
        second.findViewById(R.id.button_point).performClick();
        // The redeem dialog is a fragment tagged redeem. It is fetched only once the fragment
        // manager holds it.
        until(() -> second.getFragmentManager().findFragmentByTag("redeem") != null);
        Dialog redeem = ((android.app.DialogFragment) second.getFragmentManager().findFragmentByTag("redeem")).getDialog();
        EditText points = redeem.findViewById(R.id.redeem_point);
        points.setText("30");
        redeem.findViewById(R.id.form_discount_button_save).performClick();
        // 30 points is more than the partner has, so text_message_more_than_point is shown. 10
        // points then take 5000 off A1's 15000.
        assertEquals(second.getString(R.string.text_message_more_than_point), ShadowToast.getTextOfLatestToast());
        points.setText("10");
        redeem.findViewById(R.id.form_discount_button_save).performClick();
        assertEquals(10000, app.getSales().getTotalAmount(), 0.001);

        payCash(second, "10000");
        // The second sale is saved once the wait ends. It stores 10 discounted points, and the
        // server records a REDEEM transaction of -10.
        until(() -> db.salesDao.getSalesByDate(new Date(), true).size() == 2);
        assertEquals(10, db.salesDao.getSalesByDate(new Date(), true).get(1).getDiscountPoint());
        JsonObject trx = server.list(key + "pointtrx").get(0);
        assertEquals("REDEEM", trx.get("trxType").getAsString());
        assertEquals(-10, trx.get("point").getAsInt());
    }

    /** A return picks lines of an earlier sale fetched by its number; an unknown number is reported. */
    @Test
    public void aReturnTakesLinesOfASaleLookedUpByItsNumber() throws Exception {
        String key = companyKey();
        payCash(cart("A1", 2, "A2", 1).get(), "38000");
        Sales sale = onlySale();
        // The paid sale is copied to the server's sales store as JSON, so the return's lookup can
        // find it by number.
        server.save(key + "sales", JsonParser.parseString(app.getGson().toJson(sale)).getAsJsonObject());

        ReturnAddActivity cart = document(R.id.action_add_return, ReturnAddActivity.class).get();
        // An unknown number answers with an alert reading sales not found.
        search(cart, "S-NONE");
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("sales not found", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        search(cart, sale.getDocNum());
        returnSecondLine(cart);

        List<Sales.Line> lines = app.getSales().getLines();
        assertEquals(1, lines.size());
        assertEquals(-1, lines.get(0).getQuantity(), 0.001);
        assertEquals(sale.getDocNum(), lines.get(0).getSalesRef());
        assertEquals(2, lines.get(0).getLineRef());
    }

    /** The return screen's lookup of an earlier sale by its number. */
    private void search(ReturnAddActivity cart, String docNum) {
        cart.findViewById(R.id.button_reference).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.query)).setText(docNum);
        // The loop after the click drains every activity the return screen has started so far.
        // This makes the intent returnSecondLine waits for the result of this search.
        dialog.findViewById(R.id.btnsearch).performClick();
        while (shadowOf(cart).getNextStartedActivity() != null) ;
    }

    /** The lookup's line-picking screen: one of the second line is returned, or is refused as more than is left. */
    private boolean returnSecondLine(ReturnAddActivity cart) throws Exception {
        Intent[] started = new Intent[1];
        // The array lets the lambda hand back the intent it found.
        until(() -> (started[0] = shadowOf(cart).getNextStartedActivity()) != null);
        SalesReferenceActivity reference = Robolectric.buildActivity(SalesReferenceActivity.class, started[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.recyclerview.widget.RecyclerView rows = reference.findViewById(R.id.recycler);
        // One row is built and bound to position 1, the sale's second line, without laying out the
        // list.
        androidx.recyclerview.widget.RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(row, 1);
        ((EditText) row.itemView.findViewById(R.id.returqty)).setText("1");
        reference.findViewById(R.id.button_confirm).performClick();
        // A refused quantity leaves the screen open and the method returns false. Otherwise the
        // screen's result is delivered to the return screen as RESULT_OK.
        if (!reference.isFinishing()) return false;
        shadowOf(cart).receiveResult(started[0], Activity.RESULT_OK, shadowOf(reference).getResultIntent());
        return true;
    }

    /** The sync's upload of the sales and returns not yet sent. */
    private void uploadSales() throws Exception {
        // Runs one start command of SingleSalesService; the wait ends when no unsynced sales are
        // left.
        Robolectric.buildService(SingleSalesService.class).create().startCommand(0, 1);
        until(() -> db.salesDao.getUnsyncedSales().isEmpty());
    }

    /** A line returned, once the return is uploaded, can't be returned again from the sale looked up anew. */
    @Test
    public void anUploadedReturnLeavesNothingOfItsLineToReturn() throws Exception {
        companyKey();
        // Two A1 and one A2, paid 38000, are uploaded so the lookup can find the sale.
        payCash(cart("A1", 2, "A2", 1).get(), "38000");
        String docNum = onlySale().getDocNum();
        uploadSales();
        ReturnAddActivity cart = document(R.id.action_add_return, ReturnAddActivity.class).get();
        search(cart, docNum);
        // The return of one A2 is saved and uploaded. A2 was sold once, so when the sale is looked
        // up again nothing of that line is left, and the picking screen refuses the one typed.
        assertTrue(returnSecondLine(cart));
        choosePayMethod(cart, "CASH");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        uploadSales();

        ReturnAddActivity again = document(R.id.action_add_return, ReturnAddActivity.class).get();
        search(again, docNum);
        assertFalse(returnSecondLine(again));
    }

    /** A sale opened from the list shows its lines and payment; it is shared as text and as an A4 PDF, and reprinted. */
    @Test
    public void aSaleIsViewedSharedAndReprinted() throws Exception {
        // 38000 is paid with 40000, and the first row of the list is that sale.
        payCash(cart("A1", 2, "A2", 1).get(), "40000");
        SalesActivity list = salesList();
        ListView sales = list.findViewById(R.id.listSales);
        sales.performItemClick(sales.getAdapter().getView(0, null, sales), 0, 0);
        SalesViewActivity view = next(list, SalesViewActivity.class).get();
        assertEquals(2, ((ListView) view.findViewById(R.id.sales_lines_list)).getAdapter().getCount());
        assertTrue(((TextView) view.findViewById(R.id.text_payment)).getText().toString().startsWith("CASH 40,000"));

        shareFromSheet(view, R.id.share_text);
        Intent share = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text holds A2's line, 1 × 8000.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Item A2 1 x 8,000 = 8,000"));
        shareFromSheet(view, R.id.share_pdf_a4);
        Intent[] chooser = new Intent[1];
        // The PDF share ends in a chooser intent, which is waited for because other intents may be
        // started before it. The shared stream must be a .pdf file.
        until(() -> (chooser[0] = shadowOf(view).getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        assertTrue(chooser[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".pdf"));
        // The file is read back from the cache directory under the sale's number. Its first page
        // must show the number and both items, and the page must be wider than it is tall.
        PdfReader pdf = new PdfReader(view.getCacheDir() + "/" + app.getSales().getDocNum() + ".pdf");
        String text = new PdfTextExtractor(pdf).getTextFromPage(1);
        assertTrue(text, text.contains(app.getSales().getDocNum()) && text.contains("Item A1") && text.contains("Item A2"));
        assertTrue(pdf.getPageSizeWithRotation(1).getWidth() > pdf.getPageSizeWithRotation(1).getHeight());
        // With no printer set up, printing ends in error_noprinter after ok is pressed.
        shadowOf(view).clickMenuItem(R.id.action_print);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(view.getString(R.string.error_noprinter), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** The share menu's sheet, and one of its choices. */
    private void shareFromSheet(SalesViewActivity view, int choice) {
        // The share item opens a sheet fragment tagged bottom sheet. The looper is idled once so
        // the sheet is shown, and again after the choice so its work runs.
        shadowOf(view).clickMenuItem(R.id.action_share);
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.fragment.app.DialogFragment) view.getSupportFragmentManager().findFragmentByTag("bottom sheet")).getView().findViewById(choice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
