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

import bluetooth2.EposPrinter;

/**
 * This class prints documents in a background process and repeats the
 * printing as often as requested.
 */
public class DocumentPrintTask extends AsyncTask<Void, String, Integer> {

	/**
	 * Each constructor sets exactly one document. doInBackground checks them in this field order
	 * and prints the first non-null one.
	 */
	private Sales sales;
	private GoodIssue goodIssue;
	private GoodReceipt goodReceipt;
	private StockRequest stockRequest;
	private TransferOut transferOut;
	private TransferIn transferIn;
	private iReapApplication app;
	private Context context;
	/**
	 * Total number of print runs; 1 means a single run.
	 */
	private int retryCount = 1;
	private boolean detailed = false;
	private PayMethod payMethod;
	private User user;
	
	

	private String filterText;
	private String summaryTitle;
	private List<ReportSalesByProductByTeamDTO> productReport;
	private Date fromDate;
	private Date toDate;
	
	private SalesOrder salesOrder;
	private boolean receipt = false;
	/**
	 * Defaults to true and is passed on to the receipt and sales order formatters.
	 */
	private boolean showLogo = true;
	
	
	public void setUser(User user) {
		this.user = user;
	}


	/**
	 * A new task that prints a Sales to a BluetoothDevice.
	 * 
	 * @param app
	 *            The reference to the iReap app that will provide the required
	 *            properties
	 * @param context
	 *            To provide the resources
	 * @param sales
	 *            The document to print
	 */
	public DocumentPrintTask(iReapApplication app, Context context, Sales sales) {
		this.app = app;
		this.sales = sales;
		this.context = context;
	}

	/**
	 * A new task that prints a GoodIssue to a BluetoothDevice.
	 * 
	 * @param app
	 *            The reference to the iReap app that will provide the required
	 *            properties
	 * @param context
	 *            To provide the resources
	 * @param goodIssue
	 *            The document to print
	 */
	public DocumentPrintTask(iReapApplication app, Context context,
			GoodIssue goodIssue) {
		this.app = app;
		this.goodIssue = goodIssue;
		this.context = context;
	}

	/**
	 * A new task that prints a GoodReceipt to a BluetoothDevice.
	 * 
	 * @param app
	 *            The reference to the iReap app that will provide the required
	 *            properties
	 * @param context
	 *            To provide the resources
	 * @param goodReceipt
	 *            The document to print
	 */
	public DocumentPrintTask(iReapApplication app, Context context,
			GoodReceipt goodReceipt) {
		this.app = app;
		this.goodReceipt = goodReceipt;
		this.context = context;
	}

	public DocumentPrintTask(Context context,
			List<ReportSalesByProductByTeamDTO> report, iReapApplication app,
			Date fromDate, Date toDate) {
		this.productReport = report;
		this.app = app;
		this.context = context;
		
		this.fromDate = fromDate;
		this.toDate = toDate;
	}
	
	
	/**
	 * A new task that prints a StockRequest to a BluetoothDevice.
	 * 
	 * @param app
	 *            The reference to the iReap app that will provide the required
	 *            properties
	 * @param context
	 *            To provide the resources
	 * @param stockRequest
	 *            The document to print
	 */
	public DocumentPrintTask(iReapApplication app, Context context,
			StockRequest stockRequest) {
		this.app = app;
		this.stockRequest = stockRequest;
		this.context = context;
	}

	/**
	 * A new task that prints a TransferOut to a BluetoothDevice.
	 * 
	 * @param app
	 *            The reference to the iReap app that will provide the required
	 *            properties
	 * @param context
	 *            To provide the resources
	 * @param transferOut
	 *            The document to print
	 */
	public DocumentPrintTask(iReapApplication app, Context context,
			TransferOut transferOut) {
		this.app = app;
		this.transferOut = transferOut;
		this.context = context;
	}

	/**
	 * A new task that prints a TransferIn to a BluetoothDevice.
	 * 
	 * @param app
	 *            The reference to the iReap app that will provide the required
	 *            properties
	 * @param context
	 *            To provide the resources
	 * @param transferIn
	 *            The document to print
	 */
	public DocumentPrintTask(iReapApplication app, Context context,
			TransferIn transferIn) {
		this.app = app;
		this.transferIn = transferIn;
		this.context = context;
	}

	public DocumentPrintTask(iReapApplication app, Context context,
			SalesOrder salesOrder) {
		this.app = app;
		this.salesOrder = salesOrder;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... nothing) {
		try {
			// open connection

			EposPrinter printer = new EposPrinter(app.getPrinterBluetoothName());
			// The connection is opened by the Bluetooth name from the app settings. T9 is sent
			// once, before any document is built.
			printer.send(EposPrinter.PrintCommand.T9);
			
			if (sales != null) {
				// For a sale, receipt takes precedence over summary; with neither set, the full
				// receipt is printed. detailed reaches the printers as the copy flag.
				if (receipt){
					SalesReceiptPrinter17 receiptPrinter = new SalesReceiptPrinter17(printer, sales, app);
					receiptPrinter.setCopy(detailed);
					// The printer's own result becomes the task status, and a nonzero status
					// raises the failure toast.
					return receiptPrinter.print();
				} else if (summary){
										
					EposReceiptPrinter4 builder = new EposReceiptPrinter4(printer, sales, app);
					builder.setQrImage(filterText);
					builder.setQrCaption(summaryTitle);
					return builder.printReceipt();
										
				} else {
					ReceiptPrinter22 receiptPrinter = new ReceiptPrinter22(printer, sales, app);
					receiptPrinter.setCopy(detailed);
					receiptPrinter.setPayMethod(payMethod);
					receiptPrinter.setDetailed(showLogo);
					receiptPrinter.setCashier(user);
					
					return receiptPrinter.print();
				}
			} else if (goodIssue != null) {
				return new EposGoodIssuePrinter(printer, goodIssue, app).printIfConnected();
			} else if (goodReceipt != null) {

				return new GoodReceiptEpsonPrinter(printer, goodReceipt, app)
						.printAndDisconnect();
				
			} else if (stockRequest != null) {
				return new EpsonStockRequestPrinter(printer, stockRequest, app)
						.print();
			} else if (transferOut != null) {
				return new EposTransferOutPrinter(printer, transferOut, app)
						.printAndClose();
			} else if (transferIn != null) {
				return new EpsonTransferInPrinter(printer, transferIn, app)
						.print();
			} else if (productReport != null){
				
				return new SalesReceiptPrinter27(printer, productReport, app, fromDate, toDate).print();
				
			} else if (salesOrder != null){			
				SalesOrderFormatter sof = new SalesOrderFormatter(printer, salesOrder, app);
				sof.setDetailed(showLogo);
				sof.setSalesman(user);
				sof.setDetailed(showLogo);
				
			} 
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "printing failed", e);
			// Any exception during connecting or printing yields status 1.
			return 1;
		}

		// Also reached when no document field is set, which reports success without printing
		// anything.
		return 0;
	}

	public void setRetryCount(int status) {
		retryCount = status;
	}

	@Override
	protected void onPostExecute(Integer status) {
		if (status != 0) {
			// report connection error
			Toast.makeText(context,
					"Printing failed, connection loss", Toast.LENGTH_SHORT)
					.show();
		}
		// onPostExecute runs on the UI thread, so the handler and the follow-up execute() are on
		// the main looper, as AsyncTask requires. A rerun is scheduled 2 seconds later whether or
		// not this run failed.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// retry if possible
				if (1 < retryCount) {
					// The follow-up task uses the Sales constructor with the same document and
					// settings and the count reduced by one, so setRetryCount(3) gives three runs
					// in total.
					DocumentPrintTask task = new DocumentPrintTask(app, context,
							sales);
					task.goodIssue = goodIssue;
					task.goodReceipt = goodReceipt;
					task.stockRequest = stockRequest;
					task.transferOut = transferOut;
					task.transferIn = transferIn;
					task.productReport = productReport;
					task.fromDate = fromDate;
					task.toDate = toDate;
					task.salesOrder = salesOrder;
					task.setDetailed(detailed);
					task.setReceipt(receipt);
					task.setSummary(summary);
					task.setShowLogo(showLogo);
					task.summaryTitle = summaryTitle;
					task.filterText = filterText;
					task.setPayMethod(payMethod);
					task.setRetryCount(retryCount - 1);
					task.setUser(user);
					
					task.execute();
				}
			}
		}, 2000);

	}

	
	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	
	public void setSummaryTitle(String title) {
		filterText = title;		
	}
	
	public void setShowLogo(boolean showLogo) {
		this.showLogo = showLogo;
	}
	
	public void setFilterText(String title) {
		summaryTitle = title;
	}
	
	public void setSummary(boolean porductSales){
		this.summary = porductSales;	
	}

	public void setReceipt(boolean receipt){
		this.receipt = receipt;		
	}
	
	
	/**
	 * Field initializers run before any constructor body, so this starts false.
	 */
	private boolean summary = false;

	
}
