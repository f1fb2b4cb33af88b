/*
 * Prints one document on an AsyncTask background thread and then starts itself again for each
 * extra copy. Each constructor sets one document field; the team report constructor also stores a
 * date range. Optional setters tune the output before execute(). doInBackground builds a printer
 * class for the first non-null document field, and most of these printers are given the Context.
 * onPostExecute shows a toast on failure. Two seconds later it starts a fresh task with the same
 * state and copies lowered by one, until copies reaches 1.
 */
package app.print;

import android.content.Context;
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

/**
 * Print job on a background thread that passes the configured logo path
 * ("pathLogo" preference) to the sales and sales order printers.
 */
public class LogoPrintJobTask extends AsyncTask<Void, String, Integer> {

    private Context context;
    private iReapApplication application;
    private Sales sales;
    /**
     * Marks the receipt as a copy. Only the sales printers in delivery mode (setCopyMode) and
     * default mode (setCopy) receive it.
     */
    private boolean copy = false;
    private boolean deliveryMode = false;
    /**
     * Total number of prints still to make, counting this task. A value of 1 or less prints once
     * and schedules no repeat.
     */
    private int copies = 1;
    private PayMethod payMethod;
    private boolean showTotals = true;
    /**
     * Stays null unless the Sales or SalesOrder constructor built this task. The repeat in
     * onPostExecute always uses the Sales constructor, so each repeated copy reads the preference
     * again.
     */
    private String logoPath;
    private User user;
    /**
     * In summary mode remark goes to setQrImage and referenceNo goes to setCaption. No other path
     * reads either value.
     */
    private String remark;
    private String referenceNo;
    /**
     * Read only for a Sales document, and only when deliveryMode is false.
     */
    private boolean summaryMode = false;
    private GoodIssue goodIssue;
    private GoodReceipt goodReceipt;
    private StockRequest stockRequest;
    private TransferOut transferOut;
    private TransferIn transferIn;
    private SalesOrder salesOrder;
    private List<ReportSalesByProductByTeamDTO> reportRows;
    private Date fromDate;
    private Date toDate;

    public LogoPrintJobTask(Context context, Sales sales, iReapApplication application) {
        this.sales = sales;
        this.application = application;
        this.context = context;
        // Read once, at construction, so a later change to the preference does not reach this
        // task. A missing key yields the empty string.
        logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");
    }

    public LogoPrintJobTask(Context context, GoodIssue goodIssue, iReapApplication application) {
        this.goodIssue = goodIssue;
        this.application = application;
        this.context = context;
    }

    public LogoPrintJobTask(Context context, GoodReceipt goodReceipt, iReapApplication application) {
        this.goodReceipt = goodReceipt;
        this.application = application;
        this.context = context;
    }

    public LogoPrintJobTask(Context context, StockRequest stockRequest, iReapApplication application) {
        this.stockRequest = stockRequest;
        this.application = application;
        this.context = context;
    }

    public LogoPrintJobTask(Context context, TransferOut transferOut, iReapApplication application) {
        this.transferOut = transferOut;
        this.application = application;
        this.context = context;
    }

    public LogoPrintJobTask(Context context, TransferIn transferIn, iReapApplication application) {
        this.transferIn = transferIn;
        this.application = application;
        this.context = context;
    }

    /**
     * The only constructor that also stores a date range, which is passed unchanged to the report
     * printer.
     */
    public LogoPrintJobTask(Context context, List<ReportSalesByProductByTeamDTO> rows, iReapApplication application, Date fromDate, Date toDate) {
        this.reportRows = rows;
        this.application = application;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public LogoPrintJobTask(Context context, SalesOrder salesOrder, iReapApplication application) {
        this.salesOrder = salesOrder;
        this.application = application;
        this.context = context;
        logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");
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

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setShowTotals(boolean showTotals) {
        this.showTotals = showTotals;
    }

    public void setReferenceNo(String referenceNo) { this.referenceNo = referenceNo; }

    public void setSummaryMode(boolean summaryMode) {
        this.summaryMode = summaryMode;
    }

    public void setDeliveryMode(boolean deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    /**
     * Branches are tested in a fixed order, and only the first non-null document prints. If every
     * document field is null nothing prints and 0 is still returned. Any exception from a printer
     * gives 1 instead.
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            if (sales != null) {
                // Delivery mode wins over summary mode when both flags are set.
                if (deliveryMode) {
                    ReceiptPrinter4 printer = new ReceiptPrinter4(context, sales, application);
                    printer.setCopyMode(copy);
                    printer.printReceipt();
                } else if (summaryMode) {
                    SalesReceiptPrinter22 printer = new SalesReceiptPrinter22(context, sales, application);
                    printer.setQrImage(remark);
                    printer.setCaption(referenceNo);
                    printer.printReceipt();
                } else {
                    // The default sales path is the only Sales branch that gets the logo path, pay
                    // method, showTotals and the user as cashier.
                    TextReceiptPrinter printer = new TextReceiptPrinter(context, sales, application);
                    printer.setCopy(copy);
                    printer.setLogoPath(logoPath);
                    printer.setPayMethod(payMethod);
                    printer.setShowPrice(showTotals);
                    printer.setCashier(user);
                    printer.printReceipt();
                }
            } else if (goodIssue != null) {
                GoodIssueTextPrinter printer = new GoodIssueTextPrinter(context, goodIssue, application);
                printer.print();

            } else if (goodReceipt != null) {
                GoodReceiptBluetoothPrinter printer = new GoodReceiptBluetoothPrinter(context, goodReceipt, application);
                printer.printGoodReceiptBluetooth();

            } else if (stockRequest != null) {
                StockRequestPrintJob printer = new StockRequestPrintJob(context, stockRequest, application);
                printer.print();

            } else if (transferOut != null) {
                TransferOutReceiptPrinter2 printer = new TransferOutReceiptPrinter2(context, transferOut, application);
                printer.print();

            } else if (transferIn != null) {
                TransferInBluetoothPrinter2 printer = new TransferInBluetoothPrinter2(context, transferIn, application);
                printer.print();

            } else if (reportRows != null) {
                ProductTeamReportPrinter printer = new ProductTeamReportPrinter(context, reportRows, application, fromDate, toDate);
                printer.print();

            } else if (salesOrder != null) {
                SalesOrderReceiptPrinter printer = new SalesOrderReceiptPrinter(context, salesOrder, application);
                // Sales orders also get the logo path, the user as salesman and showTotals as
                // setShowPrices.
                printer.setLogoPath(logoPath);
                printer.setSalesman(user);
                printer.setShowPrices(showTotals);
                printer.printReceipt();
            }

            return 0;

        } catch (Exception ex) {
            // String.valueOf turns a null exception message into the text "null" for the log.
            Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
            return 1;
        }
    }

    /**
     * Runs on the UI thread, so the no-argument Handler posts its Runnable to the main looper.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        // The next copy is scheduled 2000 ms later whether or not this one failed. Example: copies
        // = 3 prints here, then a task with 2 prints, then a task with 1 prints and stops, for
        // three prints in all.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (1 < copies) {
                    //recursive process for repeat printing
                    LogoPrintJobTask printJobTask = new LogoPrintJobTask(context, sales, application);
                    // The Sales constructor sets only sales (and the logo path), so every other
                    // document field and the date range are copied over by direct assignment.
                    printJobTask.goodIssue = goodIssue;
                    printJobTask.goodReceipt = goodReceipt;
                    printJobTask.stockRequest = stockRequest;
                    printJobTask.transferOut = transferOut;
                    printJobTask.transferIn = transferIn;
                    printJobTask.reportRows = reportRows;
                    printJobTask.fromDate = fromDate;
                    printJobTask.toDate = toDate;
                    printJobTask.salesOrder = salesOrder;
                    printJobTask.setPayMethod(payMethod);
                    // Lowering the count by one each time is what ends the chain once a task holds
                    // 1.
                    printJobTask.setCopies(copies - 1);
                    printJobTask.setUser(user);
                    printJobTask.setCopy(copy);
                    printJobTask.setShowTotals(showTotals);
                    printJobTask.setDeliveryMode(deliveryMode);
                    printJobTask.setSummaryMode(summaryMode);
                    printJobTask.setRemark(remark);
                    printJobTask.setReferenceNo(referenceNo);
                    // execute() is called inside the posted Runnable, on the main thread, as
                    // AsyncTask requires.
                    printJobTask.execute();
                }
            }
        }, 2000);
    }
}
