/*
 * Prints a transfer-in document on a 32-column Bluetooth printer, through a BluetoothPrinter
 * connection owned by this instance. print connects, sends the header, item lines and total
 * quantity, and ends the job. A background thread then disconnects five seconds later and clears
 * the printer field, so each instance serves one print call. A failed connect, or an exception
 * while sending, is only logged.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;
import bluetooth.BluetoothPrinter;

public class TransferInPrinter4 {

    private final BluetoothDevice device;
    private final iReapApplication app;
    private final TransferIn transferIn;
    private BluetoothPrinter printer;

    public TransferInPrinter4(BluetoothDevice device, TransferIn transferIn, iReapApplication app) {
        this.device = device;
        this.transferIn = transferIn;
        this.app=app;

        // Created once per instance; the disconnect thread in print sets it to null afterwards.
        printer = new BluetoothPrinter();

    }


    public void print() {
        if (printer.connect(device)) {
            try {
                printer.begin();
                // Centers the banner in 32 columns: a 10-character title gives a 22-character
                // banner and (32 - 22) / 2 = 5 leading spaces.
                int spads=(32-("* * * "+app.getResources().getString(R.string.transfer_in_print_name)+" * * *").length())/2;
                printer.printLine(repeat(" ", spads)+"* * * "+app.getResources().getString(R.string.transfer_in_print_name)+" * * *");
                printer.printLine("");
                printer.printLine(app.getStoreName());
                // The separator is exactly 32 characters and goes through write rather than
                // printLine, as do full-width description pieces below.
                printer.write("================================".getBytes());
                // Pads the date label to the source-store label's width so the colons line up; a
                // longer date label gets no padding.
                int spacesNo = app.getResources().getString(R.string.transfer_in_print_store_source).length() - app.getResources().getString(R.string.text_printissue_date).length();
                String spaces = repeat(" ", spacesNo);
                printer.printLine(app.getResources().getString(R.string.text_printissue_date) + spaces + " : " + app.getDateFormat().format(transferIn.getDocDate()));
                spacesNo = app.getResources().getString(R.string.transfer_in_print_store_source).length() - 2;
                printer.printLine("No" + repeat(" ", spacesNo) + " : " + transferIn.getDocNum());
                printer.printLine(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transferIn.getSourceStore().getName());
                printer.write("================================".getBytes());

                for (TransferInLine line : transferIn.getLines()) {
                    String text2 = (!line.getArticle().getUom().isEmpty()) ? " (" + line.getArticle().getUom() + ") " : "";
                    text2 += app.getQuantityFormat().format(line.getQuantity());
                    // Right-aligns " (uom) " and the quantity against column 32, with the item
                    // code on the left.
                    int spads2 = 32 - line.getArticle().getItemCode().length() - text2.length();
                    String spaces2 = repeat(" ", spads2);
                    printer.printLine(line.getArticle().getItemCode() + spaces2 + text2);
                    String tt=line.getArticle().getDescription();
                    // Pieces of 32 characters go through write and only a shorter tail goes
                    // through printLine. A 70-character description sends 32 and 32 by write, then
                    // 6 by printLine; one of exactly 64 sends two writes and no printLine.
                    while (tt.length()>0) {
                        String t;
                        int linelength=32;
                        if(tt.length()>linelength){
                            t=tt.substring(0,linelength);
                            tt=tt.substring(linelength);
                            printer.write(t.getBytes());
                        }
                        else if (tt.length() == linelength){
                            t=tt;
                            tt="";
                            printer.write(t.getBytes());
                        }else{
                            t=tt;
                            tt="";
                            printer.printLine(t);
                        }
                    }
                }

                printer.write("================================".getBytes());
                String tex=app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
                String num=app.getQuantityFormat().format(transferIn.getTotalQuantity());
                spads=32-num.length()-tex.length();
                printer.printLine(tex+repeat(" ",spads)+num);
                // Four blank lines advance the paper before end.
                printer.printLine(" ");
                printer.printLine(" ");
                printer.printLine(" ");
                printer.printLine(" ");
                printer.end();

            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // disconnect once the job has had time to finish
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

            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s repeated n times; for n of zero or below the result has no characters, so
     * over-wide text is simply not padded.
     */
    public String repeat(String s, int n){
        StringBuilder buffer = new StringBuilder();
        for(int i=1;i<=n;i++){
            buffer.append(s);
        }
        return buffer.toString();
    }

}
