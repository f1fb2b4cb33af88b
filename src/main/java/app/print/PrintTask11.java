/*
 * Runs one print job off the UI thread and then chains follow-up jobs for extra copies. The
 * constructor chosen decides which single document field is set. Setters tune options before
 * execute() is called, and doInBackground picks the printer class from the first non-null document
 * in a fixed order. It returns 0 on success or 1 if any exception escaped. onPostExecute reports a
 * failure and, if more than one copy was requested, starts a new task after 2 seconds that carries
 * every field over with the copy count reduced by one.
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

public class PrintTask11 extends AsyncTask<Void, String, Integer> {

    private Context context;
    private iReapApplication app;
    /**
     * Passed on to the receipt printers that accept a copy flag, and carried into follow-up tasks.
     */
    private boolean copy = false;
    private BluetoothDevice device;
    private Sales sales;
    private GoodIssue goodIssue;
    private GoodReceipt goodReceipt;
    private StockRequest stockRequest;
    private TransferOut transferOut;
    private TransferIn transferIn;
    private List<ReportSalesByProductByTeamDTO> salesReport;
    private Date fromDate, toDate;
    /**
     * When true, a sale is printed with SalesReceiptPrinter21. This takes precedence over
     * summaryMode.
     */
    private boolean salesMode = false;
    private PayMethod payMethod;
    /**
     * Total number of prints still to make, counting this task. For example, 3 prints now, then a
     * task with 2, then a task with 1, which stops the chain.
     */
    private int copies = 1;
    /**
     * In summaryMode these two fields are reused as the QR data and the caption of the QRIS bill,
     * rather than as header and footer text.
     */
    private String header, footer;
    /**
     * Also passed on as the show-amounts flag of the sale receipt and the show-prices flag of the
     * sales order.
     */
    private boolean printLogo = true;
    private SalesOrder salesOrder;
    private boolean summaryMode = false;
    private String logoPath;
    private User user;

    public PrintTask11(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Only this constructor and the sales order one read the stored logo path, with an empty
        // default. The other constructors leave it null, and their printers never receive it.
        logoPath = pref.getString("pathLogo", "");
    }

    public PrintTask11(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication app) {
        this.device = device;
        this.goodIssue = goodIssue;
        this.app = app;
        this.context = context;
    }

    public PrintTask11(BluetoothDevice device, Context context, GoodReceipt goodReceipt, iReapApplication app) {
        this.device = device;
        this.goodReceipt = goodReceipt;
        this.app = app;
        this.context = context;
    }

    public PrintTask11(BluetoothDevice device, Context context, StockRequest stockRequest, iReapApplication app) {
        this.device = device;
        this.stockRequest = stockRequest;
        this.app = app;
        this.context = context;
    }

    public PrintTask11(BluetoothDevice device, Context context, TransferOut transferOut, iReapApplication app) {
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;
        this.context = context;
    }

    public PrintTask11(BluetoothDevice device, Context context, TransferIn transferIn, iReapApplication app) {
        this.device = device;
        this.transferIn = transferIn;
        this.app = app;
        this.context = context;
    }

    /**
     * The report constructor is the only one that also stores the date range passed to the report
     * printer.
     */
    public PrintTask11(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> salesReport, iReapApplication app, Date fromDate, Date toDate) {
        this.device = device;
        this.salesReport = salesReport;
        this.app = app;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public PrintTask11(BluetoothDevice device, Context context, SalesOrder salesOrder, iReapApplication app) {
        this.device = device;
        this.salesOrder = salesOrder;
        this.app = app;
        this.context = context;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        logoPath = pref.getString("pathLogo", "");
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

    public void setPrintLogo(boolean printLogo) {
        this.printLogo = printLogo;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setSummaryMode(boolean summaryMode) {
        this.summaryMode = summaryMode;
    }

    public void setSalesMode(boolean salesMode) {
        this.salesMode = salesMode;
    }

    @Override
    protected Integer doInBackground(Void... voids) {

        try {

            // The checks run in a fixed order, so if more than one document field were set, only
            // the first non-null one in this chain is printed.
            if (sales != null) {
                if (salesMode) {
                    SalesReceiptPrinter21 printer = new SalesReceiptPrinter21(device, sales, app);
                    printer.setCopy(copy);
                    printer.printSale();
                } else if (summaryMode) {
                    QrisBillPrinter3 printer = new QrisBillPrinter3(device, sales, app);
                    printer.setQrDataUri(header);
                    printer.setCaption(footer);
                    printer.print();
                } else {
                    ReceiptPrinter24 printer = new ReceiptPrinter24(device, sales, app);
                    printer.setCopy(copy);
                    printer.setLogoPath(logoPath);
                    printer.setPayMethod(payMethod);
                    printer.setShowAmounts(printLogo);
                    printer.setCashier(user);
                    printer.printReceipt();
                }
            } else if (goodIssue != null) {

                GoodIssueReceipt32Printer printer =
                        new GoodIssueReceipt32Printer(device, goodIssue, app);
                printer.print();

            } else if (goodReceipt != null) {
                NarrowGoodReceiptPrinter printer = new NarrowGoodReceiptPrinter(device, goodReceipt, app);
                printer.print();
            } else if (stockRequest != null) {
                StockRequestPrinter2 printer = new StockRequestPrinter2(device, stockRequest, app);
                printer.print();
            } else if (transferOut != null) {
                TransferOutReceiptPrinter printer = new TransferOutReceiptPrinter(device, transferOut, app);
                printer.print();
            } else if (transferIn != null) {
                TransferInBluetoothPrinter printer = new TransferInBluetoothPrinter(device, transferIn, app);
                printer.print();
            } else if (salesReport != null) {
                SalesReportPrinter6 printer = new SalesReportPrinter6(device, salesReport, app, fromDate, toDate);
                printer.print();
            } else if (salesOrder != null) {
                SalesOrderPrinter11 printer = new SalesOrderPrinter11(device, salesOrder, app);
                printer.setLogoPath(logoPath);
                printer.setShowPrices(printLogo);
                printer.setSalesman(user);
                printer.print();
            }
        } catch (Exception e) {
            // String.valueOf keeps the log call working when the exception has no message. The
            // stack trace is logged as well.
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            return 1;
        }

        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // onPostExecute runs on the UI thread, which is why the toast can be shown directly here.
        if (result != 0)
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();

        // Print the remaining copies one at a time after a short delay
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The follow-up is scheduled whatever the result of this print, so later copies
                // are still tried after a failure.
                if ((1 < copies)) {
                    // The follow-up carries the same document, copy, salesMode, summaryMode,
                    // header, footer, printLogo, pay method, user and the reduced count.
                    PrintTask11 task = new PrintTask11(device, context, sales, app);
                    task.goodIssue = goodIssue;
                    task.goodReceipt = goodReceipt;
                    task.stockRequest = stockRequest;
                    task.transferOut = transferOut;
                    task.transferIn = transferIn;
                    task.salesReport = salesReport;
                    task.fromDate = fromDate;
                    task.toDate = toDate;
                    task.salesOrder = salesOrder;
                    task.setCopy(copy);
                    task.setSalesMode(salesMode);
                    task.setSummaryMode(summaryMode);
                    task.setHeader(header);
                    task.setFooter(footer);
                    task.setPrintLogo(printLogo);
                    task.setPayMethod(payMethod);
                    // Counting down here is what ends the chain once the count reaches 1.
                    task.setCopies(copies - 1);
                    task.setUser(user);
                    task.execute();
                }
            }
        }, 2000);
    }
}
