/*
 * Runs one Bluetooth print job off the UI thread and picks the printer class from whichever
 * document field is non-null. Each constructor sets exactly one kind of document; the setters set
 * receipt options and must be called before execute, because doInBackground reads these fields on
 * the worker thread. doInBackground returns 0 on success and 1 on any exception. onPostExecute
 * shows a toast on failure and then, after a delay, starts a new task with copies reduced by one,
 * so copies print one after another rather than in a loop.
 */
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

public class PrintTask3 extends AsyncTask<Void, String, Integer>{
	
	private BluetoothDevice device;
	
	/**
	 * Sales document. doInBackground tests it first among the document fields, so when it is set
	 * it wins over any other document a follow-up task carries.
	 */
	private Sales model;
	private GoodIssue goodIssue;
	private GoodReceipt goodReceipt;
	private StockRequest stockRequest;
	private TransferOut transferOut;
	private TransferIn transferIn;
	private SalesOrder salesOrder;
	private List<ReportSalesByProductByTeamDTO> reportLines;
	
	private iReapApplication app;
	private PayMethod paymethod;
	private Context context;
	/**
	 * Only the Sales and SalesOrder constructors read this, from the "pathLogo" default
	 * preference; it stays null for the other document kinds.
	 */
	private String logourl;
	/**
	 * Passed to the simple and full receipt printers; the QR and non-sales printers never get it.
	 */
	private boolean isCopy = false;
	private boolean simplePrinter = false;
	/**
	 * Total number of runs still to go, counting this one; a value of 1 or less starts no
	 * follow-up task.
	 */
	private int copies = 1;
	/**
	 * Set through setCutPaper and passed as setDetailed to the full receipt printer and the
	 * sales-order printer.
	 */
	private boolean detailed = true;
	/**
	 * Chooses the QR receipt printer for sales, but only when simplePrinter is false.
	 */
	private boolean qrTax =false;
	/**
	 * In QR mode this is the QR data and secondaryText is its caption.
	 */
	private String primaryText;
	private String secondaryText;
	/**
	 * Given to the full receipt printer as its user and to the sales-order printer as its
	 * salesman.
	 */
	private User user;
	
	private Date fromDate;
	private Date toDate;
	
	public PrintTask3(BluetoothDevice device, Context context, Sales model, iReapApplication app){
		 this.device = device;
		 this.model = model;
		 this.app = app;
		 this.context = context;
		 this.logourl = PreferenceManager.getDefaultSharedPreferences(context).
			getString("pathLogo", "");
	}
	
	public PrintTask3(BluetoothDevice device, Context context, GoodIssue issue, iReapApplication app){
		this.device = device;
		this.goodIssue = issue;
		this.app = app;
		this.context = context;
	}
	
	public PrintTask3(BluetoothDevice device, Context context, GoodReceipt receipt, iReapApplication app){
		this.device = device;
		this.goodReceipt = receipt;
		this.app = app;
		this.context = context;
	}
	
	public PrintTask3(BluetoothDevice device, Context context, StockRequest request, iReapApplication app){
		this.device = device;
		this.stockRequest= request;
		this.app = app;
		this.context = context;
	}
	
	public PrintTask3(BluetoothDevice device, Context context, TransferOut model, iReapApplication app){
		this.device = device;
		this.transferOut =model;
		this.app = app;
		this.context = context;
	}
	
	public PrintTask3(BluetoothDevice device, Context context, TransferIn model, iReapApplication app){
		this.device = device;
		this.transferIn = model;
		this.app = app;
		this.context = context;
	}
	
	/**
	 * Report constructor: the dates are passed through unchanged to ReportSalesPrinter together
	 * with the lines.
	 */
	public PrintTask3(BluetoothDevice device, Context context, 
			List<ReportSalesByProductByTeamDTO> lines,
			iReapApplication app, Date from, Date to){
		this.device = device;
		this.reportLines = lines;
		this.app = app;
		this.context = context;
		this.fromDate = from;
		this.toDate = to;
	}
	
	public PrintTask3(BluetoothDevice device, Context context, 
			SalesOrder model, iReapApplication app){
		this.device = device;
		this.salesOrder = model;
		this.app = app;
		this.context = context;
		this.logourl = PreferenceManager.getDefaultSharedPreferences(context).
				getString("pathLogo", "");
	}
	
	public void setUser(User user){
		this.user = user;
	}
	
	public void setCopies(int copies){
		this.copies = copies;
	}
	
	public void setCopyFlag(boolean isCopy){
		this.isCopy = isCopy;
	}

	public void setPayMethod(PayMethod paymethod) {
		this.paymethod = paymethod;
	}
	
	public void setPrimaryText(String primaryText){
		this.primaryText = primaryText;
	}
	
	/**
	 * The flag is stored in detailed and so controls how detailed the printed receipt is.
	 */
	public void setCutPaper(boolean detailed){
		this.detailed = detailed;
	}

	public void setSecondaryText(String secondary) {
		this.secondaryText  = secondary;
	}

	public void setTaxMode(boolean qrTax){
		this.qrTax =qrTax;
	}
	
	public void setSimpleMode(boolean simplePrinter){
		this.simplePrinter = simplePrinter;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		try{
			if(model!=null){
				// Simple mode takes precedence over QR mode; the simple printer gets only the copy
				// flag and none of the logo, pay method, detailed or user settings.
				if(simplePrinter==true){
					SalesReceiptPrinter6 printer = new SalesReceiptPrinter6(device, model, app);
					printer.setCopy(isCopy);
					printer.printSales();
				}else{
					if(qrTax==true){
						// The QR path ignores the copy flag, logo, pay method, detailed and user.
						BluetoothQrReceiptPrinter printer = new BluetoothQrReceiptPrinter(device, model, app);
						//pass QR data and caption
						printer.setQrData(primaryText);
						printer.setQrCaption(secondaryText);
						printer.printQrReceipt();	
					}else{
						SalesReceiptPrinter15 printer = new SalesReceiptPrinter15(device, model, app);
						printer.setCopy(isCopy);
						printer.setLogoPath(logourl);
						printer.setPayMethod(paymethod);
						printer.setDetailed(detailed);
						printer.setUser(user);
						printer.printReceipt();	
					}
				}
			}else if (goodIssue!=null){
				BluetoothIssuePrinter printer = new BluetoothIssuePrinter(device, 
						goodIssue, app);
				printer.printIssue();	
			}else if(goodReceipt!=null){
				GoodReceiptBluetoothPrinter2 printer = new GoodReceiptBluetoothPrinter2(device, goodReceipt, app);
				printer.print();
			}else if(stockRequest!=null){
				StockRequestPrinter9 printer = new StockRequestPrinter9(device, stockRequest, app);
				printer.print();
			}else if(transferOut!=null){
				TransferOutPrinter9 printer = new TransferOutPrinter9(device, transferOut, app);
				printer.print();
			}else if(transferIn!=null){
				TransferInPrinter4 printer = new TransferInPrinter4(device, transferIn, app);
				printer.print(); 
			}else if(reportLines!=null){
				ReportSalesPrinter printer = new ReportSalesPrinter(device, reportLines, app, fromDate, toDate);
				printer.printReport();
			}else if(salesOrder!=null){
				SalesOrderPrinter4 printer = new SalesOrderPrinter4(device, salesOrder, app);
				printer.setLogoPath(logourl);
				printer.setDetailed(detailed);
				printer.setSalesman(user);
				printer.print();
			}
		}catch(Exception ex){
			// String.valueOf turns a null exception message into the text "null" so the log call
			// still gets a string.
			Log.e(getClass().getName(), String.valueOf(ex.getMessage()), ex);
			return 1;
		}
	
	
		return 0;
	}
	
	@Override
	protected void onPostExecute(Integer result){
		// Any non-zero result means doInBackground caught an exception.
		if(result!=0){
			Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
		}
		// onPostExecute runs on the UI thread, so this Handler posts to the main looper.
		Handler handle = new Handler();
		// The follow-up copy is scheduled even when this run failed, because only copies is
		// checked.
		handle.postDelayed(new Runnable() {
		    public void run() {
		    	// Each follow-up task gets copies-1, so copies = 3 prints three times in total.
		    	// The same document, copy flag, simple or QR mode, texts, detailed, pay method
		    	// and user carry over.
		    	if(1< copies){
					// The Sales constructor reads "pathLogo" from preferences again, so logourl is
					// filled in even when the copy is of a sales order. The other document fields
					// are private but can be assigned directly because this is the same class.
					PrintTask3 printtask = new PrintTask3(device, context, model, app);
					printtask.goodIssue = goodIssue;
					printtask.goodReceipt = goodReceipt;
					printtask.stockRequest = stockRequest;
					printtask.transferOut = transferOut;
					printtask.transferIn = transferIn;
					printtask.reportLines = reportLines;
					printtask.fromDate = fromDate;
					printtask.toDate = toDate;
					printtask.salesOrder = salesOrder;
					printtask.setCopyFlag(isCopy);
					printtask.setSimpleMode(simplePrinter);
					printtask.setTaxMode(qrTax);
					printtask.setPrimaryText(primaryText);
					printtask.setSecondaryText(secondaryText);
					printtask.setCutPaper(detailed);
					printtask.setPayMethod(paymethod);
					printtask.setCopies(copies-1);
					printtask.setUser(user);
					printtask.execute();
		        }
		    }
		}, 2000);
		
	}
}
