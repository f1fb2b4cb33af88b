/*
 * Walks the settings screen as a user would. A granted Bluetooth permission, an enabled adapter
 * and one bonded device are set on Robolectric's shadows before the activity is built. Choosing a
 * model in the model dialog must store it in the application and leave the printer picker enabled.
 * The picker's dialog must then list that single device, and confirming it must store the device's
 * name and address and close the dialog.
 */
package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.SettingActivity;
import com.rallalin.ireappro.view.BluetoothDevPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.HashSet;

/** The printer choice in the settings: the model list, then the paired printer picked from the list. */
public class PrinterSettingsTest extends LoggedInTest {

    @Test
    public void aModelAndAPairedPrinterChosenInTheSettingsReachTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:62:33:44:55");
        shadowOf(printer).setName("Printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Built only after the shadows are set, so anything the screen reads from the adapter when
        // it is created sees the bonded printer.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        ListView list = fragment.getListView();

        Preference model = fragment.findPreference("printerModel");
        // The model preference's row view is built against the fragment's list and its panel
        // clicked. executePendingTransactions then lets anything shown be added before the latest
        // alert dialog is read.
        model.getView(null, list).findViewById(R.id.panel).performClick();
        settings.getFragmentManager().executePendingTransactions();
        String[] models = settings.getResources().getStringArray(R.array.PrinterModel);
        // The option is looked up by its text in the model array, so the test does not depend on
        // its position.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(models).indexOf("Other 58 mm Bluetooth"));
        assertEquals("Other 58 mm Bluetooth", app.getPrinterModel());
        BluetoothDevPreference pick = (BluetoothDevPreference) fragment.findPreference("printerBTName");
        // A disabled preference ignores clicks, so this check guards the picker steps below.
        assertTrue(pick.isEnabled());

        // the list of paired printers, one picked and confirmed
        int row = 0;
        while (list.getAdapter().getItem(row) != pick) row++;
        // The row is the picker's adapter position, found by identity; the search loop above has
        // no bound and relies on the picker being in the list.
        list.performItemClick(null, row, 0);
        AlertDialog dialog = (AlertDialog) pick.getDialog();
        ListView devices = dialog.findViewById(R.id.listView1);
        // Exactly one row is expected: the single bonded device set at the start.
        assertEquals(1, devices.getAdapter().getCount());
        devices.performItemClick(null, 0, 0);
        // The row click only selects the device; the positive button is what stores it, and the
        // asserts below check the stored name and address and the closed dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Printer", app.getPrinterBluetoothName());
        assertEquals("00:11:62:33:44:55", app.getPrinterBluetoothAddress());
        assertFalse(dialog.isShowing());
    }
}
