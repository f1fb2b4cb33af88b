/*
 * Prints one document in the background through printer classes built only from the document and
 * the application, with no device argument. Each constructor sets one document field.
 * doInBackground prints the first non-null one in a fixed order, applying options set beforehand
 * through the setters, and returns 0 or 1. After each run, onPostExecute shows a toast on failure.
 * Two seconds later it starts a follow-up while retryCount is above one.
 */
package app.print;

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

public class PrintDocumentTask extends AsyncTask<Void, String, Integer> {

    private iReapApplication application;
    private Sales sales;
    private GoodIssue goodIssue;
    private GoodReceipt goodReceipt;
    private StockRequest stockRequest;
    private TransferOut transferOut;
    private TransferIn transferIn;
    private Context context;
    private List<ReportSalesByProductByTeamDTO> reportRows;
    private Date fromDate;
    private Date toDate;
    private PayMethod payMethod;
    private boolean copy = false;
    private boolean reprint = false;
    /**
     * Number of runs in the chain, counting this one. The default 1 means no follow-up, and a
     * follow-up is scheduled whether the run succeeded or failed.
     */
    private int retryCount = 1;
    private User user;
    /**
     * Only the sales and sales-order constructors load this from the "pathLogo" preference. It is
     * passed to setFooter for receipts and to setHeaderText for sales orders.
     */
    private String logoPath;
    /**
     * Defaults to true. It is passed to setDetailed for receipts and to setShowPrices for sales
     * orders.
     */
    private boolean printHeader = true;
    /**
     * In summary mode, summaryText goes to setImageData and reportTitle goes to setCaption.
     */
    private String summaryText;
    private String reportTitle;
    private boolean summaryMode = false;
    private SalesOrder salesOrder;


    public PrintDocumentTask(Sales sales, iReapApplication application, Context context) {
        this.application = application;
        this.sales = sales;
        this.context = context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        this.logoPath = sharedPref.getString("pathLogo", "");
    }

    public PrintDocumentTask(GoodIssue goodIssue, iReapApplication application, Context context) {
        this.goodIssue = goodIssue;
        this.application = application;
        this.context = context;
    }

    public PrintDocumentTask(GoodReceipt goodReceipt, iReapApplication application, Context context) {
        this.goodReceipt = goodReceipt;
        this.application = application;
        this.context = context;
    }

    public PrintDocumentTask(StockRequest stockRequest, iReapApplication application, Context context) {
        this.stockRequest = stockRequest;
        this.application = application;
        this.context = context;
    }

    public PrintDocumentTask(TransferOut transferOut, iReapApplication application, Context context) {
        this.transferOut = transferOut;
        this.application = application;
        this.context = context;
    }

    public PrintDocumentTask(TransferIn transferIn, iReapApplication application, Context context) {
        this.transferIn = transferIn;
        this.application = application;
        this.context = context;
    }

    public PrintDocumentTask(Context context, List<ReportSalesByProductByTeamDTO> rows, iReapApplication application, Date fromDate,
                             Date toDate) {
        this.reportRows = rows;
        this.application = application;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public PrintDocumentTask(SalesOrder salesOrder, iReapApplication application, Context context) {
        this.application = application;
        this.salesOrder = salesOrder;
        this.context = context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        this.logoPath = sharedPref.getString("pathLogo", "");
    }

    /**
     * Returns 0 when the printer returns normally, including when no document field is set and
     * nothing prints. Returns 1 after logging any exception.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // When several fields are set, sales wins, and a sales order is checked last.
            if (this.sales != null) {
                // Reprint takes priority over summary mode and uses only the copy flag.
                if (this.reprint) {
                    SalesReceiptPrinter3 printer = new SalesReceiptPrinter3(sales, application);
                    printer.setCopy(this.copy);
                    printer.print();
                } else if (this.summaryMode) {
                    EposReceiptPrinter2 printer = new EposReceiptPrinter2(sales, application);
                    printer.setImageData(this.summaryText);
                    printer.setCaption(this.reportTitle);
                    printer.printReceipt();
                } else {
                    // The default receipt path is the only sales branch that applies the logo
                    // path, pay method, printHeader and user.
                    SalesReceiptPrinter13 printer = new SalesReceiptPrinter13(sales, application);
                    printer.setCopy(this.copy);
                    printer.setFooter(logoPath);
                    printer.setPayMethod(payMethod);
                    printer.setDetailed(printHeader);
                    printer.setUser(user);
                    printer.printReceipt();
                }
            } else if (this.goodIssue != null) {
                GoodIssuePrinter3 printer = new GoodIssuePrinter3(goodIssue, application);
                printer.print();
            } else if (this.goodReceipt != null) {
                GoodReceiptPrinter2 printer = new GoodReceiptPrinter2(goodReceipt, application);
                printer.print();
            } else if (this.stockRequest != null) {
                StockRequestPrinter4 printer = new StockRequestPrinter4(stockRequest, application);
                printer.print();
            } else if (this.transferOut != null) {
                TransferOutPrinter6 printer = new TransferOutPrinter6(transferOut, application);
                printer.print();
            } else if (this.transferIn != null) {
                TransferInPrinter2 printer = new TransferInPrinter2(transferIn, application);
                printer.print();
            } else if (this.reportRows != null) {
                // The date range is passed unchanged to the report printer.
                SalesReportPrinter printer = new SalesReportPrinter(reportRows, application, fromDate, toDate);
                printer.print();
            } else if (this.salesOrder != null) {
                SalesOrderReceipt printer = new SalesOrderReceipt(salesOrder, application);
                printer.setHeaderText(logoPath);
                printer.setShowPrices(printHeader);
                printer.setSalesman(user);
                printer.print();
            }
            return 0;
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null" before logging.
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            return 1;
        }
    }

    /**
     * AsyncTask runs this on the main thread, so the Toast and new Handler() work here.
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
                // A count of n gives n runs in all, each two seconds after the previous one ends.
                if (1 < retryCount) {
                    // The follow-up is built with the sales constructor and given only the pay
                    // method, the user and the lowered count. Every other document field and
                    // option starts at its default. It therefore prints a sales record through the
                    // default receipt path, or nothing when sales is null.
                    PrintDocumentTask task = new PrintDocumentTask(sales, application, context);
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

    public void setSummaryText(String summaryText) {
        this.summaryText = summaryText;
    }

    public void setPrintHeader(boolean printHeader) {
        this.printHeader = printHeader;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public void setSummaryMode(boolean summaryMode) {
        this.summaryMode = summaryMode;
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }
}
