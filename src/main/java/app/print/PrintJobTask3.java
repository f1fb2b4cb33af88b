/*
 * Prints one of several store documents on a Bluetooth device off the UI thread, choosing the
 * printer class by which document field is set. Each constructor stores one document. The flag,
 * text, pay-method, user and retry setters must be called before execute, because doInBackground
 * reads those fields. The Sales and SalesOrder constructors also read the logo path from the
 * default shared preferences. After a run, onPostExecute shows a toast on failure and, while
 * retries remain, starts a copy of the task with one fewer retry two seconds later.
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

public class PrintJobTask3 extends AsyncTask<Void, String, Integer> {
    private BluetoothDevice device;
    private User user;
    private Sales sales;
    private GoodIssue goodIssue;
    private GoodReceipt goodReceipt;
    private StockRequest stockRequest;
    private TransferOut transferOut;
    private TransferIn transferIn;
    private List<ReportSalesByProductByTeamDTO> productReport;
    private Context context;
    private iReapApplication app;
    private boolean reprint=false;
    /**
     * Total number of runs, this one included; the default of 1 means onPostExecute never chains
     * another task.
     */
    private int retries=1;
    private String headerText;
    /**
     * pageBreak and compact pick between the three sales printers; pageBreak is checked first, so
     * it wins when both are true.
     */
    private boolean pageBreak =false;
    /**
     * Passed to setDetailed for sales receipts and to setWithAmounts for sales orders; this class
     * hands it to nothing else.
     */
    private boolean autoCut=true;
    private String logoPath;
    private boolean compact=false;
    private String footerText;
    private PayMethod payMethod;
    private Date fromDate;
    private Date toDate;
    private SalesOrder salesOrder;

    public PrintJobTask3(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The pathLogo preference is read once, at construction, so a later change reaches only a
        // new task, such as the one built for a re-run.
        logoPath =sharedPreferences.getString("pathLogo","");

    }

    public PrintJobTask3(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication app) {
        this.device = device;
        this.goodIssue = goodIssue;
        this.app = app;
        this.context = context;
    }

    public PrintJobTask3(BluetoothDevice device, Context context, GoodReceipt goodReceipt, iReapApplication app) {
        this.device = device;
        this.goodReceipt = goodReceipt;
        this.app = app;
        this.context = context;
    }

    public PrintJobTask3(BluetoothDevice device, Context context, StockRequest stockRequest, iReapApplication app) {
        this.device = device;
        this.stockRequest = stockRequest;
        this.app = app;
        this.context = context;
    }

    public PrintJobTask3(BluetoothDevice device, Context context, TransferOut transferOut, iReapApplication app) {
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;
        this.context = context;
    }

    public PrintJobTask3(BluetoothDevice device, Context context, TransferIn transferIn, iReapApplication app) {
        this.device = device;
        this.transferIn = transferIn;
        this.app = app;
        this.context = context;
    }

    public PrintJobTask3(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> productReport, iReapApplication app, Date fromDate, Date toDate) {
        this.device = device;
        this.productReport = productReport;
        this.app = app;
        this.context = context;
        this.fromDate=fromDate;
        this.toDate=toDate;
    }

    public PrintJobTask3(BluetoothDevice device, Context context, SalesOrder salesOrder, iReapApplication app) {
        this.device = device;
        this.salesOrder = salesOrder;
        this.app = app;
        this.context = context;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        logoPath =sharedPreferences.getString("pathLogo","");
    }

    /**
     * Only the first non-null document, in the order sales, goodIssue, goodReceipt, stockRequest,
     * transferOut, transferIn, productReport, salesOrder, is printed. If all are null the task
     * returns 0 without printing.
     */
    @Override
    protected Integer doInBackground(Void... params) {

        try {
            if (sales != null) {
                if (pageBreak) {
                    SalesReceiptPrinter31 printer = new SalesReceiptPrinter31(device, sales, app);
                    printer.setCopy(reprint);
                    printer.print();
                } else if (compact) {
                    BillPrinter31 printer = new BillPrinter31(device, sales, app);
                    // In compact mode headerText is used as the bill's QR data, not as a header.
                    printer.setQrData(headerText);
                    printer.setFooter(footerText);
                    printer.print();
                } else {
                    SalesReceiptPrinter24 printer = new SalesReceiptPrinter24(device, sales, app);
                    printer.setPayMethod(payMethod);
                    printer.setCopy(reprint);
                    printer.setLogoPath(logoPath);
                    printer.setDetailed(autoCut);
                    printer.setStaff(user);
                    printer.print();
                }
            } else if (goodIssue != null) {
                new GoodIssueSlipPrinter31(device, goodIssue, app).print();
            } else if (goodReceipt != null) {
                new GoodReceiptPrint31(device, goodReceipt, app).printReceipt();
            } else if (stockRequest != null) {
                new StockRequestPrint31(device, stockRequest, app).printStockRequest();
            } else if (transferOut != null) {
                new TransferOutPrinter31(device, transferOut, app).print();
            } else if (transferIn != null) {
                new TransferInPrinter31(device, transferIn, app).print();
            } else if (productReport != null) {
                new ProductTeamReportPrinter31(device, productReport, app, fromDate, toDate).printReport();
            } else if (salesOrder != null) {
                OrderReceiptPrinter31 printer = new OrderReceiptPrinter31(device, salesOrder, app);
                printer.setLogoPath(logoPath);
                printer.setWithAmounts(autoCut);
                printer.setSalesman(user);
                printer.print();
            }
            return 0;

        } catch (Exception e) {
            // Only the message is logged, so a failure shows up to the user only as the toast in
            // onPostExecute.
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            return 1;
        }
    }

    /**
     * Runs on the UI thread, so the Handler below uses the main looper. The re-run is scheduled
     * after success as well as failure.
     */
    @Override
    protected void onPostExecute(Integer integer) {

        if(integer!=0 ){
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }

        // run the print again after a delay while retries remain
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(1<retries){
                    PrintJobTask3 task;
                    // The new task gets the same document, settings, payMethod and user and one
                    // fewer retry.
                    task = new PrintJobTask3(device,context, sales,app);
                    task.goodIssue = goodIssue;
                    task.goodReceipt = goodReceipt;
                    task.stockRequest = stockRequest;
                    task.transferOut = transferOut;
                    task.transferIn = transferIn;
                    task.productReport = productReport;
                    task.fromDate = fromDate;
                    task.toDate = toDate;
                    task.salesOrder = salesOrder;
                    task.setReprint(reprint);
                    task.setHeaderText(headerText);
                    task.setPageBreak(pageBreak);
                    task.setAutoCut(autoCut);
                    task.setCompact(compact);
                    task.setFooterText(footerText);
                    task.setPayMethod(payMethod);
                    // With retries 2 the copy gets 1, runs once and chains no further task.
                    task.setRetries(retries-1);
                    task.setUser(user);
                    task.execute();

                }

            }
        }, 2000);


    }


    /**
     * Passed as the staff on default sales receipts and as the salesman on sales orders; the other
     * printers ignore it.
     */
    public void setUser(User user) {
        this.user = user;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    /**
     * Passed to setCopy on the page-break and default sales receipt printers only.
     */
    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    /**
     * Reaches only the default sales receipt printer, SalesReceiptPrinter24.
     */
    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    /**
     * Reaches only the compact bill, where it becomes the QR data.
     */
    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setAutoCut(boolean autoCut) {
        this.autoCut = autoCut;
    }

    /**
     * Reaches only the compact bill printer.
     */
    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setPageBreak(boolean pageBreak) {
        this.pageBreak = pageBreak;
    }
}
