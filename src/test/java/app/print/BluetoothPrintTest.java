package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.rallalin.ireappro.utils.BluetoothConnection;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * ESC/POS printing over Bluetooth, as the screens start it for the generic 58 and 80 mm models and
 * for the built-in printer of the Sunmi terminals.
 */
public class BluetoothPrintTest extends PrinterTestBase {

    private static final String RULE_32 = "================================";
    private static final String RULE_48 = RULE_32 + "================";

    @Test
    public void saleReceiptWithLogoOn58mmPrinter() throws Exception {
        storeBlackLogo();
        app.setPrintLogo(true);
        app.setAmountFormat(new DecimalFormat("#,##0"));
        app.setCurrencyCode("IDR");
        PayMethod cash = new PayMethod();
        cash.setName("Cash");
        cash.setType("C");
        PrintTask5 task = new PrintTask5(device, app, sale(), app);
        task.setPayMethod(cash);
        task.executeOnExecutor(Runnable::run);
        String printed = printedUpTo("50,000");
        // the logo goes out as a raster image of 2 bytes by 8 rows, every dot black
        assertTrue(printed.contains("\u001dv0\u0000\u0002\u0000\u0008\u0000\u00ff\u00ff"));
        assertTrue(printed, printed.contains("S-0042") && printed.contains("Coffee beans 1 kg") && printed.contains("IDR 45,000"));
        assertTrue(printed.contains(RULE_32));
        assertFalse(printed.contains(RULE_48));
    }

    @Test
    public void salesOrderOn58mmPrinterPrintsTheLogoButNotTheAddress() throws Exception {
        storeBlackLogo();
        app.setPrintLogo(true);
        app.setPrintCustomerAddress(false);
        app.setAmountFormat(new DecimalFormat("#,##0"));
        app.setCurrencyCode("IDR");
        new PrintTask5(device, app, salesOrder(), app).executeOnExecutor(Runnable::run);
        String printed = printedUpTo("Total quantity");
        assertTrue(printed, printed.contains("\u001dv0\u0000\u0002\u0000\u0008\u0000\u00ff\u00ff"));
        assertTrue(printed, printed.contains("Customer: Toko Maju") && !printed.contains("Jl. Merdeka 5"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void salesOrderPrintsInFullWhenTheLogoFileIsNoImage() throws Exception {
        File logo = new File(app.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            out.write("not an image".getBytes());
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pathLogo", logo.getPath()).commit();
        app.setPrintLogo(true);
        app.setAmountFormat(new DecimalFormat("#,##0"));
        new PrintJob3(device, app, salesOrder(), app).executeOnExecutor(Runnable::run);
        String printed = printedUpTo("Total quantity");
        assertTrue(printed, printed.contains("SO-0004") && printed.contains("Coffee beans 1 kg"));
    }

    /** The 32-column sales order with the logo setting on and no logo path given prints in full. */
    @Test
    public void salesOrderOn32ColumnPrinterWithoutALogoPathPrintsInFull() throws Exception {
        app.setPrintLogo(true);
        new SalesOrderPrinter6(device, salesOrder(), app).print();
        String printed = printedUpTo("Total quantity");
        assertTrue(printed, printed.contains("SO-0004") && printed.contains("Coffee beans 1 kg"));
    }

    /** With the logo setting off, the store address still follows its own setting. */
    @Test
    public void salesOrderOnPrintTask9PrintsTheStoreAddressWithoutTheLogo() throws Exception {
        app.setPrintLogo(false);
        app.setPrintStoreAddress(true);
        app.setStoreStreet("Jl. Sudirman 1");
        app.setAmountFormat(new DecimalFormat("#,##0"));
        new PrintTask9(device, app, salesOrder(), app).executeOnExecutor(Runnable::run);
        String printed = printedUpTo("SO-0004");
        assertTrue(printed, printed.contains("Main store\nJl. Sudirman 1"));
    }

    /** The summary receipt of PrintJob2 prints a line's tax under the print-tax-per-item setting. */
    @Test
    public void summaryReceiptPrintsTheLineTaxUnderThePerItemTaxSetting() throws Exception {
        app.setPrintTaxPerItem(true);
        app.setAmountFormat(new DecimalFormat("#,##0"));
        app.setCurrencyCode("IDR");
        // the totals read the service charge's label from this device's store
        deviceInMainStore();
        Sales sale = sale();
        sale.getLines().get(0).setTax(4500);
        sale.setTax(4500);
        PrintJob2 job = new PrintJob2(device, app, sale, app);
        job.setSummary(true);
        job.executeOnExecutor(Runnable::run);
        String printed = printedUpTo("Total quantity");
        assertTrue(printed, printed.contains("Tax: 4,500"));
    }

    /** Stores a 16 x 8 dot black logo and points the logo setting at it. */
    private void storeBlackLogo() throws Exception {
        File logo = new File(app.getCacheDir(), "logo.png");
        Bitmap black = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(logo)) {
            black.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pathLogo", logo.getPath()).commit();
    }

    private static SalesOrder salesOrder() {
        Article article = coffeeBeans();
        SalesOrderLine line = new SalesOrderLine();
        line.setArticle(article);
        line.setQuantity(3);
        List<SalesOrderLine> lines = new ArrayList<>();
        lines.add(line);
        Partner customer = new Partner();
        customer.setName("Toko Maju");
        customer.setAddress("Jl. Merdeka 5");
        SalesOrder order = new SalesOrder();
        order.setDocNum("SO-0004");
        order.setDocDate(new Date());
        order.setPartner(customer);
        order.setLines(lines);
        order.setTotalQuantity(3);
        return order;
    }

    /** A product sold for 45,000 gross and 40,000 net: the report deducts a discount of 5,000. */
    @Test
    public void salesReportPrintsTheDiscountAsADeduction() throws Exception {
        app.setAmountFormat(new DecimalFormat("#,##0"));
        app.setCurrencyCode("IDR");
        new PrintTask3(device, app, teamRows(), app, new Date(), new Date()).executeOnExecutor(Runnable::run);
        String printed = printedUpTo("IDR 40,000");
        assertTrue(printed, printed.contains("(5,000)") && !printed.contains("(-5,000)"));
    }

    /** One team report row: the sale's first article, 3 sold for 45,000 gross and 40,000 net. */
    private static List<ReportSalesByProductByTeamDTO> teamRows() {
        ReportSalesByProductByTeamDTO row = new ReportSalesByProductByTeamDTO();
        row.setArticle(sale().getLines().get(0).getArticle());
        row.setTotalQtyTeam(3);
        row.setTotalGross(45000);
        row.setTotalNet(40000);
        row.setTotalAmount(40000);
        List<ReportSalesByProductByTeamDTO> rows = new ArrayList<>();
        rows.add(row);
        return rows;
    }

    /** Two report receipts for the Bixolon printer, printed one after the other: the second must not crash. */
    @Test
    public void salesByTeamReceiptPrintsAfterAnotherOneHasPrinted() throws Exception {
        shadowOf(device).setName("SPP-R200II");
        app.setAmountFormat(new DecimalFormat("#,##0"));
        app.setCurrencyCode("IDR");
        SalesByTeamSummaryReceipt first = new SalesByTeamSummaryReceipt(teamRows(), app, new Date(), new Date());
        SalesByTeamSummaryReceipt second = new SalesByTeamSummaryReceipt(teamRows(), app, new Date(), new Date());
        first.print();
        String printed = printedUpTo("IDR 40,000");
        assertTrue(printed, printed.contains("Coffee beans 1 kg"));
        second.print();
    }

    /** A hold order whose printer can't be reached: the job shows the failure toast. */
    @Test
    public void holdPrintJobReportsAPrinterItCannotReach() throws Exception {
        // the device's one socket closed: connecting to the printer fails
        device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
        Hold hold = new Hold();
        hold.setDocNum("Table 4");
        new HoldPrintJob(device, app, hold, app).executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Print failed connection loss", ShadowToast.getTextOfLatestToast());
    }

    /** A hold order on the SPRT T9, found by its Bluetooth name: the slip is printed. */
    @Test
    public void holdSlipOnT9PrinterPrints() throws Exception {
        app.setPrinterBluetoothName("Printer");
        // the printer's answer to the handshake: the top byte of this address's check value
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().write(0xCA);
        Hold hold = new Hold();
        hold.setDocNum("Table 4");
        new HoldDocumentPrintTask2(app, app, hold).executeOnExecutor(Runnable::run);
        String printed = printedUpTo("Table 4");
        assertTrue(printed, printed.contains("Main store"));
    }

    @Test
    public void transferOutOn80mmPrinter() throws Exception {
        new PrintTask10(device, app, transferOut(), app).executeOnExecutor(Runnable::run);
        String printed = printedUpTo("43");
        assertTrue(printed, printed.contains("TRANSFER OUT") && printed.contains("B-200") && printed.contains(RULE_48));
    }

    /** LogoPrintTask's 32-column transfer-in slip names the store the goods came from. */
    @Test
    public void transferInByLogoPrintTaskNamesTheSourceStore() throws Exception {
        new LogoPrintTask(device, app, transferIn(), app).executeOnExecutor(Runnable::run);
        String printed = printedUpTo("Total quantity");
        assertTrue(printed, printed.contains("From store : Warehouse") && !printed.contains("From store : Main store"));
    }

    /** PrintJobTask4's 32-column transfer-in slip names the store the goods came from. */
    @Test
    public void transferInByPrintJobTask4NamesTheSourceStore() throws Exception {
        new PrintJobTask4(device, app, transferIn(), app).executeOnExecutor(Runnable::run);
        String printed = printedUpTo("Total quantity");
        assertTrue(printed, printed.contains("From store : Warehouse") && !printed.contains("From store : Main store"));
    }

    /** Goods from the warehouse received at the main store. */
    private static TransferIn transferIn() {
        Article article = coffeeBeans();
        TransferInLine line = new TransferInLine();
        line.setArticle(article);
        line.setQuantity(5);
        List<TransferInLine> lines = new ArrayList<>();
        lines.add(line);
        Store source = new Store();
        source.setName("Warehouse");
        Store destination = new Store();
        destination.setName("Main store");
        TransferIn doc = new TransferIn();
        doc.setDocNum("TI-0011");
        doc.setDocDate(new Date());
        doc.setSourceStore(source);
        doc.setDestinationStore(destination);
        doc.setLines(lines);
        doc.setTotalQuantity(5);
        return doc;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void qrBillOnSunmiBuiltInPrinterPrintsTheQrBelowTheScanPrompt() throws Exception {
        app.setPrinterModel("Sunmi V2");
        app.setPrinterBluetoothAddress(ADDRESS);
        app.setAmountFormat(new DecimalFormat("#,##0"));
        app.setCurrencyCode("IDR");
        // a QR image of 200 x 200 dots, every dot black; the bill prints it at 384 x 384
        Bitmap qr = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        qr.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        qr.compress(Bitmap.CompressFormat.PNG, 100, png);
        // as the QR payment screen sets it: the transaction id as filter text, the QR code as summary title
        if (BluetoothConnection.connect(app, app)) {
            LogoDocumentPrintTask task = new LogoDocumentPrintTask(app, sale(), app);
            task.setSummary(true);
            task.setFilterText("TRX-0042");
            task.setSummaryTitle("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            task.executeOnExecutor(Runnable::run);
        }
        String printed = printedUpTo("IDR 45,000");
        // a raster image of 48 bytes by 384 rows, every dot black, between the prompt and the transaction id
        int image = printed.indexOf("\u001dv0\u0000\u0030\u0000\u0080\u0001\u00ff\u00ff");
        assertTrue(printed, printed.indexOf(app.getString(R.string.text_bill_qris_please_scan)) < image
                && image < printed.indexOf("TRX-0042"));
    }

    @Test
    public void transferOutOnSunmiBuiltInPrinter() throws Exception {
        app.setPrinterModel("Sunmi V2");
        app.setPrinterBluetoothAddress(ADDRESS);
        if (BluetoothConnection.connect(app, app)) {
            new LogoDocumentPrintTask(app, transferOut(), app).executeOnExecutor(Runnable::run);
        }
        String printed = printedUpTo("43");
        assertTrue(printed, printed.contains("TRANSFER OUT") && printed.contains("Coffee beans 1 kg"));
    }
}
