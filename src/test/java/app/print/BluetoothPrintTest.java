package app.print;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ESC/POS printing over Bluetooth, as the screens start it for the generic 58 and 80 mm models. */
public class BluetoothPrintTest extends PrinterTestBase {

    private static final String RULE_32 = "================================";
    private static final String RULE_48 = RULE_32 + "================";

    @Test
    public void transferOutOn58mmPrinter() throws Exception {
        new PrintTask5(device, app, transferOut(), app).executeOnExecutor(Runnable::run);
        String printed = printedUpTo("43");
        assertTrue(printed, printed.contains("TRANSFER OUT") && printed.contains("TO-0007") && printed.contains("Branch"));
        assertTrue(printed, printed.contains("A-100") && printed.contains("Paper cups") && printed.contains("(pcs) 40"));
        assertTrue(printed.contains(RULE_32));
        assertFalse(printed.contains(RULE_48));
    }

    @Test
    public void transferOutOn80mmPrinter() throws Exception {
        new PrintTask10(device, app, transferOut(), app).executeOnExecutor(Runnable::run);
        String printed = printedUpTo("43");
        assertTrue(printed, printed.contains("TRANSFER OUT") && printed.contains("B-200") && printed.contains(RULE_48));
    }
}
