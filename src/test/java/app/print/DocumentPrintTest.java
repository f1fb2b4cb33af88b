/*
 * Drives printing through the real screens under Robolectric and reads what reached the printer.
 * Setup chooses the generic 58 mm Bluetooth model and signs in. Most tests put a document in app
 * state (the sales order goes into the database), open its view screen, pick reprint from the menu
 * and confirm, then read the printer output up to a marker near the slip's end. The copies tests
 * run print tasks directly and poll the output until the second copy appears. The cart tests fill
 * a sale and drive the hold dialog, whose print choice decides whether a held order, a bill or
 * nothing is printed.
 */
package app.print;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.issue.GoodIssueViewActivity;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.StockRequest;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;
import com.rallalin.ireappro.printing.EpsonPrintService;
import com.rallalin.ireappro.receipt.GoodReceiptViewActivity;
import com.rallalin.ireappro.sales.SalesAddActivity;
import com.rallalin.ireappro.sales.SalesViewActivity;
import com.rallalin.ireappro.salesorder.SalesOrderReviewActivity;
import com.rallalin.ireappro.stockrequest.StockRequestViewActivity;
import com.rallalin.ireappro.transfer.transfer_in.TransferInDetailsViewActivity;
import com.rallalin.ireappro.transfer.transfer_out.TransferOutDetailsViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.ui.AppDatabase;
import app.ui.SalesFilter;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The stock documents and a sale reprinted from their screens on the printer model chosen in the
 * settings (the generic 58 mm Bluetooth model, which every screen sends to PrintTask5), and a held
 * order and a bill printed from the cart.
 */
public class DocumentPrintTest extends PrinterTestBase {

    @Before
    public void chooseThePrinter() {
        // Runs before each test. The transfer-in and Epson tests switch to another model
        // afterwards.
        app.setPrinterModel("Other 58 mm Bluetooth");
        app.setPrinterBluetoothName("Printer");
        app.setPrinterBluetoothAddress(ADDRESS);
        // Groups thousands with commas, so amounts print as 36,000 and 50,000. The end markers
        // below depend on this.
        app.setAmountFormat(new DecimalFormat("#,##0"));
        signIn();
    }

    /** Opens the screen, reprints from its menu and confirms; returns what the printer got. */
    private String reprint(Class<? extends Activity> screen, String end) throws Exception {
        // A plain intent with no extras: these screens take their document from app state that the
        // test set first.
        return reprint(screen, new Intent(app, screen), end);
    }

    private String reprint(Class<? extends Activity> screen, Intent intent, String end) throws Exception {
        // setup() takes the activity through create, start and resume, so its options menu exists
        // before the click.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_reprint);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirmation is clicked only when a dialog is showing; otherwise the reprint has already
        // gone out.
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // end is text at or near the slip's last line, such as its total quantity, so the whole
        // slip is read.
        return printedUpTo(end);
    }

    /**
     * Only code, description and unit are set, which is all these stock slips print.
     */
    private static Article article(String code, String description) {
        Article article = new Article();
        article.setItemCode(code);
        article.setDescription(description);
        article.setUom("pcs");
        return article;
    }

    private static Partner partner(String name) {
        Partner partner = new Partner();
        partner.setName(name);
        return partner;
    }

    @Test
    public void goodsReceipt() throws Exception {
        GoodReceipt doc = new GoodReceipt();
        doc.setDocNum("GR-0003");
        doc.setDocDate(new Date());
        doc.setPartner(partner("Supplier"));
        List<GoodReceipt.Line> lines = new ArrayList<>();
        for (String[] a : new String[][]{{"A-100", "Coffee beans 1 kg", "4"}, {"B-200", "Paper cups", "50"}}) {
            GoodReceipt.Line line = new GoodReceipt.Line();
            line.setArticle(article(a[0], a[1]));
            line.setQuantity(Double.parseDouble(a[2]));
            lines.add(line);
        }
        doc.setLines(lines);
        // 54 is the 4 coffee beans plus 50 paper cups, and it doubles as the end marker.
        doc.setTotalQuantity(54);
        app.setGoodReceipt(doc);
        String printed = reprint(GoodReceiptViewActivity.class, "54");
        assertTrue(printed, printed.contains("GR-0003") && printed.contains("Paper cups"));
    }

    @Test
    public void goodsIssue() throws Exception {
        GoodIssue doc = new GoodIssue();
        doc.setDocNum("GI-0005");
        doc.setDocDate(new Date());
        doc.setPartner(partner("Customer"));
        List<GoodIssue.Line> lines = new ArrayList<>();
        for (String[] a : new String[][]{{"A-100", "Coffee beans 1 kg", "2"}, {"B-200", "Paper cups", "30"}}) {
            GoodIssue.Line line = new GoodIssue.Line();
            line.setArticle(article(a[0], a[1]));
            line.setQuantity(Double.parseDouble(a[2]));
            lines.add(line);
        }
        doc.setLines(lines);
        // 32 = 2 + 30, the total and the end marker.
        doc.setTotalQuantity(32);
        app.setGoodIssue(doc);
        String printed = reprint(GoodIssueViewActivity.class, "32");
        assertTrue(printed, printed.contains("GI-0005") && printed.contains("Coffee beans 1 kg"));
    }

    @Test
    public void stockRequest() throws Exception {
        StockRequest doc = new StockRequest();
        doc.setDocNum("SR-0009");
        doc.setDocDate(new Date());
        doc.setStatus("OPEN");
        List<StockRequest.Line> lines = new ArrayList<>();
        for (String[] a : new String[][]{{"A-100", "Coffee beans 1 kg", "6"}, {"B-200", "Paper cups", "100"}}) {
            StockRequest.Line line = new StockRequest.Line();
            line.setArticle(article(a[0], a[1]));
            line.setQuantity(Double.parseDouble(a[2]));
            lines.add(line);
        }
        doc.setLines(lines);
        // 106 = 6 + 100, the total and the end marker.
        doc.setTotalQuantity(106);
        app.setStockRequest(doc);
        String printed = reprint(StockRequestViewActivity.class, "106");
        assertTrue(printed, printed.contains("SR-0009") && printed.contains("Paper cups"));
    }

    @Test
    public void transferIn() throws Exception {
        TransferIn doc = new TransferIn();
        doc.setDocNum("TI-0011");
        doc.setDocDate(new Date());
        Store source = new Store();
        source.setName("Warehouse");
        doc.setSourceStore(source);
        Store destination = new Store();
        destination.setName("Main store");
        doc.setDestinationStore(destination);
        List<TransferInLine> lines = new ArrayList<>();
        for (String[] a : new String[][]{{"A-100", "Coffee beans 1 kg", "5"}, {"B-200", "Paper cups", "20"}}) {
            TransferInLine line = new TransferInLine();
            line.setArticle(article(a[0], a[1]));
            line.setQuantity(Double.parseDouble(a[2]));
            lines.add(line);
        }
        doc.setLines(lines);
        // 25 = 5 + 20, the total and the end marker.
        doc.setTotalQuantity(25);
        app.setTransferIn(doc);
        String printed = reprint(TransferInDetailsViewActivity.class, "25");
        assertTrue(printed, printed.contains("TI-0011") && printed.contains("Warehouse"));
        // the 80 mm model's slip (48 columns, up to its total) names the source store as well
        app.setPrinterModel("BellaV Z80 Bluetooth");
        // The 80 mm slip spaces its total across 48 columns: "Total quantity: " plus 30 spaces
        // before 25.
        printed = reprint(TransferInDetailsViewActivity.class, "Total quantity: " + " ".repeat(30) + "25");
        // Needs "From store : Warehouse" at two positions in what was read.
        assertTrue(printed, printed.indexOf("From store : Warehouse") < printed.lastIndexOf("From store : Warehouse"));
    }

    @Test
    public void transferOutReprinted() throws Exception {
        app.setTransferOut(transferOut());
        String printed = reprint(TransferOutDetailsViewActivity.class, "43");
        assertTrue(printed, printed.contains("TO-0007") && printed.contains("Paper cups") && printed.contains("Branch"));
    }

    /** Two copies of a transfer out on the 80 mm model's task: the second copy prints it again. */
    @Test
    public void transferOutInTwoCopies() throws Exception {
        PrintTask10 task = new PrintTask10(device, app, transferOut(), app);
        // Both copies-tests share one checker, so the 80 mm and 58 mm tasks are held to the same
        // rule.
        task.setCopies(2);
        assertPrintsTransferOutTwice(task);
    }

    /** Two copies of a transfer out on the 58 mm model's task: the second copy prints it again. */
    @Test
    public void transferOutInTwoCopiesOn58mmModel() throws Exception {
        PrintTask5 task = new PrintTask5(device, app, transferOut(), app);
        task.setCopies(2);
        assertPrintsTransferOutTwice(task);
    }

    /** Runs a task set to two copies of the transfer out; the next copy starts 2 s after one ends. */
    private void assertPrintsTransferOutTwice(AsyncTask<Void, String, Integer> task) throws Exception {
        // Runnable::run as the executor runs the task's background work inline on the test thread.
        task.executeOnExecutor(Runnable::run);
        String printed = printedUpTo("TO-0007");
        // Advances simulated time by the 2 s pause between copies, so the second copy's start can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Rereads the output every 20 ms, up to 250 times (about 5 s), until the document number
        // appears twice.
        for (int i = 0; i < 250 && printed.indexOf("TO-0007") == printed.lastIndexOf("TO-0007"); i++) {
            Thread.sleep(20);
            printed = printedUpTo("TO-0007");
        }
        assertTrue(printed, printed.indexOf("TO-0007") < printed.lastIndexOf("TO-0007"));
    }

    /** The sale's view reprints it on the model's task, marked as a copy. */
    @Test
    public void saleReprintedFromItsView() throws Exception {
        // Adds the cash pay method the sale view's print path relies on.
        cashPayMethod();
        app.setSales(sale());
        SalesViewActivity view = Robolectric.buildActivity(SalesViewActivity.class).setup().get();
        shadowOf(view).clickMenuItem(R.id.action_print);
        // Confirms the print dialog with its OK button.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        String printed = printedUpTo("50,000");
        // A reprint from the view carries the copy banner.
        assertTrue(printed, printed.contains("S-0042") && printed.contains("* * * COPY * * *"));
    }

    /** Held once without printing, then again with printing: only the second reaches the printer. */
    @Test
    public void heldOrderPrintedFromTheCart() throws Exception {
        Sales sale = new Sales();
        sale.setDocNum("S-0050");
        sale.setDocDate(new Date());
        app.setSales(sale);
        SalesAddActivity cart = Robolectric.buildActivity(SalesAddActivity.class).setup().get();
        // Print type 0 holds without printing. Type 1 holds and prints, which is why "Table 1"
        // must be absent from the output.
        hold(cart, sale, "Table 1", 0);
        hold(cart, sale, "Table 2", 1);
        // 14 is the 2 coffee beans plus 12 paper cups that one hold() call adds.
        String printed = printedUpTo("Total quantity:  14");
        assertTrue(printed, printed.contains("Coffee beans 1 kg") && printed.contains("Paper cups") && !printed.contains("Table 1"));
    }

    /** The bill chosen in the hold dialog goes to the model's Epson service, the hold key as its order. */
    @Test
    public void billOfAHeldCartOnTheEpsonService() throws Exception {
        // With this model, the bill goes to EpsonPrintService as a started service instead of a
        // Bluetooth task.
        app.setPrinterModel("EPSON P20 Bluetooth");
        app.setCurrencyCode("IDR");
        // the bill reads the service charge's label from this device's store
        deviceInMainStore();
        Sales sale = new Sales();
        sale.setDocDate(new Date());
        app.setSales(sale);
        SalesAddActivity cart = Robolectric.buildActivity(SalesAddActivity.class).setup().get();
        hold(cart, sale, "Table 3", 2);
        // Robolectric does not run started services, so the intent the cart sent is captured and
        // the service is created and started by hand.
        Robolectric.buildService(EpsonPrintService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // 2 × 15,000 + 12 × 500 = 36,000, the bill's total and the end marker.
        String printed = printedUpTo("IDR 36,000");
        assertTrue(printed, printed.contains("ORDER: Table 3") && printed.contains("Coffee beans 1 kg") && printed.contains("Paper cups"));
    }

    /**
     * Each call adds both lines to the sale again before holding it. It then types the key, picks
     * print type 0, 1 or 2 in the spinner, and confirms.
     */
    private void hold(SalesAddActivity cart, Sales sale, String key, int printType) {
        for (String[] a : new String[][]{{"A-100", "Coffee beans 1 kg", "2", "15000"}, {"B-200", "Paper cups", "12", "500"}}) {
            Sales.Line line = new Sales.Line();
            line.setArticle(article(a[0], a[1]));
            line.setQuantity(Double.parseDouble(a[2]));
            line.setPrice(Double.parseDouble(a[3]));
            sale.addLine(line);
        }
        cart.findViewById(R.id.button_hold).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.hold_no)).setText(key);
        ((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(printType);
        dialog.findViewById(R.id.button_hold_ok).performClick();
    }

    @Test
    public void salesOrder() throws Exception {
        // Granted before the review screen opens.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        AppDatabase db = AppDatabase.getInstance(app);
        // User 7 becomes the order's salesman through getUserById.
        db.documentCounterDao.database.execSQL("INSERT INTO USER (id, store_id, firstname, email, status) VALUES (7, 1, 'Sam', 'sam@example.com', 'CONFIRMED')");
        SalesOrder order = new SalesOrder();
        order.setType("SO");
        SalesFilter.getInstance().setReference("field-device");
        order.setMobileid("field-device");
        order.setStatus("NEW");
        order.setDocNum("SO-0004");
        order.setDocDate(new Date());
        order.setCreateBy("sam@example.com");
        order.setSalesman(db.userDao.getUserById(7, false));
        Store store = new Store();
        store.setId(1);
        order.setWhs(store);
        Category goods = new Category();
        goods.setName("Goods");
        // The category is stored and then read back by name, so each article carries the stored
        // row.
        db.categoryDao.insert(goods);
        List<SalesOrderLine> lines = new ArrayList<>();
        for (String[] a : new String[][]{{"1", "A-100", "Coffee beans 1 kg", "2"}, {"2", "B-200", "Paper cups", "12"}}) {
            Article article = article(a[1], a[2]);
            // Fixed ids 1 and 2 for the two articles stored in the database.
            article.setId(Integer.parseInt(a[0]));
            article.setCategory(db.categoryDao.findByName("Goods"));
            article.setCurrency("IDR");
            db.articleDao.insert(article);
            SalesOrderLine line = new SalesOrderLine();
            // Line numbers run 1, 2 in list order.
            line.setLineNo(lines.size() + 1);
            line.setArticle(article);
            line.setQuantity(Double.parseDouble(a[3]));
            lines.add(line);
        }
        order.setLines(lines);
        order.setTotalQuantity(14);
        db.salesOrderDao.insert(order);
        // a reprint within three seconds of the last one is ignored
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = new Intent(app, SalesOrderReviewActivity.class).putExtra("sales_order_id", order.getId());
        // Paper cups is the last line, so reading up to it covers the header and both lines.
        String printed = reprint(SalesOrderReviewActivity.class, intent, "Paper cups");
        assertTrue(printed, printed.contains("SO-0004") && printed.contains("Coffee beans 1 kg"));
    }
}
