/*
 * Prints an order slip for a held order on a Bluetooth printer, laid out on 32-character rows. The
 * slip has the store name, the current date and time, the document number and an optional staff
 * name. Then, for each order line, it prints an optional item code, the wrapped description, the
 * quantity with its unit and an optional note, and it ends with the total quantity. The
 * constructor only stores the device, the order and the app; call setStaff before printOrder to
 * add the staff row. printOrder connects, prints and disconnects in one call, and it logs failures
 * instead of throwing them.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

public class BluetoothOrderPrinter2 {
    private final BluetoothDevice device;
    private final iReapApplication app;
    /**
     * Not final, because printOrder sets it to null after disconnecting.
     */
    private BluetoothPrinter printer;
    private final Hold hold;
    private final DecimalFormat quantityFormat = new DecimalFormat("##.##");
    /**
     * Optional: the staff row prints only when a user has been set here and the app's
     * print-user-login setting is on.
     */
    private User staff;


    public BluetoothOrderPrinter2(final BluetoothDevice printerDevice, final Hold hold, final iReapApplication app) {
        this.device = printerDevice;
        this.hold = hold;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    public void printOrder() {
        // When the connection fails, nothing is printed and only an error is logged.
        if (printer.connect(device)) {
            try {
                printer.init();
                printer.printLine(app.getStoreName());
                printer.write("================================".getBytes());
                // The date is the moment of printing, formatted with the app's date-time format,
                // not a date stored on the order.
                printer.printLine(app.getResources().getString(R.string.text_printorder_date)  + ": " + app.getDateTimeFormat().format(new Date()));
                printer.printLine(app.getResources().getString(R.string.text_printorder_name)  + ": " + hold.getDocNum());
                if (app.getPrintUserLogin() && getStaff() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_staff)  + ": " + getStaff().getFullName());
                }
                printer.write("================================".getBytes());
                String text = "";

                for (Hold.Line line : this.hold.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }
                    text = line.getArticle().getDescription();
                    // The description is cut into 32-character pieces. A piece of exactly 32
                    // characters goes through write, and only a shorter tail goes through
                    // printLine. For example, 70 characters give write 32, write 32, printLine 6,
                    // while 64 characters give two writes and no printLine.
                    while (text.length() > 0 ) {
                        if (text.length() > 32) {
                            String toPrint = text.substring(0, 32);
                            text = text.substring(32);

                            printer.write(toPrint.getBytes());
                        } else {
                            if (text.length() == 32) {
                                printer.write(text.getBytes());
                            } else {
                                printer.printLine(text);
                            }
                            text = "";
                        }
                    }

                    String messageQ = app.getResources().getString(R.string.text_printorder_qty) + ": ";
                    String messageQQ = app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    String message = messageQ + messageQQ;
                    printer.printLine(message);

                    // A note prints only when the setting is on and the note is non-null and
                    // non-empty. The "*) " prefix lands on the first row only.
                    if (app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                        String messageNote = "*) " + line.getNote();
                        // Each newline-separated row is cut into 32-character pieces, and each
                        // piece is printed with printLine. An empty row left by consecutive
                        // newlines prints nothing, because the while loop skips it.
                        String[] messageReal = messageNote.split("\n");
                        for (String messageRealRow : messageReal) {
                            while (!messageRealRow.isEmpty()) {
                                String printReal = "";
                                if (messageRealRow.length() > 32) {
                                    printReal = messageRealRow.substring(0, 32);
                                    messageRealRow = messageRealRow.substring(32);
                                } else {
                                    printReal = messageRealRow;
                                    messageRealRow = "";
                                }

                                printer.printLine(printReal);
                            }
                        }
                    }
                }


                printer.write("================================".getBytes());

                String messageT = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                messageT.length();
                String messageTQ = app.getQuantityFormat().format(hold.getTotalQuantity());

                // The label is followed by a single space and the total quantity; the row is not
                // right-aligned.
                String message = messageT + repeat(" ", 1) + messageTQ;
                printer.printLine(message);

                // Three 32-space rows add blank padding after the total, before finish.
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());
                printer.write(repeat(" ", 32).getBytes());

                printer.finish();
            } catch (Exception ex) {
                // String.valueOf turns a null exception message into the text "null" before
                // logging.
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }
            // Reached after a caught exception as well, because the catch swallows any Exception,
            // so the connection is closed on both paths.
            printer.disconnect();
            printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }


    /**
     * Returns str repeated count times; a zero or negative count gives an empty string because the
     * loop never runs.
     */
    public String repeat (String str, int count) {
        StringBuilder result = new StringBuilder();
        for (int i=1; i <= count; i++) {
            result.append(str);
        }
        return result.toString();
    }

    public User getStaff() {
        return staff;
    }

    public void setStaff(final User staff) {
        this.staff = staff;
    }
}
