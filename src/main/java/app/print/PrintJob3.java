/*
 * Prints one document to a Bluetooth printer on a background thread and then schedules any further
 * copies. A constructor takes one document and sets its field. doInBackground checks the document
 * fields in a fixed order and hands the first non-null one to a matching printer class. It returns
 * 0 on success and 1 if any exception is thrown. onPostExecute shows a toast on failure, then
 * after 2 seconds starts a new job for the copies still owed. Each job prints one copy, so a chain
 * of jobs prints the full count.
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

public class PrintJob3 extends AsyncTask<Void, String, Integer> {

    private iReapApplication app;
    private BluetoothDevice device;
    private Context context;
    private List<ReportSalesByProductByTeamDTO> salesReport;
    private Date fromDate;
    private Date toDate;
    /**
     * Only one of these document fields is set by any one constructor. doInBackground prints just
     * the first non-null one, in the order sales, goodIssue, goodReceipt, stockRequest,
     * transferOut, transferIn, salesReport, salesOrder.
     */
    private Sales sales;
    private GoodIssue goodIssue;
    private GoodReceipt goodReceipt;
    private StockRequest stockRequest;
    private TransferOut transferOut;
    private TransferIn transferIn;
    /**
     * Passed only to the default sales receipt printer; the other modes and documents ignore it.
     */
    private PayMethod payMethod;
    private SalesOrder salesOrder;
    /**
     * Printed as the cashier on the default sales receipt and as the salesman on a sales order.
     */
    private User user;
    /**
     * Sent to the summary and default sales receipt printers; the alternate mode and other
     * documents ignore it.
     */
    private boolean copy = false;
    /**
     * Used only in alternate mode, where it becomes the QR data URL rather than a printed header
     * line.
     */
    private String header;
    /**
     * Total number of prints still wanted, counting this job's own print; 1 or less means no
     * follow-up job.
     */
    private int copies = 1;
    /**
     * Read only by the Sales and SalesOrder constructors; for the other document types it stays
     * null.
     */
    private String logoPath;
    /**
     * Controls amounts on the default sales receipt and detail lines on a sales order.
     */
    private boolean showDetails = true;
    private boolean alternateMode = false;
    private boolean summaryMode = false;
    /**
     * Printed as the caption in alternate mode only.
     */
    private String footer;

    /**
     * Besides storing the sale, reads the saved logo path, defaulting to "", for the default
     * receipt printer.
     */
    public PrintJob3(BluetoothDevice _device, Context context, Sales _sales, iReapApplication _app) {
        this.device = _device;
        this.sales = _sales;
        this.app = _app;
        this.context = context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        logoPath = sharedPref.getString("pathLogo", "");
    }

    public PrintJob3(BluetoothDevice _device, Context context, GoodIssue _issue, iReapApplication _app) {
        this.device = _device;
        this.goodIssue = _issue;
        this.app = _app;
        this.context = context;
    }

    public PrintJob3(BluetoothDevice _device, Context context, GoodReceipt _receipt, iReapApplication _app) {
        this.device = _device;
        this.goodReceipt = _receipt;
        this.app = _app;
        this.context = context;
    }

    public PrintJob3(BluetoothDevice _device, Context context, StockRequest _request, iReapApplication _app) {
        this.device = _device;
        this.stockRequest = _request;
        this.app = _app;
        this.context = context;
    }

    public PrintJob3(BluetoothDevice _device, Context context, TransferOut _transferOut, iReapApplication _app) {
        this.device = _device;
        this.transferOut = _transferOut;
        this.app = _app;
        this.context = context;
    }

    public PrintJob3(BluetoothDevice _device, Context context, TransferIn _transferIn, iReapApplication _app) {
        this.device = _device;
        this.transferIn = _transferIn;
        this.app = _app;
        this.context = context;
    }

    /**
     * The date range is passed through unchanged to the report printer and is used for no other
     * document.
     */
    public PrintJob3(BluetoothDevice _device, Context context, List<ReportSalesByProductByTeamDTO> _salesReport, iReapApplication _app, Date fromDate, Date toDate) {
        this.device = _device;
        this.salesReport = _salesReport;
        this.app = _app;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public PrintJob3(BluetoothDevice _device, Context context, SalesOrder _salesOrder, iReapApplication _app) {
        this.device = _device;
        this.salesOrder = _salesOrder;
        this.app = _app;
        this.context = context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        logoPath = sharedPref.getString("pathLogo", "");
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setAlternateMode(boolean alternateMode) {
        this.alternateMode = alternateMode;
    }

    public void setSummaryMode(boolean summaryMode) {
        this.summaryMode = summaryMode;
    }

    /**
     * Runs off the UI thread, so all the blocking printer calls happen here.
     */
    @Override
    protected Integer doInBackground(Void... arg0) {
        // 0 means printed or nothing to print; it becomes 1 only in the catch below. With every
        // document field null, no branch runs and 0 is returned.
        int status = 0;
        try {
            if (sales != null) {
                // summaryMode is checked first, so it wins when both mode flags are set.
                if (summaryMode) {
                    SalesReceiptPrinter19 p = new SalesReceiptPrinter19(device, sales, app);
                    p.setCopy(copy);
                    p.print();
                } else if (alternateMode) {
                    ReceiptPrinter20 p = new ReceiptPrinter20(device, sales, app);
                    p.setQrDataUrl(header);
                    p.setCaption(footer);
                    p.print();
                } else {
                    ReceiptPrinter24 p = new ReceiptPrinter24(device, sales, app);
                    p.setCopy(copy);
                    p.setLogoPath(logoPath);
                    p.setPayMethod(payMethod);
                    p.setShowAmounts(showDetails);
                    p.setCashier(user);
                    p.printReceipt();
                }
            } else if (goodIssue != null) {
                new GoodIssuePrinter9(device, goodIssue, app).printIssue();
            } else if (goodReceipt != null) {
                new GoodReceiptPrinter10(device, goodReceipt, app).print();
            } else if (stockRequest != null) {
                new StockRequestBluetoothPrinter2(device, stockRequest, app).print();
            } else if (transferOut != null) {
                new TransferOutBluetoothPrinter(device, transferOut, app).print();
            } else if (transferIn != null) {
                new TransferInReceiptPrinter(device, transferIn, app).print();
            } else if (salesReport != null) {
                new SalesReportPrinter4(device, salesReport, app, fromDate, toDate).print();
            } else if (salesOrder != null) {
                final SalesOrderPrinter9 p = new SalesOrderPrinter9(device, salesOrder, app);
                p.setLogoPath(logoPath);
                p.setDetailed(showDetails);
                p.setSalesman(user);
                p.print();
            }
        } catch (Exception e) {
            // String.valueOf keeps a null exception message from breaking the log call; it is
            // logged as "null".
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            status = 1;
        }

        return status;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The follow-up copy is still scheduled after this toast; a failed print does not stop the
        // chain.
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        // print the remaining copies after a short delay
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Fixed at 1 because each job prints exactly one copy.
                int sentCopies = 1;
                if (sentCopies < copies) {
                    // The follow-up job is built with the Sales constructor and takes over the
                    // documents, settings, pay method, copy count and user.
                    PrintJob3 printJob = new PrintJob3(device, context, sales, app);
                    printJob.goodIssue = goodIssue;
                    printJob.goodReceipt = goodReceipt;
                    printJob.stockRequest = stockRequest;
                    printJob.transferOut = transferOut;
                    printJob.transferIn = transferIn;
                    printJob.salesReport = salesReport;
                    printJob.fromDate = fromDate;
                    printJob.toDate = toDate;
                    printJob.salesOrder = salesOrder;
                    printJob.setCopy(copy);
                    printJob.setHeader(header);
                    printJob.setShowDetails(showDetails);
                    printJob.setFooter(footer);
                    printJob.setAlternateMode(alternateMode);
                    printJob.setSummaryMode(summaryMode);
                    printJob.setPayMethod(payMethod);
                    // Hands on the remaining count. With copies 3 the next job gets 2, that one
                    // gets 1, and the job with 1 schedules nothing, so 3 prints in all.
                    printJob.setCopies(copies - sentCopies);
                    printJob.setUser(user);
                    printJob.execute();
                }
            }
        };

        // The 2000 ms wait comes before the next job opens its own printer connection.
        handler.postDelayed(runnable, 2000);
    }
}
