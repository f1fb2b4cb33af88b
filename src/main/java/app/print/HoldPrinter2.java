/*
 * Prints a held order as a plain-text slip on a Bluetooth receipt printer. printHold connects to
 * the device given to the constructor and writes a header with an optional logo, the store name,
 * the current date, the document number and an optional staff name. It then writes each held line
 * with its item code, description, quantity and note, followed by a total-quantity footer, before
 * flushing and disconnecting. Application settings decide which optional parts appear, and setUser
 * must be called before printHold for the staff line to show.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;
import bluetooth.BluetoothPrinter;

import java.text.DecimalFormat;
import java.util.Date;

public class HoldPrinter2 {
    private DecimalFormat formatter = new DecimalFormat("##.##");
    private BluetoothDevice device;
    private iReapApplication application;
    private Hold hold;
    /**
     * Created in the constructor; printHold connects, prints and disconnects through it, then
     * clears this reference.
     */
    private BluetoothPrinter printer;
    /**
     * Stays null unless setUser is called; when null the staff line is left out even if user-login
     * printing is turned on.
     */
    private User user;

    public HoldPrinter2(BluetoothDevice device, Hold hold, iReapApplication application) {
        this.device = device;
        this.hold = hold;
        this.application = application;
        printer = new BluetoothPrinter();
    }

    public void printHold() {
        // When connect returns false nothing is printed and only an error is logged.
        if (printer.connect(device)) {
            try {
                printer.initialize();

                /*------------ Header ------------*/
                printer.printLine("");

                // logo
                if (application.getPrintLogo()) {
                    // Runs only when getPrintLogo() is true. ESC a 1 centres the stored
                    // image sent next with FS p. ESC a 0 then restores left alignment for the text
                    // that follows.
                    byte[] alignCenter = new byte[]{0x1B, 'a', 0x01};
                    printer.write(alignCenter);

                    byte[] aAfterLogo = new byte[]{0x1C, 'p', 0x00, '0'};
                    printer.write(aAfterLogo);

                    byte[] alignLeft = new byte[]{0x1B, 'a', 0x00};
                    printer.write(alignLeft);
                }

                printer.printLine(application.getStoreName());
                printer.printLine("================================");
                // The date printed is the moment of printing, not a date taken from the hold.
                printer.printLine(this.application.getResources().getString(R.string.text_printorder_date) + ": " + application.getDateTimeFormat().format(new Date()));
                printer.printLine(this.application.getResources().getString(R.string.text_printorder_name) + ": " + this.hold.getDocNum());
                if (this.application.getPrintUserLogin()) {
                    if (this.getUser() != null) {
                        printer.printLine(this.application.getResources().getString(R.string.text_receipt_staff) + ": " + this.getUser().getFullName());
                    }
                }

                printer.printLine("================================");

                // Lines
                for(Hold.Line line : this.hold.getLines()) {
                    String lineText;
                    // The item code gets its own row above the description, only when the
                    // application setting asks for it.
                    if (this.application.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }

                    lineText = line.getArticle().getDescription();

                    // Rows are cut at 32 characters, the width of the '=' separators; a
                    // 70-character description prints as rows of 32, 32 and 6 characters, and an
                    // empty description prints no row at all.
                    int maxPerLine = 32;
                    while (lineText.length() > 0) {
                        String lastLine = "";
                        if (lineText.length() > maxPerLine) {
                            lastLine = lineText.substring(0, maxPerLine);
                            lineText = lineText.substring(maxPerLine);
                        } else {
                            lastLine = lineText;
                            lineText = "";
                        }

                        printer.printLine(lastLine);
                    }

                    // The quantity is formatted with the application's quantity format and
                    // followed by the article's unit of measure.
                    String qty = this.application.getResources().getString(R.string.text_printorder_qty) + ": "
                            + this.application.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    printer.printLine(qty);

                    if (this.application.getPrintNote()) {
                        if (line.getNote() != null && ! line.getNote().isEmpty()) {
                            // The "*) " marker is added once to the whole note, so only its first
                            // line carries it; each piece from the newline split is then wrapped
                            // at 32 characters like the description. A blank line inside the note
                            // prints nothing because the inner loop skips empty strings.
                            String allLines[] = ("*) " + line.getNote()).split("\n");
                            for(String lastLine : allLines)
                            {
                                String nextLine = "";
                                while(! lastLine.isEmpty()) {
                                    if (lastLine.length() > maxPerLine) {
                                        nextLine = lastLine.substring(0,maxPerLine);
                                        lastLine = lastLine.substring(maxPerLine);
                                    } else {
                                        nextLine = lastLine;
                                        lastLine = "";
                                    }
                                    printer.printLine(nextLine);
                                }
                            }
                        }
                    }
                }

                /*------------ Footer ------------*/
                printer.printLine("================================");

                // The label already ends in ": ", and repeatChars adds one more space, so a total
                // of 5 prints as the label, a colon, two spaces and 5.
                String txQty = this.application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";

                String totalItems = this.application.getQuantityFormat().format(this.hold.getTotalQuantity());
                String padQty = repeatChars(" ", 1);
                printer.printLine(txQty + padQty + totalItems);

                // Two empty rows leave blank paper below the total before the flush.
                printer.printLine("");
                printer.printLine("");

                // flush is the last step inside the try, so an exception part-way through the
                // lines skips it.
                printer.flush();
            } catch (Exception e) {
                // Any failure while printing is only logged; String.valueOf turns a null exception
                // message into the text "null" instead of failing.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Runs after the try block whether or not an exception was caught, so the connection
            // is closed in both cases.
            printer.disconnect();
            printer = null;
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates s n times; an n of 0 or less returns an empty string.
     */
    public String repeatChars(String s, int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
