/*
 * Prints a goods-receipt document as plain text on a Bluetooth printer, laid out for 48-character
 * rows. The constructor stores the device, receipt and application and creates the printer object.
 * printReceipt connects and writes a centred title, the store name, the date and number, an
 * optional supplier block, one block per receipt line and a right-aligned total. It then leaves
 * the disconnect to a background thread. repeat supplies all padding, and the printer field is
 * cleared after the disconnect, so each instance prints once.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

public class GoodReceiptPrint48 {
    private GoodReceipt receipt;
    private BluetoothPrinter printer;
    private BluetoothDevice device;
    private iReapApplication app;

    public GoodReceiptPrint48(BluetoothDevice device, GoodReceipt ia, iReapApplication app) {
        this.device = device;
        this.receipt = ia;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    /**
     * Appends s the given number of times. A zero or negative count returns an empty string, which
     * is what the padding sums below yield when text is wider than the row.
     */
    public String repeat(String s, int times) {
        StringBuffer sb = new StringBuffer();
        for (int x = 1; x <= times; x++) {
            sb.append(s);
        }
        return sb.toString();
    }

    public void printReceipt() {

        // If the connection fails, no output is written and no disconnect is scheduled. Only the
        // log in the else branch records it, so the caller gets no signal.
        boolean connected = printer.connect(device);

        if (connected) {
            try {
                printer.reset();

                int width = 48;
                String text = app.getResources().getString(R.string.text_printgoodreceipt_name);
                // Centres the title. For a 12-character name the framed text is 24 characters, so
                // (48 - 24) / 2 = 12 leading spaces. A framed title wider than 48 gets none.
                String newline = repeat(" ", (width - ("* * * " + text + " * * *").length()) / 2);
                printer.println(newline + "* * * " + text + " * * *");
                printer.println("");
                printer.println(app.getStoreName());
                // The 48-character rule fills one row exactly, so it is written without a line
                // break, like the full-width item rows below.
                printer.write("================================================".getBytes());

                newline = app.getResources().getString(R.string.text_printissue_date) + " : " +
                        app.getDateFormat().format(receipt.getDocDate());
                printer.println(newline);
                // Pads "No" to the date label's length so the colons align: a 4-character label
                // gives "No" plus 2 spaces. A label shorter than 2 characters adds nothing.
                newline = "No" + repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() - 2) + " : " + receipt.getDocNum();
                printer.println(newline);

                // With no partner, the supplier name and address block are skipped, and the second
                // rule follows the document number.
                if (receipt.getPartner() != null) {
                    printer.println(app.getResources().getString(R.string.text_receipt_supplier)+": " + receipt.getPartner().getName());

                    // Supplier address lines depend on the customer-address setting. Empty or null
                    // parts take no line.
                    if (app.getPrintCustomerAddress()) {
                        if(receipt.getPartner().getAddress()!=null && !receipt.getPartner().getAddress().isEmpty()){
                            printer.println(receipt.getPartner().getAddress());
                        }
                        if(receipt.getPartner().getCity()!=null && !receipt.getPartner().getCity().isEmpty()){
                            printer.println(receipt.getPartner().getCity());
                        }
                        if(receipt.getPartner().getState()!=null && !receipt.getPartner().getState().isEmpty()){
                            printer.println(receipt.getPartner().getState());
                        }
                        if(receipt.getPartner().getCountry()!=null && !receipt.getPartner().getCountry().isEmpty()){
                            printer.println(receipt.getPartner().getCountry());
                        }
                        if(receipt.getPartner().getPostal()!=null && !receipt.getPartner().getPostal().isEmpty()){
                            printer.println(receipt.getPartner().getPostal());
                        }

                    }
                }
                printer.write("================================================".getBytes());

                for (GoodReceipt.Line item : receipt.getLines()) {
                    newline = "";
                    // The bracketed unit appears only when it is non-empty. getUom must not return
                    // null, since isEmpty is called on it directly.
                    if (!item.getArticle().getUom().isEmpty()) {
                        newline = " (" + item.getArticle().getUom() + ") ";
                    }
                    newline = newline + app.getQuantityFormat().format(item.getQuantity());
                    // Right-aligns the quantity. Item code "A100" and " (pcs) 12" leave 48 - 4 - 9
                    // = 35 spaces. A wider row gets no padding. The row fills the width, so it is
                    // written without a line break; a wider row ends with one.
                    String rep = repeat(" ", width - item.getArticle().getItemCode().length() - newline.length());
                    String row = item.getArticle().getItemCode() + rep + newline;
                    if (row.length() > width) {
                        printer.println(row);
                    } else {
                        printer.write(row.getBytes())  ;
                    }
                    String line_aa = item.getArticle().getDescription();
                    String line;

                    // Cuts the description into 48-character pieces. Full pieces are written
                    // without a break, and the last, shorter piece ends with one. A 70-character
                    // description gives 48 and then 22 with a line break. An exact multiple of 48
                    // ends without an extra break, and an empty description prints nothing.
                    while(line_aa.length()>0) {
                        if(line_aa.length() > width) {
                            line = line_aa.substring(0, width);
                            line_aa = line_aa.substring(width);
                            printer.write(line.getBytes());
                        } else if(line_aa.length() == width) {
                            printer.write(line_aa.getBytes());
                            line_aa = "";
                        } else {
                            printer.println(line_aa);
                            line_aa = "";
                        }
                    }



                    // A null or empty note prints nothing. Otherwise the note is split on
                    // newlines, each part is cut into 48-character pieces, and each piece gets its
                    // own line break, even one exactly 48 wide.
                    if (item.getNote() != null) {
                        if (!item.getNote().isEmpty()) {
                            printer.println("note : ");
                            String[] ls = item.getNote().split("\n");
                            for (String l : ls) {
                                while (!l.isEmpty()) {
                                    if (l.length() > width) {
                                        line = l.substring(0, width);
                                        l = l.substring(width);
                                    } else {
                                        line = l;
                                        l = "";
                                    }
                                    printer.println(line);
                                }
                            }
                        }
                    }
                }

                printer.write("================================================".getBytes());

                text = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                newline = app.getQuantityFormat().format(receipt.getTotalQuantity());
                // Right-aligns the total: a 16-character label and a 2-character value leave 48 -
                // 2 - 16 = 30 spaces.
                text = text + repeat(" ", width - newline.length() - text.length()) + newline;
                printer.println(text);
                printer.println(" ");
                printer.println(" ");
                printer.finish();
            } catch (Exception e) {
                // A failure while writing is only logged; the disconnect below is still scheduled.
                Log.e(this.getClass().getName(),  String.valueOf(e.getMessage()));
            }

            // Closes the connection 5 seconds later on its own thread, so printReceipt returns at
            // once. printer is then set to null, so calling printReceipt again on this instance
            // throws at connect.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.disconnect();
                    printer = null;
                }
            }).start();

        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

}
