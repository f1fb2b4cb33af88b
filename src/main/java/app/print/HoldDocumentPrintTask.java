/*
 * Prints a hold document on a given Bluetooth device through HoldSimplePrinter in a background
 * AsyncTask, with the logged-in user set on it. Any exception is logged and turns the result into
 * 1, otherwise 0; onPostExecute toasts on failure and, 2 s later, starts a new task with
 * retryCount lowered by one while it is above 1, whatever the outcome.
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

public class HoldDocumentPrintTask extends AsyncTask<Void, String, Integer> {

    private final Hold hold;
    private final iReapApplication app;
    private final Context context;
    /**
     * Counts total runs, so the default 1 gives a single run; call setRetryCount before execute()
     * so the value is in place when the delayed check reads it.
     */
    private int retryCount = 1;
    private final BluetoothDevice device;

    public HoldDocumentPrintTask(final BluetoothDevice device, Context context, Hold hold, iReapApplication app) {
        this.device = device;
        this.hold = hold;
        this.app = app;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            HoldSimplePrinter printer = new HoldSimplePrinter(device, hold, app);
            printer.setUser(this.app.getLoggedInUser());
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
                    HoldDocumentPrintTask task = new HoldDocumentPrintTask(device, context, hold, app);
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
