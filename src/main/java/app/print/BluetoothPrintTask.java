/*
 * Prints an order with OrderPrinter on a background thread and can chain more runs of itself.
 * doInBackground sets the logged-in user and calls printOrder, returning 0 on success or 1 on any
 * exception. onPostExecute shows a toast when the result is not 0, then schedules a check 2000 ms
 * later that starts a new task with retries reduced by one while retries exceeds 1.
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

public class BluetoothPrintTask extends AsyncTask<Void, String, Integer> {

    private BluetoothDevice device;
    private iReapApplication app;
    private Hold hold;
    /**
     * Count of runs including this one; set through setRetries before execute to get more.
     */
    private int retries = 1;
    private Context context;


    public BluetoothPrintTask(BluetoothDevice mmDevice, Context context, Hold hold, iReapApplication app) {
        device = mmDevice;
        this.hold = hold;
        this.app = app;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            OrderPrinter printer = new OrderPrinter(device, hold, app);
            printer.setUser(app.getLoggedInUser());
            printer.printOrder();
            return 0;
        } catch (Exception ex) {
            // Any exception from connecting or printing ends here, so doInBackground itself never
            // throws.
            Log.e(getClass().getName(), String.valueOf(ex.getMessage()), ex);
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result != 0) Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();

        // start another attempt after a delay while attempts remain
        final Handler handler = new Handler();
        // The delayed Runnable runs on the main looper, where AsyncTask.execute may be called.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // retries 3 gives this run plus tasks with 2 and 1, spaced by each run's time plus
                // 2000 ms.
                if (1 < retries) {
                    BluetoothPrintTask task = new BluetoothPrintTask(device, context, hold, app);
                    task.setRetries(retries - 1);
                    task.execute();
                }
            }
        }, 2000);
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
}
