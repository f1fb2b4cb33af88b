/*
 * Runs one Bluetooth print job in the background and repeats it for extra copies, using a
 * different family of printer classes from the other task. Constructors each take one document
 * type and setters supply options. doInBackground prints the first non-null document in a fixed
 * order and returns 0, or 1 if any exception occurred. onPostExecute shows a warning on failure
 * and, after two seconds, launches a copy of this task with one fewer copy, so a count of N
 * produces N consecutive jobs. The logo path is loaded only by the Sales and SalesOrder
 * constructors.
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

public class PrintJobTaskAlt extends AsyncTask<Void, String, Integer> {

    private BluetoothDevice device;
    private Context context;
    private Sales sales;
    private GoodIssue goodIssue;
    private GoodReceipt goodReceipt;
    private iReapApplication app;
    private String logoPath;
    private PayMethod payMethod;
    /**
     * In text mode this value is handed to the bill as QR data, while message is printed as its
     * footer.
     */
    private String footer;
    /**
     * Passed to the sale printers' setCopy; it plays no part in choosing a printer.
     */
    private boolean detailed = false;
    /**
     * For a sale, chooses the summary receipt and takes precedence over textMode.
     */
    private boolean summaryOnly = false;
    /**
     * Jobs remaining including this one. The chained task receives one less.
     */
    private int copies = 1;
    /**
     * Decides whether full sale receipts show prices and whether sales orders print the salesman.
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

    public PrintJobTaskAlt(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Empty string when no pathLogo preference exists.
        logoPath = sharedPreferences.getString("pathLogo", "");
    }

    /**
     * Constructors other than Sales and SalesOrder leave logoPath null, and those printers never
     * use it.
     */
    public PrintJobTaskAlt(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication app) {
        this.device = device;
        this.goodIssue = goodIssue;
        this.app = app;
        this.context = context;
    }

    public PrintJobTaskAlt(BluetoothDevice device, Context context, GoodReceipt goodReceipt, iReapApplication app) {
        this.device = device;
        this.goodReceipt = goodReceipt;
        this.app = app;
        this.context = context;
    }

    public PrintJobTaskAlt(BluetoothDevice device, Context context, StockRequest stockRequest, iReapApplication app) {
        this.device = device;
        this.stockRequest = stockRequest;
        this.app = app;
        this.context = context;
    }

    public PrintJobTaskAlt(BluetoothDevice device, Context context, TransferOut transferOut, iReapApplication app) {
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;
        this.context = context;
    }

    public PrintJobTaskAlt(BluetoothDevice device, Context context, TransferIn transferIn, iReapApplication app) {
        this.device = device;
        this.transferIn = transferIn;
        this.app = app;
        this.context = context;
    }

    public PrintJobTaskAlt(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> reportRows, iReapApplication app, Date fromDate, Date toDate) {
        this.device = device;
        this.reportRows = reportRows;
        this.app = app;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public PrintJobTaskAlt(BluetoothDevice device, Context context, SalesOrder salesOrder, iReapApplication app) {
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
        // 0 for a printed document and 1 when a printer threw. onPostExecute gets this value.
        int success = 0;
        try {
            // One document is printed even if several fields are set. The order is sales, goods
            // issue, goods receipt, stock request, transfer out, transfer in, report rows, then
            // sales order.
            if (sales != null) {
                if (summaryOnly) {
                    ReceiptPrinter15 printer = new ReceiptPrinter15(device, sales, app);
                    printer.setCopy(detailed);
                    printer.print();
                } else if (textMode) {
                    BillPrinter48 printer = new BillPrinter48(device, sales, app);
                    printer.setQrData(footer);
                    printer.setFooter(message);
                    printer.print();
                } else {
                    // The default sale receipt additionally receives logo, payment method, price
                    // flag and user.
                    ReceiptPrinter19 printer = new ReceiptPrinter19(device, sales, app);
                    printer.setCopy(detailed);
                    printer.setLogoPath(logoPath);
                    printer.setPayMethod(payMethod);
                    printer.setShowPrices(showHeader);
                    printer.setUser(user);
                    printer.printReceipt();
                }
            } else if (goodIssue != null) {
                new GoodIssueSlipPrinter48(device, goodIssue, app).print();
            } else if (goodReceipt != null) {
                new GoodReceiptPrint48(device, goodReceipt, app).printReceipt();
            } else if (stockRequest != null) {
                new StockRequestPrint48(device, stockRequest, app).printStockRequest();
            } else if (transferOut != null) {
                new TransferOutPrinter48(device, transferOut, app).print();
            } else if (transferIn != null) {
                new TransferInPrinter48(device, transferIn, app).print();
            } else if (reportRows != null) {
                new ProductTeamReportPrinter48(device, reportRows, app, fromDate, toDate).printReport();
            } else if (salesOrder != null) {
                // The order receipt gets the logo path, with showHeader as its salesman flag and
                // the user as salesman.
                SalesOrderReceipt3 printer = new SalesOrderReceipt3(device, salesOrder, app);
                printer.setLogoPath(logoPath);
                printer.setPrintSalesman(showHeader);
                printer.setSalesman(user);
                printer.printReceipt();
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            // Any exception, such as a lost connection, is turned into result 1 instead of
            // escaping doInBackground.
            success = 1;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Called on the main thread once the job ends, where the toast can be shown.
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
        //print next copy
        Handler handler;
        // Created on the main thread, this Handler runs the runnable there after 2000 ms, which is
        // also where the next task is executed.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: copies 2 prints now and starts one task with 1, which prints and stops.
                // A failure does not stop the chain.
                if (1 < copies) {
                    // Every document field and option carries over, along with the reduced copy
                    // count.
                    PrintJobTaskAlt task = new PrintJobTaskAlt(device, context, sales, app);
                    task.goodIssue = goodIssue;
                    task.goodReceipt = goodReceipt;
                    task.stockRequest = stockRequest;
                    task.transferOut = transferOut;
                    task.transferIn = transferIn;
                    task.reportRows = reportRows;
                    task.fromDate = fromDate;
                    task.toDate = toDate;
                    task.salesOrder = salesOrder;
                    // Replaces the path the Sales constructor just loaded, so a non-sale job stays
                    // with this task's value.
                    task.logoPath = logoPath;
                    task.setFooter(footer);
                    task.setDetailed(detailed);
                    task.setSummaryOnly(summaryOnly);
                    task.setShowHeader(showHeader);
                    task.setMessage(message);
                    task.setTextMode(textMode);
                    task.setPayMethod(payMethod);
                    task.setCopies(copies - 1);
                    task.setUser(user);
                    task.execute();
                }
            }

        }, 2000);

    }
}
