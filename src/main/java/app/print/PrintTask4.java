/*
 * Runs one Bluetooth print job off the main thread for whichever document the task was built with:
 * a sale, goods issue, goods receipt, stock request, transfer out, transfer in, sales-by-team
 * report or sales order. Each constructor sets one document field, and the setters store options
 * that some of the printers receive. doInBackground checks the document fields in a fixed order,
 * builds the matching printer class, waits 2.5 seconds, prints, and returns 0 or 1. onPostExecute
 * shows a message on failure. While more than one copy remains, it schedules a fresh task for the
 * next copy two seconds later.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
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

public class PrintTask4 extends AsyncTask<Void, String, Integer> {
    private final iReapApplication app;
    private final BluetoothDevice device;
    /**
     * Each constructor sets one of these document fields. doInBackground prints the first non-null
     * one in its checking order.
     */
    private StockRequest stockRequest;
    private TransferIn transferIn;
    private TransferOut transferOut;
    /**
     * Set only by the report constructor and passed on to the report printer.
     */
    private Date fromDate;
    private Date toDate;
    private Sales sales;
    private GoodIssue issue;
    private GoodReceipt receipt;
    private SalesOrder salesOrder;
    private List<ReportSalesByProductByTeamDTO> reportRows;
    private PayMethod payMethod;
    private Context context;
    /**
     * Number of prints of the document. A value of 1 or less gives a single print.
     */
    private int copies = 1;
    /**
     * Passed as setCopy, setBusy or setCancelled depending on the document type. The extended
     * sales, report and sales order printers do not receive it.
     */
    private boolean reprint = false;
    /**
     * Becomes the cashier on the standard sales receipt and the salesman on the sales order.
     */
    private User user;
    /**
     * Turns prices on for the standard sales receipt and details on for the sales order.
     */
    private boolean detailed = true;
    /**
     * For the extended sales receipt, header becomes the QR data and footer the footer text; no
     * other printer here uses them.
     */
    private String header;
    private String footer;
    /**
     * These two pick the sales printer. summary wins over extended, and with both false the
     * standard receipt printer is used.
     */
    private boolean extended = false;
    private boolean summary = false;

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Read only in onPostExecute; this task itself prints once whatever the value.
     */
    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    /**
     * Each constructor fills one document field and leaves the others null, and that is what
     * decides the branch in doInBackground.
     */
    public PrintTask4(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;
    }

    public PrintTask4(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication app) {
        this.device = device;
        this.issue = goodIssue;
        this.app = app;
        this.context = context;
    }

    public PrintTask4(BluetoothDevice device, Context context, GoodReceipt issue, iReapApplication app) {
        this.device = device;
        this.receipt = issue;
        this.app = app;
        this.context = context;
    }

    public PrintTask4(BluetoothDevice device, Context context, StockRequest issue, iReapApplication app) {
        this.device = device;
        this.stockRequest = issue;
        this.app = app;
        this.context = context;
    }

    public PrintTask4(BluetoothDevice device, Context context, TransferOut issue, iReapApplication app) {
        this.device = device;
        this.transferOut = issue;
        this.app = app;
        this.context = context;
    }

    public PrintTask4(BluetoothDevice device, Context context, TransferIn issue, iReapApplication app) {
        this.device = device;
        this.transferIn = issue;
        this.app = app;
        this.context = context;
    }

    /**
     * Also stores the date range that the report printer receives.
     */
    public PrintTask4(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> rows, iReapApplication app, Date fromDate, Date toDate) {
        this.device = device;
        this.reportRows = rows;
        this.app = app;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public PrintTask4(BluetoothDevice device, Context context, SalesOrder order, iReapApplication app) {
        this.device = device;
        this.salesOrder = order;
        this.app = app;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {

        // Only the first non-null document in this order prints: sales, issue, receipt, stock
        // request, transfer out, transfer in, report rows, sales order.
        try {
            /* Print whichever document this task was created for */
            if (sales != null) {
                // For a sale, summary is checked before extended, so setting both prints the
                // summary receipt.
                if (summary) {
                    SalesReceiptPrinter7 printer = new SalesReceiptPrinter7(device, sales, app);

                    printer.setCopy(reprint);

                    // Every branch waits 2.5 seconds before printing. An interrupted sleep only
                    // prints a stack trace, and printing still goes ahead.
                    try {
                        Thread.sleep(2500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.print();
                } else if (extended) {
                    QrisReceiptPrinter printer = new QrisReceiptPrinter(device, sales, app);

                    printer.setQrData(header);
                    printer.setFooterText(footer);

                    try {
                        Thread.sleep(2500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.printReceipt();
                } else {
                    ReceiptPrinter11 printer = new ReceiptPrinter11(device, sales, app);
                    printer.setCopy(reprint);
                    printer.setPayMethod(payMethod);
                    printer.setShowPrices(detailed);
                    printer.setCashier(user);

                    try {
                        Thread.sleep(2500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.printReceipt();
                }
            } else if (issue != null) {
                GoodIssuePrinter6 printer = new GoodIssuePrinter6(device, issue, app);
                printer.setCopy(reprint);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                printer.printGoodIssue();
            } else if (receipt != null) {
                GoodReceiptPrinter7 printer = new GoodReceiptPrinter7(device, receipt, app);
                printer.setBusy(reprint);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                printer.printGoodReceipt();
            } else if (stockRequest != null) {
                StockRequestBluetoothPrinter printer = new StockRequestBluetoothPrinter(device, stockRequest, app);
                printer.setCancelled(reprint);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                printer.print();
            } else if (transferOut != null) {
                TransferOutPrinter10 printer = new TransferOutPrinter10(device, transferOut, app);
                printer.setCopy(reprint);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                printer.print();
            } else if (transferIn != null) {
                BluetoothTransferInPrinter printer = new BluetoothTransferInPrinter(device, transferIn, app);
                printer.setCancelled(reprint);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                printer.print();
            } else if (reportRows != null) {
                SalesByTeamReportPrinter printer = new SalesByTeamReportPrinter(device, reportRows, app, fromDate, toDate);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                printer.printReceipt();
            } else if (salesOrder != null) {
                SalesOrderPrinter5 printer = new SalesOrderPrinter5(device, salesOrder, app);
                printer.setShowDetails(detailed);
                printer.setSalesman(user);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                printer.print();
            }
            // Returns 0 also when no document field is set and nothing was printed. Only
            // exceptions that reach the catch below give 1.
            return 0;
        } catch (Exception e) {
            // String.valueOf keeps the log call from receiving a null message.
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            return 1;
        }

    }

    @Override
    protected void onPostExecute(Integer i) {
        // Runs on the main thread after doInBackground, so the toast can be shown here. Any
        // nonzero result counts as a failure.
        if (i != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        /**
         * Wait 2 seconds before printing the next copy so the printer
         * can release the previous connection.
         */
        new Handler().postDelayed(new Runnable() {
            // Runs whatever the result was, so the next copy is scheduled even after a failed
            // print.
            @Override
            public void run() {

                // An AsyncTask runs only once, so each further copy needs a new task with copies -
                // 1. With 3 copies, tasks run with 3, 2 and 1, and the last one stops. The new
                // task carries the same document, reprint, detailed, header, footer, extended,
                // summary, pay method and user.
                if (1 < copies) {
                    // The sales constructor is reused for every document type. It only sets sales,
                    // which may be null, and the other private fields are assigned directly, which
                    // Java allows from within the same class.
                    PrintTask4 printTask = new PrintTask4(device, context, sales, app);
                    printTask.issue = issue;
                    printTask.receipt = receipt;
                    printTask.stockRequest = stockRequest;
                    printTask.transferOut = transferOut;
                    printTask.transferIn = transferIn;
                    printTask.reportRows = reportRows;
                    printTask.fromDate = fromDate;
                    printTask.toDate = toDate;
                    printTask.salesOrder = salesOrder;
                    printTask.setReprint(reprint);
                    printTask.setDetailed(detailed);
                    printTask.setHeader(header);
                    printTask.setFooter(footer);
                    printTask.setExtended(extended);
                    printTask.setSummary(summary);
                    printTask.setPayMethod(payMethod);
                    printTask.setCopies(copies - 1);
                    printTask.setUser(user);
                    // Each task in the chain schedules the next from its own onPostExecute, so
                    // copies print one after another and never in parallel.
                    printTask.execute();
                }
            }
        }, 2000);
    }

    /**
     * Stored only, and read when doInBackground builds a printer, so it has to be set before
     * execute.
     */
    public void setDetailed(boolean whatIsPassed) {
        detailed = whatIsPassed;
    }

    /**
     * Read only by the extended sales branch, as the QR data.
     */
    public void setHeader(String text) {
        header = text;
    }

    /**
     * Read only by the extended sales branch, as the footer text.
     */
    public void setFooter(String text) {
        footer = text;
    }

    /**
     * Has no effect when summary is also true.
     */
    public void setExtended(boolean whatIsPassed) {
        extended = whatIsPassed;
    }

    /**
     * Takes precedence over extended when the document is a sale.
     */
    public void setSummary(boolean whatIsPassed) {
        summary = whatIsPassed;
    }
}
