/*
 * Prints a hold receipt on a paired Bluetooth printer from a background AsyncTask. doInBackground
 * finds the bonded device whose name matches the app's configured printer name, opens the shared
 * P25Session on its address, prints through HoldReceiptText and closes the session, returning 0 on
 * success and 1 on any failure. onPostExecute runs on the main thread, shows a toast for a failure
 * and then, 2 s later, starts a fresh task with one less retry while retryCount is above 1.
 */
package app.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;

import java.util.Set;

import p25.P25Session;

public class BondedPrinterPrintTask extends AsyncTask<Void, String, Integer> {

    private Hold hold;
    private iReapApplication app;
    private Context context;
    /**
     * Total number of runs, not extra attempts; the default 1 means one run and no follow-up task.
     */
    private int retryCount = 1;

    public BondedPrinterPrintTask(iReapApplication app, Context context, Hold hold) {
        this.app = app;
        this.hold = hold;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            String resultAddress = "";
            BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (m_BluetoothAdapter == null || !m_BluetoothAdapter.isEnabled()) {
                Log.e(getClass().getName(), "bluetooth adapter not found or not ready");
                return 1;
            }

            Set<BluetoothDevice> devices = m_BluetoothAdapter.getBondedDevices();

            // The first bonded device whose name matches case-insensitively wins, and a device
            // with a null name never matches. If the configured name is null the call throws, and
            // the catch below returns 1.
            for(BluetoothDevice iterator : devices) {
                if (app.getPrinterBluetoothName().equalsIgnoreCase(iterator.getName())) {
                    resultAddress = iterator.getAddress();
                    break;
                }
            }

            if (!resultAddress.isEmpty()) {
                P25Session session = P25Session.getInstance();
                session.openSession(resultAddress);
                try {
                    HoldReceiptText printer = new HoldReceiptText(this.hold, this.app);
                    printer.setStaff(this.app.getLoggedInUser());
                    printer.print();
                } finally {
                    session.closeSession();
                }
            } else {
                Log.e(getClass().getName(), "selected bluetooth printer not found in device bounded");
                return 1;
            }
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "printing failed", ex);
            return 1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer errCode) {
        if (errCode != 0) {
            Toast.makeText(this.context, "Printing failed, connection loss", Toast.LENGTH_SHORT).show();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (1 < retryCount) {
                    // An AsyncTask instance can execute only once, so each retry is a new task
                    // carrying the same hold, app and context.
                    BondedPrinterPrintTask task = new BondedPrinterPrintTask(app, context, hold);
                    task.setRetryCount(retryCount - 1);
                    task.execute();
                }
            }
        }, 2000);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
