/*
 * Runs one print job off the main thread and picks the printer class by which document field is
 * set, checking sales, goods issue, goods receipt, stock request, transfer out, transfer in, team
 * sales report and sales order in that order. Each constructor sets one document; the setters are
 * read only when the task runs, so they must be called before execute(). doInBackground returns 0,
 * or 1 after logging an exception. onPostExecute shows a toast on 1, then after 2 seconds starts a
 * new task for each remaining copy, so copies print one after another.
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

public class PrintTask7 extends AsyncTask<Void, String, Integer> {

  private PayMethod payMethod;
  private Sales sales;
  private GoodIssue goodIssue;
  private StockRequest stockRequest;
  private GoodReceipt goodReceipt;
  private SalesOrder salesOrder;
  private TransferOut transferOut;
  private TransferIn transferIn;
  private List<ReportSalesByProductByTeamDTO> salesByProductItems;
  private iReapApplication app;
  private Date fromDate, toDate;
  private BluetoothDevice device;
  private Context context;
  private String logoPath;
  /**
   * Defaults to one print; each further copy is chained from onPostExecute.
   */
  private int copyCount = 1;
  /**
   * In tax invoice mode primaryText is the QR payload and secondaryText the caption; no other
   * branch reads them.
   */
  private String primaryText;
  private String secondaryText;
  /**
   * duplicate is passed to the sales receipt printers as their copy flag.
   */
  private boolean duplicate = false;
  /**
   * showLogo also drives setDetailed on the receipt printer and setShowPrices on the sales order
   * printer.
   */
  private boolean showLogo = true;
  private User user;
  private boolean taxInvoiceMode = false;
  private boolean salesCopyMode = false;  

  public PrintTask7(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
    this.device = device;
    this.sales = sales;
    this.app = app;
    this.context = context;
	// logoPath comes from the "pathLogo" preference, empty when unset; only this constructor and
	// the SalesOrder one read it, and the others leave it null.
	logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");
  }

  public PrintTask7(BluetoothDevice device, Context context, GoodIssue goodIssue, iReapApplication app) {
    this.device = device;
    this.goodIssue = goodIssue;
    this.app = app;
    this.context = context;
  }

  public PrintTask7(BluetoothDevice device, Context context, GoodReceipt goodReceipt, iReapApplication app) {
    this.device = device;
    this.goodReceipt = goodReceipt;
    this.app = app;
    this.context = context;
  }

  public PrintTask7(BluetoothDevice device, Context context, StockRequest stockRequest, iReapApplication app) {
    this.device = device;
    this.stockRequest = stockRequest;
    this.app = app;
    this.context = context;
  }  
  
  public PrintTask7(BluetoothDevice device, Context context, TransferOut transferOut, iReapApplication app) {
    this.device = device;
    this.transferOut = transferOut;
    this.app = app;
    this.context = context;
  }
  
  public PrintTask7(BluetoothDevice device, Context context, TransferIn transferIn, iReapApplication app) {
    this.device = device;
    this.transferIn = transferIn;
    this.app = app;
    this.context = context;
  }
  
  /**
   * The report is printed for this date range, which only this constructor sets.
   */
  public PrintTask7(BluetoothDevice device, Context context, List<ReportSalesByProductByTeamDTO> salesByProductItems, iReapApplication app, Date fromDate, Date toDate) {
    this.device = device;
    this.salesByProductItems = salesByProductItems;
    this.app = app;
    this.context = context;
    this.fromDate = fromDate;
    this.toDate = toDate;
  }

  public PrintTask7(BluetoothDevice device, Context context, SalesOrder salesOrder, iReapApplication app) {
    this.device = device;
    this.salesOrder = salesOrder;
    this.app = app;
    this.context = context;
	logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");
  }  
  
  public void setUser(User user) {
    this.user = user;
  }  

  public void setCopyCount(int copyCount) {
    this.copyCount = copyCount;
  }

  public void setDuplicate(boolean duplicate) {
    this.duplicate = duplicate;
  }

  public void setPayMethod(PayMethod payMethod) {
    this.payMethod = payMethod;
  }

  public void setPrimaryText(String primaryText) {
    this.primaryText = primaryText;
  }

  public void setShowLogo(boolean showLogo) {
    this.showLogo = showLogo;
  }

  public void setSecondaryText(String secondaryText) {
    this.secondaryText = secondaryText;
  }

  public void setTaxInvoiceMode(boolean taxInvoiceMode) {
    this.taxInvoiceMode = taxInvoiceMode;
  }
  
  public void setSalesCopyMode(boolean salesCopyMode) {
    this.salesCopyMode = salesCopyMode;
  }

  @Override
  protected Integer doInBackground(Void... params) {
    try {
      if (sales != null) {
		// salesCopyMode is tested before taxInvoiceMode, so with both set the copy printer runs
		// and the QR receipt is skipped.
		if (this.salesCopyMode) {
			SalesReceiptPrinter10 printer = new SalesReceiptPrinter10(device, sales, app);
			printer.setCopy(duplicate);
			printer.print();
		} else if (this.taxInvoiceMode) {
			QrisReceiptPrinter2 printer = new QrisReceiptPrinter2(device, sales, app);
			printer.setQrData(primaryText);
			printer.setCaption(secondaryText);
			printer.printQrReceipt();
		} else {
			ReceiptPrinter12 printer = new ReceiptPrinter12(device, sales, app);
			printer.setCopy(duplicate);
			printer.setLogoPath(logoPath);
			printer.setPayMethod(payMethod);
			printer.setDetailed(showLogo);
			printer.setCashier(user);
			printer.print();
		}
      } else if (goodIssue != null) {
		// The goods issue, goods receipt, stock request, transfer and report branches use none of
		// the option setters.
		new GoodIssueBytesPrinter(device, goodIssue, app).print();
      } else if (goodReceipt != null) {
		new BluetoothGoodReceiptPrinter(device, goodReceipt, app).print();
      } else if (stockRequest != null) {
		new StockRequestSerialPrinter(device, stockRequest, app).print();
	  } else if (transferOut != null) {
        new TransferOutPrinter11(device, transferOut, app).printTransferOut();
      } else if (transferIn != null) {
        new TransferInPrinter5(device, transferIn, app).print();
      } else if (salesByProductItems != null) {
        new TeamSalesReportPrinter2(device, salesByProductItems, app, fromDate, toDate).print();
      } else if (salesOrder != null) {
        SalesOrderPrinter6 printer = new SalesOrderPrinter6(device, salesOrder, app);
		printer.setLogoPath(logoPath);
        printer.setShowPrices(showLogo);
		printer.setSalesman(user);
        printer.print();
	  }		
    } catch (Exception e) {
      // Any exception from building or running a printer ends the job with result 1; a printer
      // that handles its own errors still yields 0.
      Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
      return 1;
    }
    return 0;
  }

  @Override
  protected void onPostExecute(Integer result) {
    // Only a non-zero result shows the toast; the copy chain below runs either way.
    if (result != 0) {
      Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
    }
    // The Handler is created in onPostExecute, which AsyncTask runs on the main thread, so run()
    // is posted there after 2000 ms.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        if (1 < copyCount) {
          // Each further copy is a new task with the same document, duplicate, show-logo and
          // mode flags, texts, pay method and user, and a decremented count. A count of 3 gives
          // this print plus two more, 2 s apart.
          PrintTask7 task = new PrintTask7(device, context, sales, app);
          task.goodIssue = goodIssue;
          task.goodReceipt = goodReceipt;
          task.stockRequest = stockRequest;
          task.transferOut = transferOut;
          task.transferIn = transferIn;
          task.salesByProductItems = salesByProductItems;
          task.fromDate = fromDate;
          task.toDate = toDate;
          task.salesOrder = salesOrder;
          task.setDuplicate(duplicate);
          task.setShowLogo(showLogo);
          task.setTaxInvoiceMode(taxInvoiceMode);
          task.setSalesCopyMode(salesCopyMode);
          task.setPrimaryText(primaryText);
          task.setSecondaryText(secondaryText);
          task.setPayMethod(payMethod);
          // The count drops by one per task and the chain stops at 1; a count of 0 or less prints
          // once with no copies.
          task.setCopyCount(copyCount - 1);
		  task.setUser(user);
          task.execute();
        }
      }
    }, 2000);
  }
}
