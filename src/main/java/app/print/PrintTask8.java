/*
 * Background task that prints one of several document kinds on a Bluetooth device, choosing the
 * printer class by which document field is set. Each constructor fills exactly one document field
 * plus device, context and app, and setters supply options before execute(). doInBackground()
 * returns 0 when the chosen printer returns normally and 1 when it throws. onPostExecute() reports
 * failure and chains further copies.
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

public class PrintTask8 extends AsyncTask<Void, String, Integer> {
	/**
	 * These flags reach the printers under other setter names: detailed goes to setCopy, and
	 * withLogo goes to setDetailed or setShowAmounts. Header and footer become a QR bill's caption
	 * and QR code.
	 */
	private boolean detailed = false;
	private boolean summary = false;
	/**
	 * Total number of jobs counting this one; 1 or less means no follow-up task.
	 */
	private int copies = 1;
	/**
	 * Defaults to true, so sales receipts get setDetailed(true) and sales orders get
	 * setShowAmounts(true) unless setWithLogo(false) is called.
	 */
	private boolean withLogo = true;
	private boolean altFormat = false;
	private BluetoothDevice device;
	private Sales sales;
	private GoodIssue goodIssue;
	private GoodReceipt goodReceipt;
	private StockRequest stockRequest;
	private TransferOut transferOut;
	private TransferIn transferIn;
	private List<ReportSalesByProductByTeamDTO> reportRows;
	private PayMethod payMethod;
	private iReapApplication app;
	private Context context;
	private User user;
	/**
	 * Set only by the report constructor and read only for SalesReportPrinter2.
	 */
	private Date fromDate, toDate;
	private String header;
	private String footer;
	private SalesOrder salesOrder;

	public PrintTask8(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.context = context;
	}

	public PrintTask8(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication app) {
		this.device = device;
		this.goodIssue = goodIssue;
		this.app = app;
		this.context = context;
	}

	public PrintTask8(BluetoothDevice device, Context context, GoodReceipt goodReceipt, iReapApplication app) {
		this.device = device;
		this.goodReceipt = goodReceipt;
		this.app = app;
		this.context = context;
	}

	public PrintTask8(BluetoothDevice device, Context context, StockRequest stockRequest, iReapApplication app) {
		this.device = device;
		this.stockRequest = stockRequest;
		this.app = app;
		this.context = context;
	}

	public PrintTask8(BluetoothDevice device, Context context, TransferOut transferOut, iReapApplication app) {
		this.device = device;
		this.transferOut = transferOut;
		this.app = app;
		this.context = context;
	}

	public PrintTask8(BluetoothDevice device, Context context, TransferIn transferIn, iReapApplication app) {
		this.device = device;
		this.transferIn = transferIn;
		this.app = app;
		this.context = context;
	}

	public PrintTask8(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> reportRows,
                      iReapApplication app, Date from, Date to) {
		this.device = device;
		this.reportRows = reportRows;
		this.app = app;
		this.context = context;
		this.fromDate = from;
		this.toDate = to;
	}

	public PrintTask8(BluetoothDevice device, Context context, SalesOrder salesOrder, iReapApplication app) {
		this.device = device;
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

	public void setFooter(String footer) {
		this.footer = footer;
	}

	public void setWithLogo(boolean withLogo) {
		this.withLogo = withLogo;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public void setAltFormat(boolean altFormat) {

		this.altFormat = altFormat;
	}

	public void setSummary(boolean summary) {
		this.summary = summary;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			// Documents are tested in a fixed order and only the first non-null one is printed. If
			// none is set, nothing prints and the task still returns 0.
			if (null != sales) {
				// For sales, summary takes precedence over altFormat. altFormat sends the sale to
				// QrisBillPrinter2, and otherwise SalesReceiptPrinter25 prints the receipt with
				// cashier and pay method.
				if (summary) {
					SalesReceiptPrinter16 api = new SalesReceiptPrinter16(device,
							sales, app);
					api.setCopy(detailed);
					api.printSales();
				} else if (altFormat) {
					QrisBillPrinter2 api = new QrisBillPrinter2(device, sales, app);
					api.setQrCode(footer);
					api.setCaption(header);
					api.print();
				} else {
					SalesReceiptPrinter25 api = new SalesReceiptPrinter25(device,
							sales, app);
					api.setCashier(user);
					api.setPayMethod(payMethod);
					api.setCopy(detailed);
					api.setDetailed(withLogo);
					api.printReceipt();
				}
			} else if (null != goodIssue) {
				new GoodIssuePrinter7(device, goodIssue, app)
						.print();
			} else if (null != goodReceipt) {
				new GoodReceiptPrinter11(device, goodReceipt, app)
						.print();
			} else if (null != stockRequest) {
				new StockRequestPrinter10(device, stockRequest, app).printRequest();
			} else if (null != transferOut) {
				new BluetoothTransferOutPrinter2(device, this.transferOut, app).print();
			} else if (null != transferIn) {
				new TransferInPrinter6(device, this.transferIn, app)
						.print();
			} else if (null != reportRows) {
				new SalesReportPrinter2(device, reportRows, app, fromDate,
						toDate).print();
			} else if (null != salesOrder) {
				SalesOrderPrinter7 api = new SalesOrderPrinter7(device,
						salesOrder, app);
				// withLogo doubles as the show-amounts switch here, and user is passed as the
				// salesman, while for sales receipts it is passed as the cashier.
				api.setShowAmounts(withLogo);
				api.setSalesman(user);
				api.print();
			}
		} catch (Exception e) {
			// Only thrown exceptions count as failure; a printer that logs its own error and
			// returns normally still yields 0.
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			return 1;
		}

		return 0;
	}

	/**
	 * Runs on the UI thread, so the Toast and the Handler are created on the main looper.
	 */
	protected void onPostExecute(Integer result) {
		if (result != 0)
			Toast.makeText(context, "Print failed connection loss",
					Toast.LENGTH_LONG).show();
		// further copies are printed from the same document and settings
		(new Handler()).postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 2000 ms after each job, even after a failure, with copies - 1, so copies =
				// 3 gives three jobs in all.
				if (1 < copies) {
					// The copy is built with the sales constructor and then given every other
					// document field directly, so whichever document this task held is printed
					// again with the same options.
					PrintTask8 task = new PrintTask8(device, context, sales, app);
					task.goodIssue = goodIssue;
					task.goodReceipt = goodReceipt;
					task.stockRequest = stockRequest;
					task.transferOut = transferOut;
					task.transferIn = transferIn;
					task.reportRows = reportRows;
					task.fromDate = fromDate;
					task.toDate = toDate;
					task.salesOrder = salesOrder;
					task.setDetailed(detailed);
					task.setSummary(summary);
					task.setWithLogo(withLogo);
					task.setAltFormat(altFormat);
					task.setHeader(header);
					task.setFooter(footer);
					task.setPayMethod(payMethod);
					task.setCopies(copies - 1);
					task.setUser(user);
					task.execute();
				}
			}
		}, 2000);

	}

}
