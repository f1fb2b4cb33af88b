/*
 * Prints a goods receipt on a Bluetooth printer as plain text rows 32 characters wide. The
 * constructor stores the device, receipt and application and creates the printer. print() connects
 * and writes a centered title, the store name, the date and number, an optional supplier block,
 * one block per receipt line and a right-aligned total quantity, then calls finish(). Rows that
 * exactly fill the width are sent with write() instead of printLine(), because they wrap by
 * themselves. Five seconds later a separate thread closes the connection and sets the printer
 * field to null.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

public class BluetoothGoodReceiptPrinter {

    private BluetoothDevice device;

    private GoodReceipt receipt;

    /**
     * Created by the constructor and connected and used by print(). The delayed thread closes it
     * and sets it to null.
     */
    private BluetoothPrinter printer;

    private iReapApplication app;

    public BluetoothGoodReceiptPrinter(BluetoothDevice dev, GoodReceipt receipt, iReapApplication app) {
        this.device = dev;
        this.receipt = receipt;
        this.app = app;
        this.printer = new BluetoothPrinter();
    }

    public void print() {
        // When connect() returns false, nothing is printed and no close is scheduled; only the
        // error below is logged.
        if (printer.connect(device)) {
            try {
                printer.initialize();
                // Row width in characters; all centering, alignment and wrapping below use it. For
                // centering, a 12-character name makes a 24-character banner, so (32 - 24) / 2 = 4
                // spaces go in front. Integer division drops an odd remainder.
                int head = 32;
                String prs = pad(" ", (head - (("* * * "
                        + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *")
                        .length())) / 2);
                printer.printLine(prs + "* * * "
                        + app.getResources().getString(
                        R.string.text_printgoodreceipt_name) + " * * *");
                printer.printLine("");
                printer.printLine(app.getStoreName());
                // The separator is exactly 32 characters, so it fills one row and needs no line
                // break of its own.
                printer.write("================================"
                        .getBytes());
                printer.printLine(app.getResources().getString(
                        R.string.text_printissue_date)
                        + " : "
                        + app.getDateFormat().format(receipt.getDocDate()));
                // Pads "No" to the date label's width so both " : " separators line up. A
                // 4-character label gives 2 spaces, and "No  " is also 4 characters. A label of 2
                // characters or fewer gives no padding.
                String s = pad(" ", app.getResources().getString(
                        R.string.text_printissue_date)
                        .length() - 2);
                printer.printLine("No" + s + " : " + receipt.getDocNum());

                if (receipt.getPartner() != null) {
                    printer.printLine(app.getResources().getString(
                            R.string.text_receipt_supplier)
                            + ": "
                            + receipt.getPartner().getName());
                    // Supplier address lines print only when getPrintCustomerAddress() is on. Each
                    // field is skipped when null or empty.
                    if (app.getPrintCustomerAddress()) {
                        if (receipt.getPartner().getAddress() != null
                                && !receipt.getPartner().getAddress().isEmpty()) {
                            printer.printLine(receipt.getPartner().getAddress());
                        }
                        if (receipt.getPartner().getCity() != null
                                && !receipt.getPartner().getCity().isEmpty()) {
                            printer.printLine(receipt.getPartner().getCity());
                        }
                        if (receipt.getPartner().getState() != null
                                && !receipt.getPartner().getState().isEmpty()) {
                            printer.printLine(receipt.getPartner().getState());
                        }
                        if (receipt.getPartner().getCountry() != null
                                && !receipt.getPartner().getCountry().isEmpty()) {
                            printer.printLine(receipt.getPartner().getCountry());
                        }
                        if (receipt.getPartner().getPostal() != null
                                && !receipt.getPartner().getPostal().isEmpty()) {
                            printer.printLine(receipt.getPartner().getPostal());
                        }
                    }
                }
                printer.write("================================"
                        .getBytes());
                for (GoodReceipt.Line line : receipt.getLines()) {
                    String qtyText = "";
                    String uomText = "";
                    // An empty unit adds no unit text. Any other unit is put in parentheses with a
                    // space on each side.
                    if (!(line.getArticle().getUom().isEmpty())) {
                        uomText = " (" + line.getArticle().getUom() + ") ";
                    }
                    qtyText = app.getQuantityFormat().format(line.getQuantity());

                    // Right-aligns unit and quantity. Code "A1", uomText " (pcs) " and qtyText "3" take 10
                    // characters, leaving 22 spaces. When they exceed 32, no spaces are added and
                    // the line runs over.
                    String space = pad(" ", head - (line.getArticle().getItemCode()
                            .length() + (uomText + qtyText).length()));
                    printer.printLine(line.getArticle().getItemCode() + space
                            + uomText + qtyText);
                    String desc = line.getArticle().getDescription();

                    // a full-width chunk wraps on its own, so it is written without a line break
                    while (desc.length() > 0) {
                        if (desc.length() > head) {
                            String chunk = desc.substring(0, head);
                            desc = desc.substring(head);
                            printer.write(chunk.getBytes());
                        } else {
                            if (desc.length() == head) {
                                printer.write(desc.getBytes());
                            } else {
                                printer.printLine(desc);
                            }
                            desc = "";
                        }
                    }

                    // The note is split at newlines and each piece is cut into 32-character rows,
                    // so a 70-character piece prints as 32, 32 and 6. Empty pieces, such as the
                    // one between two consecutive newlines, print nothing because the inner loop
                    // does not run.
                    if (line.getNote() != null && !(line.getNote().isEmpty())) {
                        printer.printLine("note : ");
                        String nt[] = line.getNote().split("\n");
                        int i = 0;
                        int len = nt.length;
                        while (i < len) {
                            String n = nt[i];
                            while (!n.isEmpty()) {
                                String chunk = "";
                                if (n.length() > head) {
                                    chunk = n.substring(0, head);
                                    n = n.substring(head);
                                } else {
                                    chunk = n;
                                    n = "";
                                }
                                printer.printLine(chunk);
                            }
                            i++;
                        }
                    }
                }

                printer.write("================================"
                        .getBytes());
                String totalLabel = app.getResources().getString(R.string.text_receipt_totalquantity)
                        + ": ";
                String totalQty = app.getQuantityFormat().format(receipt.getTotalQuantity());
                // Right-aligns the total the same way as the item rows. A label and total longer
                // than 32 characters get no spaces.
                String space = pad(" ", head - (totalLabel + totalQty).length());
                printer.printLine(totalLabel + space + totalQty);

                // Three full-width blank rows follow the total, each filling one row, before
                // finish().
                printer.write(pad(" ", head).getBytes());
                printer.write(pad(" ", head).getBytes());
                printer.write(pad(" ", head).getBytes());
                printer.finish();
            } catch (Exception ex) {
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // The thread waits five seconds before closing, so print() returns at once. If the
            // sleep is interrupted, only a stack trace is printed and the close still happens.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    printer.close();
                    printer = null;
                }
            }).start();

        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s repeated rpt times. A zero or negative count gives an empty string, so rows wider
     * than the width simply get no padding.
     */
    public String pad(String s, int rpt) {
        StringBuilder spc = new StringBuilder();
        for (int i = 1; i <= rpt; i++) {
            spc.append(s);
        }
        return spc.toString();
    }
}
