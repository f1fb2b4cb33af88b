package app.print;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.rallalin.ireappro.printing.EpsonPrintService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/** The printers reached through a vendor SDK: Epson's print service and StarIO. */
@Config(shadows = ShadowInsecureBluetoothDevice.class)
public class VendorPrintTest extends PrinterTestBase {

    @Test
    public void epsonServicePrintsTheTransferOut() throws Exception {
        app.setPrinterModel("EPSON P20 Bluetooth");
        app.setPrinterBluetoothName("Printer");
        app.setPrinterBluetoothAddress(ADDRESS);
        app.setTransferOut(transferOut());
        Intent intent = new Intent(app, EpsonPrintService.class).putExtra("PrintServiceObjType", 6);
        Robolectric.buildService(EpsonPrintService.class, intent).create().startCommand(0, 1);
        String printed = printedUpTo("43");
        assertTrue(printed, printed.contains("TRANSFER OUT") && printed.contains("TO-0007") && printed.contains("A-100"));
    }

    @Test
    public void starPrinterPrintsTheTransferOut() throws Exception {
        app.setPrinterModel("Star mPOP Bluetooth");
        app.setPrinterBluetoothName("Printer");
        new PrintJob(app, app, transferOut()).executeOnExecutor(Runnable::run);
        String printed = printedUpTo("43");
        assertTrue(printed, printed.contains("TRANSFER OUT") && printed.contains("Branch") && printed.contains("B-200"));
    }
}
