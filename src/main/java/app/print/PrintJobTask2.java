/*
 * Prints one document on a Bluetooth device the caller has already chosen, by handing that device,
 * the document and the app to a matching printer class, and then chains further copies.
 * doInBackground checks the document fields in a fixed order, runs the matching printer, and
 * returns 0, or 1 if any exception escapes. onPostExecute shows a long toast on failure and, 2 s
 * later, starts a new task for the next copy. This task opens and closes no connection itself;
 * that is left to the printer classes.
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

public class PrintJobTask2 extends AsyncTask<Void, String, Integer> {
	/**
	 * The device is passed unchanged to whichever printer class runs and to each follow-up copy
	 * task.
	 */
	private BluetoothDevice device;
	private iReapApplication app;
	private Sales sales;
	private SalesOrder salesOrder;
	private GoodReceipt goodReceipt;
	private GoodIssue goodIssue;
	private StockRequest stockRequest;
	private TransferOut transferOut;
	private TransferIn transferIn;
	private List<ReportSalesByProductByTeamDTO> reportRows;
	private Date startDate;
	private Date endDate;
	private Context context;
	/**
	 * This flag goes to setCopy of the Sales receipt printers. cutPaper, not this flag, goes to
	 * their setDetailed.
	 */
	private boolean detailed = false;
	private boolean summaryMode = false;
	/**
	 * This is the number of prints wanted, this one included. A value of 1 or less prints once and
	 * chains nothing.
	 */
	private int copies = 1;
	private PayMethod payMethod;
	private User user;
	private boolean cutPaper = true;
	private boolean reportMode = false;
	private String reference;
	private String note;
	/**
	 * Sets only the Sales document. The mode flags and setters then decide which receipt printer
	 * handles it.
	 */
	public PrintJobTask2(BluetoothDevice currentDevice, Context context, Sales sales, iReapApplication app) {
		this.device = currentDevice;
		this.sales = sales;
		this.app = app;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... voids) {
		try {
			// Only the first non-null field in this order is printed. With none set, the task
			// prints nothing and still returns 0.
			if (sales != null) {
				// summaryMode takes priority. reportMode is consulted only when summaryMode is
				// false.
				if (summaryMode) {
					BluetoothReceiptPrinter2 printer = new BluetoothReceiptPrinter2(device, sales, app);
					printer.setCopy(detailed);
					printer.printReceipt();
				} else {
					if (reportMode) {
						// In this branch, reference is used as the QR data and note as the
						// caption.
						SalesBillPrinter printer = new SalesBillPrinter(device, sales, app);
						printer.setQrData(reference);
						printer.setCaption(note);
						printer.print();
					} else {
						ReceiptPrinter9 printer = new ReceiptPrinter9(device, sales, app);
						printer.setCopy(detailed);
						printer.setPayMethod(payMethod);
						printer.setDetailed(cutPaper);
						printer.setUser(user);
						printer.printReceipt();
					}
				}
			} else if (goodIssue != null) {
				GoodIssuePrinter5 printer = new GoodIssuePrinter5(device, goodIssue, app);
				printer.print();
			} else if (goodReceipt != null) {
				GoodReceiptPrinter6 printer = new GoodReceiptPrinter6(device, goodReceipt, app);
				printer.print();
			} else if (stockRequest != null) {
				StockRequestDirectPrinter printer = new StockRequestDirectPrinter(device, stockRequest, app);
				printer.print();
			} else if (transferOut != null) {
				BluetoothTransferOutPrinter printer = new BluetoothTransferOutPrinter(device, transferOut, app);
				printer.printTransferOut();
			} else if (transferIn != null) {
				TransferInBluetoothPrinter3 printer = new TransferInBluetoothPrinter3(device, transferIn, app);
				printer.print();
			} else if (reportRows != null) {
				BluetoothReceiptPrinter3 printer = new BluetoothReceiptPrinter3(device, reportRows, app, startDate, endDate);
				printer.printReceipt();
			} else if (salesOrder != null) {
				ReceiptPrinter14 printer = new ReceiptPrinter14(device, salesOrder, app);
				printer.setDetailed(cutPaper);
				printer.setSalesman(user);
				printer.printReceipt();
			}
			return 0;
		} catch (Exception ex) {
			// String.valueOf turns a null exception message into the text "null", so the log call
			// always receives a message string.
			Log.e(getClass().getName(), String.valueOf(ex.getMessage()), ex);

			return 1;
		}
	}

	@Override
	protected void onPostExecute(Integer erract) {
		// As in the success case, the next copy is still scheduled after a failure.
		if (erract != 0) {
			Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
		}

		new Handler().postDelayed(new Runnable() {
			public void run() {
				//Delayed to next receipt printing
				if (1 < copies) {
					// The follow-up task is built with the Sales constructor, so device, context,
					// sales and app carry over. It is then given only payMethod, copies - 1 and
					// user. Every other field starts at its default, including the other
					// documents, detailed, cutPaper, summaryMode, reportMode, reference and note.
					PrintJobTask2 task = new PrintJobTask2(device, context, sales, app);
					task.setPayMethod(payMethod);
					task.setCopies(copies -1);
					task.setUser(user);
					task.execute();
				}
			}
		}, 2000);

	}

	//constructor untuk incoming goods
	public PrintJobTask2(BluetoothDevice currentDevice, Context context, GoodReceipt goodReceipt, iReapApplication app) {
		this.device = currentDevice;
		this.goodReceipt = goodReceipt;
		this.app = app;
		this.context = context;
	}
	//constructor untuk goodIssue
	public PrintJobTask2(BluetoothDevice currentDevice, Context context, GoodIssue goodIssue, iReapApplication app) {
		this.device = currentDevice;
		this.goodIssue = goodIssue;
		this.app = app;
		this.context = context;
	}
	//constructor untuk stockRequest
	public PrintJobTask2(BluetoothDevice currentDevice, Context context, StockRequest stockRequest, iReapApplication app) {
		this.device = currentDevice;
		this.stockRequest = stockRequest;
		this.app = app;
		this.context = context;
	}
	//constructor untuk transferOut
	public PrintJobTask2(BluetoothDevice currentDevice, Context context, TransferOut transferOut, iReapApplication app) {
		this.device = currentDevice;
		this.transferOut = transferOut;
		this.app = app;
		this.context = context;
	}
	//constructor untuk transferIn incoming
	public PrintJobTask2(BluetoothDevice currentDevice, Context context, TransferIn transferIn, iReapApplication app) {
		this.device = currentDevice;
		this.transferIn = transferIn;
		this.app = app;
		this.context = context;
	}
	//constructor untuk reportRows
	public PrintJobTask2(BluetoothDevice bd, Context context, List<ReportSalesByProductByTeamDTO> rptSalesList, iReapApplication app, Date startDate, Date endDate) {
		this.device = bd;
		this.reportRows = rptSalesList;
		this.app = app;
		this.context = context;
		this.startDate = startDate;
		this.endDate = endDate;
	}
	//constructor untuk SalesOrder
	public PrintJobTask2(BluetoothDevice bd, Context context, SalesOrder salesOrder, iReapApplication app) {
		this.device = bd;
		this.salesOrder = salesOrder;
		this.app = app;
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
	public void setReference(String reference) {
		this.reference = reference;
	}
	public void setCutPaper(boolean cutPaper) {
		this.cutPaper = cutPaper;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public void setReportMode(boolean reportMode) {
		this.reportMode = reportMode;
	}
	/**
	 * This flag is consulted only for a Sales document.
	 */
	public void setSummaryMode(boolean summaryMode) {
		this.summaryMode = summaryMode;
	}
}
