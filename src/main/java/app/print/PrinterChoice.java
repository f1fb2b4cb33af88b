package app.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.printing.EpsonPrintService;
import com.rallalin.ireappro.printing.PandaPrinterService;

/**
 * The printer chosen in the settings, for the screens that print a document by model: the print
 * service that prints the model, and the paired printer matched as the view screens match it.
 */
public class PrinterChoice {

    /**
     * EpsonPrintService for the Epson models, PandaPrinterService for the one Panda model it prints;
     * null for every other model. Both read the document from the application.
     */
    public static Class<?> service(iReapApplication app) {
        String model = app.getPrinterModel();
        if ((model.startsWith("EPSON TM") && !"0.0.0.0".equals(app.getPrinterAddress()))
                || "EPSON P20 Bluetooth".equalsIgnoreCase(model)) {
            return EpsonPrintService.class;
        }
        return "Panda PRJ-80AT-BT-v2".equals(model) ? PandaPrinterService.class : null;
    }

    /**
     * The paired device named as the printer, and with its address when one is stored; null when
     * Bluetooth is off or no paired device matches.
     */
    public static BluetoothDevice pairedPrinter(iReapApplication app) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        for (BluetoothDevice bt : adapter.getBondedDevices()) {
            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                    && (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()
                    || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                return bt;
            }
        }
        return null;
    }
}
