/*
 * Prints a goods-issue slip on a 32-column Bluetooth printer through a BluetoothPrinter.
 * printIssue connects, initialises the printer, and sends the centred title, store, date, number,
 * optional partner address, item rows with wrapped descriptions and notes, and the total quantity.
 * Rows go out with println, while separators and full-width chunks are sent as raw bytes with
 * write. After a flush, a background thread waits five seconds, disconnects and clears the printer
 * field, which leaves the instance unable to print a second slip.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

public class GoodIssuePrinter9 {
    private final BluetoothDevice device;
    private final GoodIssue issue;
    /**
     * Not final because the disconnect thread sets it to null after use.
     */
    private BluetoothPrinter printer;
    private final iReapApplication app;

    public GoodIssuePrinter9(BluetoothDevice device, GoodIssue issue, iReapApplication app) {
        this.device = device;
        this.issue = issue;
        this.app = app;
        printer = new BluetoothPrinter();
    }

    public void printIssue() {
        // A failed connect only logs an error, and no data is sent.
        if (printer.connect(device)) {
            try {
                printer.initialize();

                String header = "* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *";
                // A 20-character title gets (32 - 20) / 2 = 6 leading spaces. A title wider than
                // 32 gives a negative gap and no padding.
                int gap = (32 - header.length()) / 2;
                printer.println(repeatString(" ", gap) + header);

                printer.println("");
                printer.println(app.getStoreName());

                // The separator is exactly 32 characters and is written as bytes, with no println
                // after it in this code.
                printer.write("================================".getBytes());
                printer.println(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(issue.getDocDate()));
                // Pads "No" to the date label's width so the colons align: a 4-character label
                // gives 2 spaces. A label shorter than 2 characters gives a negative count and no
                // padding.
                String pad = repeatString(" ", app.getResources().getString(R.string.text_printissue_date).length()-2);
                printer.println("No" + pad + " : " + issue.getDocNum());
                if (issue.getPartner() != null) {
                    printer.println(app.getResources().getString(R.string.text_receipt_supplier) + ": " + issue.getPartner().getName());

                    // Partner address lines depend on the getPrintCustomerAddress setting. Each
                    // part is skipped when null or empty.
                    if (app.getPrintCustomerAddress()) {
                        if (issue.getPartner().getAddress() != null && !issue.getPartner().getAddress().isEmpty())
                            printer.println(issue.getPartner().getAddress());
                        if (issue.getPartner().getCity() != null && !issue.getPartner().getCity().isEmpty())
                            printer.println(issue.getPartner().getCity());
                        if (issue.getPartner().getState() != null && !issue.getPartner().getState().isEmpty())
                            printer.println(issue.getPartner().getState());
                        if (issue.getPartner().getCountry() != null && !issue.getPartner().getCountry().isEmpty())
                            printer.println(issue.getPartner().getCountry());
                        if (issue.getPartner().getPostal() != null && !issue.getPartner().getPostal().isEmpty())
                            printer.println(issue.getPartner().getPostal());
                    }
                }
                printer.write("================================".getBytes());
                for (GoodIssue.Line line : issue.getLines()) {
                    // Despite its name, price holds the unit in parentheses when present, followed
                    // by the formatted quantity. The item code is placed to its left.
                    String price = (!line.getArticle().getUom().isEmpty() ? " (" + line.getArticle().getUom() + ") " : "") + app.getQuantityFormat().format(line.getQuantity());
                    // Spaces fill the row to 32 columns: "A100" and " (pcs) 5" leave 20. If they
                    // are together wider than 32, no spaces are added.
                    String space = repeatString(" ", 32 - line.getArticle().getItemCode().length() - price.length());
                    printer.println(line.getArticle().getItemCode() + space + price);

                    String text = line.getArticle().getDescription();
                    // Chunks longer than the remaining text's last piece are written with write,
                    // and only a final piece shorter than 32 uses println. Example: 70 characters
                    // go out as write 32, write 32, println 6. 64 characters go out as two writes
                    // and no println.
                    while (text.length() > 0) {
                        String desc;
                        if (text.length() > 32) {
                            desc = text.substring(0, 32);
                            text = text.substring(32);
                            printer.write(desc.getBytes());
                        } else {
                            if (text.length() == 32) {
                                printer.write(text.getBytes());
                            } else {
                                printer.println(text);
                            }
                            text = "";
                        }
                    }
                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        printer.println("note : ");
                        String[] noteLines = line.getNote().split("\n");
                        // Each note line is wrapped at 32 characters and every piece is printed
                        // with println. Blank note lines print nothing.
                        for (String noteLine : noteLines) {
                            String note = noteLine;
                            while (!note.isEmpty()) {
                                if (note.length() > 32) {
                                    text = note.substring(0, 32);
                                    note = note.substring(32);
                                } else {
                                    text = note;
                                    note = "";
                                }
                                printer.println(text);
                            }
                        }
                    }
                }

                printer.write("================================".getBytes());
                String total = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String totQty = app.getQuantityFormat().format(issue.getTotalQuantity());
                // Right-aligns the total quantity. The spaces equal 32 minus the label and number
                // lengths.
                String totalSpace = repeatString(" ", 32 -totQty.length() - total.length());
                printer.println(total + totalSpace + totQty);

                // Five 32-character runs of spaces are written after the total.
                printer.write(repeatString(" ", 32).getBytes());
                printer.write(repeatString(" ", 32).getBytes());
                printer.write(repeatString(" ", 32).getBytes());
                printer.write(repeatString(" ", 32).getBytes());
                printer.write(repeatString(" ", 32).getBytes());

                // flush runs before the disconnect thread starts. On failure the flush is skipped,
                // but the thread is still started below.
                printer.flush();
            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // give the printer time to finish before disconnecting
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An interrupted sleep is printed and the disconnect follows straight
                        // away.
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.disconnect();
                    // After this the instance cannot print again, because printIssue calls connect
                    // on this field.
                    printer = null;
                }
            }).start();
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Appends text count times, returning an empty string when count is zero or negative.
     */
    public String repeatString(String text, int count) {
        StringBuilder temp = new StringBuilder();
        for(int i=1; i<=count; i++) temp.append(text);
        return temp.toString();
    }
}
