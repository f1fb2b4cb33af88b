/*
 * Prints a transfer-out document to a Bluetooth printer as 32-character rows. The rows are a
 * centered title, the store name, the date, document number and destination store, then for each
 * line a code-and-quantity row followed by the wrapped description, and finally the total
 * quantity. print() connects, sends all rows, and starts a thread that disconnects after five
 * seconds and sets the printer to null. Because of that, an instance handles one print.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import bluetooth.BluetoothPrinter;

public class TransferOutPrinter9 {
    private final BluetoothDevice device;
    private final TransferOut transferOut;

    private BluetoothPrinter printer;
    private final iReapApplication app;

    public TransferOutPrinter9(BluetoothDevice device, TransferOut transferOut, iReapApplication app){
        this.device = device;
        this.transferOut = transferOut;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    public void print(){
        if (printer.connect(device)){
            try{
                printer.initPrinter();

                // The title is centered with (32 - width) / 2 leading spaces using integer
                // division; a title wider than 32 gets no spaces.
                String centeredText = repeat(" ", (32 - ("* * * "+app.getResources().getString(R.string.transfer_out_print_name)+" * * *").length())/2);
                printer.printLine(centeredText+"* * * "+app.getResources().getString(R.string.transfer_out_print_name)+" * * *");

                printer.printLine("");
                printer.printLine(app.getStoreName());
                printer.write("================================".getBytes());

                // The date label and "No" are padded to the length of the destination-store label
                // so that all three colons line up. With a 10-character destination label and a
                // 4-character date label, 6 spaces follow the date label. If the destination label
                // is shorter, the count is negative and no padding is added.
                String paddedStr = repeat(" ", app.getResources().getString(R.string.transfer_out_print_store_dest).length() - app.getResources().getString(R.string.text_printissue_date).length());
                printer.printLine(app.getResources().getString(R.string.text_printissue_date)+paddedStr+" : "+app.getDateFormat().format(transferOut.getDocDate()));

                paddedStr = repeat(" ", app.getResources().getString(R.string.transfer_out_print_store_dest).length() - 2);
                printer.printLine("No"+paddedStr+" : "+transferOut.getDocNum());

                printer.printLine(app.getResources().getString(R.string.transfer_out_print_store_dest)+" : "+transferOut.getDestinationStore().getName());

                printer.write("================================".getBytes());

                for (TransferOutLine line : transferOut.getLines()) {

                    // The unit appears in parentheses before the quantity only when it is
                    // non-empty. For item code "A001" and qtyStr " (pcs) 2", 32 - 4 - 8 = 20
                    // spaces push the quantity to the right edge.
                    String qtyStr = (line.getArticle().getUom().isEmpty()?"":" ("+line.getArticle().getUom()+") ")+app.getQuantityFormat().format(line.getQuantity());
                    paddedStr = repeat(" ", 32 - line.getArticle().getItemCode().length() - qtyStr.length());
                    printer.printLine(line.getArticle().getItemCode() + paddedStr + qtyStr);
                    String itemdesc = line.getArticle().getDescription();
                    // Full-width chunks are written without a line break; the shorter rest ends the line
                    while (itemdesc.length() > 0) {
                        if (itemdesc.length() > 32) {
                            String str = itemdesc.substring(0, 32);
                            itemdesc = itemdesc.substring(32, itemdesc.length());
                            printer.write(str.getBytes());
                        } else if (itemdesc.length() == 32) {
                            printer.write(itemdesc.getBytes());
                            itemdesc = "";
                        } else {
                            printer.printLine(itemdesc);
                            itemdesc = "";
                        }
                    }
                }
                printer.write("================================".getBytes());

                String strPrint = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String qty = app.getQuantityFormat().format(transferOut.getTotalQuantity());
                // The total quantity is right-aligned to column 32 in the same way as the item
                // rows.
                String paddedZeros = repeat(" ", 32 - qty.length() - strPrint.length());
                printer.printLine(strPrint + paddedZeros + qty);

                // Four single-space rows add blank paper after the total before endPrint().
                printer.printLine(" ");
                printer.printLine(" ");
                printer.printLine(" ");
                printer.printLine(" ");
                printer.endPrint();
            } catch (Exception e){
                // A failure is logged with its message, and the disconnect thread below is still
                // started.
                Log.e(getClass().getName(), e.getMessage()+"");
            }
            // Give the printer time to finish before disconnecting
            new Thread(new Runnable() {
                @Override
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
     * Joins text count times. A zero or negative count, as when a label or code already fills the
     * width, returns the empty string.
     */
    public String repeat(String text,int count){
        StringBuilder builder = new StringBuilder();
        for(int i=1;i<=count;i++){
            builder.append(text);
        }
        return builder.toString();
    }
}
