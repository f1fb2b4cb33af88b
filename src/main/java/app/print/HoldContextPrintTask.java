/*
 * Prints a held order in the background through BluetoothOrderPrinter, which is built from the
 * Context rather than a Bluetooth device. The background step returns 0 on success and 1 on any
 * exception, which onPostExecute turns into a failure toast. Two seconds after each run,
 * successful or not, a new task for the same hold starts while retryCount is above one, lowering
 * the count each time.
 */
package app.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;

public class HoldContextPrintTask extends AsyncTask<Void, String, Integer> {

    private iReapApplication application;
    private Hold hold;
    private Context context;
    private int retryCount = 1;

    public HoldContextPrintTask(Context context, Hold hold, iReapApplication application) {
        this.hold = hold;
        this.application = application;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            BluetoothOrderPrinter printer = new BluetoothOrderPrinter(context, hold, application);
            // The logged-in user is read at each run, so a follow-up picks up whoever is logged in
            // at that moment.
            printer.setStaff(application.getLoggedInUser());
            printer.printOrder();
            return 0;
        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result != 0) {
            Toast.makeText(this.context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (1 < retryCount) {
                    HoldContextPrintTask task = new HoldContextPrintTask(context, hold, application);
                    task.setRetryCount(retryCount - 1);
                    task.execute();
                }
            }
        }, 2000L);
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
