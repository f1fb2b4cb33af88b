/*
 * Builds a whole goods receipt as one 32-column text block and sends it through the static
 * BluetoothConnection helper in a fixed order: connect, write the text, feed four lines,
 * disconnect. printGoodReceiptBluetooth assembles the block from top to bottom. It starts with a
 * centred title, the store name, the date and document number and an optional supplier block. Then
 * comes one wrapped group per receipt line, and last a right-aligned total quantity. All padding
 * comes from repeatString, so a field wider than its column runs past 32 characters instead of
 * failing. The same Context is passed to both connect and disconnect.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

public class GoodReceiptBluetoothPrinter {
    private Context context;
    private GoodReceipt receipt;
    private iReapApplication app;

    public GoodReceiptBluetoothPrinter(Context context, GoodReceipt receipt, iReapApplication app) {
        this.receipt = receipt;
        this.app = app;
        this.context = context;
    }

    public void printGoodReceiptBluetooth() {

        try {
            // Printing happens only when connect returns true; on false the method returns without
            // logging anything.
            if (BluetoothConnection.connect(context, app)) {
                StringBuilder message = new StringBuilder();

                // print header
                String header = "* * * ";
                header += String.valueOf(app.getResources().getString(R.string.text_printgoodreceipt_name));
                header += " * * *";
                // Centring uses integer division of the spare width. A 12-character title makes a
                // 24-character header, which gets (32 − 24) / 2 = 4 leading spaces. A header
                // longer than 32 gives a negative count, so no padding is added.
                int paddingLeft = (32 - header.length()) / 2;
                String padding = repeatString(" ", paddingLeft);
                message.append(padding);
                // The title is appended again piece by piece rather than from header, so this text
                // must stay identical to header for the padding above to centre it.
                message.append("* * * ");
                message.append(app.getResources().getString(R.string.text_printgoodreceipt_name));
                message.append(" * * *");
                message.append("\n");
                message.append("\n");
                message.append(app.getStoreName());
                message.append("\n");
                message.append("================================");
                message.append("\n");

                // print receipt:# & date:
                message.append(app.getResources().getString(R.string.text_printissue_date));
                message.append(" : ");
                message.append(app.getDateFormat().format(receipt.getDocDate()));
                message.append("\n");

                // Pads "No" to the width of the date label so both colons line up. A 4-character
                // label gives 4 − 2 = 2 spaces, so "No  " is also 4 wide.
                int labelLength = (String.valueOf(app.getResources().getString(R.string.text_printissue_date))).length() - 2;
                padding = repeatString(" ", labelLength);
                message.append("No");
                message.append(padding);
                message.append(" : ");
                message.append(receipt.getDocNum());
                message.append("\n");

                // print supplier
                if (receipt.getPartner() != null) {
                    message.append(app.getResources().getString(R.string.text_receipt_supplier));
                    message.append(": ");
                    message.append(receipt.getPartner().getName());
                    message.append("\n");
                    // print address, city, country
                    if (app.getPrintCustomerAddress()) {
                        if (receipt.getPartner().getAddress() != null && !receipt.getPartner().getAddress().isEmpty()) {
                            message.append(receipt.getPartner().getAddress());
                            message.append("\n");
                        }
                        if (receipt.getPartner().getCity() != null && !receipt.getPartner().getCity().isEmpty()) {
                            message.append(receipt.getPartner().getCity());
                            message.append("\n");
                        }
                        if (receipt.getPartner().getState() != null && !receipt.getPartner().getState().isEmpty()) {
                            message.append(receipt.getPartner().getState());
                            message.append("\n");
                        }
                        if (receipt.getPartner().getCountry() != null && !receipt.getPartner().getCountry().isEmpty()) {
                            message.append(receipt.getPartner().getCountry());
                            message.append("\n");
                        }
                        if (receipt.getPartner().getPostal() != null && !receipt.getPartner().getPostal().isEmpty()) {
                            message.append(receipt.getPartner().getPostal());
                            message.append("\n");
                        }
                    }
                }
                message.append("================================");
                message.append("\n");

                // print details
                for (GoodReceipt.Line line : receipt.getLines()) {
                    String ucode = "";
                    // getUom() must not be null because isEmpty() is called on it directly. An
                    // empty unit drops the bracketed part, so only the formatted quantity is
                    // right-aligned.
                    if (!line.getArticle().getUom().isEmpty()) {
                        ucode = " (" + line.getArticle().getUom() + ") ";
                    }
                    String qty = ucode + app.getQuantityFormat()
                            .format(line.getQuantity());
                    // Right-aligns the quantity. For example, item code "A001" with qty " (PCS) 2"
                    // (8 characters) gives 32 − 4 − 8 = 20 spaces. If code and quantity together
                    // exceed 32, the count is negative, no padding is added and the row overflows.
                    int spaceLength = 32 - line.getArticle()
                            .getItemCode().length() - qty.length();
                    padding = repeatString(" ", spaceLength);
                    message.append(line.getArticle().getItemCode() + padding + qty);
                    message.append("\n");

                    String descr = line.getArticle().getDescription();
                    String tempS = "";
                    // Cuts the description into 32-character rows, so 70 characters become rows of
                    // 32, 32 and 6. The equal-to-32 branch and the shorter branch both add a final
                    // row and end the loop. An empty description adds no row, and a null one
                    // throws.
                    while (descr.length() > 0) {
                        if (descr.length() > 32) {
                            tempS = descr.substring(0, 32);
                            descr = descr.substring(32);
                            message.append(tempS);
                            message.append("\n");
                        } else if (descr.length() == 32) {
                            tempS = descr;
                            descr = "";
                            message.append(tempS);
                            message.append("\n");
                        } else {
                            message.append(descr);
                            message.append("\n");
                            descr = "";
                        }
                    }


                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        message.append("note : ");
                        message.append("\n");

                        // Each line of the note is wrapped separately at 32. A blank note line is
                        // an empty string that the inner loop skips, so it leaves no row on paper.
                        String[] note = line.getNote().split("\n");
                        String tempNoteLine = "";
                        for (String noteLine : note) {
                            tempNoteLine = noteLine;
                            while (!tempNoteLine.isEmpty()) {
                                if (tempNoteLine.length() > 32) {
                                    tempS = tempNoteLine.substring(0, 32);
                                    tempNoteLine = tempNoteLine.substring(32);
                                    message.append(tempS);
                                    message.append("\n");
                                } else {
                                    message.append(tempNoteLine);
                                    message.append("\n");
                                    tempNoteLine = "";
                                }
                            }
                        }
                    }
                }
                message.append("================================");
                message.append("\n");

                // print total
                String total = String.valueOf(
                        app.getResources().getString(R.string.text_receipt_totalquantity)) + ": ";
                String qty = app.getQuantityFormat().format(receipt.getTotalQuantity());

                // The label with its ": " goes on the left and the formatted total on the right,
                // padded to 32 the same way as the item rows.
                int spaceLength = 32 - qty.length() - total.length();
                padding = repeatString(" ", spaceLength);
                message.append(total);
                message.append(padding);
                message.append(qty);
                message.append("\n");


                // Send message
                BluetoothConnection.write(message.toString().getBytes());

                // leave the end line blank
                byte[] command = PrinterCommands.feedLines(4);
                BluetoothConnection.write(command);

                // On success, disconnect follows the feed. The catch block repeats it so that a
                // failure after connecting also releases the connection.
                BluetoothConnection.disconnect(context);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            BluetoothConnection.disconnect(context);
        }
    }

    /**
     * Concatenates s the given number of times. A zero or negative count returns an empty string,
     * and the padding calculations above rely on this.
     */
    public String repeatString(String s, int times) {
        StringBuffer buff = new StringBuffer();
        for (int i = 1; i <= times; i++) {
            buff.append(s);
        }
        return buff.toString();
    }
}
