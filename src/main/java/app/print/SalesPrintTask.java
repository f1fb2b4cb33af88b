/*
 * Prints a sales receipt over USB in a background AsyncTask. The caller passes the USB manager,
 * device, open connection and endpoint, configures copy, pay method, user, autoCut and retry count
 * through setters, then calls execute(); doInBackground hands all of them to SalesReceiptPrinter
 * and returns 0 for success or 1 for an exception. onPostExecute toasts a failure and may chain
 * another run.
 */
package app.print;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

public class SalesPrintTask extends AsyncTask<Void, String, Integer> {

    private Sales sales;
    private iReapApplication app;
    private Context context;
    private boolean copy = false;
    private boolean busy = false;
    /**
     * Total runs including this one; it is read when the delayed runnable fires, after this task
     * has finished.
     */
    private int retryCount = 1;
    private User user;
    private boolean autoCut = true;
    private PayMethod payMethod;
    private boolean sent = false;
    /**
     * Read once in the constructor from the default shared preferences under "pathLogo", with an
     * empty string when absent; each retry task reads it again.
     */
    private String logoPath;

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint usbEndpoint;

    /**
     * The USB objects are only stored and handed on to SalesReceiptPrinter and to any retry task,
     * so retries reuse the same connection and endpoint.
     */
    public SalesPrintTask(Context context, Sales sales, iReapApplication app, UsbManager usbManager, UsbDevice usbDevice, UsbDeviceConnection usbConnection, UsbEndpoint usbEndpoint) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        this.usbConnection = usbConnection;
        this.usbEndpoint = usbEndpoint;

        this.sales = sales;
        this.app = app;
        this.context = context;
        this.logoPath = PreferenceManager.getDefaultSharedPreferences(this.context).getString("pathLogo", "");
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // With no sales nothing is printed and the task still reports success (0).
            if (sales != null) {
                SalesReceiptPrinter printer = new SalesReceiptPrinter(app, usbManager, usbDevice, usbConnection, usbEndpoint, sales);
                printer.setCopy(this.copy);
                printer.setLogoPath(this.logoPath);
                printer.setPayMethod(this.payMethod);
                printer.setPrintHeader(this.autoCut);
                printer.setCashier(this.user);
                printer.printReceipt();
            }
        } catch (Exception e) {
            // Only the message is logged, without the stack trace; a null message is logged as the
            // text "null" through String.valueOf.
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            return 1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer errCode) {
        if (errCode != 0) {
            Toast.makeText(this.context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        // This runs on the main thread, so the Handler posts there. Whether or not this run
        // failed, a new task starts 2 s later while retryCount exceeds 1. That makes retryCount
        // the total number of runs; e.g. 3 gives three runs. The new task carries pay method, user,
        // copy, autoCut and the lowered count.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (1 < retryCount) {
                    SalesPrintTask task = new SalesPrintTask(context, sales, app, usbManager, usbDevice, usbConnection, usbEndpoint);
                    task.setPayMethod(payMethod);
                    task.setCopy(copy);
                    task.setAutoCut(autoCut);
                    task.setRetryCount(retryCount - 1);
                    task.setUser(user);
                    task.execute();
                }
            }

        }, 2000);
    }

    /**
     * Setters take effect only when called before execute(), since doInBackground reads the fields
     * on the worker thread.
     */
    public void setUser(User user) {
        this.user = user;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setAutoCut(boolean autoCut) {
        this.autoCut = autoCut;
    }
}
