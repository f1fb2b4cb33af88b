/*
 * Prints one kind of store document or report on a Bluetooth printer from a background thread.
 * Each constructor stores the device, context and app plus a single document, or a product-sales
 * list with its date range, and the setters add options. doInBackground picks the printer class
 * for the first non-null document, applies the options, waits 2.5 seconds and prints, returning 0
 * or 1. onPostExecute reports a failure and, while copies is above 1, starts an identical task
 * with one copy fewer 2 seconds later.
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

public class PrintTask9 extends AsyncTask<Void, String, Integer> {
    /**
     * Total number of prints. A value of 1 or less gives a single print.
     */
    private int copies = 1;
    private BluetoothDevice device;
    private GoodIssue goodIssue;
    private Sales sales;
    private iReapApplication app;
    private Context context;
    private GoodReceipt goodReceipt;
    private StockRequest stockRequest;
    private TransferIn transferIn;
    private TransferOut transferOut;
    private PayMethod payMethod;
    private User user;
    /**
     * extraInfo and extraText are read only in text mode, as the QR image and its caption.
     */
    private String extraInfo;
    private String extraText;
    /**
     * Passed to each document printer through that printer's own setter, whose name differs from
     * class to class.
     */
    private boolean reprint = false;
    private List<ReportSalesByProductByTeamDTO> salesByProduct;
    private Date fromDate, toDate;
    private SalesOrder salesOrder;
    /**
     * Passed as setShowPrice to the sales receipt printer and as setDetailed to the sales-order
     * printer.
     */
    private boolean showFooter = true;
    private boolean textMode = false;
    /**
     * Checked before textMode, so when both are set a sale prints as a summary.
     */
    private boolean summaryOnly=false;

    /**
     * Each constructor fills only its own document field and leaves the others null, so
     * doInBackground takes that document's branch.
     */
    public PrintTask9(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;
    }

    public PrintTask9(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication app) {
        this.device = device;
        this.goodIssue = goodIssue;
        this.app = app;
        this.context = context;
    }

    public PrintTask9(BluetoothDevice device, Context context, GoodReceipt goodReceipt, iReapApplication app) {
        this.device = device;
        this.goodReceipt = goodReceipt;
        this.app = app;
        this.context = context;
    }

    public PrintTask9(BluetoothDevice device, Context context, StockRequest stockRequest, iReapApplication app) {
        this.device = device;
        this.stockRequest = stockRequest;
        this.app = app;
        this.context = context;
    }

    public PrintTask9(BluetoothDevice device, Context context, TransferOut transferOut, iReapApplication app) {
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;
        this.context = context;
    }

    public PrintTask9(BluetoothDevice device, Context context, TransferIn transferIn, iReapApplication app) {
        this.device = device;
        this.transferIn = transferIn;
        this.app = app;
        this.context = context;
    }

    /**
     * The only constructor that also takes a date range, which is passed on to the sales report
     * printer.
     */
    public PrintTask9(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> salesByProduct,
                      iReapApplication app, Date fromDate, Date toDate) {
        this.device = device;
        this.salesByProduct = salesByProduct;
        this.app = app;
        this.context = context;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public PrintTask9(BluetoothDevice device, Context context, SalesOrder salesOrder, iReapApplication app) {
        this.device = device;
        this.salesOrder = salesOrder;
        this.app = app;
        this.context = context;
    }

    /**
     * The user is passed as cashier for sales receipts and as salesman for sales orders; the other
     * branches ignore it.
     */
    public void setUser(User user) {
        this.user = user;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public void setTextMode(boolean textMode) {
        this.textMode = textMode;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            if (sales != null) {
                // A sale prints in one of three layouts: summary, QR text using extraInfo and
                // extraText, or the full receipt with pay method, price display and cashier.
                if(summaryOnly){
                    ReceiptPrinter16 print = new ReceiptPrinter16(device,sales,app);
                    print.setCopy(reprint);
                    try {
                        // Every branch waits 2.5 seconds before printing. An interrupted wait is
                        // only logged, and printing goes ahead.
                        Thread.sleep(2500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    print.printReceipt();
                } else if (textMode) {
                    QrisReceipt print = new QrisReceipt(device, sales, app);
                    print.setQrImage(extraInfo);
                    print.setQrCaption(extraText);
                    try {
                        Thread.sleep(2500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    print.printReceipt();
                } else {
                    SalesReceiptPrinter28 print = new SalesReceiptPrinter28(device, sales, app);
                    print.setCopy(reprint);
                    print.setPayMethod(payMethod);
                    print.setShowPrice(showFooter);
                    print.setCashier(user);

                    try {
                        Thread.sleep(2500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    print.print();
                }
            } else if (goodIssue != null) {
                GoodIssuePrinter8 print = new GoodIssuePrinter8(device, goodIssue, app);
                print.setPrinting(reprint);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                print.print();

            } else if (goodReceipt != null) {
                GoodReceiptPrinter12 print = new GoodReceiptPrinter12(device, goodReceipt, app);
                print.setCopy(reprint);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                print.print();
            } else if (stockRequest != null) {
                StockRequestPrinter print = new StockRequestPrinter(device, stockRequest, app);
                print.setEnabled(reprint);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                print.print();
            } else if (transferOut != null) {
                TransferOutPrinter2 print = new TransferOutPrinter2(device, transferOut, app);
                print.setCopy(reprint);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                print.print();
            } else if (transferIn != null) {
                TransferInDirectPrinter print = new TransferInDirectPrinter(device, transferIn, app);
                print.setCancelled(reprint);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                print.print();
            } else if (salesByProduct != null) {
                SalesReportPrinter5 print = new SalesReportPrinter5(device, salesByProduct, app, fromDate, toDate);
                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                print.print();
            } else if (salesOrder != null) {
                SalesOrderPrinter10 print = new SalesOrderPrinter10(device, salesOrder, app);
                print.setDetailed(showFooter);
                print.setSalesman(user);

                try {
                    Thread.sleep(2500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                print.printReceipt();
            }
            // Reached only when the chosen print call returns without throwing.
            return 0;
        } catch (Exception e) {
            // Any exception from building, configuring or printing becomes result 1, and only its
            // message is logged.
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            return 1;
        }
    }

    @Override
    protected void onPostExecute(Integer i) {
        if (i != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        Handler handler = new Handler();
        // After a 2-second delay a new task runs with copies - 1, so copies = 3 prints three times
        // in all. Each task starts only after the previous one has finished.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (1 < copies) {
                    // The follow-up task is built from the same document, settings, pay method
                    // and user.
                    PrintTask9 task = new PrintTask9(device, context, sales, app);
                    // The document fields are assigned directly because every constructor takes
                    // only one of them. The task is built with the sales constructor, and the
                    // other fields, nulls included, are copied over.
                    task.goodIssue = goodIssue;
                    task.goodReceipt = goodReceipt;
                    task.stockRequest = stockRequest;
                    task.transferOut = transferOut;
                    task.transferIn = transferIn;
                    task.salesByProduct = salesByProduct;
                    task.fromDate = fromDate;
                    task.toDate = toDate;
                    task.salesOrder = salesOrder;
                    task.setReprint(reprint);
                    task.setExtraInfo(extraInfo);
                    task.setShowFooter(showFooter);
                    task.setExtraText(extraText);
                    task.setTextMode(textMode);
                    task.setSummaryOnly(summaryOnly);
                    task.setPayMethod(payMethod);
                    task.setCopies(copies - 1);
                    task.setUser(user);
                    task.execute();
                }
            }
        }, 2000);
    }

    /**
     * Declared after onPostExecute but, like the other setters, it must be called before execute
     * to affect doInBackground.
     */
    public void setSummaryOnly(boolean summaryOnly) {
        this.summaryOnly = summaryOnly;
    }
}
