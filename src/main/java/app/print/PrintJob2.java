/*
 * Routes one document to the printer class that handles its type, off the UI thread, and repeats
 * itself for extra copies. Each constructor fills one document field. doInBackground checks sales,
 * goodIssue, goodReceipt, stockRequest, transferOut, transferIn, salesByProduct and salesOrder in
 * that order and prints the first one that is not null. The setters feed options into that choice,
 * so they have to be called before execute(). onPostExecute runs on the UI thread: it reports a
 * failure with a toast and, 2 seconds later, starts a new job for the remaining copies.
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

/*
 * handles printing
 */
public class PrintJob2 extends AsyncTask<Void,String,Integer> {
		

	/**
	 * Passed to the sales printers as their copy flag.
	 */
	private boolean showCopy=false;
	private  BluetoothDevice device;
	private  Context context;
	private  Sales sales;
	private  GoodIssue goodIssue;
	private  GoodReceipt goodReceipt;
	private  StockRequest stockRequest;
	private  TransferOut transferOut;
	private  TransferIn transferIn;
	private  PayMethod payMethod;
	/**
	 * Total number of prints this job and its follow-up jobs make, counting this one.
	 */
	private int copies=1;
	/**
	 * Passed to setShowPrices of the receipt and sales-order printers; it controls nothing else.
	 */
	private boolean showLogo=true;
	/**
	 * In text mode this is handed to the QRIS printer as image data, and footer is its caption.
	 */
	private String header;
	private boolean textMode=false;
	private String footer;

	private boolean summary=false;
	private  iReapApplication app;
	/**
	 * Read from the "pathLogo" preference only by the Sales and SalesOrder constructors; the other
	 * constructors leave it null.
	 */
	private  String logoPath;

	private User user;

	private  List<ReportSalesByProductByTeamDTO> salesByProduct;
	private Date fromDate;
	private Date toDate;

	private  SalesOrder salesOrder;

	/**
	 * Also used for every copy job, so copies reread the logo path from preferences.
	 */
	public PrintJob2( BluetoothDevice device,Context context,Sales sales,iReapApplication app) {
		super();
		this.device=device;
		this.sales=sales;
		this.app= app;
		this.context=context;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences (context);
		logoPath=settings.getString("pathLogo", "");
	}

	public PrintJob2( BluetoothDevice device,Context context,GoodIssue goodIssue,iReapApplication app) {
		super();
		this.device=device;
		this.goodIssue=goodIssue;
		this.app=app;
		this.context=context;
	}
	public PrintJob2( BluetoothDevice device,Context context,GoodReceipt goodReceipt,iReapApplication app) {
		super();
		this.device=device;
		this.goodReceipt=goodReceipt;
		this.app=app;
		this.context=context;
	}
	public PrintJob2( BluetoothDevice device,Context context,StockRequest stockRequest,iReapApplication app) {
		super();
		this.device=device;
		this.stockRequest=stockRequest;
		this.app=app;
		this.context=context;
	}
	public PrintJob2( BluetoothDevice device,Context context,TransferOut transferOut,iReapApplication app) {
		super();
		this.device=device;
		this.transferOut=transferOut;
		this.app=app;
		this.context=context;
	}
	public PrintJob2( BluetoothDevice device,Context context,TransferIn transferIn,iReapApplication app) {
		super();
		this.device=device;
		this.transferIn=transferIn;
		this.app=app;
		this.context=context;
	}

	/**
	 * The dates are only used by the sales-by-product report printer.
	 */
	public PrintJob2(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> salesByProduct, iReapApplication app, Date fromDate, Date toDate) {
		this.device=device;
		this.salesByProduct=salesByProduct;
		this.app=app;
		this.context=context;
		this.fromDate = fromDate;
		this.toDate = toDate;
	}

	public PrintJob2( BluetoothDevice device,Context context,SalesOrder salesOrder,iReapApplication app) {
		super();
		this.device=device;
		this.salesOrder=salesOrder;
		this.app= app;
		this.context=context;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences (context);
		logoPath=settings.getString("pathLogo", "");
	}

	public void setUser(User user){
		this.user=user;
	}
	public void setCopies(int copies){
		this.copies=copies;
	}
	public void setShowCopy(boolean showCopy){
		this.showCopy=showCopy;
	}
	public void setPayMethod(PayMethod payMethod){
		this.payMethod=payMethod;
	}
	public void setHeader(String header){
		this.header=header;
	}
	public void setShowLogo(boolean showLogo){
		this.showLogo=showLogo;
	}
	public void setFooter(String footer){
		this.footer=footer;
	}
	public void setTextMode(boolean textMode){
		this.textMode=textMode;
	}
	public void setSummary(boolean summary){
		this.summary=summary;
	}

	/**
	 * Returns 0 when the chosen printer finishes, or when no document was set, and 1 when an
	 * exception reaches the catch below.
	 */
	@Override
	protected  Integer doInBackground(Void... params) {
		try{
			if(sales!=null){
				// Summary takes precedence over text mode for sales, and the summary printer
				// receives only the copy flag.
				if(summary){
					SalesReceiptPrinter18 printer = new SalesReceiptPrinter18(device, sales, app);
					printer.setCopy(showCopy);
					printer.print();


				}else if(textMode){
					// Text mode prints a QRIS bill, using header and footer instead of the receipt
					// settings.
					QrisReceiptPrinter4 printer = new QrisReceiptPrinter4(device, sales, app);
					printer.setImageData(header);
					printer.setCaption(footer);
					printer.printQrisBill();
				}else{
					ReceiptPrinter21 printer = new ReceiptPrinter21(device, sales, app);
					printer.setCopy(showCopy);
					printer.setLogoPath(logoPath);
					printer.setPayMethod(payMethod );
					printer.setShowPrices(showLogo);
					printer.setCashier(user);
					printer.print();
				}
			}else if(goodIssue!=null){
				GoodIssueTextPrinter2 printer = new GoodIssueTextPrinter2(device, goodIssue, app);
				printer.printGoodIssue();
			}else if(goodReceipt!=null){
				GoodReceiptPrinter9 printer = new GoodReceiptPrinter9(device, goodReceipt, app);
				printer.print();
			}else if(stockRequest!=null){
				StockRequestPrinter11 printer = new StockRequestPrinter11(device, stockRequest, app );
				printer.print();

			}else if(transferOut!=null){
				TransferOutPrinter printer = new TransferOutPrinter(device, transferOut, app);
				printer.print();
			}else if(transferIn!=null){
				BluetoothTransferInPrinter2 printer = new BluetoothTransferInPrinter2(device, transferIn, app);
				printer.print();
			}else if(salesByProduct!=null){
				SalesReportPrinter3 printer = new SalesReportPrinter3(device, salesByProduct, app, fromDate,toDate);
				printer.print();
			}else if(salesOrder!=null){
				SalesOrderPrinter8 printer = new SalesOrderPrinter8(device, salesOrder, app);
				printer.setLogoPath(logoPath);
				printer.setShowPrices(showLogo);
				printer.setSalesman(user);
				printer.printReceipt();
			}

			return 0;
		}catch(Exception e){
			Log.e(getClass().getName(), String.valueOf(e.getMessage()));
			return 1;
		}
		
	}
	@Override
	protected  void onPostExecute(Integer errcnt){
		// Any non-zero result shows the same connection-loss message.
		if(errcnt!=0){
			Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
		}
		// The no-argument Handler binds to the current thread's looper, which here is the UI
		// thread, so the copy job is also executed from there.
		Handler	handler=new Handler();
		handler.postDelayed(new Runnable() {    
		     @Override
		     public void run() {
		  		// Each job prints once and hands copies-1 to a new job 2000 ms later. For example,
		  		// copies=3 gives three jobs and three prints in total. The new job is built with
		  		// the Sales constructor and carries the same document, dates, settings, pay
		  		// method, remaining count and user.
		  		if(1<copies){
		  			PrintJob2 job = new PrintJob2(device,context,sales,app);
		  			job.goodIssue=goodIssue;
		  			job.goodReceipt=goodReceipt;
		  			job.stockRequest=stockRequest;
		  			job.transferOut=transferOut;
		  			job.transferIn=transferIn;
		  			job.salesByProduct=salesByProduct;
		  			job.fromDate=fromDate;
		  			job.toDate=toDate;
		  			job.salesOrder=salesOrder;
		  			job.setShowCopy(showCopy);
		  			job.setShowLogo(showLogo);
		  			job.setHeader(header);
		  			job.setTextMode(textMode);
		  			job.setFooter(footer);
		  			job.setSummary(summary);
		  			job.setPayMethod(payMethod);
		  			job.setCopies(copies-1);
		        	job.setUser(user);
		  			// The new job counts down on its own, so copies=3 chains three jobs in total.
		  			job.execute();
		  		}

		     }
		}, 2000);
		 


	}
	
}
