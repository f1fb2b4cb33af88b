package app.print;

import android.bluetooth.BluetoothDevice;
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
 * This makes it possible to run print jobs in the background
 */
public class PrintTask5 extends AsyncTask<Void, String, Integer> {
    /**
     * Runs one print job off the main thread. Each constructor fills one document field, and
     * doInBackground prints the first non-null one in this order: sales, good issue, good receipt,
     * stock request, transfer out, transfer in, report, sales order.
     */
    private final BluetoothDevice device;
    private final iReapApplication app;
    private final Context context;

    private GoodIssue goodIssue;
    private Sales sales;
    private SalesOrder salesOrder;
    private List<ReportSalesByProductByTeamDTO> salesReport;
    private Date startDate;
    private Date endDate;

    // options for printing the sales
    private PayMethod payMethod;
    private boolean compact = false, useLabels = false, useSummary = false;
    private int copies = 1;
    private String logoPath, headerText, footerText;
    private boolean showLogo = true;
    private User user;

    // for the good receipt
    private GoodReceipt goodReceipt;

    // for the stock request
    private StockRequest stockRequest;

    // for the transfer out
    private TransferOut transferOut;

    // for the transfer in
    private TransferIn transferIn;


    /**
     * This constructor can be used to control the printing in the case of sales
     * @param device
     * @param context
     * @param sales
     * @param app
     */
    public PrintTask5(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;
        // Only the sales and sales order constructors read the logo path from preferences; for the
        // other documents it stays null.
        logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");
    }

    /**
     * This constructor can be used to controls the printing in the case of good issues
     * @param device
     * @param context
     * @param goodIssue
     * @param app
     */
    public PrintTask5(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication app) {
        this.device = device;
        this.goodIssue = goodIssue;
        this.app = app;
        this.context = context;
    }

    /**
     * This constructor can be used to control the printing in the case of goods receipt
     * @param device
     * @param context
     * @param goodReceipt
     * @param app
     */
    public PrintTask5(BluetoothDevice device, Context context, GoodReceipt goodReceipt, iReapApplication app) {
        this.device = device;
        this.goodReceipt = goodReceipt;
        this.app = app;
        this.context = context;
    }

    /**
     * This constructor can be used to control the printing in the case of stock request
     * @param device
     * @param context
     * @param stockRequest
     * @param app
     */
    public PrintTask5(BluetoothDevice device, Context context, StockRequest stockRequest, iReapApplication app) {
        this.device = device;
        this.stockRequest = stockRequest;
        this.app = app;
        this.context = context;
    }

    /**
     * This constructor can be used to control the printing in the case of transfer out
     * @param device
     * @param context
     * @param transferOut
     * @param app
     */
    public PrintTask5(BluetoothDevice device, Context context, TransferOut transferOut, iReapApplication app) {
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;
        this.context = context;
    }

    /**
     * This constructor can be used to control the printing in the case of transfer in
     * @param device
     * @param context
     * @param transferIn
     * @param app
     */
    public PrintTask5(BluetoothDevice device, Context context, TransferIn transferIn, iReapApplication app) {
        this.device = device;
        this.transferIn = transferIn;
        this.app = app;
        this.context = context;
    }

    /**
     * This constructor can be used to control the printing in the case of a sales report.
     *
     * @param device
     * @param context
     * @param salesReport
     * @param app
     */
    public PrintTask5(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> salesReport, iReapApplication app, Date startDate, Date endDate) {
        this.device = device;
        this.salesReport = salesReport;
        this.app = app;
        this.context = context;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Construct a PrintTask to print a sales order
     *
     * @param device
     * @param context
     * @param salesOrder
     * @param app
     */
    public PrintTask5(BluetoothDevice device, Context context, SalesOrder salesOrder, iReapApplication app) {
        this.device = device;
        this.salesOrder = salesOrder;
        this.app = app;
        this.context = context;
        logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Total number of prints. Values of 1 or less print once.
     */
    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setShowLogo(boolean showLogo) {
        this.showLogo = showLogo;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public void setUseLabels(boolean useLabels) {
        this.useLabels = useLabels;
    }

    public void setUseSummary(boolean useSummary) {
        this.useSummary = useSummary;
    }

    /**
     * Returns 0 on success and 1 on any exception from the printer classes. Option fields are
     * reused per printer: compact selects copy mode, showLogo selects prices or detail, headerText
     * and footerText become the QR image and caption, and user becomes cashier or salesman.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        int status = 0;
        try {
            if (sales != null) {
                // useSummary takes precedence over useLabels when both are set.
                if (useSummary) {
                    final SalesReceiptPrinter8 salesReceiptPrinter = new SalesReceiptPrinter8(device, sales, app);
                    salesReceiptPrinter.setCopyMode(compact);
                    salesReceiptPrinter.print();
                } else if (useLabels) {
                    final QrReceiptPrinter qrPrinter = new QrReceiptPrinter(device, sales, app);
                    qrPrinter.setQrImage(headerText);
                    qrPrinter.setCaption(footerText);
                    qrPrinter.print();
                } else {
                    final ReceiptPrinter10 printer = new ReceiptPrinter10(device, sales, app);
                    printer.setShowCopy(compact);
                    printer.setLogoPath(logoPath);
                    printer.setPayMethod(payMethod);
                    printer.setShowPrices(showLogo);
                    printer.setCashier(user);
                    printer.printReceipt();
                }
            } else if (goodIssue != null) {
                final BluetoothGoodIssuePrinter printer = new BluetoothGoodIssuePrinter(device, goodIssue, app);
                printer.print();
            } else if (goodReceipt != null) {
                final GoodReceiptPrinter8 printer = new GoodReceiptPrinter8(device, goodReceipt, app);
                printer.print();
            } else if (stockRequest != null) {
                final StockRequestPrinter8 printer = new StockRequestPrinter8(device, stockRequest, app);
                printer.print();
            } else if (transferOut != null) {
                final TransferOutPrinter8 printer = new TransferOutPrinter8(device, transferOut, app);
                printer.print();
            } else if (transferIn != null) {
                final TransferInSerialPrinter printer = new TransferInSerialPrinter(device, transferIn, app);
                printer.print();
            } else if (salesReport != null) {
                SessionReceiptPrinter printer = new SessionReceiptPrinter(device, salesReport, app, startDate, endDate);
                printer.printReceipt();
            } else if (salesOrder != null) {
                final LogoReceiptPrinter2 printer = new LogoReceiptPrinter2(device, salesOrder, app);
                printer.setLogoPath(logoPath);
                printer.setDetailed(showLogo);
                printer.setSalesman(user);
                printer.printReceipt();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            status = 1;
        }
        return status;
    }

    /**
     * Runs on the main thread. A failure only shows a toast; the copy chain continues either way.
     */
    @Override
    protected void onPostExecute(Integer status) {
        if (status != 0)
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();

        // Each further copy starts 2000 ms after the previous task ends, as a new task with copies
        // minus 1, so copies 3 gives three prints about 2 s apart. It carries the same document,
        // options, pay method and user; the logo path is read again from preferences.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (1 < copies) {
                    final PrintTask5 task = new PrintTask5(device, context, sales, app);
                    task.goodIssue = goodIssue;
                    task.goodReceipt = goodReceipt;
                    task.stockRequest = stockRequest;
                    task.transferOut = transferOut;
                    task.transferIn = transferIn;
                    task.salesReport = salesReport;
                    task.startDate = startDate;
                    task.endDate = endDate;
                    task.salesOrder = salesOrder;
                    task.setCompact(compact);
                    task.setUseLabels(useLabels);
                    task.setUseSummary(useSummary);
                    task.setShowLogo(showLogo);
                    task.setHeaderText(headerText);
                    task.setFooterText(footerText);
                    task.setPayMethod(payMethod);
                    task.setCopies(copies - 1);
                    task.setUser(user);
                    task.execute();
                }
            }
        }, 2000);
    }
}
