/*
 * Prints one document to a Bluetooth printer off the UI thread, then chains new tasks for further
 * copies. A constructor stores the device, context, application and one document. Setters adjust
 * flags, texts, pay method, user and copies before execute(). doInBackground chooses a printer
 * class from the first non-null document. onPostExecute reports failure and schedules the next
 * copy. No logo path is read or passed anywhere in this task.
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

public class PrintTask2 extends AsyncTask<Void, String, Integer> {

	/**
	 * Prints still to do, counting this task. Each follow-up gets one less, and a value of 1 or
	 * less ends the chain.
	 */
	private int copies = 1;
	/**
	 * feedPaper defaults to true and feeds the price-enabled and show-prices setters. summaryMode
	 * is tested before statement, so it wins when both are set.
	 */
	private boolean duplicate = false, summaryMode = false, feedPaper = true, statement = false;
	private PayMethod payMethod;
	private Sales sales;
	private iReapApplication app;
	private BluetoothDevice device;
	/**
	 * Only statement mode reads these, as the QR image data and the QR caption.
	 */
	private String headerText, footerText;
	private Context context;
	private User user;
	private SalesOrder salesOrder;
	private StockRequest stockRequest;
	private GoodReceipt goodReceipt;
	private GoodIssue goodIssue;
	private TransferOut transferOut;
	private TransferIn transferIn;
	private List<ReportSalesByProductByTeamDTO> salesByProduct;
	private Date fromDate;
	private Date toDate;


	public PrintTask2(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.context = context;
	}

	/**
	 * Runs on a background thread. sales is checked first. Otherwise goods issue, goods receipt,
	 * stock request, transfer out, transfer in, the sales report and the sales order are tried in
	 * that order, and only the first non-null one prints. If all are null the task does nothing
	 * and returns 0.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		try {
			if (sales != null) {
				if (summaryMode) {
					BluetoothReceiptPrinter printer = new BluetoothReceiptPrinter(device, sales, app);
					printer.setCopy(duplicate);
					printer.printReceipt();
				} else if (statement) {
					SalesReceiptPrinter9 printer = new SalesReceiptPrinter9(device, sales, app);
					printer.setQrImageData(headerText);
					printer.setQrCaption(footerText);
					printer.printReceipt();

				} else {
					// Full sales receipt: the only layout given the pay method and cashier.
					SalesReceiptPrinter11 printer = new SalesReceiptPrinter11(device, sales, app);
					printer.setPayMethod(payMethod);
					printer.setCopy(duplicate);
					printer.setPriceEnabled(feedPaper);
					printer.setCashier(user);
					printer.printReceipt();
				}
			} else {
				if (goodIssue != null) {
					new GoodIssuePrinter(device, goodIssue, app).print();
				} else {
					if (goodReceipt != null) {
						new GoodReceiptWidePrinter(device, goodReceipt, app).print();
					} else {
						if (stockRequest != null) {
							new WideStockRequestPrinter2(device, stockRequest, app).printStockRequest();
						} else {
							if (transferOut != null) {
								new TransferOutPrinter4(device, transferOut, app).print();
							} else {
								if (transferIn != null) {
									new TransferInWidePrinter2(device, transferIn, app).printTransfer();
								} else {
									if (salesByProduct != null) {
										new ProductTeamReport48Printer(device, salesByProduct, app, fromDate, toDate).printReport();
									} else {
										if (salesOrder != null) {
											// Sales orders also get the feedPaper flag as their
											// show-prices setting and the user as salesman.
											WideReceiptPrinter printer = new WideReceiptPrinter(device, salesOrder, app);
											printer.setShowPrices(feedPaper);
											printer.setSalesman(user);
											printer.printReceipt();
										}
									}
								}
							}
						}
					}
				}
			}
			// A result of 0 marks success for onPostExecute. Any exception thrown by a printer
			// yields 1.
			return 0;
		} catch (Exception e) {
			// Passing the exception as well sends its stack trace to the log along with the
			// message.
			Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
			return 1;
		}
	}

	/**
	 * Runs on the UI thread once doInBackground returns. The toast wording is the same for every
	 * exception. The next copy is scheduled whether or not this print failed.
	 */
	@Override
	protected void onPostExecute(Integer result) {
		if (result != 0) {
			Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
		}

		// This Handler uses the UI thread's looper. After 2000 ms the follow-up is built and
		// executed on that thread, where AsyncTask.execute must be called.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// Each follow-up task prints one copy and passes copies - 1 along. For example,
				// copies = 3 prints three times, two seconds apart. A follow-up carries the same
				// document, flags, texts, pay method and user.
				if (1 < copies) {
					PrintTask2 pt = new PrintTask2(device, context, sales, app);
					pt.goodIssue = goodIssue;
					pt.goodReceipt = goodReceipt;
					pt.stockRequest = stockRequest;
					pt.transferOut = transferOut;
					pt.transferIn = transferIn;
					pt.salesByProduct = salesByProduct;
					pt.fromDate = fromDate;
					pt.toDate = toDate;
					pt.salesOrder = salesOrder;
					pt.setDuplicate(duplicate);
					pt.setSummaryMode(summaryMode);
					pt.setFeedPaper(feedPaper);
					pt.setStatement(statement);
					pt.setHeaderText(headerText);
					pt.setFooterText(footerText);
					pt.setPayMethod(payMethod);
					pt.setUser(user);
					pt.setCopies(copies - 1);
					pt.execute();
				}
			}
		}, 2000);

	}

	/**
	 * Each document constructor sets only its own field and leaves sales null, which sends
	 * doInBackground into the non-sales branch.
	 */
	public PrintTask2(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication app) {
		this.device = device;
		this.goodIssue = goodIssue;
		this.app = app;
		this.context = context;
	}

	public PrintTask2(BluetoothDevice device, Context context, GoodReceipt goodReceipt, iReapApplication app) {
		this.device = device;
		this.goodReceipt = goodReceipt;
		this.app = app;
		this.context = context;
	}

	public PrintTask2(BluetoothDevice device, Context context, StockRequest stockRequest, iReapApplication app) {
		this.device = device;
		this.stockRequest = stockRequest;
		this.app = app;
		this.context = context;
	}

	public PrintTask2(BluetoothDevice device, Context context, TransferOut transferOut, iReapApplication app) {
		this.device = device;
		this.transferOut = transferOut;
		this.app = app;
		this.context = context;
	}

	public PrintTask2(BluetoothDevice device, Context context, TransferIn transferIn, iReapApplication app) {
		this.device = device;
		this.transferIn = transferIn;
		this.app = app;
		this.context = context;
	}

	/**
	 * The report printer receives both dates unchanged along with the list.
	 */
	public PrintTask2(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> salesByProduct, iReapApplication app,
	                  Date fromDate,
	                  Date toDate) {
		this.device = device;
		this.salesByProduct = salesByProduct;
		this.app = app;
		this.context = context;
		this.fromDate = fromDate;
		this.toDate = toDate;
	}

	public PrintTask2(BluetoothDevice device, Context context, SalesOrder salesOrder, iReapApplication app) {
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

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	public void setHeaderText(String text) {
		this.headerText = text;
	}

	public void setFeedPaper(boolean feed) {
		this.feedPaper = feed;
	}

	public void setFooterText(String text) {
		this.footerText = text;
	}

	public void setStatement(boolean statement) {
		this.statement = statement;
	}

	public void setSummaryMode(boolean b) {
		this.summaryMode = b;
	}
}
