/*
 * Prints the document of a Hold as a plain-text slip on a Bluetooth printer through
 * BluetoothPrinter, one printLine call per row. print connects and initializes, then writes the
 * store name, date, document number and optional staff row. It follows with each held line, its
 * description and notes wrapped to 32 characters, and ends with the total quantity. It then
 * flushes, closes and drops the printer, so each instance prints once. setUser must be called
 * before print for the staff row to appear.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;

import bluetooth.BluetoothPrinter;

public class HoldSimplePrinter {
    /**
     * Created in the constructor and set to null at the end of print.
     */
    private BluetoothPrinter printer;
    private final BluetoothDevice device;
    private final iReapApplication app;
    private final Hold hold;
    private User user;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");

    public HoldSimplePrinter(BluetoothDevice device, Hold hold, iReapApplication app) {
        this.device = device;
        this.hold = hold;
        this.app = app;
        this.printer = new BluetoothPrinter();
    }

    public void print() {
        // If connect fails, nothing is printed and the failure is only logged.
        if (printer.connect(device)) {
            try {
                printer.initialize();
                printer.printLine(app.getStoreName());

                printer.printLine("================================");

                // The printed date is the time of printing, not one stored on the hold.
                printer.printLine(app.getResources().getString(R.string.text_printorder_date) + ": " + app.getDateTimeFormat().format(new Date()));

                printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + hold.getDocNum());
                if (app.getPrintUserLogin() && getUser() != null)
                    printer.printLine(app.getResources().getString(R.string.text_receipt_staff) + ": " + getUser().getFullName());

                printer.printLine("================================");
                Iterator<Hold.Line> iterator = this.hold.getLines().iterator();
                Hold.Line salesLine;
                while (iterator.hasNext()) {
                    salesLine = iterator.next();

                    if (app.getPrintItemCode())
                        printer.printLine(salesLine.getArticle().getItemCode());

                    String thisDescription = salesLine.getArticle().getDescription();

                    // wrap the description at 32 characters per line
                    while (thisDescription.length() > 0) {
                        // A 70-character description prints as 32, 32 and 6 characters on separate
                        // rows; an empty one prints nothing.
                        if (thisDescription.length() > 32) {
                            String currentLine = thisDescription.substring(0, 32);
                            thisDescription = thisDescription.substring(32);
                            printer.printLine(currentLine);
                        } else {
                            printer.printLine(thisDescription);
                            thisDescription = "";
                        }
                    }

                    String qty = "";

                    qty += app.getResources().getString(R.string.text_printorder_qty) + ": ";
                    qty += app.getQuantityFormat().format(salesLine.getQuantity()) + " " + salesLine.getArticle().getUom();
                    printer.printLine(qty);


					if (app.getPrintNote() && salesLine.getNote() != null && !salesLine.getNote().isEmpty()) {
						// Only the first piece of the note carries the "*) " prefix. Each
						// newline-separated piece is wrapped on its own, and blank pieces print
						// nothing.
						thisDescription = "*) " + salesLine.getNote();

						for (String str: thisDescription.split("\n")) {
							thisDescription = str;

							while (thisDescription.length() > 0) {

								if (thisDescription.length() > 32) {
									String currentLine = thisDescription.substring(0, 32);
									thisDescription = thisDescription.substring(32);
									printer.printLine(currentLine);
								} else {
									printer.printLine(thisDescription);
									thisDescription = "";
								}
							}
						}
					}
                }

                printer.printLine("================================");

                String strTotalQuantity;
                String gross = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";


                int spacing = 32 - gross.length();
                strTotalQuantity = app.getQuantityFormat().format(hold.getTotalQuantity());

                // Label and quantity are separated by exactly one space.
                String pause = repeat(" ", 1);
                String strReceiptLine = gross + pause + strTotalQuantity;
                printer.printLine(strReceiptLine);
                printer.printLine("");
                printer.printLine("");

                // Flush happens only when nothing above threw, while close runs on both paths.
                printer.flush();
            } catch (Exception e) {
                // A failure on any row, such as a null article, is logged and cuts the slip short.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }
            printer.close();
            printer = null;
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * repeat("-", 4) returns "----", and zero or negative sizes return an empty string.
     */
    public String repeat(String pattern, int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= size; i++)
            sb.append(pattern);

        return sb.toString();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
