package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.printing.EpsonPrintService;
import com.rallalin.ireappro.printing.PandaPrinterService;
import com.rallalin.ireappro.sales.SalesViewActivity;

import net.posprinter.service.PosprinterService;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** The printers reached through a vendor SDK: Epson's and Panda's print services and StarIO. */
@Config(shadows = ShadowInsecureBluetoothDevice.class)
public class VendorPrintTest extends PrinterTestBase {

    @Test
    public void epsonServicePrintsTheTransferOut() throws Exception {
        Robolectric.buildService(EpsonPrintService.class, epsonTransferOut()).create().startCommand(0, 1);
        String printed = printedUpTo("43");
        assertTrue(printed, printed.contains("TRANSFER OUT") && printed.contains("TO-0007") && printed.contains("A-100"));
    }

    /** The Epson P20 paired under the name "Printer" and a transfer out to print: the service's start for it. */
    private Intent epsonTransferOut() {
        app.setPrinterModel("EPSON P20 Bluetooth");
        app.setPrinterBluetoothName("Printer");
        app.setPrinterBluetoothAddress(ADDRESS);
        app.setTransferOut(transferOut());
        return new Intent(app, EpsonPrintService.class).putExtra("PrintServiceObjType", 6);
    }

    /** A QR bill started while the transfer out is still printing: the transfer out prints in full. */
    @Test
    public void epsonServicePrintsTheFirstJobWhenASecondStartsBeforeItEnds() throws Exception {
        Intent intent = epsonTransferOut();
        app.setPendingSales(sale());
        EpsonPrintService service = Robolectric.buildService(EpsonPrintService.class, intent).create().startCommand(0, 1).get();
        // the test printer takes one connection; the second job's, after the first has closed, fails
        service.onStartCommand(new Intent(app, EpsonPrintService.class).putExtra("PrintServiceObjType", 9), 0, 2);
        String printed = printedUpTo("43");
        assertTrue(printed, printed.contains("TRANSFER OUT") && printed.contains("TO-0007") && printed.contains("B-200"));
    }

    @Test
    public void enibitPrinterPrintsTheQrBillWithItsQrImageAndTransactionId() throws Exception {
        app.setPrinterModel("Enibit JZ-SPT12BT Bluetooth");
        app.setAmountFormat(new java.text.DecimalFormat("#,##0"));
        app.setCurrencyCode("IDR");
        // the QR image is already 384 x 384 dots, the size the bill prints it at
        Bitmap qr = Bitmap.createBitmap(384, 384, Bitmap.Config.ARGB_8888);
        qr.eraseColor(Color.BLACK);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        qr.compress(Bitmap.CompressFormat.PNG, 100, png);
        // as the QR payment screen sets it: the QR code as header, the transaction id as footer
        PrintTask4 task = new PrintTask4(device, app, sale(), app);
        task.setExtended(true);
        task.setFooter("TRX-0042");
        task.setHeader("data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        task.executeOnExecutor(Runnable::run);
        String printed = printedUpTo("IDR 45,000");
        // a raster image of 48 bytes by 384 rows, every dot black, then the transaction id
        assertTrue(printed, printed.contains("\u001dv0\u0000\u0030\u0000\u0080\u0001\u00ff\u00ff") && printed.contains("TRX-0042"));
    }

    @Test
    public void starPrinterPrintsTheTransferOut() throws Exception {
        app.setPrinterModel("Star mPOP Bluetooth");
        app.setPrinterBluetoothName("Printer");
        new PrintJob(app, app, transferOut()).executeOnExecutor(Runnable::run);
        String printed = printedUpTo("43");
        assertTrue(printed, printed.contains("TRANSFER OUT") && printed.contains("Branch") && printed.contains("B-200"));
    }

    /** A sale receipt that the Star printer can't take: the job shows the failure toast. */
    @Test
    public void starPrinterReportsAReceiptItCouldNotSend() throws Exception {
        app.setPrinterModel("Star mPOP Bluetooth");
        app.setPrinterBluetoothName("Printer");
        // the printer's side of the device's one socket takes no bytes
        shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                throw new IOException("printer off");
            }
        });
        PrintJob job = new PrintJob(app, app, sale());
        job.setPayMethod(cashPayMethod());
        job.executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Printing failed, connection loss", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pandaServicePrintsTheTransferOutDateBelowTheRule() throws Exception {
        app.setPrinterModel("Panda PRJ-80AT-BT-v2");
        app.setPrinterBluetoothName("Printer");
        app.setPrinterBluetoothAddress(ADDRESS);
        app.setTransferOut(transferOut());
        Intent intent = new Intent(app, PandaPrinterService.class).putExtra("PrintServiceObjType", 6);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PosprinterService.class),
                Robolectric.buildService(PosprinterService.class).create().get().onBind(null));
        PandaPrinterService service = Robolectric.buildService(PandaPrinterService.class, intent).get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        String printed = printedUpTo("43");
        String rule = "================================================";
        assertTrue(printed, printed.contains("Main store\n" + rule + "\n" + app.getString(R.string.text_printissue_date)));
    }

    @Test
    public void pandaServicePrintsTheSaleReceiptReprintedFromItsScreen() throws Exception {
        app.setPrinterModel("Panda PRJ-80AT-BT-v2");
        app.setPrinterBluetoothName("Printer");
        app.setPrinterBluetoothAddress(ADDRESS);
        app.setAmountFormat(new java.text.DecimalFormat("#,##0"));
        Sales sale = sale();
        sale.setCreateBy("sam@example.com");
        sale.getPayment().setType("CASH");
        cashPayMethod();
        app.setSales(sale);
        SalesViewActivity screen = Robolectric.buildActivity(SalesViewActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.action_print);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Intent intent = shadowOf(app).getNextStartedService();
        // the vendor service in this process; the binding reaches the app through the main looper
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PosprinterService.class),
                Robolectric.buildService(PosprinterService.class).create().get().onBind(null));
        // as on a device: create, then the start's extras, then the binding connects
        PandaPrinterService service = Robolectric.buildService(PandaPrinterService.class, intent).get();
        service.onCreate();
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        String printed = printedUpTo("45,000");
        assertTrue(printed, printed.contains("S-0042") && printed.contains("Coffee beans 1 kg") && printed.contains("COPY"));
    }
}
