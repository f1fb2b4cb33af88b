/*
 * Formats one sale as a 32-column text receipt and streams it row by row to a Bluetooth printer
 * through PrinterInstance. The constructor connects at once. The caller then sets cashier, copy
 * flag, payment method and price visibility through the setters and calls printReceipt.
 * printReceipt reads store settings and formatters from the application object and figures from
 * the Sales record, and pads label/value pairs with repeat so values end at column 32. It then
 * closes the printer and clears the field; an exception while printing is logged and the close
 * still runs.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

import app.printer.PrinterInstance;

public class ReceiptPrinter11 {
  /**
   * Set by connect and set to null at the end of printReceipt, so a second print on this instance
   * needs connect(device) first.
   */
  public PrinterInstance printer;
  private iReapApplication application;
  private User cashier;
  /**
   * When true, printReceipt adds a banner with the copy label under the header; false by default.
   */
  private boolean copy = false;
  /**
   * Read only inside the price section, where its type code picks which payment rows are printed.
   */
  private PayMethod payMethod;
  /**
   * Result of openConnection in connect; while it is false, printReceipt only logs an error.
   */
  private boolean connected;
  /**
   * When false, item rows show only quantity and unit, and the totals section shrinks to the total
   * quantity row.
   */
  private boolean showPrices;
  private BluetoothDevice device;
  private Sales sales;
  private DecimalFormat decimalFormat = new DecimalFormat("##.##");

  /**
   * Connects right away, so the connection state is known before any setter runs.
   */
  public ReceiptPrinter11(BluetoothDevice device, Sales sales, iReapApplication application) {
   super();
   this.device = device;
   this.sales = sales;
   this.application = application;
   connect(device);

  }

  /**
   * Replaces printer with the instance for this device and records whether openConnection
   * succeeded. If it failed, printReceipt only logs and prints nothing.
   */
  public void connect(BluetoothDevice device) {
   printer = PrinterInstance.getInstance(device, null);
   new StringBuilder().append("Mulai Connect").append(new Date().toString());
   connected = printer.openConnection();
   new StringBuilder().append("Sudah Connect").append(new Date().toString());
   printer.flush();
  }

  public void printReceipt() {
   if (connected) {
    try {
     new StringBuilder().append("Dalam Print").append(new Date().toString());
     application.getPrintCustomerAddress();

     // A null title is not filtered out here and still reaches printText, unlike the store address
     // parts below.
     if (!"".equals(application.getPrintHeaderTitle())) {
      printer.printText(application.getPrintHeaderTitle());
      printer.printText("\n");
     }
     // Sends escape 0x0d with 0 before the store name; the copy banner later sends it with 1 and
     // then sets 0 again.
     byte alignment = 0;
     printer.sendEscape(0x0d, alignment);
     printer.printText(application.getStoreName());
     printer.printText("\n");
     // Each address part and the phone get their own row, and null or empty parts are skipped so
     // no blank rows appear.
     if (application.getPrintStoreAddress()) {
      if (application.getStoreStreet() != null && !"".equals(application.getStoreStreet())) {
       printer.printText(application.getStoreStreet());
       printer.printText("\n");
      }
      if (application.getStoreCity() != null && !"".equals(application.getStoreCity())) {
       printer.printText(application.getStoreCity());
       printer.printText("\n");
      }
      if (application.getStoreState() != null && !"".equals(application.getStoreState())) {
       printer.printText(application.getStoreState());
       printer.printText("\n");
      }
      if (application.getStoreCountry() != null && !"".equals(application.getStoreCountry())) {
       printer.printText(application.getStoreCountry());
       printer.printText("\n");
      }
      if (application.getStorePhone() != null && !"".equals(application.getStorePhone())) {
       printer.printText(application.getStorePhone());
       printer.printText("\n");
      }
     }
     printer.printText("================================");
     printer.printText("\n");

     if (application.getPrintStoreTax()) {
      printer.printText(application.getResources().getString(R.string.text_receipt_tax_id) + ": " + application.getStoreTax());
      printer.printText("\n");
     }

     // The document date comes from the sale, while the transaction row, when enabled, stamps the
     // current time at printing.
     printer.printText(application.getResources().getString(R.string.text_receipt_date) + ": " + application.getDateFormat().format(sales.getDocDate()));
     printer.printText("\n");
     if (application.getPrintedDate()) {
      printer.printText(application.getResources().getString(R.string.text_receipt_transaction) + ": " + application.getDateTimeFormat().format(new Date()));
      printer.printText("\n");
     }
     printer.printText(application.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());
     printer.printText("\n");

     if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
      printer.printText(application.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
      printer.printText("\n");
     }

     // Needs both the login setting and a cashier passed through setCashier; otherwise the row is
     // left out.
     if (application.getPrintUserLogin() && getCashier() != null) {
      printer.printText(application.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());
      printer.printText("\n");
     }
     if (sales.getPartner() != null) {

      printer.printText(application.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
      printer.printText("\n");
      // Partner address rows depend on getPrintCustomerAddress(), not on the store address setting.
      // Null or empty parts are skipped.
      if (application.getPrintCustomerAddress()) {
       if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
        printer.printText(sales.getPartner().getAddress());
        printer.printText("\n");
       }
       if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
        printer.printText(sales.getPartner().getCity());
        printer.printText("\n");
       }
       if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
        printer.printText(sales.getPartner().getState());
        printer.printText("\n");
       }
       if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
        printer.printText(sales.getPartner().getCountry());
        printer.printText("\n");
       }
       if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
        printer.printText(sales.getPartner().getPostal());
        printer.printText("\n");
       }
      }

     }

     printer.printText("================================");
     printer.printText("\n");
     // The banner sits between two separator rows; escape 0x0d goes back to 0 so the item rows
     // print with the same setting as the header.
     if (copy) {
      byte bold = 1;
      printer.sendEscape(0x0d, bold);
      printer.printText("* * * " + application.getResources().getString(R.string.text_receipt_copy) + " * * *");
      printer.printText("\n");
      alignment = 0;
      printer.sendEscape(0x0d, alignment);
      printer.printText("================================");
      printer.printText("\n");
     }
     // print each item one by one
     for (Sales.Line line : sales.getLines()) {
      if (application.getPrintItemCode()) {
       printer.printText(line.getArticle().getItemCode());
       printer.printText("\n");
      }
      // tulis nama artikel dan uom jika item article lebih dari 32
      // karakter
      String itemName = line.getArticle().getDescription();
      // Wraps the description into 32-character rows; a 70-character name prints as 32, 32 and 6
      // characters, and an empty description prints no row.
      while (itemName.length() > 0) {
       String tempname = "";
       if (itemName.length() > 32) {
        tempname = itemName.substring(0, 32);
        itemName = itemName.substring(32);
       } else {
        tempname = itemName;
        itemName = "";
       }
       printer.printText(tempname);
       printer.printText("\n");
      }

      String qtyString;
      if (isShowPrices())
       qtyString = "  " + application.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + application.getAmountFormat().format(line.getPrice());
      else
       qtyString = "  " + application.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();

      // Pads so the gross amount ends at column 32. With example strings, a qtyString of "  2 pcs
      // x 5.000" (15 characters) and a strGross of "10.000" (6) give space 11, so the row is
      // exactly 32.
      int space = 32 - qtyString.length();
      String strGross = "";
      if (isShowPrices())
       strGross = application.getAmountFormat().format(line.getGrossAmount());
      space = space - strGross.length();

      String gap = repeat(" ", space);
      // When the pair does not fit (space zero or negative), quantity goes on its own row and the
      // gross is right-aligned on the next; without prices strGross is empty, so that second row
      // is 32 spaces.
      if ((qtyString + gap + strGross).length() <= 32 && space > 0) {
       printer.printText(qtyString + gap + strGross);
       printer.printText("\n");
      } else {
       printer.printText(qtyString);
       printer.printText("\n");
       gap = repeat(" ", (32 - strGross.length()));
       printer.printText(gap + strGross);
       printer.printText("\n");
      }
      // discount and tax
      if (isShowPrices()) {
       // Discount prints in parentheses whenever it is not exactly zero, while tax uses the 0.0001
       // tolerance and also needs the per-item tax setting.
       if (line.getDiscount() != 0) {
        String discountString = application.getResources().getString(R.string.text_receipt_discount) + " (" + application.getAmountFormat().format(line.getDiscount()) + ")";
        printer.printText(discountString);
        printer.printText("\n");
       }

       if (application.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
        String taxString = application.getResources().getString(R.string.text_receipt_tax) + ": " + application.getAmountFormat().format(line.getTax());
        printer.printText(taxString);
        printer.printText("\n");
       }
      }
      // For each team member the full name is used, unless it is blank after trimming; then the
      // email is printed instead.
      if (application.getPrintSalesTeam()) {
       if (line.getTeam1() != null) {
        if (!line.getTeam1().getFullName().trim().isEmpty()) {
         printer.printText(application.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
         printer.printText("\n");
        } else {
         printer.printText(application.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
         printer.printText("\n");
        }
       }
       if (line.getTeam2() != null) {
        if (!line.getTeam2().getFullName().trim().isEmpty()) {
         printer.printText(application.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
         printer.printText("\n");
        } else {
         printer.printText(application.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
         printer.printText("\n");
        }
       }
      }

      if (application.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
       // The "*) " prefix is added before splitting, so only the first note line carries it. Each
       // piece is then wrapped at 32 characters, and empty pieces print nothing: "a\n\nb" gives
       // the rows "*) a" and "b".
       String[] notes = ("*) " + line.getNote()).split("\n");
       for (String note : notes) {
        while (!note.isEmpty()) {
         String tempNote;
         if (note.length() > 32) {
          tempNote = note.substring(0, 32);
          note = note.substring(32);
         } else {
          tempNote = note;
          note = "";
         }
         printer.printText(tempNote);
         printer.printText("\n");
        }
       }
      }

     }

     printer.printText("================================");
     printer.printText("\n");
     //------START SHOW INFORMATION PRICE TOO-------//
     if (isShowPrices()) {
      // Gross row appears only when something separates it from the total: a gross/net difference,
      // tax or a service charge, each tested with a 0.0001 tolerance for doubles.
      if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
       String labelString = application.getResources().getString(R.string.text_receipt_grossamount) + ": ";
       // Right-aligns the value in 32 columns; if label and value already exceed 32, dummySpace is
       // negative, repeat returns an empty string and the row prints longer than 32 with no gap.
       int dummySpace = 32 - labelString.length();
       String labelData = application.getAmountFormat().format(sales.getGrossAmount());
       dummySpace = dummySpace - labelData.length();
       String gap = repeat(" ", dummySpace);
       printer.printText(labelString + gap + labelData);
       printer.printText("\n");
      }

      if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
       String labelString = application.getResources().getString(R.string.text_receipt_discount) + ": ";
       int dummySpace = 32 - labelString.length();
       String labelData = "(" + application.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
       dummySpace = dummySpace - labelData.length();
       String gap = repeat(" ", dummySpace);
       printer.printText(labelString + gap + labelData);
       printer.printText("\n");
      }
      
      if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
       String labelString = application.getResources().getString(R.string.text_receipt_discount_total) + ": ";
       int dummySpace = 32 - labelString.length();
       String labelData = "(" + application.getAmountFormat().format(sales.getDiscTotal()) + ")";
       dummySpace = dummySpace - labelData.length();
       String gap = repeat(" ", dummySpace);
       printer.printText(labelString + gap + labelData);
       printer.printText("\n");
      }

      if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
       String labelString = application.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
       int dummySpace = 32 - labelString.length();
       String labelData = "(" + application.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
       dummySpace = dummySpace - labelData.length();
       String gap = repeat(" ", dummySpace);
       printer.printText(labelString + gap + labelData);
       printer.printText("\n");
      }

      if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
       String labelString = application.getDeviceStore().getServiceChargeText() + ": ";
       int dummySpace = 32 - labelString.length();
       String labelData = application.getAmountFormat().format(sales.getServiceCharge());
       dummySpace = dummySpace - labelData.length();
       String gap = repeat(" ", dummySpace);
       printer.printText(labelString + gap + labelData);
       printer.printText("\n");
      }

      // Item tax and service charge tax are summed into one tax row, shown when the sum is not
      // near zero.
      if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
       String labelString = application.getResources().getString(R.string.text_receipt_tax) + ": ";
       int dummySpace = 32 - labelString.length();
       String labelData = application.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
       dummySpace = dummySpace - labelData.length();
       String gap = repeat(" ", dummySpace);
       printer.printText(labelString + gap + labelData);
       printer.printText("\n");
      }

      // The total amount row always prints when prices are shown, with the currency code before
      // the value.
      String labelString = application.getResources().getString(R.string.text_receipt_totalamount) + ": ";

      int dummySpace = 32 - labelString.length();
      String labelData = "";
      labelData = application.getCurrencyCode() + " " + application.getAmountFormat().format(sales.getTotalAmount());
      dummySpace = dummySpace - labelData.length();
      String gap = repeat(" ", dummySpace);
      printer.printText(labelString + gap + labelData);
      printer.printText("\n");

      labelString = application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
      String strTotalQty = application.getQuantityFormat().format(sales.getTotalQuantity());
      // Total quantity is not right-aligned; the value follows the label after one space.
      String strSpace = repeat(" ", 1);
      printer.printText(labelString + strSpace + strTotalQty);
      printer.printText("\n");

      // payMethod must be set before printing with prices, since getType is called on it. A type
      // other than T, C, E, CR or Q prints no payment row.
      Payment payment = sales.getPayment();
      if ("T".equals(payMethod.getType())) {
       labelString = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
       dummySpace = 32 - labelString.length();
       labelData = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
       dummySpace = dummySpace - labelData.length();
       gap = repeat(" ", dummySpace);
       // The paid row stays on one line only when the padded text is 32 characters or less;
       // otherwise the label and a right-aligned amount take two rows.
       if ((labelString + gap + labelData).length() <= 32) {
        printer.printText(labelString + gap + labelData);
        printer.printText("\n");
       } else {
        printer.printText(labelString);
        printer.printText("\n");
        gap = repeat(" ", (32 - labelData.length()));
        printer.printText(gap + labelData);
        printer.printText("\n");
       }
       // Change is printed only for type T, and only when it is not near zero.
       if (!(Math.abs(payment.getChanges()) < 0.0001)) {
        labelString = application.getResources().getString(R.string.text_receipt_change) + ": ";
        dummySpace = 32 - labelString.length();
        labelData = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getChanges());
        dummySpace = dummySpace - labelData.length();
        gap = repeat(" ", dummySpace);
        printer.printText(labelString + gap + labelData);
        printer.printText("\n");
       }
      } else if ("C".equals(payMethod.getType())) {
       labelString = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
       dummySpace = 32 - labelString.length();
       labelData = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
       dummySpace = dummySpace - labelData.length();
       gap = repeat(" ", dummySpace);
       if ((labelString + gap + labelData).length() <= 32) {
        printer.printText(labelString + gap + labelData);
        printer.printText("\n");
       } else {
        printer.printText(labelString);
        printer.printText("\n");
        gap = repeat(" ", (32 - labelData.length()));
        printer.printText(gap + labelData);
        printer.printText("\n");
       }

       labelString = application.getResources().getString(R.string.text_receipt_cardholder) + ": ";
       dummySpace = 32 - labelString.length();
       labelData = payment.getCardname();
       dummySpace = dummySpace - labelData.length();
       gap = repeat(" ", dummySpace);
       printer.printText(labelString + gap + labelData);
       printer.printText("\n");
       labelString = application.getResources().getString(R.string.text_receipt_cardno) + ": ";
       dummySpace = 32 - labelString.length();
       // masukkan judul dulu, baru angka
       int cardNoLen = (payment.getCardno().length() < 4 ? payment.getCardno().length() : 4);
       labelData = payment.getCardno().substring(0, cardNoLen) + "-xxxx-xxxx-xxxx";

       dummySpace = dummySpace - labelData.length();
       gap = repeat(" ", dummySpace);
       printer.printText(labelString + gap + labelData);
       printer.printText("\n");

      } else if ("E".equals(payMethod.getType())) {
       labelString = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
       dummySpace = 32 - labelString.length();
       labelData = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
       dummySpace = dummySpace - labelData.length();
       gap = repeat(" ", dummySpace);
       if ((labelString + gap + labelData).length() <= 32) {
        printer.printText(labelString + gap + labelData);
        printer.printText("\n");
       } else {
        printer.printText(labelString);
        printer.printText("\n");
        gap = repeat(" ", (32 - labelData.length()));
        printer.printText(gap + labelData);
        printer.printText("\n");
       }
      } else if ("CR".equals(payMethod.getType())) {
       // For CR the due date row is printed before the paid row.
       labelString = application.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
       dummySpace = 32 - labelString.length();
       labelData = application.getDateFormat().format(payment.getDueDate());
       dummySpace = dummySpace - labelData.length();
       gap = repeat(" ", dummySpace);
       printer.printText(labelString + gap + labelData);
       printer.printText("\n");
       labelString = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
       dummySpace = 32 - labelString.length();
       labelData = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
       dummySpace = dummySpace - labelData.length();
       gap = repeat(" ", dummySpace);
       // qtyString here only holds the padded paid row for the length check.
       String qtyString = labelString + gap + labelData;
       if (qtyString.length() <= 32) {
        printer.printText(labelString + gap + labelData);
        printer.printText("\n");
       } else {
        printer.printText(labelString);
        printer.printText("\n");
        gap = repeat(" ", (32 - labelData.length()));
        printer.printText(gap + labelData);
        printer.printText("\n");
       }
      } else if ("Q".equals(payMethod.getType())) {
       labelString = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
       dummySpace = 32 - labelString.length();
       labelData = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
       dummySpace = dummySpace - labelData.length();
       gap = repeat(" ", dummySpace);
       if ((labelString + gap + labelData).length() <= 32) {
        printer.printText(labelString + gap + labelData);
        printer.printText("\n");
       } else {
        printer.printText(labelString);
        printer.printText("\n");
        gap = repeat(" ", (32 - labelData.length()));
        printer.printText(gap + labelData);
        printer.printText("\n");
       }

      }
     } else {
      // Without prices, the totals section is just the total quantity row.
      String labelString = application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
      String strTotalQty = application.getQuantityFormat().format(sales.getTotalQuantity());
      String strSpace = repeat(" ", 1);

      printer.printText(labelString + strSpace + strTotalQty);
      printer.printText("\n");
     }
     
     // Earned and redeemed points print as raw values through String.valueOf. Each comes after a
     // blank row and prints only when nonzero, whether or not prices are shown.
     if(sales.getEarningPoint() != 0)
     {
      printer.printText("\n");
      String labelString = application.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
      String strPoin = String.valueOf(sales.getEarningPoint());
      String strSpace = repeat(" ", 1);
      printer.printText(labelString + strSpace + strPoin);
      printer.printText("\n");
     }
     if(sales.getDiscountPoint() != 0)
     {
      printer.printText("\n");
      String labelString = application.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
      String strPoin = String.valueOf(sales.getDiscountPoint());
      String strSpace = repeat(" ", 1);
      printer.printText(labelString + strSpace + strPoin);
      printer.printText("\n");
     }

     // The footer gets blank rows around it and no newline of its own; the trailing blank rows
     // advance the paper after the last text.
     printer.printText("\n");
     printer.printText("\n");
     if (application.getReceiptFooter() != null && !application.getReceiptFooter().isEmpty()) {
      printer.printText(application.getReceiptFooter());
     }
     printer.printText("\n");
     printer.printText("\n");
     printer.printText("\n");
     printer.printText("\n");

    } catch (Exception e) {
     Log.e(getClass().getName(), String.valueOf(e.getMessage()));
    }
    // Ends this connection; connect must run again before another printReceipt on the same
    // instance.
    printer.close();
    printer = null;
   } else {
    Log.e(getClass().getName(), "cannot connect to printer");
   }
  }

  /**
   * Builds n copies of str; n of zero or less returns an empty string, which the padding code
   * relies on when a row is already full.
   */
  public String repeat(String str, int n) {
   StringBuffer buf = new StringBuffer();
   for (int i = 1; i <= n; i++)
    buf.append(str);
   return buf.toString();
  }

  public User getCashier() {
   return cashier;
  }

  public boolean isShowPrices() {
   return showPrices;
  }

  /**
   * Optional; when null, the cashier row is skipped.
   */
  public void setCashier(User cashier) {
   this.cashier = cashier;
  }

  public void setCopy(boolean copy) {
   this.copy = copy;
  }

  /**
   * Required before printReceipt when prices are shown.
   */
  public void setPayMethod(PayMethod payMethod) {
   this.payMethod = payMethod;
  }

  /**
   * Must be called with true before printReceipt to show prices, since the field defaults to
   * false.
   */
  public void setShowPrices(boolean showPrices) {
   this.showPrices = showPrices;
  }

}
