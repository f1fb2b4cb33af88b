/*
 * Prints a held order to a Bluetooth printer on a 32-column layout. The header has the store name,
 * the current date and time, the hold's document number and, optionally, the staff name. Each hold
 * line then gets its optional item code, a wrapped description, the quantity with unit and an
 * optional wrapped note, followed by the hold's total quantity. The caller may call setStaff
 * before printOrder. printOrder connects, writes everything, then closes the printer and sets the
 * field to null.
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

import bluetooth.BluetoothPrinter;

public class HoldOrderPrinter2 {

    private final BluetoothDevice device;
    private final Hold hold;
    private final iReapApplication app;
    /**
     * Optional. The staff line is left out when this is null or when getPrintUserLogin is false.
     */
    private User staff;
    private final DecimalFormat quantityFormat = new DecimalFormat("##.##");
    private BluetoothPrinter printer;

    public HoldOrderPrinter2(BluetoothDevice device, Hold hold, iReapApplication app){

        this.device = device;
        this.hold = hold;
        this.app = app;

        this.printer = new BluetoothPrinter();
    }

    public void printOrder() {

        // Printing happens only after a successful connect. Otherwise only an error is logged, and
        // the printer is neither closed nor cleared.
        if (printer.connect(device)) {

            // Any exception while writing is logged by its message alone, and the close below
            // still runs.
            try {


                printer.reset();

                printer.printLine(app.getStoreName());
                printer.printBytes("================================".getBytes());
                // The date is the moment of printing, not a date taken from the hold.
                printer.printLine(app.getResources().getString(R.string.text_printorder_date) + ": " + app.getDateTimeFormat().format(new Date()));
                printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + hold.getDocNum());

                if (app.getPrintUserLogin() && getStaff()!=null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_staff) + ": " + getStaff().getFullName());
                }

                printer.printBytes("================================".getBytes());

                for (Hold.Line line : hold.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }

                    String itemDescription = line.getArticle().getDescription();

                    // Cuts the description into 32-character pieces. Full pieces go out with
                    // printBytes, and a shorter last piece with printLine. Example: 70 characters
                    // give 32, 32 and 6, while 64 characters give 32 through the first branch and
                    // 32 through the equal branch. An empty description prints nothing.
                    while (itemDescription.length() > 0) {

                        if (itemDescription.length() > 32) {
                            String sub32 = itemDescription.substring(0, 32);
                            itemDescription = itemDescription.substring(32);
                            printer.printBytes(sub32.getBytes());
                        } else if (itemDescription.length() == 32) {
                            printer.printBytes(itemDescription.getBytes());
                            itemDescription = "";
                        } else {
                            printer.printLine(itemDescription);
                            itemDescription = "";
                        }
                    }

                    String qty = app.getResources().getString(R.string.text_printorder_qty) +": " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    printer.printLine(qty);

                    // The note gets a "*) " prefix, is split at newlines, and each part is cut
                    // into 32-character pieces, all sent with printLine. An empty part between two
                    // newlines prints nothing. Example: a 40-character note becomes 43 characters,
                    // printed as 32 then 11.
                    if (app.getPrintNote() && line.getNote()!=null && !line.getNote().isEmpty()) {
                        //Print note

                        String itemNote = "*) " + line.getNote();

                        String[] pieces = itemNote.split("\n");
                        for (String s : pieces) {
                            while (!s.isEmpty()) {
                                if (s.length() > 32) {
                                    String sub32 = s.substring(0, 32);
                                    s = s.substring(32);
                                    printer.printLine(sub32);
                                } else {
                                    printer.printLine(s);
                                    s = "";
                                }
                            }
                        }
                    }
                }

                printer.printBytes("================================".getBytes());

                String totalQuantity = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                totalQuantity.length();
                // The total comes from the hold itself, not from summing the printed line
                // quantities.
                String receiptTotalQuantity = app.getQuantityFormat().format(hold.getTotalQuantity());
                String spaces = repeat(" ", 1);

                String lineTotalQuantity = totalQuantity + spaces + receiptTotalQuantity;
                printer.printLine(lineTotalQuantity);

                printer.printLine("");
                printer.finish();

            } catch (Exception ex) {

                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }

            // Because the field is nulled here, printOrder can run only once per instance.
            printer.close();
            printer = null;

        } else {

            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates value the given number of times. Zero or a negative count returns an empty
     * string.
     */
    public String repeat(String value, int times) {

        StringBuilder builder = new StringBuilder();

        for (int i = 1; i <= times; i++) {

            builder.append(value);
        }

        return builder.toString();
    }

    public User getStaff() {
        return staff;
    }

    public void setStaff(User staff) {
        this.staff = staff;
    }
}
