/*
 * Prints a stock-request slip line by line to a device ReceiptPrinter, using 48-character lines: a
 * centred title, the store name, date and number, then for each line the item code with its
 * quantity, the wrapped description and an optional note, and finally the total quantity. Printing
 * runs only when the printer reports status 0. Afterwards a background thread waits five seconds
 * and then closes that printer.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

import device.ReceiptPrinter;

public class StockRequestPrinter4 {

    private StockRequest stockRequest;
    private iReapApplication app;
    /**
     * Static, so all instances share one printer; each constructor replaces it with a new
     * ReceiptPrinter.
     */
    static ReceiptPrinter printer;

    public StockRequestPrinter4(StockRequest stockRequest, iReapApplication app){
        this.stockRequest = stockRequest;
        this.app = app;
        printer = new ReceiptPrinter();
    }

    public void print(){

        // Any status other than 0 only logs an error; nothing is printed and nothing is closed.
        if(printer.getStatus() == 0){

            try {
                String stockrequestname = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *";
                int lengthstock = stockrequestname.length();

                // Example: a 28-character title gets 10 leading spaces; a title longer than 48
                // gets none, because repeat ignores negative counts.
                int space = (48 - lengthstock)/2;
                String spaceStr = repeat(" ", space);
                stockrequestname = spaceStr + stockrequestname;
                printer.printText(stockrequestname, 0, 0, 0);
                printer.feed(1);

                printer.printText("", 0, 0, 0);
                printer.feed(1);

                printer.printText(app.getStoreName(), 0, 0, 0);
                printer.feed(1);

                printer.printText("================================================", 0, 0, 0);
                printer.feed(1);

                printer.printText(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(stockRequest.getDocDate()), 0, 0, 0);
                printer.feed(1);
                // Pads "No" to the date label's length so both colons line up, e.g. a 4-character
                // label gives "No" followed by 2 spaces.
                String noPadding = repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() -2);
                printer.printText("No" + noPadding + " : " + stockRequest.getDocNum(), 0, 0, 0);
                printer.feed(1);

                printer.printText("================================================", 0, 0, 0);
                printer.feed(1);

                for (StockRequest.Line line : stockRequest.getLines()) {

                    String leftStr = " x " + app.getQuantityFormat().format(line.getQuantity());
                    String rightStr = line.getArticle().getItemCode();

                    // The item code on the left and " x quantity" on the right fill 48 characters;
                    // on overflow they are printed with no gap.
                    int gap = 48 - rightStr.length() - leftStr.length();
                    String gapStr = repeat(" ", gap);

                    printer.printText(rightStr + gapStr + leftStr, 0, 0, 0);
                    printer.feed(1);

                    // Wrapped at 48 characters per printed line, e.g. 100 characters become lines
                    // of 48, 48 and 4.
                    String desc = line.getArticle().getDescription();
                    while(desc.length() > 0 ){
                        String subDesc = "";
                        if(desc.length()>48){
                            subDesc = desc.substring(0, 48);
                            desc = desc.substring(48);
                        }else{
                            subDesc = desc;
                            desc = "";
                        }
                        printer.printText(subDesc, 0, 0, 0);
                        printer.feed(1);
                    }

                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        printer.printText("note : ", 0, 0, 0);
                        printer.feed(1);
                        String note = line.getNote();
                        // Each note line is wrapped on its own; empty lines between consecutive
                        // newlines print nothing.
                        String[] arNote = note.split("\n");
                        for( String noteLine : arNote){

                            String subDesc = noteLine;
                            while(!subDesc.isEmpty()){
                                String chunk = "";
                                if(subDesc.length()>48){
                                    chunk = subDesc.substring(0, 48);
                                    subDesc = subDesc.substring(48);
                                }else{
                                    chunk = subDesc;
                                    subDesc = "";
                                }
                                printer.printText(chunk, 0, 0, 0);
                                printer.feed(1);
                            }
                        }
                    }
                }

                printer.printText("================================================", 0, 0, 0);
                printer.feed(1);

                String text = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String quantity = app.getQuantityFormat().format(stockRequest.getTotalQuantity());
                String spaceStrtotal = repeat(" ", 48 - quantity.length() - text.length());
                printer.printText(text + spaceStrtotal + quantity, 0, 0, 0);
                printer.feed(1);

                // fill line
                printer.printText(" ", 0, 0, 0);
                printer.feed(1);
                printer.printText(" ", 0, 0, 0);
                printer.feed(2);

            } catch (Exception e) {
                // Any failure stops the remaining output, but the printer is still scheduled to
                // close below.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Copied to a local so the thread closes this printer even if another instance
            // replaces the static field in the meantime.
            final ReceiptPrinter used = printer;
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run()
                {

                    try {
                        // Closing happens after roughly five seconds; an interruption ends the
                        // wait early and the printer is closed at once.
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                    }

                    used.close();

                }
            }
            );

            thread.start();

        }else{
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates str count times; a zero or negative count gives an empty string, so overflowing
     * rows get no padding.
     */
    public String repeat(String str, int count) {
        StringBuffer sb = new StringBuffer();
        for(int i=1;i<=count;i++){
            sb.append(str);
        }
        return sb.toString();
    }

}
