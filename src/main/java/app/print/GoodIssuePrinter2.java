/*
 * Prints a goods-issue slip as 32-column text over Bluetooth, through a BluetoothPrinter created
 * in the constructor. print connects and writes a centred title, the store name, the date and
 * document number, and an optional partner block. It then writes each issue line with its item
 * row, description and note, followed by a right-aligned total, and closes the printer.
 * Separators, item rows of 32 characters or fewer, and description chunks of exactly 32 go out
 * through write; the header, notes, total and shorter description pieces use println. After the
 * attempt, whether or not it succeeded, a thread waits five seconds, disconnects and clears the
 * printer field.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

public class GoodIssuePrinter2 {

    private final GoodIssue issue;
    private final iReapApplication app;
    /**
     * Set to null by the release thread after it disconnects.
     */
    private BluetoothPrinter printer;
    private final BluetoothDevice device;

    public GoodIssuePrinter2(BluetoothDevice device, GoodIssue goodIssue, iReapApplication application) {
        this.device = device;
        this.issue = goodIssue;
        this.app = application;
        printer = new BluetoothPrinter();
    }

    public void print() {
        // When this is false nothing is printed and the failure is only logged.
        boolean isConnected = printer.connect(device);
        if (isConnected) {
            try {

                printer.initialize();

                printer.println("");
                // Half of what is left of 32 columns goes before the title: a 20-character title
                // leaves 12, giving 6 spaces. A title over 32 makes the count negative, and repeat
                // then adds none.
                int padding = 32 - ("* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *").length();
                padding = (padding / 2);

                printer.println(repeat(" ", padding) + "* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *");

                printer.println("");

                /**
                 * We show store name and date for the transaction
                 */
                printer.println(app.getStoreName());
                // The separator is exactly 32 characters and is sent through write rather than
                // println.
                printer.write("================================".getBytes());

                printer.println(app.getResources().getString(R.string.text_printissue_date)
                        + " : "
                        + app.getDateFormat().format(issue.getDocDate()));

                // "No" is padded to the date label's length so the colons align; for example, a
                // 4-character label gives two spaces.
                printer.println("No" + repeat(" ", (app.getResources().getString(R.string.text_printissue_date).length() - 2)) + " : "
                        + issue.getDocNum());

                /**
                 * We show partner details in the receipt
                 */
                if (issue.getPartner() != null) {
                    printer.println(app.getResources().getString(R.string.text_receipt_supplier) + ": " + issue.getPartner().getName());
                    if (app.getPrintCustomerAddress()) {

                        if (issue.getPartner().getAddress() != null && !issue.getPartner().getAddress().isEmpty()) {
                            printer.println(issue.getPartner().getAddress());
                        }

                        if (issue.getPartner().getCity() != null && !issue.getPartner().getCity().isEmpty()) {
                            printer.println(issue.getPartner().getCity());
                        }

                        if (issue.getPartner().getState() != null && !issue.getPartner().getState().isEmpty()) {
                            printer.println(issue.getPartner().getState());
                        }

                        if (issue.getPartner().getCountry() != null && !issue.getPartner().getCountry().isEmpty()) {
                            printer.println(issue.getPartner().getCountry());
                        }

                        if (issue.getPartner().getPostal() != null && !issue.getPartner().getPostal().isEmpty()) {
                            printer.println(issue.getPartner().getPostal());
                        }

                    }
                }

                printer.write("================================".getBytes());

                /**
                 * At this point we should print all the items one by one.
                 */
                for (GoodIssue.Line line : issue.getLines()) {
                    String uom = "";
                    if (!line.getArticle().getUom().isEmpty()) {
                        uom = " (" + line.getArticle().getUom() + ") ";
                    }

                    String quantity = uom + app.getQuantityFormat().format(line.getQuantity());

                    // Right-aligns the quantity in 32 columns: code "A12" and " (pcs) 5" give 32 -
                    // 3 - 8 = 21 spaces. A negative count adds no spaces, and the row then exceeds
                    // 32.
                    String space = repeat(" ", (32 - line.getArticle().getItemCode().length() - quantity.length()));

                    String output = line.getArticle().getItemCode() + space + quantity;

                    // a row longer than 32 ends with a line break
                    if (output.length() > 32) {
                        printer.println(output);
                    } else {
                        printer.write(output.getBytes());
                    }

                    String description = line.getArticle().getDescription();
                    // Splits the description into 32-character chunks: 70 characters go out as
                    // write 32, write 32, println 6, while exactly 64 go out as two writes with no
                    // println.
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

                    // Note text starts on its own line, and every wrapped piece uses println, even
                    // one of exactly 32 characters.
                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        printer.println("note : ");

                        // Handle newlines manually, so a \n in the note does not mess up the printed strings
                        // Splitting the note on \n and iterating on each of these
                        for (String orderDesc : line.getNote().split("\n")) {
                            // Also wrapping long lines in each of these
                            while (!orderDesc.isEmpty()) {
                                if (orderDesc.length() > 32) {
                                    String temp = orderDesc.substring(0, 32);
                                    orderDesc = orderDesc.substring(32);
                                    printer.println(temp);
                                } else {
                                    printer.println(orderDesc);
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


                String quantity = app.getQuantityFormat().format(issue.getTotalQuantity());
                // Pads the total to the right edge, with the label on the left, using the same
                // 32-column sum as the item rows.
                String space = repeat(" ", (32 - quantity.length() - totalTitle.length()));
                printer.println(totalTitle + space + quantity);

                printer.println(" ");
                printer.println(" ");

                // Reached only when every write above succeeds; after an exception the close is
                // skipped and only the delayed disconnect runs.
                printer.close();

            } catch (Exception e) {
                // Only the message is logged, without the stack trace.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            }

            // Started on both the success and the exception paths, so print returns while the
            // disconnect waits five seconds on another thread.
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
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Appends text the given number of times; zero or a negative count gives an empty string.
     */
    public String repeat(String text, int length) {
        StringBuffer padding = new StringBuffer();
        for (int i = 1; i <= length; i++) {
            padding.append(text);
        }
        return padding.toString();
    }

}
