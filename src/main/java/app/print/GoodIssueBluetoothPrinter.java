/*
 * Prints a good issue receipt in 32 columns over the shared BluetoothConnection. printGoodIssue
 * connects, builds the whole receipt in one StringBuilder with a newline after each row, writes it
 * as bytes in a single call, adds a four-line feed from PrinterCommands, then disconnects. When
 * connect returns false, nothing is built or sent. Any exception is logged and the catch block
 * closes the connection, so disconnect runs on both the success and failure paths.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

public class GoodIssueBluetoothPrinter {
    private iReapApplication application;
    private GoodIssue goodIssue;
    private Context context;


    public GoodIssueBluetoothPrinter(Context context, GoodIssue goodIssue, iReapApplication application) {
        this.goodIssue = goodIssue;
        this.application = application;
        this.context = context;
    }

    public void printGoodIssue() {
        try {
            if (BluetoothConnection.connect(context, application)) {
                StringBuilder sb = new StringBuilder();

                // header
                String title = "* * * " + this.application.getResources().getString(R.string.text_printissue_name) + " * * *";
                // Centers the title in 32 columns: an 18-character title gets (32 - 18) / 2 = 7
                // spaces. A title of 32 or more characters gets none.
                int fill = (32 - title.length()) / 2;
                String header = repeatChars(" ", fill) + title;
                sb.append(header);
                sb.append("\n");

                // Blank line between the title and the store name.
                sb.append("\n");
                sb.append(this.application.getStoreName());
                sb.append("\n");
                sb.append("================================");
                sb.append("\n");

                sb.append(this.application.getResources().getString(R.string.text_printissue_date) + " : " + this.application.getDateFormat().format(goodIssue.getDocDate()));
                sb.append("\n");
                // Two fewer spaces than the date label's length, so "No" plus padding matches the
                // label's width and the colons align.
                String padDocNum = repeatChars(" ", this.application.getResources().getString(R.string.text_printissue_date).length() - 2);
                sb.append("No");
                sb.append(padDocNum);
                sb.append(" : ");
                sb.append(goodIssue.getDocNum());
                sb.append("\n");

                if (goodIssue.getPartner() != null) {
                    sb.append(this.application.getResources().getString(R.string.text_receipt_supplier));
                    sb.append(": ");
                    sb.append(goodIssue.getPartner().getName());
                    sb.append("\n");

                    // Address parts print only when getPrintCustomerAddress() is true. Null or
                    // empty parts are skipped.
                    if (this.application.getPrintCustomerAddress()) {
                        if (goodIssue.getPartner().getAddress() != null && ! goodIssue.getPartner().getAddress().isEmpty()) {
                            sb.append(goodIssue.getPartner().getAddress());
                            sb.append("\n");
                        }

                        if (goodIssue.getPartner().getCity() != null && ! goodIssue.getPartner().getCity().isEmpty()) {
                            sb.append(goodIssue.getPartner().getCity());
                            sb.append("\n");
                        }

                        if (goodIssue.getPartner().getState() != null && ! goodIssue.getPartner().getState().isEmpty()) {
                            sb.append(goodIssue.getPartner().getState());
                            sb.append("\n");
                        }

                        if (goodIssue.getPartner().getCountry() != null && ! goodIssue.getPartner().getCountry().isEmpty()) {
                            sb.append(goodIssue.getPartner().getCountry());
                            sb.append("\n");
                        }

                        if (goodIssue.getPartner().getPostal() != null && ! goodIssue.getPartner().getPostal().isEmpty()) {
                            sb.append(goodIssue.getPartner().getPostal());
                            sb.append("\n");
                        }
                    }
                }

                sb.append("================================");
                sb.append("\n");

                // lines
                for(GoodIssue.Line line : goodIssue.getLines()) {
                    String uom = "";
                    if (! line.getArticle().getUom().isEmpty()) {
                        uom = " (" + line.getArticle().getUom() + ") ";
                    }
                    uom += application.getQuantityFormat().format(line.getQuantity());
                    int lenItemCode = line.getArticle().getItemCode().length();
                    // Right-aligns unit and quantity at column 32: code "A100" with " (pcs) 5"
                    // leaves 32 - 4 - 8 = 20 spaces. Lengths are counted in characters, so the
                    // alignment assumes one column per character.
                    int fillGap = 32 - lenItemCode - uom.length();
                    String padQty = repeatChars(" ", fillGap);

                    sb.append(line.getArticle().getItemCode());
                    sb.append(padQty);
                    sb.append(uom);
                    sb.append("\n");

                    String text = line.getArticle().getDescription();
                    // Cuts the description into 32-character rows: 70 characters print as 32, 32
                    // and 6. An empty description adds no row.
                    while (text.length() > 0) {
                        String lineText = "";
                        if (text.length() > 32) {
                            lineText = text.substring(0,32);
                            text = text.substring(32);
                        } else {
                            lineText = text;
                            text = "";
                        }

                        sb.append(lineText);
                        sb.append("\n");
                    }

                    if (line.getNote() != null && ! line.getNote().isEmpty()) {
                        sb.append("note : ");
                        sb.append("\n");

                        // Splitting on newline keeps the note's own line breaks. Each piece is
                        // then wrapped at 32 characters, and empty pieces add no row.
                        String allLines[] = line.getNote().split("\n");
                        for(String lastLine : allLines)
                        {
                            String nextLine = "";
                            while(! lastLine.isEmpty()) {
                                if (lastLine.length() > 32) {
                                    nextLine = lastLine.substring(0,32);
                                    lastLine = lastLine.substring(32);
                                } else {
                                    nextLine = lastLine;
                                    lastLine = "";
                                }
                                sb.append(nextLine);
                                sb.append("\n");
                            }
                        }
                    }
                }

                sb.append("================================");
                sb.append("\n");

                // footer
                String totalLabel = this.application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                String totalQty = application.getQuantityFormat().format(goodIssue.getTotalQuantity());

                // Negative when the label and total together exceed 32 characters; repeatChars
                // then adds no padding.
                int fillGap = 32 - totalLabel.length() - totalQty.length();
                String padTotal = repeatChars(" ", fillGap);

                sb.append(totalLabel);
                sb.append(padTotal);
                sb.append(totalQty);
                sb.append("\n");

                // The whole text goes out in one write. getBytes uses the platform default
                // charset, so a character outside ASCII may take more than one byte and widen its
                // row.
                BluetoothConnection.write(sb.toString().getBytes());

                // Sent as a separate write after the receipt text, so the feed lines follow the
                // total row.
                byte[] feedAsBytes = PrinterCommands.feedLines(4);
                BluetoothConnection.write(feedAsBytes);

                BluetoothConnection.disconnect(context);
            }
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null". The exception itself is
            // passed along so that the stack trace is logged.
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
            // Closes the connection here as well, because a failure in connect or write skips the
            // disconnect on the success path.
            BluetoothConnection.disconnect(context);
        }
    }

    /**
     * Returns s repeated n times, or an empty string for n of zero or less, which covers every
     * negative padding width above.
     */
    public String repeatChars(String s, int n) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }
}
