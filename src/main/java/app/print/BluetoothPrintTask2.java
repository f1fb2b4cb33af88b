/*
 * Runs one print job on a background thread for whichever document it was built with, sending it
 * to the given Bluetooth device through a printer class chosen per document type. Each constructor
 * fills exactly one document field. doInBackground tests those fields in a fixed order and prints
 * only the first non-null one, applying the option fields set through the setters. onPostExecute
 * shows a toast on failure. Two seconds later it starts a fresh copy of the task with retryCount
 * lowered by one, while the count is above one. Setters must be called before execute, because the
 * background step reads the fields once.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.StockRequest;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.User;

import java.util.Date;
import java.util.List;

public class BluetoothPrintTask2 extends AsyncTask<Void, String, Integer> {

    private iReapApplication application;
    private Sales sales;
    private GoodIssue goodIssue;
    private GoodReceipt goodReceipt;
    private StockRequest stockRequest;
    private TransferOut transferOut;
    private TransferIn transferIn;
    private Context context;
    private BluetoothDevice device;
    private List<ReportSalesByProductByTeamDTO> reportRows;
    private Date fromDate;
    private Date toDate;
    private PayMethod payMethod;
    private boolean copy = false;
    private boolean reprint = false;
    /**
     * Number of runs in the chain, counting this one. The default 1 means no follow-up; 3 gives
     * this run plus two more, each started two seconds after the previous one finishes. A
     * follow-up is scheduled whether the print succeeded or failed.
     */
    private int retryCount = 1;
    private User user;
    /**
     * Only the sales and sales-order constructors load this from the default shared preference
     * "pathLogo"; the other constructors leave it null. Only those two print paths pass it on.
     */
    private String logoPath;
    /**
     * Defaults to true. It is passed on as the show-amounts flag for sales receipts and as the
     * show-prices flag for sales orders.
     */
    private boolean printHeader = true;
    /**
     * Read only in the summary-mode sales branch, where it is handed to setQrImage.
     */
    private String reportTitle;
    /**
     * Read only in the summary-mode sales branch, where it is handed to setQrCaption.
     */
    private String summaryText;
    private boolean summaryMode = false;
    private SalesOrder salesOrder;

    public BluetoothPrintTask2(BluetoothDevice device, Context context, Sales sales, iReapApplication application) {
        this.device = device;
        this.sales = sales;
        this.application = application;
        this.context = context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        this.logoPath = sharedPref.getString("pathLogo", "");
    }

    public BluetoothPrintTask2(BluetoothDevice device, Context context, SalesOrder salesOrder, iReapApplication application) {
        this.device = device;
        this.salesOrder = salesOrder;
        this.application = application;
        this.context = context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        this.logoPath = sharedPref.getString("pathLogo", "");
    }

    public BluetoothPrintTask2(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication application) {
        this.device = device;
        this.goodIssue = goodIssue;
        this.application = application;
        this.context = context;
    }

    public BluetoothPrintTask2(BluetoothDevice device, Context context, GoodReceipt goodReceipt, iReapApplication application) {
        this.device = device;
        this.goodReceipt = goodReceipt;
        this.application = application;
        this.context = context;
    }

    public BluetoothPrintTask2(BluetoothDevice device, Context context, StockRequest stockRequest, iReapApplication application) {
        this.device = device;
        this.stockRequest = stockRequest;
        this.application = application;
        this.context = context;
    }

    public BluetoothPrintTask2(BluetoothDevice device, Context context, TransferOut transferOut, iReapApplication application) {
        this.device = device;
        this.transferOut = transferOut;
        this.application = application;
        this.context = context;
    }

    public BluetoothPrintTask2(BluetoothDevice device, Context context, TransferIn transferIn, iReapApplication application) {
        this.device = device;
        this.transferIn = transferIn;
        this.application = application;
        this.context = context;
    }

    /**
     * The date range is passed unchanged to the report printer, together with the rows.
     */
    public BluetoothPrintTask2(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> rows, iReapApplication application, Date fromDate,
                               Date toDate) {
        this.device = device;
        this.reportRows = rows;
        this.application = application;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    /**
     * Returns 0 when the chosen printer returns normally, including when no document field is set
     * and nothing prints. Returns 1 when any exception escapes, after logging its message.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // The order of checks decides the document when more than one field is set, as in a
            // follow-up task: a sales record wins over everything else, and a sales order is
            // checked last.
            if (this.sales != null) {
                // Within sales, reprint takes priority over summaryMode. The reprint path uses
                // only the copy flag.
                if (this.reprint) {
                    SalesReceiptPrinter4 printer = new SalesReceiptPrinter4(device, sales, application);
                    printer.setCopy(this.copy);
                    printer.print();
                } else if (this.summaryMode) {
                    ReceiptPrinter printer = new ReceiptPrinter(device, sales, application);
                    printer.setQrImage(this.reportTitle);
                    printer.setQrCaption(this.summaryText);
                    printer.printReceipt();
                } else {
                    // The default receipt path is the only sales branch that uses the logo path,
                    // pay method, printHeader and user.
                    ReceiptPrinter6 printer = new ReceiptPrinter6(device, sales, application);
                    printer.setCopy(this.copy);
                    printer.setLogoPath(this.logoPath);
                    printer.setPayMethod(payMethod);
                    printer.setShowAmounts(printHeader);
                    printer.setUser(user);
                    printer.print();
                }
            } else if (this.goodIssue != null) {
                IssuePrinter printer = new IssuePrinter(device, goodIssue, application);
                printer.print();
            } else if (this.goodReceipt != null) {
                GoodReceiptPrinter3 printer = new GoodReceiptPrinter3(device, goodReceipt, application);
                printer.print();
            } else if (this.stockRequest != null) {
                StockRequestPrinter3 printer = new StockRequestPrinter3(device, stockRequest, application);
                printer.printStockRequest();
            } else if (this.transferOut != null) {
                TransferOutPrinter5 printer = new TransferOutPrinter5(device, transferOut, application);
                printer.print();
            } else if (this.transferIn != null) {
                TransferInNarrowPrinter printer = new TransferInNarrowPrinter(device, transferIn, application);
                printer.printTransfer();
            } else if (this.reportRows != null) {
                ProductTeamReport32Printer printer = new ProductTeamReport32Printer(device, reportRows, application, fromDate, toDate);
                printer.printReport();
            } else if (this.salesOrder != null) {
                LogoReceiptPrinter printer = new LogoReceiptPrinter(device, salesOrder, application);
                printer.setLogoPath(this.logoPath);
                printer.setShowPrices(this.printHeader);
                printer.setSalesman(user);
                printer.printReceipt();
            }
            return 0;
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" before logging.
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            return 1;
        }
    }

    /**
     * AsyncTask runs this on the main thread, so showing a Toast is allowed here, and new
     * Handler() binds to that thread's looper.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (result != 0) {
            Toast.makeText(this.context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // With the default count of 1 nothing more runs. Each follow-up lowers the count,
                // so a count of n gives n runs in all.
                if (1 < retryCount) {
                    // Follow-ups reuse the device and carry every document field and option of
                    // this task, with the lowered count.
                    BluetoothPrintTask2 task = new BluetoothPrintTask2(device, context, sales, application);
                    // The constructor above sets only sales and re-reads logoPath from
                    // preferences. The assignments below then overwrite logoPath and fill the
                    // remaining fields. This works because the anonymous class sits inside
                    // BluetoothPrintTask2 and can reach the new task's private fields.
                    task.goodIssue = goodIssue;
                    task.goodReceipt = goodReceipt;
                    task.stockRequest = stockRequest;
                    task.transferOut = transferOut;
                    task.transferIn = transferIn;
                    task.reportRows = reportRows;
                    task.fromDate = fromDate;
                    task.toDate = toDate;
                    task.salesOrder = salesOrder;
                    task.logoPath = logoPath;
                    task.copy = copy;
                    task.reprint = reprint;
                    task.summaryMode = summaryMode;
                    task.printHeader = printHeader;
                    task.reportTitle = reportTitle;
                    task.summaryText = summaryText;
                    task.setPayMethod(payMethod);
                    task.setRetryCount(retryCount - 1);
                    task.setUser(user);
                    // A new instance is needed because an AsyncTask can be executed only once.
                    task.execute();
                }
            }
        }, 2000L);
    }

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

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public void setPrintHeader(boolean printHeader) {
        this.printHeader = printHeader;
    }

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public void setSummaryMode(boolean summaryMode) {
        this.summaryMode = summaryMode;
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }
}
