/*
 * Prints a goods receipt as plain text on a Bluetooth printer, laid out for a 32-character row.
 * The constructor stores the device, receipt and application and creates the printer object.
 * print() connects, initializes, then sends a centered title, the store name, date and document
 * number, an optional supplier block, one block per receipt line with code, quantity, wrapped
 * description and note, and a total quantity row. repeat() builds the padding for centering and
 * alignment. After sending, a background thread disconnects after a delay and clears the printer
 * field.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

public class GoodReceiptPrinter3 {

    private final GoodReceipt receipt;
    private final iReapApplication app;
    /**
     * Not final because the disconnect thread sets it to null after printing.
     */
    private BluetoothPrinter printer;
    private final BluetoothDevice device;

    /**
     * No connection is made here; print() connects to the stored device.
     */
    public GoodReceiptPrinter3(BluetoothDevice device, GoodReceipt receipt, iReapApplication application) {
        this.device = device;
        this.receipt = receipt;
        this.app = application;
        printer = new BluetoothPrinter();
    }

    public void print() {
        // Everything below runs only when connect returns true; otherwise the method only logs.
        boolean isConnected = printer.connect(device);
        if (isConnected) {
            try {

                // Called after the connection succeeds and before any text is sent.
                printer.initialize();

                // The title is the name wrapped in "* * * " and " * * *", which adds 12
                // characters. For a 12-character name, 32 - 24 = 8, halved to 4 leading spaces.
                // Integer division drops an odd space. A title longer than 32 gives a negative
                // count, which repeat turns into no padding.
                int padding = 32 - ("* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *").length();
                padding = (padding / 2);

                printer.println(repeat(" ", padding) + "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *");

                printer.println("");

                /**
                 * We show store name and date for the transaction
                 */
                printer.println(app.getStoreName());
                printer.write("================================".getBytes());

                printer.println(app.getResources().getString(R.string.text_printissue_date)
                        + " : "
                        + app.getDateFormat().format(receipt.getDocDate()));

                // Pads "No" to the length of the date label so both colons line up; with a
                // 4-character label, 2 spaces are added. A label under 2 characters gives a
                // negative count and no padding.
                printer.println("No" + repeat(" ", (app.getResources().getString(R.string.text_printissue_date).length() - 2)) + " : "
                        + receipt.getDocNum());

                /**
                 * We show supplier details in the receipt
                 */
                if (receipt.getPartner() != null) {
                    // The supplier block is skipped when the receipt has no partner.
                    printer.println(app.getResources().getString(R.string.text_receipt_supplier) + ": " + receipt.getPartner().getName());
                    // Address fields print only when the application's address setting is on. Each
                    // field that is non-null and non-empty gets its own row, in the order address,
                    // city, state, country, postal.
                    if (app.getPrintCustomerAddress()) {

                        if (receipt.getPartner().getAddress() != null && !receipt.getPartner().getAddress().isEmpty()) {
                            printer.println(receipt.getPartner().getAddress());
                        }

                        if (receipt.getPartner().getCity() != null && !receipt.getPartner().getCity().isEmpty()) {
                            printer.println(receipt.getPartner().getCity());
                        }

                        if (receipt.getPartner().getState() != null && !receipt.getPartner().getState().isEmpty()) {
                            printer.println(receipt.getPartner().getState());
                        }

                        if (receipt.getPartner().getCountry() != null && !receipt.getPartner().getCountry().isEmpty()) {
                            printer.println(receipt.getPartner().getCountry());
                        }

                        if (receipt.getPartner().getPostal() != null && !receipt.getPartner().getPostal().isEmpty()) {
                            printer.println(receipt.getPartner().getPostal());
                        }

                    }
                }

                printer.write("================================".getBytes());

                /**
                 * At this point we should print all the items one by one.
                 */
                for (GoodReceipt.Line line : receipt.getLines()) {
                    // An empty unit gives no bracket, so the quantity stands alone.
                    String uom = "";
                    if (!line.getArticle().getUom().isEmpty()) {
                        uom = " (" + line.getArticle().getUom() + ") ";
                    }

                    String quantity = uom + app.getQuantityFormat().format(line.getQuantity());

                    // Fills the gap so the item code sits left and the quantity right in a
                    // 32-character row. Example: code "A1" and quantity " (pcs) 5" (8 characters)
                    // give 22 spaces and a row of exactly 32. When code and quantity together
                    // exceed 32, the count is negative and no spaces are added.
                    String space = repeat(" ", (32 - line.getArticle().getItemCode().length() - quantity.length()));

                    String output = line.getArticle().getItemCode() + space + quantity;

                    // a row longer than 32 ends with a line break
                    if (output.length() > 32) {
                        printer.println(output);
                    } else {
                        // A row of 32 or fewer characters is sent without a line break.
                        printer.write(output.getBytes());
                    }

                    // Cuts the description into 32-character chunks sent with write; only a
                    // shorter last piece ends with println. Example: 70 characters go out as 32,
                    // 32, then 6 with a line break, while 64 characters go out as two chunks with
                    // no println. An empty description prints nothing.
                    String description = line.getArticle().getDescription();
                    while (description.length() > 0) {
                        if (description.length() > 32) {
                            String lineDescription = description.substring(0, 32);
                            description = description.substring(32);
                            printer.write(lineDescription.getBytes());
                        } else {
                            if (description.length() == 32) {
                                printer.write(description.getBytes());
                            } else {
                                printer.println(description);
                            }
                            description = "";
                        }
                    }

                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        // The label gets its own row, then each note line is wrapped the same way
                        // as the description.
                        printer.println("note : ");

                        // Handle newlines manually, so a \n in the note does not mess up the printed strings
                        // Splitting the note on \n and iterating on each of these
                        for (String orderDesc : line.getNote().split("\n")) {
                            // Also wrapping long lines in each of these
                            while (!orderDesc.isEmpty()) {
                                if (orderDesc.length() > 32) {
                                    String temp = orderDesc.substring(0, 32);
                                    orderDesc = orderDesc.substring(32);
                                    printer.write(temp.getBytes());
                                } else {
                                    if (orderDesc.length() == 32) {
                                        printer.write(orderDesc.getBytes());
                                    } else {
                                        printer.println(orderDesc);
                                    }
                                    orderDesc = "";
                                }
                            }
                        }
                    }

                }

                printer.write("================================".getBytes());


                /*
                 * Now showing the total quantity.
                 */
                String totalTitle = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";


                // The title sits left and the formatted total right; a combined length over 32
                // gives no spaces. A row of exactly 32 characters is sent with write, anything
                // else with println.
                String quantity = app.getQuantityFormat().format(receipt.getTotalQuantity());
                String space = repeat(" ", (32 - quantity.length() - totalTitle.length()));
                String totalLine = totalTitle + space + quantity;
                if (totalLine.length() == 32) {
                    printer.write(totalLine.getBytes());
                } else {
                    printer.println(totalLine);
                }

                // Two blank rows end the printout.
                printer.println(" ");
                printer.println(" ");

                // close is inside the try, so it is skipped when an earlier step throws.
                printer.close();

            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null", so the log call always
                // gets a string.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // The thread starts after the try/catch, so the delayed disconnect happens whether
            // printing succeeded or threw. print() itself returns without waiting for it, and once
            // the thread runs the printer field is null.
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
            // Nothing is printed on this path and no disconnect thread starts.
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Appends text the given number of times, so a multi-character text repeats whole. A length of
     * zero or less returns an empty string.
     */
    public String repeat(String text, int length) {
        StringBuilder padding = new StringBuilder();
        for (int i = 1; i <= length; i++) {
            padding.append(text);
        }
        return padding.toString();
    }
}
