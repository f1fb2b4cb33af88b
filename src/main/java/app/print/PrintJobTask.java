/*
 * Prints one document on an AsyncTask background thread and then repeats for any further copies.
 * Each constructor sets one document field; the report constructor also keeps its date range.
 * Setters adjust the options, and doInBackground dispatches to a printer class for the first
 * non-null field. onPostExecute chains a new task with the same state and one fewer copy after a
 * two-second delay. None of the printers built here receives the Context or a logo path.
 */
package app.print;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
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
 * Print job on a background thread; the document is repeated for the requested number of copies.
 */

public class PrintJobTask extends AsyncTask<Void, String, Integer> {
    private Context context;
    private iReapApplication application;
    private Sales sales;
    /**
     * When true the sales printers in delivery and default modes print the document as a copy.
     * Other documents ignore it.
     */
    private boolean copy = false;
    private boolean deliveryMode = false;
    /**
     * Total number of prints still to make, including this one. A value of 1, 0 or less prints
     * exactly once.
     */
    private int copies = 1;
    private PayMethod payMethod;
    /**
     * Defaults to true. It reaches the default sales printer as setShowPrice and the sales order
     * printer as setShowPrices.
     */
    private boolean showTotals = true;
    private User user;
    /**
     * Read only in summary mode, where it becomes the QR image input. referenceNo becomes the
     * caption.
     */
    private String remark;
    private String referenceNo;
    private boolean summaryMode = false;
    private GoodIssue goodIssue;
    private GoodReceipt goodReceipt;
    private StockRequest stockRequest;
    private TransferOut transferOut;
    private TransferIn transferIn;
    private SalesOrder salesOrder;
    private Date fromDate;
    private Date toDate;
    private List<ReportSalesByProductByTeamDTO> reportRows;

    public PrintJobTask(Context context, Sales sales, iReapApplication application) {
        this.application = application;
        this.sales = sales;
        this.context = context;
    }

    public PrintJobTask(Context context, GoodIssue goodIssue, iReapApplication application) {
        this.application = application;
        this.goodIssue = goodIssue;
        this.context = context;
    }

    public PrintJobTask(Context context, GoodReceipt goodReceipt, iReapApplication application) {
        this.application = application;
        this.goodReceipt = goodReceipt;
        this.context = context;
    }

    public PrintJobTask(Context context, StockRequest stockRequest, iReapApplication application) {
        this.application = application;
        this.stockRequest = stockRequest;
        this.context = context;
    }

    public PrintJobTask(Context context, TransferOut transferOut, iReapApplication application) {
        this.application = application;
        this.transferOut = transferOut;
        this.context = context;
    }

    public PrintJobTask(Context context, TransferIn transferIn, iReapApplication application) {
        this.application = application;
        this.transferIn = transferIn;
        this.context = context;
    }

    /**
     * Stores the date range next to the report rows so the team summary printer can print the
     * period.
     */
    public PrintJobTask(Context context, List<ReportSalesByProductByTeamDTO> rows, iReapApplication application, Date fromDate, Date toDate) {
        this.reportRows = rows;
        this.application = application;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public PrintJobTask(Context context, SalesOrder salesOrder, iReapApplication application) {
        this.application = application;
        this.salesOrder = salesOrder;
        this.context = context;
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
     * Document fields are checked in a fixed order, and only the first non-null one is printed.
     * Returns 0 on success and 1 when any printer throws; the exception message is logged.
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            if (sales != null) {
                // Delivery mode takes priority over summary mode when both are set.
                if (deliveryMode) {
                    SalesReceiptPrinter5 printer = new SalesReceiptPrinter5(sales, application);
                    printer.setCopy(copy);
                    printer.print();
                } else if (summaryMode) {
                    SalesReceiptPrinter14 printer = new SalesReceiptPrinter14(sales, application);

                    printer.setQrImage(remark);
                    printer.setCaption(referenceNo);
                    printer.printReceipt();
                } else  {
                    // The default sales path is the only Sales branch that uses the pay method,
                    // showTotals and the user as cashier.
                    ReceiptPrinter7 printer= new ReceiptPrinter7(sales, application);
                    printer.setCopy(copy);
                    printer.setPayMethod(payMethod);
                    printer.setShowPrice(showTotals);
                    printer.setCashier(user);
                    printer.printReceipt();
                }
            } else if (goodIssue != null) {

                GoodIssuePrinter4 printer = new GoodIssuePrinter4(goodIssue, application);
                printer.print();

            } else if (goodReceipt != null) {
                GoodReceiptPrinter4 printer = new GoodReceiptPrinter4(goodReceipt, application);
                printer.printGoodReceipt();

            } else if (stockRequest != null) {
                StockRequestPrinter6 printer = new StockRequestPrinter6(stockRequest, application);
                printer.print();

            } else if (transferOut != null) {
                TransferOutPrinter7 printer = new TransferOutPrinter7(transferOut, application);
                printer.print();

            } else if (transferIn != null) {
                TransferInPrinter3 printer = new TransferInPrinter3(transferIn, application);
                printer.print();

            } else if (reportRows != null) {
                SalesByTeamSummaryReceipt printer = new SalesByTeamSummaryReceipt(reportRows, application, fromDate, toDate);
                printer.print();

            } else if (salesOrder != null) {
                // The user is passed as salesman here, the same field that the default sales
                // branch uses as cashier.
                SalesOrderPrinter2 printer = new SalesOrderPrinter2(salesOrder, application);
                printer.setShowPrices(showTotals);
                printer.setSalesman(user);
                printer.print();
            }

            // Also reached when no document field is set, so an empty task counts as success.
            return 0;
        } catch (Exception ex) {
            // String.valueOf keeps a null message from reaching Log.e as null; the text "null" is
            // logged instead.
            Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
            return 1;
        }
    }

    /**
     * Runs on the UI thread after doInBackground, so the new Handler is bound to the main looper.
     */
    @Override
    protected void onPostExecute(Integer result) {
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        // The next copy is posted 2000 ms later even when this print failed. Example: copies = 2
        // prints now, then one more task with copies = 1 prints and ends the chain.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (1 < copies) {
                    //recursive process for repeat printing
                    PrintJobTask printJobTask = new PrintJobTask(context, sales, application);
                    // The Sales constructor only sets sales, so the remaining document fields and
                    // dates are assigned directly to carry the same document over.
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
                    printJobTask.setCopy(copy);
                    printJobTask.setShowTotals(showTotals);
                    printJobTask.setDeliveryMode(deliveryMode);
                    printJobTask.setSummaryMode(summaryMode);
                    printJobTask.setRemark(remark);
                    printJobTask.setReferenceNo(referenceNo);
                    // Decreasing copies on each hop is the only thing that stops the repetition.
                    printJobTask.setCopies(copies - 1);
                    printJobTask.setUser(user);
                    // Started from the main-thread Runnable, which AsyncTask requires for
                    // execute().
                    printJobTask.execute();
                }
            }
        }, 2000);
    }

}
