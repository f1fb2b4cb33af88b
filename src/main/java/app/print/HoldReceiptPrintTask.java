/*
 * Prints a hold receipt on a given Bluetooth device through BluetoothHoldPrinter in a background
 * AsyncTask, with the logged-in user set as staff. doInBackground returns 1 after logging any
 * exception and 0 otherwise; onPostExecute shows a toast on failure and, after 2 s, launches a
 * replacement task with retryCount minus one while retryCount exceeds 1, even when this run
 * succeeded.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;

public class HoldReceiptPrintTask extends AsyncTask<Void, String, Integer> {

    private Hold hold;
    private iReapApplication app;
    private Context context;
    private int retryCount = 1;
    private BluetoothDevice device;

    public HoldReceiptPrintTask(final BluetoothDevice device, Context context, Hold hold, iReapApplication app) {
        this.device = device;
        this.hold = hold;
        this.app = app;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            BluetoothHoldPrinter printer = new BluetoothHoldPrinter(device, hold, app);
            printer.setStaff(this.app.getLoggedInUser());
            printer.print();
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            return 1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer errCode) {
        if (errCode != 0) {
            Toast.makeText(this.context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (1 < retryCount) {
                    // A new instance is needed because an AsyncTask can execute only once; the
                    // device, context, hold and app are passed through unchanged.
                    HoldReceiptPrintTask task = new HoldReceiptPrintTask(device, context, hold, app);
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
