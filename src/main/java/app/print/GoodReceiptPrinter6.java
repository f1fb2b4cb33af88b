/*
 * Prints a goods receipt as 32-column text lines through static PrinterConnection calls, so every
 * caller of that class shares one connection. print() first closes any earlier connection and
 * connects to the device address. Only when the connect succeeds and no error is flagged does it
 * initialize, open a transaction, and write the header, supplier block, one block per receipt line
 * and the total, then end the transaction and close. The repeat helper builds every run of padding
 * spaces.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

import bluetooth.PrinterConnection;

public class GoodReceiptPrinter6 {
  private iReapApplication app;
  private GoodReceipt goodReceipt;
  private BluetoothDevice device;

  public GoodReceiptPrinter6(BluetoothDevice device, GoodReceipt goodReceipt, iReapApplication app) {
    this.device = device;
    this.goodReceipt = goodReceipt;
    this.app = app;
  }

  public void print() {
    // Closing before connecting drops any connection an earlier print left open on the shared
    // static state.
    PrinterConnection.close();
    // A failed connect only closes again: nothing is logged and no exception reaches the caller.
    if (!PrinterConnection.connect(device.getAddress())) {
      PrinterConnection.close();
    } else if (!PrinterConnection.hasError()) {
      try {
        // n is the paper width used for padding and description wrapping; note wrapping uses the
        // same width as a literal 32, and i indexes note parts.
        int i, n = 32;		
        PrinterConnection.initialize();
        PrinterConnection.beginTransaction();		
        String remain, line, tx1, tx2;
        app.getPrintCustomerAddress();
        String title = "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *";
        // Centers the title: a 20-character title gets (32 - 20) / 2 = 6 leading spaces, odd
        // remainders round down, and a title longer than 32 gets none because repeat returns an
        // empty string for a negative count.
        title = repeat(" ", (n - title.length()) / 2) + title;		
        PrinterConnection.printLine(title);
        PrinterConnection.printLine("");
        PrinterConnection.printLine(app.getStoreName());
        PrinterConnection.printLine("================================");
        PrinterConnection.printLine(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(goodReceipt.getDocDate()));
        // Pads "No" so its colon lines up with the date label's: a 4-character label gives 4 - 2 =
        // 2 spaces, so "No   : " sits under "Date : ".
        PrinterConnection.printLine("No" + repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() - 2) + " : " + goodReceipt.getDocNum());
        if (goodReceipt.getPartner() != null) {
          PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_supplier) + ": " + goodReceipt.getPartner().getName());
          // The supplier address lines depend on getPrintCustomerAddress. Each part prints only
          // when it is non-null and non-empty.
          if (app.getPrintCustomerAddress()) {
            if (goodReceipt.getPartner().getAddress() != null && !goodReceipt.getPartner().getAddress().isEmpty()) {
              PrinterConnection.printLine(goodReceipt.getPartner().getAddress());
            }
            if (goodReceipt.getPartner().getCity() != null && !goodReceipt.getPartner().getCity().isEmpty()) {
              PrinterConnection.printLine(goodReceipt.getPartner().getCity());
            }
            if (goodReceipt.getPartner().getState() != null && !goodReceipt.getPartner().getState().isEmpty()) {
              PrinterConnection.printLine(goodReceipt.getPartner().getState());
            }
            if (goodReceipt.getPartner().getCountry() != null && !goodReceipt.getPartner().getCountry().isEmpty()) {
              PrinterConnection.printLine(goodReceipt.getPartner().getCountry());
            }
            if (goodReceipt.getPartner().getPostal() != null && !goodReceipt.getPartner().getPostal().isEmpty()) {
              PrinterConnection.printLine(goodReceipt.getPartner().getPostal());
            }
          }
        }
        PrinterConnection.printLine("================================");
        for (GoodReceipt.Line receiptLine : goodReceipt.getLines()) {              		    
          tx1 = (!receiptLine.getArticle().getUom().isEmpty() ? " (" + receiptLine.getArticle().getUom() + ") " : "");
          tx1 += app.getQuantityFormat().format(receiptLine.getQuantity());
          // For code "A100" (4 chars) and tx1 " (pcs) 12" (9 chars), fill is 32 - 4 - 9 = 19,
          // making the line exactly 32 wide; a negative fill adds no spaces and the line runs
          // long.
          int fill = n - receiptLine.getArticle().getItemCode().length() - tx1.length();
          tx2 = repeat(" ", fill);          
          line = receiptLine.getArticle().getItemCode() + tx2 + tx1;
          PrinterConnection.printLine(line);		  
          remain = receiptLine.getArticle().getDescription();
          // Cuts the description into 32-character pieces, so 70 characters print as 32, 32 and 6;
          // the last two branches behave alike, and an empty description prints no line.
          while (remain.length() > 0) {
            if (remain.length() > n) {
              line = remain.substring(0, n);
              remain = remain.substring(n);
              PrinterConnection.printLine(line);
            } else if (remain.length() == n) {
              line = remain;
              PrinterConnection.printLine(line);
              remain = "";
            } else {
              line = remain;
              PrinterConnection.printLine(line);
              remain = "";
            }
          }					
          if (receiptLine.getNote() != null && !receiptLine.getNote().isEmpty()) {              		    
            PrinterConnection.printLine("note : ");
            // Each newline-separated part is wrapped at 32 on its own; an empty part, as between
            // two consecutive newlines, prints nothing because the inner loop needs a non-empty
            // string.
            String[] str = receiptLine.getNote().split("\n");
            for (i = 0; i < str.length; i++) {
              remain = str[i];				   
              while (!remain.isEmpty()) {
                if (remain.length() > 32) {
                  line = remain.substring(0, 32);
                  remain = remain.substring(32);
                } else {
                  line = remain;
                  remain = "";
                }		      
                PrinterConnection.printLine(line);
              }
            }
          }		  
        }
        PrinterConnection.printLine("================================");
        tx1 = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
        tx2 = app.getQuantityFormat().format(goodReceipt.getTotalQuantity());
        // The gap is 32 minus label and number lengths, so the number ends at column 32 unless
        // both together are longer.
        int fill = n - tx1.length() - tx2.length();
        tx1 = tx1 + repeat(" ", fill) + tx2;		
        PrinterConnection.printLine(tx1);	
        PrinterConnection.printLine(repeat(" ", n));
        PrinterConnection.printLine(repeat(" ", n));
        PrinterConnection.printLine(repeat(" ", n));        
        // endTransaction runs only when every step succeeded. An exception skips it, is logged and
        // the connection is closed.
        PrinterConnection.endTransaction();
        PrinterConnection.close();
      } catch (Exception e) {
        Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
        PrinterConnection.close();
      }
    } else {
      // Reached when the connect succeeded but hasError reports a problem; unlike the
      // failed-connect branch, this one logs.
      PrinterConnection.close();
      Log.e(getClass().getName(), "cannot connect to printer");
    }
  }

  /**
   * Appends word times times; zero or a negative count gives an empty string, which lets the
   * padding sums above drop below zero without failing.
   */
  public String repeat(String word, int times) {
    StringBuffer res = new StringBuffer();
    for (int i = 1; i <= times; i++) {
      res.append(word);
    }
    return res.toString();
  }
}
