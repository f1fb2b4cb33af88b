/*
 * Sends one document of a chosen kind to a Bluetooth printer on a background thread, picking the
 * printer class from whichever document field is set. Each constructor stores one document, and
 * setters add options such as the copy flag, pay method, user, header and footer texts, which must
 * be set before execute. doInBackground checks the documents in a fixed order and prints only the
 * first non-null one, returning 0, or 1 if any exception is thrown. onPostExecute reports failure
 * by toast and, 2000 ms later, starts a new task with every field carried over and the copy count
 * lowered by one.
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

public class PrintTask10 extends AsyncTask<Void, String, Integer>
{
	private final BluetoothDevice device;
	private final Context context;
	private final iReapApplication app;
	private GoodIssue goodIssue;
	private GoodReceipt goodReceipt;
	private Sales sales;		
	private StockRequest stockRequest;
	private TransferOut transferOut;
	private TransferIn transferIn;
	private SalesOrder salesOrder;
	private List<ReportSalesByProductByTeamDTO> reportRows;
	private Date reportFrom;
	private Date reportTo;
	private User user;
	private boolean copyFlag = false;
	private boolean salesFlag = false;
	private int copies = 1;
	
	private PayMethod payMethod;		
	/**
	 * On the reportFlag path headerText is sent as the QR data URL and footerText as the QR
	 * caption.
	 */
	private String headerText;
	private String footerText;
	private String logoPath;
	/**
	 * Defaults to true; it is passed to setShowPrices on the receipt and sales order printers.
	 */
	private boolean logoFlag = true;
	
	/**
	 * Selects the QRIS receipt for a Sales document, but only when salesFlag is false.
	 */
	private boolean reportFlag = false;
	
	
	public PrintTask10(BluetoothDevice device, Context context, Sales sales, iReapApplication app)
	{
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.context = context;
		// Only the Sales and SalesOrder constructors read the logo path from default preferences,
		// falling back to an empty string; the other constructors leave it null.
		this.logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");
	}	
	
	public PrintTask10(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication app)
	{
		this.device = device;
		this.goodIssue = goodIssue;
		this.app = app;
		this.context = context;
	}	
	
	public PrintTask10(BluetoothDevice device, Context context, GoodReceipt goodReceipt, iReapApplication app)
	{
		this.device = device;
		this.goodReceipt = goodReceipt;
		this.app = app;
		this.context = context;
	}
	
	public PrintTask10(BluetoothDevice device, Context context, StockRequest stockRequest, iReapApplication app)
	{
		this.device = device;
		this.stockRequest = stockRequest;
		this.app = app;
		this.context = context;
	}
	
	public PrintTask10(BluetoothDevice device, Context context, TransferOut transferOut, iReapApplication app)
	{
		this.device = device;
		this.transferOut = transferOut;
		this.app = app;
		this.context = context;
	}
	
	public PrintTask10(BluetoothDevice device, Context context, TransferIn transferIn, iReapApplication app)
	{
		this.device = device;
		this.transferIn = transferIn;
		this.app = app;
		this.context = context;
	}
	
	public PrintTask10(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> rows, iReapApplication app, Date from, Date to)
	{
		this.device = device;
		this.reportRows = rows;
		this.app = app;
		this.context = context;
		this.reportFrom = from;
		this.reportTo = to;
	}
	
	public PrintTask10(BluetoothDevice device, Context context, SalesOrder salesOrder, iReapApplication app)
	{
		this.device = device;
		this.salesOrder = salesOrder;
		this.app = app;
		this.context = context;
		this.logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");
	}
	

	@Override
	protected Integer doInBackground(Void... params)
	{				
		try
		{
			// If several document fields are set, only the first in this order is printed: sales,
			// goods issue, goods receipt, stock request, transfer out, transfer in, report rows,
			// sales order.
			if (sales != null)
			{
				// salesFlag wins over reportFlag; with neither set the regular receipt is built
				// with logo path, pay method, price flag and user.
				if (salesFlag)
				{
					SalesReceiptPrinter20 printer = new SalesReceiptPrinter20(device, sales, app);
					printer.setCopy(copyFlag);
					printer.print();
				}
				else if (reportFlag)
				{
					QrisReceiptPrinter3 printer = new QrisReceiptPrinter3(device, sales, app);
					printer.setQrDataUrl(headerText);
					printer.setQrCaption(footerText);
					printer.print();
				}
				else
				{
					ReceiptPrinter26 printer = new ReceiptPrinter26(device, sales, app);
					printer.setCopy(copyFlag);
					printer.setImagePath(logoPath);
					printer.setPayMethod(payMethod);
					printer.setShowPrices(logoFlag);
					printer.setUser(user);
					printer.print();
				}				 
			}
			else if (goodIssue != null)
			{
				GoodIssueReceiptPrinter printer = new GoodIssueReceiptPrinter(device, goodIssue, app);
				printer.print();
			}
			else if (goodReceipt != null)
			{
				GoodReceiptPrinter13 printer = new GoodReceiptPrinter13(device, goodReceipt, app);
				printer.printReceipt();
			}
			else if (stockRequest != null)
			{
				WideStockRequestBluetoothPrinter printer = new WideStockRequestBluetoothPrinter(device, stockRequest, app);
				printer.print();
			}
			else if (transferOut != null)
			{
				TransferOutBluetoothWidePrinter printer = new TransferOutBluetoothWidePrinter(device, transferOut, app);
				printer.print();
			}
			else if (transferIn != null)
			{
				TransferInWidePrinter printer = new TransferInWidePrinter(device, transferIn, app);
				printer.print();
			}
			else if (reportRows != null)
			{
				BluetoothSalesReportPrinter printer = new BluetoothSalesReportPrinter(device, reportRows, app, reportFrom, reportTo);
				printer.print();
			}
			else if (salesOrder != null)
			{
				// The sales order printer gets the logo path, logoFlag as its show-prices setting
				// and the user as salesman.
				SalesOrderPrintJob2 printer = new SalesOrderPrintJob2(device, this.salesOrder, app);
				printer.setLogoPath(logoPath);
				printer.setShowPrices(logoFlag);
				printer.setSalesman(user);
				printer.print();
			}
			
			
			// Also reached when no document is set, so an empty task reports success without
			// printing.
			return 0;
		}
		 catch (Exception e)
		{
			// String.valueOf turns a null exception message into the text null before it is
			// logged.
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));			
			return 1;
		}
	}
	

	@Override
	protected void onPostExecute(Integer result)
	{				
		if (result != 0)
		{
			Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
		}
				
		// The Handler is created in onPostExecute, so it posts to the UI thread; the 2000 ms delay
		// applies after a failed print too.
		new Handler().postDelayed(new Runnable() 
		{
	        @Override
			public void run()
			{
	        	
	        	// The chain counts down, e.g. copies 2 prints twice: this run, then one task
	        	// started with copies 1, which schedules nothing.
	        	if (1 < copies)
	        	{
	        		// Repeats carry the same document, flags, texts, logoPath, payMethod and user.
	        		PrintTask10 task = new PrintTask10(device, context, sales, app);
	        		// The Sales constructor is used because sales may be null here; the other
	        		// documents and the logo path are then copied directly, replacing the
	        		// preference value that constructor read.
	        		task.goodIssue = goodIssue;
	        		task.goodReceipt = goodReceipt;
	        		task.stockRequest = stockRequest;
	        		task.transferOut = transferOut;
	        		task.transferIn = transferIn;
	        		task.reportRows = reportRows;
	        		task.reportFrom = reportFrom;
	        		task.reportTo = reportTo;
	        		task.salesOrder = salesOrder;
	        		task.logoPath = logoPath;
	        		task.copyFlag = copyFlag;
	        		task.salesFlag = salesFlag;
	        		task.reportFlag = reportFlag;
	        		task.logoFlag = logoFlag;
	        		task.headerText = headerText;
	        		task.footerText = footerText;
	        		task.setPayMethod(payMethod);
	        		task.setCopies(copies - 1);
	        		task.setUser(user);
	        		task.execute();
	        	}
	        }
		}, 2000);
	}
	
	public void setUser(User user)
	{
		this.user = user;
	}
	
	public void setCopies(int copies)
	{
		this.copies = copies;
	}

	public void setCopyFlag(boolean copyFlag)
	{
		this.copyFlag = copyFlag;
	}

	public void setPayMethod(PayMethod payMethod)
	{
		this.payMethod = payMethod;
	}
	
	public void setHeaderText(String headerText)
	{
		this.headerText = headerText;
	}
	
	public void setLogoFlag(boolean logoFlag)
	{
		this.logoFlag = logoFlag;
	}

	public void setFooterText(String footerText)
	{
		this.footerText = footerText;
	}	
	
	public void setReportFlag(boolean reportFlag)
	{
		this.reportFlag = reportFlag;
	}

	public void setSalesFlag(boolean salesFlag)
	{
		this.salesFlag = salesFlag;
	}
}
