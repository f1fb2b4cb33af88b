/*
 * Runs one print of a document on a Bluetooth printer in the background, then schedules any
 * further copies. Each constructor sets one document, and the setters adjust the options.
 * execute() runs doInBackground, which finds the configured bonded device, opens a Star port to it
 * and hands the port and the document to the matching printer class. The result is 0 on completion
 * and 1 on any failure. onPostExecute shows a toast for 1 and, on the main thread, starts a new
 * job for the remaining copies. Options must be set before execute() because doInBackground reads
 * them.
 */
package app.print;

import android.bluetooth.BluetoothAdapter;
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

import com.starmicronics.stario.StarIOPort;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class PrintJob extends AsyncTask<Void, String, Integer> {

    /**
     * Selects the sales layout together with invoice: slip wins over invoice, and when both are
     * false the default receipt is used; compact is passed to either non-invoice builder as its
     * copy flag.
     */
    private boolean compact=false;
    private boolean slip=false;
    /**
     * Counts the total prints including this one; each follow-up job gets one fewer, and a value
     * of 1 or less stops after this job.
     */
    private int copies=1;
    /**
     * Passed as the detailed flag for default sales receipts and as the show-prices flag for sales
     * orders.
     */
    private boolean showTotal=true;
    private boolean invoice=false;
    /**
     * Printed as the cashier on default sales receipts and as the salesman on sales orders.
     */
    private User user;

    private PayMethod payMethod;
    private Sales sales;
    private iReapApplication app;
    private Context context;
    private GoodIssue goodIssue;
    private GoodReceipt goodReceipt;

    private StockRequest stockRequest;
    private TransferOut transferOut;
    private TransferIn transferIn;
    private List<ReportSalesByProductByTeamDTO> salesItems;
    /**
     * For the invoice layout, the header text becomes the caption and the footer text becomes the
     * QR data url.
     */
    private String headerText;
    private String footerText;
    private java.util.Date fromDate;
    private SalesOrder salesOrder;
    private java.util.Date toDate;

    public PrintJob(iReapApplication app, Context context, Sales sales){
        this.app=app;
        this.sales=sales;
        this.context=context;
    }

    public PrintJob(iReapApplication app, Context context, GoodIssue goodIssue){
        this.app=app;
        this.goodIssue=goodIssue;
        this.context=context;
    }

    public PrintJob(iReapApplication app, Context context, GoodReceipt goodReceipt){
        this.app=app;
        this.goodReceipt=goodReceipt;
        this.context=context;
    }

    public PrintJob(iReapApplication app, Context context, StockRequest stockRequest){
        this.app=app;
        this.stockRequest=stockRequest;
        this.context=context;
    }

    public PrintJob(iReapApplication app, Context context, TransferOut to){
        this.app=app;
        this.transferOut=to;
        this.context=context;
    }

    public PrintJob(iReapApplication app, Context context, TransferIn ti){
        this.app=app;
        this.transferIn=ti;
        this.context=context;
    }

    /**
     * Report constructor: the date range is handed to the report printer together with the items.
     */
    public PrintJob(Context context, List<ReportSalesByProductByTeamDTO> salesItems, iReapApplication app, Date fromDate, Date toDate) {
        this.salesItems=salesItems;
        this.app=app;
        this.context=context;
        this.fromDate=fromDate;
        this.toDate=toDate;
    }

    public PrintJob(iReapApplication app, Context context, SalesOrder salesOrder){
        this.app=app;
        this.salesOrder=salesOrder;
        this.context=context;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setFooterText(String footerText) { this.footerText = footerText; }

    public void setShowTotal(boolean showTotal) {
        this.showTotal = showTotal;
    }

    public void setHeaderText(String headerText) { this.headerText = headerText;}

    public void setInvoice(boolean invoice) {
        this.invoice = invoice;
    }

    public void setSlip(boolean slip) {
        this.slip = slip;
    }

    @Override
    protected Integer doInBackground(Void... val) {
        try {
            // getDefaultAdapter returns null on a device without Bluetooth, and that case is
            // reported the same way as a disabled adapter.
            BluetoothAdapter bta= BluetoothAdapter.getDefaultAdapter();
            if(bta!=null && bta.isEnabled()){
                final Set<BluetoothDevice> bondedDevices=bta.getBondedDevices();
                BluetoothDevice device=null;
                // bonded device matching the configured printer name and, if set, its address
                for(BluetoothDevice dev:bondedDevices){
                    // dev.getName() can be null, and equalsIgnoreCase(null) is false, so unnamed
                    // devices never match; the first match found in the bonded set is used.
                    if(app.getPrinterBluetoothName().equalsIgnoreCase(dev.getName())
                            && (app.getPrinterBluetoothAddress()==null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(dev.getAddress())))
                    {
                        device=dev;
                        break;
                    }
                }
                if(device!=null){
                    // The connection is opened by the matched device's address.
                    final StarIOPort printerConnection = StarIOPort.getPort("BT:"+device.getAddress(), "", 3000, context);
                    // Documents are checked in a fixed order starting with sales, and only the
                    // first non-null one is printed; if none is set, nothing prints and 0 is still
                    // returned.
                    if(sales!=null){
                        if(slip){
                            ReceiptPrinter17 builder=new ReceiptPrinter17(sales, app, printerConnection);
                            builder.setCopyMode(compact);
                            builder.print();
                        }else if(invoice){
                            StarReceiptBuilder builder=new StarReceiptBuilder(sales, app, printerConnection);
                            builder.setQrDataUrl(footerText);
                            builder.setCaption(headerText);
                            builder.print();
                        }else{
                            ReceiptPrinter25 builder=new ReceiptPrinter25(sales, app, printerConnection);
                            builder.setCopy(compact);
                            builder.setPayMethod(payMethod);
                            builder.setDetailed(showTotal);
                            builder.setCashier(user);
                            builder.print();
                        }
                    }else if(goodIssue!=null){
                        StarIssuePrinter builder=new StarIssuePrinter(goodIssue, app, printerConnection);
                        builder.print();
                    }else if(goodReceipt!=null){
                        GoodReceiptStarPrinter printer=new GoodReceiptStarPrinter(goodReceipt, app, printerConnection);
                        printer.printReceipt();
                    }else if(stockRequest!=null){
                        StockRequestStarPrinter printer=new StockRequestStarPrinter(stockRequest, app, printerConnection);
                        printer.send();
                    }else if(transferOut!=null){
                        TransferOutStarPrinter printer=new TransferOutStarPrinter(transferOut, app, printerConnection);
                        printer.printReceipt();
                    }else if(transferIn!=null){
                        StarTransferInPrinter printer=new StarTransferInPrinter(transferIn, app, printerConnection);
                        printer.print();
                    } else if (salesItems != null){
                        StarSalesReportPrinter printer=new StarSalesReportPrinter(salesItems, app, printerConnection, fromDate, toDate);
                        printer.print();
                    } else if (salesOrder != null){
                        StarReceiptBuilder2 builder=new StarReceiptBuilder2(salesOrder, app, printerConnection);
                        builder.setShowPrices(showTotal);
                        builder.setSalesman(user);
                        builder.print();
                    }
                }else{
                    Log.e(getClass().getName(), "selected bluetooth printer not found in device bounded");
                    return 1;
                }
            }else{
                Log.e(getClass().getName(), "bluetooth adapter not found or not ready");
                return 1;
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "printing failed", e);
            return 1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer code){
        // Every non-zero code shows the same toast, whether the cause was the adapter, the device
        // lookup or an exception.
        if(code!=0){
            Toast.makeText(context, "Printing failed, connection loss", Toast.LENGTH_SHORT).show();
        }
        // onPostExecute runs on the main thread, so this Handler and the follow-up execute() run
        // there; the 2 s delay is applied after every job.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Copies are counted down one job at a time, 2 s after the previous job ends, even
                // after a failure. With copies=3 this job runs, then a job with 2, then one with
                // 1. The document, the print settings, pay method, user and count carry over.
                if(1<copies){
                    // The sales constructor is used for every document type, so sales may be null
                    // here; the other document fields are assigned directly because they are
                    // private to this class and have no setters.
                    PrintJob printJob = new PrintJob(app, context, sales);
                    printJob.goodIssue=goodIssue;
                    printJob.goodReceipt=goodReceipt;
                    printJob.stockRequest=stockRequest;
                    printJob.transferOut=transferOut;
                    printJob.transferIn=transferIn;
                    printJob.salesItems=salesItems;
                    printJob.fromDate=fromDate;
                    printJob.toDate=toDate;
                    printJob.salesOrder=salesOrder;
                    printJob.setCompact(compact);
                    printJob.setSlip(slip);
                    printJob.setInvoice(invoice);
                    printJob.setShowTotal(showTotal);
                    printJob.setHeaderText(headerText);
                    printJob.setFooterText(footerText);
                    printJob.setPayMethod(payMethod);
                    printJob.setCopies(copies -1);
                    printJob.setUser(user);
                    printJob.execute();
                }
            }
        }, 2000);
    }

}
