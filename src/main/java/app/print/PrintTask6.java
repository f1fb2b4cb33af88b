/*
 * Prints a held order to a Bluetooth printer off the UI thread, then may chain repeat prints.
 * doInBackground hands the device, hold and application to BluetoothOrderPrinter2 with the
 * logged-in user as staff, and returns 0 on success or 1 after logging any exception.
 * onPostExecute shows a failure toast for 1 and schedules the next copy. setRetries must be called
 * before execute, and each chained task gets the count minus one.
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

public class PrintTask6 extends AsyncTask<Void, String, Integer> {
    private BluetoothDevice device;
    private Hold hold;
    private Context context;
    private iReapApplication app;
    private int retries = 1;

    public PrintTask6(BluetoothDevice device, Context context, Hold hold, iReapApplication app) {
        this.device = device;
        this.hold = hold;
        this.app = app;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            BluetoothOrderPrinter2 printer = new BluetoothOrderPrinter2(device, hold, app);
            printer.setStaff(app.getLoggedInUser());
            printer.printOrder();
            return 0;
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
        }
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
        // Print again after 2 seconds while retries remain
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs whether this print failed or not. With retries 3, the chain prints
                // three times: this task, then one with 2, then one with 1 that stops here. The
                // default of 1 prints once.
                if (1 < retries) {
                    PrintTask6 printTask = new PrintTask6(device, context, hold, app);
                    printTask.setRetries(retries - 1);
                    printTask.execute();
                }
            }
        }, 2000);
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
}
