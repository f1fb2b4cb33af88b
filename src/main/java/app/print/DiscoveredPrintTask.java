/*
 * Prints one document on a bonded Bluetooth printer that is found by name, using a P25Session
 * opened for that printer's address, and then chains any further copies. doInBackground looks up
 * the bonded device whose name matches the app's printer name and opens the session. It then picks
 * one text builder by checking the document fields in a fixed order, calls that builder's print(),
 * and closes the session. onPostExecute shows a message if the result is non-zero and schedules
 * the next copy. Each constructor sets one document field, and the setters take effect only if
 * they are called before execute().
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

import java.util.Date;
import java.util.List;
import java.util.Set;

import p25.P25Session;

public class DiscoveredPrintTask extends AsyncTask<Void, String, Integer> {
	private iReapApplication app;
	private Sales sales;
	private String note;
	private Context context;
	/**
	 * This flag goes to the copy setting of the Sales builders (setCopyMode or setCopy), not to
	 * their setDetailed.
	 */
	private boolean detailed = false;
	private boolean summaryMode = false;
	/**
	 * This is the number of prints wanted, this one included. A value of 1 or less prints once and
	 * starts no follow-up task.
	 */
	private int copies = 1;
	private PayMethod payMethod;
	private User user;
	/**
	 * This flag is passed to setDetailed of ReceiptFormatter and SalesOrderReceipt2. It defaults
	 * to true.
	 */
	private boolean cutPaper = true;
	/**
	 * For a Sales document with summaryMode off, this flag selects QrReceiptPrinter2. In that case
	 * note becomes its image data and reference becomes its header.
	 */
	private boolean reportMode = false;
	private String reference;
	private SalesOrder salesOrder;
	private GoodReceipt goodReceipt;
	private GoodIssue goodIssue;
	private StockRequest stockRequest;
	private TransferOut transferOut;
	private TransferIn transferIn;
	private List<ReportSalesByProductByTeamDTO> reportRows;
	private Date startDate;
	private Date endDate;
	/**
	 * Sets only the Sales document. How the sale is printed depends on summaryMode, reportMode and
	 * the setters.
	 */
	public DiscoveredPrintTask(iReapApplication app, Context context, Sales sales) {
		this.app = app;
		this.sales = sales;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... voids) {
		P25Session session = null;
		BluetoothAdapter bluetoothAdapter;
		Set<BluetoothDevice> pairedDevices;
		// This stays empty unless a bonded device's name matches, and the emptiness check below
		// relies on that.
		String macAddress = "";

		try {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// getDefaultAdapter returns null on devices without Bluetooth. A disabled adapter is
			// treated the same way: the task returns failure code 1 without opening any session.
			if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
				Log.e(getClass().getName(), "bluetooth adapter not found or not ready");

				return 1;
			}

			pairedDevices = bluetoothAdapter.getBondedDevices();
			for (BluetoothDevice device : pairedDevices) {
				// The comparison ignores case, and the first match wins. A device whose getName()
				// is null never matches, because equalsIgnoreCase(null) is false. A null
				// configured printer name throws here and ends in the catch as a failure.
				if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
					macAddress = device.getAddress();
					break;
				}
			}
			if (macAddress.isEmpty()) {
				Log.e(getClass().getName(), "selected bluetooth printer not found in device bounded");

				return 1;
			}

			// The session is opened before any builder runs and closed after it. The builders
			// receive only the document and app, not the session.
			session = P25Session.getInstance();
			session.openSession(macAddress);

			// Only the first non-null document in this order is printed. If none is set, nothing
			// is printed and the task still returns 0.
			if (sales != null) {
				// In this class, summaryMode changes only through the copy chain, which copies it
				// from the earlier task.
				if (summaryMode) {
					ReceiptBuilder receiptBuilder = new ReceiptBuilder(sales, app);
					receiptBuilder.setCopyMode(detailed);
					receiptBuilder.print();
				} else {
					if (reportMode) {
						QrReceiptPrinter2 printer = new QrReceiptPrinter2(sales, app);
						printer.setImageData(note);
						printer.setHeader(reference);
						printer.print();
					} else {
						ReceiptFormatter formatter = new ReceiptFormatter(sales, app);
						formatter.setCopy(detailed);
						formatter.setPayMethod(payMethod);
						formatter.setDetailed(cutPaper);
						formatter.setCashier(user);
						formatter.print();
					}
				}
			} else if (goodIssue != null) {
				GoodIssueText printer = new GoodIssueText(goodIssue, app);
				printer.print();
			} else if (goodReceipt != null) {
				GoodReceiptTextBuilder printer = new GoodReceiptTextBuilder(goodReceipt, app);
				printer.print();
			} else if (stockRequest != null) {
				StockRequestTextBuilder printer	= new StockRequestTextBuilder(stockRequest, app);
				printer.print();
			} else if (transferOut != null) {
				TransferOutReceiptText printer = new TransferOutReceiptText(transferOut, app);
				printer.print();
			} else if (transferIn != null) { 
				TransferInReceiptBuilder printer = new TransferInReceiptBuilder(transferIn, app);
				printer.print();
			} else if (reportRows != null) {
				ReceiptTextPrinter printer = new ReceiptTextPrinter(reportRows, app, startDate, endDate);
				printer.print();
			} else if (salesOrder != null) {
				SalesOrderReceipt2 receipt = new SalesOrderReceipt2(salesOrder, app);
				receipt.setDetailed(cutPaper);
				receipt.setSalesman(user);
				receipt.print();
			}

			// close conn
			session.closeSession();

			// 0 means printed. Every failure path returns 1, and onPostExecute turns that into a
			// toast.
			return 0;
		} catch (Exception ex) {
			Log.e(getClass().getSimpleName(), "printing failed", ex);
			// session is null only if the failure happened before getInstance(). Otherwise it is
			// closed here, so a failed print does not leave the connection open.
			if (session != null) {
				session.closeSession();
			}

			return 1;
		}
	}

	@Override
	protected void onPostExecute(Integer errAct) {
		// The next copy is scheduled whatever the result, so the remaining copies are still tried
		// after a failed print.
		if (errAct != 0) {
			Toast.makeText(context, "Printing failed, connection loss",
					Toast.LENGTH_SHORT).show();
		}

		// Uses the same copy chain as PrintJobTask2: each remaining copy is a new task started 2 s
		// after the previous one finishes. It is rebuilt from the Sales constructor with the
		// document and all settings carried over. Each copy repeats the paired-device lookup and
		// the session open.
		new Handler().postDelayed(new Runnable() {
			// The no-argument Handler uses the looper of the thread that creates it. onPostExecute
			// runs on the main thread, so run() executes there too.
			public void run() {
				//Delayed to next receipt printing
				if (1 < copies) {
					DiscoveredPrintTask task = new DiscoveredPrintTask(app, context, sales);
					task.setPayMethod(payMethod);
					task.setCopies(copies -1);
					task.setUser(user);
					task.salesOrder = salesOrder;
					task.goodReceipt = goodReceipt;
					task.goodIssue = goodIssue;
					task.stockRequest = stockRequest;
					task.transferOut = transferOut;
					task.transferIn = transferIn;
					task.reportRows = reportRows;
					task.startDate = startDate;
					task.endDate = endDate;
					task.note = note;
					task.reference = reference;
					task.reportMode = reportMode;
					task.detailed = detailed;
					task.summaryMode = summaryMode;
					task.cutPaper = cutPaper;
					task.execute();
				}
			}
		}, 2000);
	}
	//constructor untuk transferOut
	public DiscoveredPrintTask(iReapApplication app, Context context, TransferOut transferOut) {
		this.app = app;
		this.transferOut = transferOut;
		this.context = context;
	}
	//constructor untuk TransferIn
	public DiscoveredPrintTask(iReapApplication app, Context context, TransferIn transferIn) {
		this.app = app;
		this.transferIn = transferIn;
		this.context = context;
	}
	//constructor untuk reportRows
	public DiscoveredPrintTask(Context context, List<ReportSalesByProductByTeamDTO> rptSalesList, iReapApplication app, Date startDate, Date endDate) {
		this.reportRows = rptSalesList;
		this.app = app;
		this.context = context;
		this.startDate = startDate;
		this.endDate = endDate;
	}
	//constructor untuk SalesOrder
	public DiscoveredPrintTask(iReapApplication app, Context context, SalesOrder salesOrder) {
		this.app = app;
		this.salesOrder = salesOrder;
		this.context = context;
	}

	public void setUser(User user) {
		this.user = user;
	}
	public void setCopies(int copies) {
		this.copies = copies;
	}
	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}
	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public void setCutPaper(boolean cutPaper) {
		this.cutPaper = cutPaper;
	}
	public void setReference(String reference) {
		this.reference = reference;
	}
	public void setReportMode(boolean reportMode) {
		this.reportMode = reportMode;
	}
}
