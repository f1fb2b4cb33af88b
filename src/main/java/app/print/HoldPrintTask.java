/*
 * Prints a held order in the background through EposOrderPrinter, built from the hold and the
 * application only. Success returns 0 and any exception returns 1, which onPostExecute turns into
 * a failure toast. Two seconds after each run, whatever its result, a new task for the same hold
 * starts while retryCount is above one, lowering the count by one each time.
 */
package app.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;

public class HoldPrintTask extends AsyncTask<Void, String, Integer> {

    private iReapApplication application;
    private Hold hold;
    private Context context;
    private int retryCount = 1;

    public HoldPrintTask(Context context, Hold hold, iReapApplication application) {
        this.application = application;
        this.hold = hold;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            EposOrderPrinter printer = new EposOrderPrinter(hold, application);
            // Staff is taken from the application's logged-in user at each run.
            printer.setStaff(application.getLoggedInUser());
            printer.printOrder();

            return 0;
        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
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
                    HoldPrintTask task = new HoldPrintTask(context, hold, application);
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
