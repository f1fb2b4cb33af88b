/*
 * Runs one Bluetooth print job off the UI thread and then schedules any further copies from the UI
 * thread. Each constructor stores one document: a sales receipt, good issue, good receipt, stock
 * request, transfer out, transfer in, sales-by-product report or sales order. doInBackground hands
 * that document to the matching printer class, configured from the options set through the
 * setters. onPostExecute reports a failure with a toast and, after a two-second delay, starts a
 * fresh task with the same fields and copies reduced by one, so the copies are printed one after
 * another.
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

public class PrintJobTask5 extends AsyncTask<Void, String, Integer> {
    private final BluetoothDevice device;
    private final iReapApplication application;
    private final Context context;
    /**
     * Passed to the sales printers' setCopy and carried unchanged to each follow-up copy.
     */
    private boolean duplicate = false;
    private Sales sales;
    private PayMethod payMethod;
    private Date fromDate;
    private Date toDate;
    /**
     * Read from the "pathLogo" preference only by the Sales and SalesOrder constructors, as an
     * empty string when the preference is unset; for other documents it stays null.
     */
    private String logoPath;
    private User user;
    /**
     * Number of prints still to make, counting this one; 1 means no follow-up task is started.
     */
    private int copies = 1;
    /**
     * Used only as the show-prices flag for ReceiptPrinter28 and the with-prices flag for
     * SalesOrderReceiptPrinter2.
     */
    private boolean feedPaper = true;
    private boolean legacyFormat  = false;
    /**
     * For sales, compact is checked before legacyFormat; both are ignored for every other
     * document.
     */
    private boolean compact = false;
    /**
     * header and footer are read only in the legacy sales path, where footer becomes the QR image
     * and header its caption.
     */
    private String header;
    private String footer;
    private GoodIssue goodIssue;
    private GoodReceipt goodReceipt;
    private StockRequest stockRequest;
    private List<ReportSalesByProductByTeamDTO> salesByProductDtos;
    private TransferOut transferOut;
    private TransferIn transferIn;
    private SalesOrder salesOrder;

    public PrintJobTask5(BluetoothDevice device, Context context, Sales sales, iReapApplication application) {
        this.device = device;
        this.sales = sales;
        this.application = application;
        this.context = context;

        // Uses the default shared preferences of the given context; the same context is later used
        // for the failure toast.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.logoPath = sharedPreferences.getString("pathLogo", "");
    }

    public PrintJobTask5(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication application) {
        this.device = device;
        this.goodIssue = goodIssue;
        this.application = application;
        this.context = context;
    }

    public PrintJobTask5(BluetoothDevice device, Context context, GoodReceipt goodReceipt, iReapApplication application) {
        this.device = device;
        this.goodReceipt = goodReceipt;
        this.application = application;
        this.context = context;
    }

    public PrintJobTask5(BluetoothDevice device, Context context, StockRequest stockRequest, iReapApplication application) {
        this.device = device;
        this.stockRequest = stockRequest;
        this.application = application;
        this.context = context;
    }

    public PrintJobTask5(BluetoothDevice device, Context context, TransferOut transferOut, iReapApplication application) {
        this.device = device;
        this.transferOut = transferOut;
        this.application = application;
        this.context = context;
    }

    public PrintJobTask5(BluetoothDevice device, Context context, TransferIn transferIn, iReapApplication application) {
        this.device = device;
        this.transferIn = transferIn;
        this.application = application;
        this.context = context;
    }

    /**
     * The report constructor also keeps the date range that is passed on to
     * WideSalesReportPrinter.
     */
    public PrintJobTask5(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> salesByProductDtos, iReapApplication application, Date fromDate, Date toDate) {
        this.device = device;
        this.salesByProductDtos = salesByProductDtos;
        this.application = application;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public PrintJobTask5(BluetoothDevice device, Context context, SalesOrder salesOrder, iReapApplication application) {
        this.device = device;
        this.salesOrder = salesOrder;
        this.application = application;
        this.context = context;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.logoPath = sharedPreferences.getString("pathLogo", "");
    }
    /**
     * The setters only store values, so they take effect only when called before execute, since
     * doInBackground reads the fields when the task runs.
     */
    public void setUser(User user) { this.user = user; }
    public void setCopies(int copies) { this.copies = copies; }
    public void setDuplicate(boolean duplicate) { this.duplicate = duplicate; }
    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }
    public void setFooter(String footer) { this.footer = footer; }
    public void setFeedPaper(boolean feedPaper) { this.feedPaper = feedPaper; }
    public void setHeader(String header) { this.header = header; }
    public void setLegacyFormat(boolean legacyFormat) { this.legacyFormat = legacyFormat; }
    public void setCompact(boolean compact) { this.compact = compact; }


    @Override
    protected Integer doInBackground(Void... params) {
        // Only the first non-null document in the chain below is printed; each constructor sets
        // exactly one document field, so the chain picks the one that was given.
        try {
            // Sales
            if (this.sales != null) {
                // With neither compact nor legacyFormat set, the full ReceiptPrinter28 is used
                // with the logo, payment method, cashier and the price flag.
                if (this.compact) {
                    SalesReceiptPrinter23 printer = new SalesReceiptPrinter23(device, sales, application);
                    printer.setCopy(duplicate);
                    printer.print();
                } else if (this.legacyFormat) {
                    QrisReceiptPrinter5 printer = new QrisReceiptPrinter5(device, sales, application);
                    printer.setQrImage(this.footer);
                    printer.setQrCaption(this.header);
                    printer.print();
                } else {
                    ReceiptPrinter28 printer = new ReceiptPrinter28(device, sales, application);
                    printer.setCopy(duplicate);
                    printer.setLogoPath(this.logoPath);
                    printer.setPayMethod(this.payMethod);
                    printer.setShowPrices(this.feedPaper);
                    printer.setCashier(this.user);
                    printer.print();
                }
            }
            // Good Issue
            else if (this.goodIssue != null) {
                GoodIssueReceipt48Printer printer = new GoodIssueReceipt48Printer(device, goodIssue, application);
                printer.print();
            }
            // Good Receipt
            else if (this.goodReceipt != null) {
                WideGoodReceiptPrinter printer = new WideGoodReceiptPrinter(device, goodReceipt, application);
                printer.print();
            }
            // Stock Request
            else if (this.stockRequest != null) {
                WideStockRequestPrinter printer = new WideStockRequestPrinter(device, stockRequest, application);
                printer.print();
            }
            // Transfer Out
            else if (transferOut != null) {
                TransferOutPrinter3 printer = new TransferOutPrinter3(device, transferOut, application);
                printer.print();
            }
            // Transfer In
            else if (transferIn != null) {
                TransferInBluetoothWidePrinter printer = new TransferInBluetoothWidePrinter(device, transferIn, application);
                printer.print();
            }
            // Sales Report By Product
            else if (salesByProductDtos != null) {
                WideSalesReportPrinter printer = new WideSalesReportPrinter(device, salesByProductDtos, application, fromDate, toDate);
                printer.print();
            }
            // Sales Order
            else if (salesOrder != null) {

                SalesOrderReceiptPrinter2 printer = new SalesOrderReceiptPrinter2(device, salesOrder, application);
                printer.setLogoPath(this.logoPath);
                printer.setWithPrices(this.feedPaper);
                printer.setSalesman(this.user);
                printer.print();
            }

            // 0 means no exception was thrown, including the case where every document field is
            // null and nothing is printed.
            return 0;
        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
        }

        // 1 is reached only after an exception has been caught and logged.
        return 1;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        // Any nonzero result shows the toast; the copy scheduling below runs whether or not this
        // print failed.
        if (integer != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        // A Handler built without arguments binds to the calling thread's Looper; onPostExecute
        // runs on the UI thread, so the follow-up task is started from there after 2000 ms.
        Handler returnHandler = new Handler();
        returnHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each task starts the next one with copies minus one, so copies = 3 gives three
                // prints about two seconds apart, with the task holding 1 stopping the chain. A
                // value of 1 or less schedules nothing.
                if (1 < copies) {
                    // Built through the Sales constructor, which reads the logo preference again;
                    // logoPath and every document field are then overwritten from this task, so
                    // the copy prints the same document with the same options.
                    PrintJobTask5 printJob = new PrintJobTask5(device, context, sales, application);
                    printJob.setPayMethod(payMethod);
                    printJob.setCopies(copies-1);
                    printJob.setUser(user);
                    printJob.setDuplicate(duplicate);
                    printJob.setFeedPaper(feedPaper);
                    printJob.setLegacyFormat(legacyFormat);
                    printJob.setCompact(compact);
                    printJob.setHeader(header);
                    printJob.setFooter(footer);
                    printJob.logoPath = logoPath;
                    printJob.fromDate = fromDate;
                    printJob.toDate = toDate;
                    printJob.goodIssue = goodIssue;
                    printJob.goodReceipt = goodReceipt;
                    printJob.stockRequest = stockRequest;
                    printJob.salesByProductDtos = salesByProductDtos;
                    printJob.transferOut = transferOut;
                    printJob.transferIn = transferIn;
                    printJob.salesOrder = salesOrder;
                    printJob.execute();
                }
            }
        }, 2000);

    }
}
