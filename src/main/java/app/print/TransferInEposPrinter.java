/*
 * Builds a transfer-in slip as 48-column text and hands it to an EposPrinter as a print job. The
 * job's completion or failure is forwarded to the PrintCallback given at construction. The
 * transfer is read from the application when this object is created. print passes the printer two
 * anonymous objects: one relays the outcome, and the other supplies the job data, rebuilt for each
 * copy whenever getData is called. Each copy becomes an init command, the encoded text, a feed and
 * a cut.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import bluetooth2.EposPrinter;
import bluetooth2.JobDataSupplier;
import bluetooth2.PrintCallbacks;
import escpos.EscPosCommands;
import app.ui.AppUtils;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

import java.util.ArrayList;
import java.util.List;

public class TransferInEposPrinter {

    private final iReapApplication app;
    private final TransferIn transferIn;
    private PrintCallback callback;

    public TransferInEposPrinter(iReapApplication app, PrintCallback callback) {
        // Only this reference is kept, so if the application later swaps in another transfer-in,
        // this object keeps printing the one it read here.
        this.transferIn = app.getTransferIn();
        this.app = app;
        this.callback = callback;
    }

    /**
     * Returns s repeated count times. A zero or negative count yields an empty string, so a
     * negative padding width prints nothing.
     */
    public String repeat(String s, int count) {
        StringBuilder buffer = new StringBuilder();
        int start = 1;

        while (start <= count) {
            buffer.append(s);
            ++start;
        }

        return buffer.toString();
    }

    public void print(EposPrinter epose, final int copies) {
        epose.print(new PrintCallbacks() {

            @Override
            public void onComplete() {
                callback.onComplete();
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        }, new JobDataSupplier() {
            @Override
            public List<byte[]> getData() {
                List<byte[]> data = new ArrayList<>();
                // Text is rebuilt from scratch for each copy. With copies = 2 the list holds 8
                // entries; with 0 it is empty.
                for (int i = 0; i < copies; i++) {
                    StringBuffer buffer = new StringBuffer();

                    try {
                        // never taken; lets the EposException handler below compile
                        if (false) {
                            throw (EposException) null;
                        }
                        String title = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
                        // Centres the title on a 48-column line: a 28-character title gives (48 -
                        // 28) / 2 = 10 spaces.
                        int padLen = (48 - title.length()) / 2;
                        String padding = repeat(" ", padLen);
                        buffer.append(padding + title);
                        buffer.append("\n");
                        buffer.append("\n");
                        buffer.append(app.getStoreName());
                        buffer.append("\n");
                        buffer.append("================================================");
                        buffer.append("\n");
                        // Pads the date label and "No" to the width of the source-store label so
                        // the three " : " separators align. A date label longer than that label
                        // gets no padding.
                        padLen = app.getResources().getString(R.string.transfer_in_print_store_source).length() - app.getResources().getString(R.string.text_printissue_date).length();
                        padding = repeat(" ", padLen);
                        String date = app.getDateFormat().format(transferIn.getDocDate());
                        buffer.append(app.getResources().getString(R.string.text_printissue_date) + padding + " : " + date);
                        buffer.append("\n");
                        padLen = app.getResources().getString(R.string.transfer_in_print_store_source).length() - 2;
                        padding = repeat(" ", padLen);
                        buffer.append("No" + padding + " : " + transferIn.getDocNum());
                        buffer.append("\n");
                        buffer.append(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + transferIn.getSourceStore().getName());
                        buffer.append("\n");
                        buffer.append("================================================");
                        buffer.append("\n");

                        for (TransferInLine line : transferIn.getLines()) {
                            String uom;
                            if (line.getArticle().getUom().isEmpty()) uom = "";
                            else uom = " (" + line.getArticle().getUom() + ") ";
                            uom = uom + app.getQuantityFormat().format(line.getQuantity());
                            int qtyLen = uom.length();

                            // Puts the item code on the left and right-aligns the optional
                            // bracketed unit plus quantity to column 48. For example, "A1" and "
                            // (PCS) 5" leave 38 spaces.
                            padLen = 48 - line.getArticle().getItemCode().length() - qtyLen;
                            padding = repeat(" ", padLen);
                            buffer.append(line.getArticle().getItemCode() + padding + uom);
                            buffer.append("\n");

                            String desc = line.getArticle().getDescription();
                            String piece = "";

                            // Wraps the description into 48-character pieces, each followed by a
                            // newline; an empty description adds no line.
                            while (desc.length() > 0) {
                                if (desc.length() > 48) {
                                    piece = desc.substring(0, 48);
                                    desc = desc.substring(48);
                                } else {
                                    piece = desc;
                                    desc = "";
                                }

                                buffer.append(piece);
                                buffer.append("\n");
                            }
                        }

                        buffer.append("================================================");
                        buffer.append("\n");
                        String rQTY = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                        String total = app.getQuantityFormat().format(transferIn.getTotalQuantity());
                        padLen = 48 - total.length() - rQTY.length();
                        padding = repeat(" ", padLen);
                        // The total row has no trailing newline; the feed command is appended
                        // right after this text.
                        buffer.append(rQTY + padding + total);
                    } catch (EposException e) {
                        e.printStackTrace();
                    }

                    // Per-copy order: initialise, text, feed, then cut, so every copy ends with
                    // its own cut command.
                    data.add(EscPosCommands.init());
                    data.add(AppUtils.toGbkBytes(buffer.toString()));
                    data.add(EscPosCommands.feed());
                    data.add(EscPosCommands.cut(66, 1));
                }

                return data;
            }
        });
    }


}
