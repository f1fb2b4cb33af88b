/*
 * Builds a 48-column transfer-out receipt as a list of byte arrays and hands it to
 * EposPrinter.print. The document is read from the application once, at construction. The caller's
 * PrintCallback gets onComplete or onFailure through a PrintCallbacks adapter. The data is built
 * in getData when the printer asks for it: each copy becomes a begin command, the GBK-encoded
 * text, an end command and a cut command.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;
import app.ui.AppUtils;
import bluetooth2.EposPrinter;
import bluetooth2.JobDataSupplier;
import bluetooth2.PrintCallbacks;
import escpos.EscPosCommands;

import java.util.ArrayList;
import java.util.List;

public class EposTransferOutPrinter2 {

    private final iReapApplication app;
    private final TransferOut transferOut;
    private PrintCallback listener;

    public EposTransferOutPrinter2(iReapApplication app, PrintCallback callback) {
        // The transfer out is fetched once here, so a later change to the application's current
        // transfer out does not reach this printer.
        this.transferOut = app.getTransferOut();
        this.app=app;
        this.listener =callback;
    }

    /**
     * Returns s repeated n times; for n of zero or below the loop never runs and the result has no
     * characters, which is what the padding callers get when text is wider than the line.
     */
    public String repeat(String s, int n){
        StringBuilder buffer = new StringBuilder();
        for(int i=1;i<=n;i++){
            buffer.append(s);
        }
        return buffer.toString();
    }

    /**
     * copies sets how many full receipts go into one job: with 0 getData returns an empty list,
     * and with 2 it returns eight entries, four per copy.
     */
    public void print(final EposPrinter printer, int copies){

        printer.print(new PrintCallbacks() {
            @Override
            public void onPrinted() {
                listener.onComplete();
            }
            @Override
            public void onFailed() {
                listener.onFailure();

            }
        }, new JobDataSupplier() {
            @Override
            public List<byte[]> getData() {

                List<byte[]> data = new ArrayList<byte[]>();

                for (int j=0; j<copies;j++) {
                    // A fresh buffer per copy, so each copy carries the whole text once instead of
                    // adding to the previous copy's text.
                    StringBuffer buffer = new StringBuffer();

                    try {
                        // keeps the EposException handler reachable
                        if (false) {
                            throw (EposException) null;
                        }
                        // Centers the banner in 48 columns: a 10-character title gives a
                        // 22-character banner and (48 - 22) / 2 = 13 leading spaces. Integer
                        // division drops the odd half column, and a banner wider than 48 gets no
                        // padding.
                        int spads=(48-("* * * "+app.getResources().getString(R.string.transfer_out_print_name)+" * * *").length())/2;
                        buffer.append(repeat(" ", spads)+"* * * "+app.getResources().getString(R.string.transfer_out_print_name)+" * * *");
                        buffer.append("\n");
                        buffer.append("\n");
                        buffer.append(app.getStoreName());
                        buffer.append("\n");
                        buffer.append("================================================");
                        buffer.append("\n");
                        // Pads the date label to the destination label's width so the colons line
                        // up; labels of 4 and 12 characters give 8 spaces, and a longer date label
                        // gives none.
                        int spacesNo = app.getResources().getString(R.string.transfer_out_print_store_dest).length() - app.getResources().getString(R.string.text_printissue_date).length();
                        String spaces = repeat(" ", spacesNo);
                        buffer.append(app.getResources().getString(R.string.text_printissue_date) + spaces + " : " + app.getDateFormat().format(transferOut.getDocDate()));
                        buffer.append("\n");
                        // "No" is padded the same way, to the destination label's width minus its
                        // own 2 characters.
                        spacesNo = app.getResources().getString(R.string.transfer_out_print_store_dest).length() - 2;
                        buffer.append("No" + repeat(" ", spacesNo) + " : " + transferOut.getDocNum());
                        buffer.append("\n");
                        buffer.append(app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + transferOut.getDestinationStore().getName());
                        buffer.append("\n");
                        buffer.append("================================================");
                        buffer.append("\n");

                        for (TransferOutLine line : transferOut.getLines()) {
                            // Item line: the code on the left, then the optional " (uom) " and the
                            // quantity, pushed to the right edge by 48 minus both lengths in
                            // spaces.
                            String text2 = (!line.getArticle().getUom().isEmpty()) ? " (" + line.getArticle().getUom() + ") " : "";
                            text2 += app.getQuantityFormat().format(line.getQuantity());
                            int spads2 = 48 - line.getArticle().getItemCode().length() - text2.length();
                            String spaces2 = repeat(" ", spads2);
                            buffer.append(line.getArticle().getItemCode() + spaces2 + text2);
                            buffer.append("\n");
                            String tt = line.getArticle().getDescription();
                            // Wraps the description at 48 columns: 100 characters print as lines
                            // of 48, 48 and 4, and a description with no characters prints no
                            // line.
                            while (tt.length() > 0) {
                                String t;
                                int linelength = 48;
                                if (tt.length() > linelength) {
                                    t = tt.substring(0, linelength);
                                    tt = tt.substring(linelength);
                                } else if (tt.length() == linelength) {
                                    t = tt;
                                    tt = "";
                                } else {
                                    t = tt;
                                    tt = "";
                                }
                                buffer.append(t);
                                buffer.append("\n");
                            }
                        }

                        buffer.append("================================================");
                        buffer.append("\n");
                        String tex = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                        String num = app.getQuantityFormat().format(transferOut.getTotalQuantity());
                        // Right-aligns the total quantity so its last character sits in column 48.
                        spads = 48 - num.length() - tex.length();
                        buffer.append(tex + repeat(" ", spads) + num);

                    } catch (EposException e) {
                        e.printStackTrace();
                    }


                    // The order of these four entries is kept for every copy; only the text entry
                    // is encoded by AppUtils.toGbkBytes.
                    data.add(EscPosCommands.begin());
                    data.add(AppUtils.toGbkBytes(buffer.toString()));
                    data.add(EscPosCommands.end());
                    data.add(EscPosCommands.cut(66, 1));
                }
                return data;
            }
        });
    }
}
