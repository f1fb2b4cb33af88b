/*
 * Prints a good issue as a 48-column text slip on a Bluetooth printer: a centred title, the store
 * name, the date and number, the partner block, then one block per issue line, and finally the
 * total quantity. printGoodIssue connects, writes each part in order and flushes. A background
 * thread then waits five seconds before it disconnects and clears the printer field. An exception
 * while writing is only logged, and the delayed disconnect still runs. repeatChars builds all the
 * padding.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;
import bluetooth.BluetoothPrinter;

public class GoodIssueTextPrinter2 {
    private final BluetoothDevice device;
    private final iReapApplication application;
    private final GoodIssue goodIssue;
    /**
     * Not final because the disconnect thread sets it to null.
     */
    private BluetoothPrinter printer;

    public GoodIssueTextPrinter2(BluetoothDevice device, GoodIssue goodIssue, iReapApplication application) {
        this.device = device;
        this.goodIssue = goodIssue;
        this.application = application;
        this.printer = new BluetoothPrinter();
    }

    public void printGoodIssue() {
        // When connect fails nothing is printed and the failure is only logged.
        if (printer.connect(device)) {
            try {
                printer.initialize();

                // header
                String title = "* * * " + this.application.getResources().getString(R.string.text_printissue_name) + " * * *";
                // Centres the title, e.g. a 20-character title gives (48 - 20) / 2 = 14 leading
                // spaces. A title longer than 48 gives a negative fill, so it prints unpadded.
                int fill = (48 - title.length()) / 2;
                String header = repeatChars(" ", fill) + title;
                printer.printLine(header);

                printer.printLine("");
                printer.printLine(this.application.getStoreName());
                // Full-width 48-character rows go through write rather than printLine, as the
                // description loop also does for 48-character pieces.
                printer.write("================================================".getBytes());

                printer.printLine(this.application.getResources().getString(R.string.text_printissue_date) + " : " + this.application.getDateFormat().format(goodIssue.getDocDate()));
                // Pads "No" so that its colon lines up with the date label's: the label length
                // minus the two letters of "No". For example, a 4-letter label gives 2 spaces.
                String padDocNum = repeatChars(" ", this.application.getResources().getString(R.string.text_printissue_date).length() - 2);
                printer.printLine("No" + padDocNum + " : " + goodIssue.getDocNum());

                // Partner address parts print only when getPrintCustomerAddress() is true, and each
                // null or empty part is skipped.
                if (goodIssue.getPartner() != null) {
                    // The name prints whenever a partner is set, whatever the address setting.
                    printer.printLine(this.application.getResources().getString(R.string.text_receipt_supplier) + ": " + goodIssue.getPartner().getName());

                    if (this.application.getPrintCustomerAddress()) {
                        if (goodIssue.getPartner().getAddress() != null && ! goodIssue.getPartner().getAddress().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getAddress());
                        }

                        if (goodIssue.getPartner().getCity() != null && ! goodIssue.getPartner().getCity().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getCity());
                        }

                        if (goodIssue.getPartner().getState() != null && ! goodIssue.getPartner().getState().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getState());
                        }

                        if (goodIssue.getPartner().getCountry() != null && ! goodIssue.getPartner().getCountry().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getCountry());
                        }

                        if (goodIssue.getPartner().getPostal() != null && ! goodIssue.getPartner().getPostal().isEmpty()) {
                            printer.printLine(goodIssue.getPartner().getPostal());
                        }
                    }
                }

                printer.write("================================================".getBytes());

                // lines
                for(GoodIssue.Line line : goodIssue.getLines()) {
                    String uom = "";
                    // An empty unit leaves out the bracketed part, so the right-hand column holds
                    // only the quantity.
                    if (! line.getArticle().getUom().isEmpty()) {
                        uom = " (" + line.getArticle().getUom() + ") ";
                    }
                    // The quantity follows the unit, e.g. " (PCS) " + "5" gives " (PCS) 5".
                    uom += application.getQuantityFormat().format(line.getQuantity());
                    int lenItemCode = line.getArticle().getItemCode().length();
                    // Right-aligns the quantity: code "A100" (4 characters) and " (PCS) 5" (8
                    // characters) leave 36 spaces, which makes 48 in all. If the two exceed 48,
                    // the fill is negative, no padding is added and the row runs past 48.
                    int fillGap = 48 - lenItemCode - uom.length();
                    String padQty = repeatChars(" ", fillGap);
                    printer.printLine(line.getArticle().getItemCode() + padQty + uom);

                    String text = line.getArticle().getDescription();
                    // Cuts the description into 48-character pieces, e.g. 100 characters give 48
                    // and 48 through write, then 4 through printLine. A tail of exactly 48 also
                    // goes through write. An empty description prints nothing.
                    while (text.length() > 0) {
                        if (text.length() > 48) {
                            String lineText = text.substring(0,48);
                            text = text.substring(48);
                            printer.write(lineText.getBytes());
                        } else {
                            if (text.length() == 48) {
                                printer.write(text.getBytes());
                            } else {
                                printer.printLine(text);
                            }
                            text = "";
                        }
                    }

                    if (line.getNote() != null && ! line.getNote().isEmpty()) {
                        printer.printLine("note : ");

                        // Each note line is wrapped at 48 characters, and every piece goes through
                        // printLine. An empty line, such as one between two line breaks, prints
                        // nothing.
                        String allLines[] = line.getNote().split("\n");
                        for(String lastLine : allLines)
                        {
                            String nextLine = "";
                            while(! lastLine.isEmpty()) {
                                if (lastLine.length() > 48) {
                                    nextLine = lastLine.substring(0,48);
                                    lastLine = lastLine.substring(48);
                                } else {
                                    nextLine = lastLine;
                                    lastLine = "";
                                }
                                printer.printLine(nextLine);
                            }
                        }
                    }
                }

                printer.write("================================================".getBytes());

                // footer
                String totalLabel = this.application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String totalQty = application.getQuantityFormat().format(goodIssue.getTotalQuantity());

                // The total is right-aligned the same way as the item quantities.
                int fillGap = 48 - totalLabel.length() - totalQty.length();
                String padTotal = repeatChars(" ", fillGap);
                printer.printLine(totalLabel + padTotal + totalQty);

                // Five blank full-width rows follow the total, before flush sends the output.
                printer.write(repeatChars(" ", 48).getBytes());
                printer.write(repeatChars(" ", 48).getBytes());
                printer.write(repeatChars(" ", 48).getBytes());
                printer.write(repeatChars(" ", 48).getBytes());
                printer.write(repeatChars(" ", 48).getBytes());

                printer.flush();
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null".
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // The disconnect waits on its own thread so that printGoodIssue returns at once. The
            // thread runs whether or not writing failed.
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
     * Returns an empty string for n of zero or less, so negative fills add no padding.
     */
    public String repeatChars(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
