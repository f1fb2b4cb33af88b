package app.print;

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

/**
 * This class prints documents in a background process and repeats the
 * printing as often as requested.
 */
public class LogoDocumentPrintTask extends AsyncTask<Void, String, Integer> {

	/**
	 * Each constructor sets one document. doInBackground prints the first non-null one in this
	 * field order.
	 */
	private Sales sales;
	private GoodIssue goodIssue;
	private GoodReceipt goodReceipt;
	private StockRequest stockRequest;
	private TransferOut transferOut;
	private TransferIn transferIn;

	/**
	 * Read from the "pathLogo" preference only by the Sales and SalesOrder constructors, the two
	 * branches that use it. A missing preference gives ""; with other constructors the field stays
	 * null.
	 */
	private String logoPath;
	private iReapApplication app;
	private Context context;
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
	 * Defaults to true. It reaches the receipt and sales order printers through setShowPrices.
	 */
	private boolean showLogo = true;
	
	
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
	public LogoDocumentPrintTask(Context context, Sales sales, iReapApplication app) {
		this.sales = sales;
		this.app = app;
		this.context = context;
		
		
		// A rerun is built through this constructor, so it rereads the logo path at that point.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		logoPath = preferences.getString("pathLogo", "");		
		
		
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
	public LogoDocumentPrintTask(Context context, GoodIssue goodIssue, iReapApplication app) {
		this.goodIssue = goodIssue;
		this.app = app;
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
	public LogoDocumentPrintTask(Context context, GoodReceipt goodReceipt, iReapApplication app) {
		this.goodReceipt = goodReceipt;
		this.app = app;
		this.context = context;
	}

	public LogoDocumentPrintTask(Context context,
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
	public LogoDocumentPrintTask(Context context, StockRequest stockRequest, iReapApplication app) {
		this.stockRequest = stockRequest;
		this.app = app;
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
	public LogoDocumentPrintTask(Context context, TransferOut transferOut, iReapApplication app) {
		this.transferOut = transferOut;
		this.app = app;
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
	public LogoDocumentPrintTask(Context context, TransferIn transferIn, iReapApplication app) {
		this.transferIn = transferIn;
		this.app = app;
		this.context = context;
	}

	public LogoDocumentPrintTask(Context context, SalesOrder salesOrder, iReapApplication app) {
		this.salesOrder = salesOrder;
		this.app = app;
		this.context = context;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		logoPath = preferences.getString("pathLogo", "");		
	}

	@Override
	protected Integer doInBackground(Void... nothing) {
		// No printer connection is opened here; each printer class receives the context instead.
		// Their results are not checked, so the status is 1 only when an exception escapes.
		try {
			if (sales != null) {
				// receipt takes precedence over summary, and detailed is passed as the copy flag.
				if (receipt){
					SalesReceiptBuilder builder = new SalesReceiptBuilder(context,sales, app);
					builder.setCopy(detailed);
					builder.print();
				} else if (summary){										
					SalesReceiptPrinter26 builder = new SalesReceiptPrinter26(context, sales, app);
					// summaryTitle feeds the QR image and filterText feeds its caption.
					builder.setQrImage(summaryTitle);
					builder.setQrCaption(filterText);
					
					builder.printReceipt();
										
				} else {
					ReceiptPrinter23 receiptPrinter = new ReceiptPrinter23(context, sales,
							app);
					receiptPrinter.setCopy(detailed);
					receiptPrinter.setLogoPath(logoPath);
					receiptPrinter.setPayMethod(payMethod);
					receiptPrinter.setShowPrices(showLogo);
					receiptPrinter.setUser(user);
					
					receiptPrinter.printReceipt();					
				}
			} else if (goodIssue != null) {
				new GoodIssueBluetoothPrinter(context, goodIssue, app)
						.printGoodIssue();
			} else if (goodReceipt != null) {
				
				new GoodReceiptBluetoothPrinter3(context, goodReceipt, app).print();
				
			} else if (stockRequest != null) {
				StockRequestTextPrinter query = new StockRequestTextPrinter(
						context, stockRequest, app);
				query.print();
			} else if (transferOut != null) {
				TransferOutTextPrinter builder = new TransferOutTextPrinter(
						context, transferOut, app);
				builder.print();
			} else if (transferIn != null) {
				TransferInBluetoothPrinter2 logoPrinter = new TransferInBluetoothPrinter2(context, transferIn, app);
				logoPrinter.print();
				
			} else if (productReport != null){
				
				SalesReceiptBuilder2 builder = new SalesReceiptBuilder2(context, productReport, app, fromDate, toDate);
				builder.printReceipt();
				
			} else if (salesOrder != null){			
				SalesOrderReceipt4 printer = new SalesOrderReceipt4(context, salesOrder, app);
				printer.setLogoPath(logoPath);
				printer.setShowPrices(showLogo);
				printer.setSalesman(user);
				printer.printReceipt();
				
			} 
		} catch (Exception e) {
			Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			return 1;
		}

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
					"Print failed connection loss", Toast.LENGTH_LONG).show();
		}
		// This runs on the UI thread, so the rerun is posted and executed there. It fires 2
		// seconds later regardless of status, with the count reduced by one, so setRetryCount(3)
		// prints three times.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// retry if possible
				if (1 < retryCount) {
					LogoDocumentPrintTask task = new LogoDocumentPrintTask(context,
							sales, app);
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
					task.setSummaryTitle(summaryTitle);
					task.setFilterText(filterText);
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
		summaryTitle = title;		
	}
	
	public void setShowLogo(boolean showLogo) {
		this.showLogo = showLogo;
	}
	
	public void setFilterText(String title) {
		filterText = title;
	}
	
	public void setSummary(boolean porductSales){
		this.summary = porductSales;	
	}

	public void setReceipt(boolean receipt){
		this.receipt = receipt;		
	}

	public void setUser(User user) {
		this.user = user;
	}	
	
	/**
	 * Initialized before any constructor body runs, so this starts false.
	 */
	private boolean summary = false;
}
