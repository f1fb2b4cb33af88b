/*
 * Prints a transfer-out document on a 32-column ReceiptPrinter, sending each line as one printText
 * call followed by a feed. print treats open() returning 0 as success and then sends the header,
 * the items wrapped at 32 columns and the total. A background thread closes the printer five
 * seconds later. Failures are only logged.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;
import device.ReceiptPrinter;

public class TransferOutPrinter7 {

    private iReapApplication app;
    private TransferOut transferOut;
    /**
     * Static, so all instances share one printer. Each constructor replaces it and the closing
     * thread closes the printer that print used.
     */
    static ReceiptPrinter printer;

    public TransferOutPrinter7(TransferOut transferOut, iReapApplication app) {
        this.transferOut = transferOut;
        this.app = app;
        // print opens whichever printer the static field holds when it runs, so its call must
        // follow this constructor with no other instance constructed in between.
        printer = new ReceiptPrinter();
    }

    public void print() {
        // Any result other than 0 skips printing and only logs.
        if (printer.open() == 0) {
            try {
                // Centers the banner in 32 columns: a 10-character title gives (32 - 22) / 2 = 5
                // leading spaces, and a banner wider than 32 gets none.
                int spads=(32-("* * * "+app.getResources().getString(R.string.transfer_out_print_name)+" * * *").length())/2;
                printer.printText(repeat(" ", spads)+"* * * "+app.getResources().getString(R.string.transfer_out_print_name)+" * * *",0,0,0);
                printer.feed(1);
                // Text with no characters followed by a feed gives the blank line under the title.
                printer.printText("",0,0,0);
                printer.feed(1);
                printer.printText(app.getStoreName(),0,0,0);
                printer.feed(1);
                printer.printText("================================",0,0,0);
                printer.feed(1);
                // Pads the date label to the destination label's width so the colons line up; a
                // longer date label gets no padding.
                int spacesNo = app.getResources().getString(R.string.transfer_out_print_store_dest).length() - app.getResources().getString(R.string.text_printissue_date).length();
                String spaces = repeat(" ", spacesNo);
                printer.printText(app.getResources().getString(R.string.text_printissue_date) + spaces + " : " + app.getDateFormat().format(transferOut.getDocDate()),0,0,0);
                printer.feed(1);
                spacesNo = app.getResources().getString(R.string.transfer_out_print_store_dest).length() - 2;
                printer.printText("No" + repeat(" ", spacesNo) + " : " + transferOut.getDocNum(),0,0,0);
                printer.feed(1);
                printer.printText(app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + transferOut.getDestinationStore().getName(),0,0,0);
                printer.feed(1);
                printer.printText("================================",0,0,0);
                printer.feed(1);

                for (TransferOutLine line : transferOut.getLines()) {
                    String text2 = (!line.getArticle().getUom().isEmpty()) ? " (" + line.getArticle().getUom() + ") " : "";
                    text2 += app.getQuantityFormat().format(line.getQuantity());
                    // Right-aligns " (uom) " and the quantity against column 32, with the item
                    // code on the left.
                    int spads2 = 32 - line.getArticle().getItemCode().length() - text2.length();
                    String spaces2 = repeat(" ", spads2);
                    printer.printText(line.getArticle().getItemCode() + spaces2 + text2,0,0,0);
                    printer.feed(1);
                    String tt = line.getArticle().getDescription();
                    // Each piece gets its own printText and feed: 70 characters print as 32, 32
                    // and 6.
                    while (tt.length() > 0) {
                        String t;
                        int linelength = 32;
                        if (tt.length() > linelength) {
                            t = tt.substring(0, linelength);
                            tt = tt.substring(linelength);
                        } else if (tt.length() == linelength) {
                            t = tt;
                            tt = "";
                        } else {
                            t = tt;
                            tt = "";
                        }
                        printer.printText(t,0,0,0);
                        printer.feed(1);
                    }
                }

                printer.printText("================================",0,0,0);
                printer.feed(1);
                String tex = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String num = app.getQuantityFormat().format(transferOut.getTotalQuantity());
                // Right-aligns the total quantity against column 32.
                spads = 32 - num.length() - tex.length();
                printer.printText(tex + repeat(" ", spads) + num,0,0,0);
                printer.feed(1);
                // Two blank lines and a final feed(2) advance the paper past the tear edge.
                printer.printText(" ",0,0,0);
                printer.feed(1);
                printer.printText(" ",0,0,0);
                printer.feed(2);
            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }


            // close the printer once the job has had time to finish
            final ReceiptPrinter used = printer;
            new Thread(new Runnable() {
                public void run() {

                    try {
                        // An interrupted sleep is swallowed silently and close runs at once.
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }

                    used.close();
                }
            }).start();
        } else {

            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s repeated n times; for n of zero or below the result has no characters.
     */
    public String repeat(String s, int n){
        StringBuffer buffer = new StringBuffer();
        for(int i=1;i<=n;i++){
            buffer.append(s);
        }
        return buffer.toString();
    }

}
