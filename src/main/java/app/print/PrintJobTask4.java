/*
 * Runs one Bluetooth print job off the main thread and chains the remaining copies. Each
 * constructor stores one kind of document and the setters add options. doInBackground prints the
 * first non-null document in a fixed order with the matching printer class, returning 0 on success
 * and 1 if anything threw. onPostExecute warns on failure and, two seconds later, starts a new
 * task for the same document with the copy count lowered by one, so a count of N runs N jobs one
 * after another. Only the Sales and SalesOrder constructors read the stored logo path.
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

public class PrintJobTask4 extends AsyncTask<Void, String, Integer> {

    private BluetoothDevice device;
    private Context context;
    private Sales sales;
    private GoodIssue goodIssue;
    private GoodReceipt goodReceipt;
    private iReapApplication app;
    private String logoPath;
    private PayMethod payMethod;
    /**
     * In text mode this value becomes the bill's QR data, while message becomes the bill's footer.
     */
    private String footer;
    /**
     * Passed to the printers as their copy flag; it never selects which printer class is used.
     */
    private boolean detailed = false;
    /**
     * For a sale, selects the summary receipt. It is checked before textMode.
     */
    private boolean summaryOnly = false;
    /**
     * Number of jobs still to run, counting this one. Each follow-up task gets one less.
     */
    private int copies = 1;
    /**
     * Controls whether prices show on full sale receipts and whether amounts print on sales
     * orders.
     */
    private boolean showHeader = true;
    private StockRequest stockRequest;
    private TransferOut transferOut;
    private TransferIn transferIn;
    private User user;
    private String message;
    private boolean textMode = false;
    private SalesOrder salesOrder;
    private List<ReportSalesByProductByTeamDTO> reportRows;
    private Date fromDate, toDate;


    public PrintJobTask4(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty string when the pathLogo preference is absent.
        logoPath = sharedPreferences.getString("pathLogo", "");
    }

    /**
     * The non-sale constructors leave logoPath null, and none of those printers receive it.
     */
    public PrintJobTask4(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication app) {
        this.device = device;
        this.goodIssue = goodIssue;
        this.app = app;
        this.context = context;
    }

    public PrintJobTask4(BluetoothDevice device, Context context, GoodReceipt goodReceipt, iReapApplication app) {
        this.device = device;
        this.goodReceipt = goodReceipt;
        this.app = app;
        this.context = context;
    }

    public PrintJobTask4(BluetoothDevice device, Context context, StockRequest stockRequest, iReapApplication app) {
        this.device = device;
        this.stockRequest = stockRequest;
        this.app = app;
        this.context = context;
    }

    public PrintJobTask4(BluetoothDevice device, Context context, TransferOut transferOut, iReapApplication app) {
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;
        this.context = context;
    }

    public PrintJobTask4(BluetoothDevice device, Context context, TransferIn transferIn, iReapApplication app) {
        this.device = device;
        this.transferIn = transferIn;
        this.app = app;
        this.context = context;
    }

    public PrintJobTask4(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> reportRows, iReapApplication app, Date fromDate, Date toDate) {
        this.device = device;
        this.reportRows = reportRows;
        this.app = app;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public PrintJobTask4(BluetoothDevice device, Context context, SalesOrder salesOrder, iReapApplication app) {
        this.device = device;
        this.salesOrder = salesOrder;
        this.app = app;
        this.context = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        logoPath = sharedPreferences.getString("pathLogo", "");
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }


    public void setMessage(String message) {
        this.message = message;
    }

    public void setTextMode(boolean textMode) {
        this.textMode = textMode;
    }

    public void setSummaryOnly(boolean summaryOnly) {
        this.summaryOnly = summaryOnly;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // 0 means the document printed and 1 means a printer threw. onPostExecute receives this
        // value.
        int success = 0;
        try {
            // Only one document prints even if several fields are set. The order is sales, goods
            // issue, goods receipt, stock request, transfer out, transfer in, report rows, then
            // sales order.
            if (sales != null) {
                if (summaryOnly) {
                    SalesReceiptPrinter32 printer = new SalesReceiptPrinter32(device, sales, app);
                    printer.setCopy(detailed);
                    printer.print();
                } else if (textMode) {
                    BillPrinter32 printer = new BillPrinter32(device, sales, app);
                    printer.setQrData(footer);
                    printer.setFooter(message);
                    printer.print();
                } else {
                    // With neither summary nor text mode, the full receipt also takes the logo,
                    // payment method, price flag and cashier.
                    ReceiptPrinter18 printer = new ReceiptPrinter18(device, sales, app);
                    printer.setCopyMode(detailed);
                    printer.setLogoPath(logoPath);
                    printer.setPayMethod(payMethod);
                    printer.setShowPrice(showHeader);
                    printer.setCashier(user);
                    printer.printReceipt();
                }
            } else if (goodIssue != null) {
                new GoodIssueSlipPrinter32(device, goodIssue, app).print();
            } else if (goodReceipt != null) {
                new GoodReceiptPrint32(device, goodReceipt, app).printReceipt();
            } else if (stockRequest != null) {
                new StockRequestPrint32(device, stockRequest, app).printStockRequest();
            } else if (transferOut != null) {
                new TransferOutPrinter32(device, transferOut, app).print();
            } else if (transferIn != null) {
                new TransferInPrinter32(device, transferIn, app).print();
            } else if (reportRows != null) {
                new ProductTeamReportPrinter32(device, reportRows, app, fromDate, toDate).printReport();
            } else if (salesOrder != null) {
                // The sales-order printer reuses showHeader as its amounts flag and the user as
                // salesman.
                OrderReceiptPrinter32 printer = new OrderReceiptPrinter32(device, salesOrder, app);
                printer.setLogoPath(logoPath);
                printer.setWithAmounts(showHeader);
                printer.setSalesman(user);
                printer.print();
            }

        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            // Any exception, such as a dropped link, becomes result 1 instead of escaping
            // doInBackground.
            success = 1;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // This runs on the main thread after the job, where a toast can be shown.
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
        //print next copy
        Handler handler;
        // The no-argument Handler binds to the main thread's looper here, so the delayed runnable,
        // and the next execute, run on that thread 2000 ms later.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: copies 3 prints now and schedules a task with 2, which schedules one
                // with 1, which stops. Follow-ups are scheduled even after a failed copy.
                if (1 < copies) {
                    // The follow-up task keeps the same document, settings, remaining copy count
                    // and user, so later copies print the same way as this one.
                    PrintJobTask4 task = new PrintJobTask4(device, context, sales, app);
                    task.goodIssue = goodIssue;
                    task.goodReceipt = goodReceipt;
                    task.stockRequest = stockRequest;
                    task.transferOut = transferOut;
                    task.transferIn = transferIn;
                    task.salesOrder = salesOrder;
                    task.reportRows = reportRows;
                    task.fromDate = fromDate;
                    task.toDate = toDate;
                    // Overwrites what the Sales constructor just read from preferences, so
                    // non-sale jobs keep this task's own value, even null.
                    task.logoPath = logoPath;
                    task.setDetailed(detailed);
                    task.setSummaryOnly(summaryOnly);
                    task.setTextMode(textMode);
                    task.setFooter(footer);
                    task.setMessage(message);
                    task.setShowHeader(showHeader);
                    task.setPayMethod(payMethod);
                    task.setCopies(copies - 1);
                    task.setUser(user);
                    task.execute();
                }
            }

        }, 2000);

    }
}
