/*
 * Prints a hold receipt off the main thread and repeats it for extra copies. doInBackground passes
 * the hold and the logged-in user to HoldReceiptPrinter3. onPostExecute then starts a fresh task
 * with one copy fewer after 2 seconds.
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

public class HoldPrintTask5 extends AsyncTask<Void, String, Integer> {
    private int copies = 1;
    private BluetoothDevice device;
    private Hold hold;
    private iReapApplication app;
    private Context context;

    public HoldPrintTask5(BluetoothDevice device, Context context, Hold hold, iReapApplication app) {
        this.device = device;
        this.hold = hold;
        this.app = app;
        this.context = context;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            HoldReceiptPrinter3 print = new HoldReceiptPrinter3(device, hold, app);
            print.setStaff(app.getLoggedInUser());
            print.print();
            return 0;
        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer i) {
        if (i != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (1 < copies) {
                    HoldPrintTask5 task = new HoldPrintTask5(device, context, hold, app);
                    task.setCopies(copies - 1);
                    task.execute();
                }
            }
        }, 2000);
    }
}
