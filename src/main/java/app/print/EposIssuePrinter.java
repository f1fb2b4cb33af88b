/*
 * Builds a goods-issue document for a 48-column printer and hands it to an EposPrinter as raw byte
 * blocks. The issue is taken from app when the object is created. printIssue registers callbacks
 * that forward completion or failure to the PrintCallback given to the constructor, plus a
 * supplier whose getData lays out the document text. For each requested copy, the supplier emits
 * four blocks in order: an initialize command, the text converted by AppUtils.toGbkBytes, a cut
 * command and a final control command. The header, partner block, item lines and total are all
 * padded or wrapped to 48 columns.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import app.ui.AppUtils;
import bluetooth2.EposPrinter;
import bluetooth2.JobDataSupplier;
import bluetooth2.PrintCallbacks;
import escpos.EscPosCommands;

import java.util.ArrayList;
import java.util.List;

public class EposIssuePrinter {
    private final GoodIssue goodIssue;

    private final iReapApplication app;

    /**
     * Receives onComplete or onFailure from the callbacks registered in printIssue, so it must not
     * be null when the print finishes.
     */
    private PrintCallback callback;

    public EposIssuePrinter(iReapApplication appParam, PrintCallback callback) {
        // goodIssue is read from app only once, here. If app later switches to another issue
        // object, this instance does not see it.
        this.goodIssue = appParam.getGoodIssue();
        this.app = appParam;
        this.callback = callback;
    }

    /**
     * Returns ulang repeated count times. A count of zero or less gives an empty string, so
     * negative paddings add nothing.
     */
    public String repeat(String ulang, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            sb.append(ulang);
        }
        return sb.toString();
    }

    /**
     * The document text is built inside getData, so it is laid out each time ep asks for data
     * rather than when printIssue runs. A copies value of zero or less yields an empty block list.
     */
    public void printIssue(EposPrinter ep, int copies) {
        ep.print(new PrintCallbacks() {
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
                List<byte[]> temp = new ArrayList<>();
                // Each copy rebuilds its text in a fresh buffer and adds its own four blocks, so 3
                // copies produce a list of 12 byte arrays.
                for (int i = 0; i < copies; i++) {
                    StringBuffer buffer = new StringBuffer();
                    try {
                        // keeps the checked EposException handler valid for the compiler
                        if (false) {
                            throw (EposException) null;
                        }
                        String text = "* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *";
                        // Centers the title in 48 columns. A 20-character title gives (48 - 20) /
                        // 2 = 14 spaces, and a title longer than 48 gets none.
                        int m = (48 - text.length()) / 2;
                        buffer.append(repeat(" ", m) + text);
                        buffer.append("\n");
                        buffer.append("\n");
                        buffer.append(app.getStoreName());
                        buffer.append("\n");
                        buffer.append("================================================");
                        buffer.append("\n");
                        buffer.append(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(goodIssue.getDocDate()));
                        buffer.append("\n");
                        // Pads "No" to the date label's width so the colons align. For example, a
                        // 4-character label adds 2 spaces.
                        int n = app.getResources().getString(R.string.text_printissue_date).length() - 2;
                        buffer.append("No" + repeat(" ", n) + " : " + goodIssue.getDocNum());
                        buffer.append("\n");
                        if (goodIssue.getPartner() != null) {
                            buffer.append(app.getResources().getString(R.string.text_receipt_supplier) + ": " + goodIssue.getPartner().getName());
                            buffer.append("\n");
                            // The partner address lines depend on the print-customer-address
                            // setting. Each part prints only when it is non-null and non-empty.
                            if (app.getPrintCustomerAddress()) {
                                if (goodIssue.getPartner().getAddress() != null && !goodIssue.getPartner().getAddress().isEmpty()) {
                                    buffer.append(goodIssue.getPartner().getAddress());
                                    buffer.append("\n");
                                }
                                if (goodIssue.getPartner().getCity() != null && !goodIssue.getPartner().getCity().isEmpty()) {
                                    buffer.append(goodIssue.getPartner().getCity());
                                    buffer.append("\n");
                                }
                                if (goodIssue.getPartner().getState() != null && !goodIssue.getPartner().getState().isEmpty()) {
                                    buffer.append(goodIssue.getPartner().getState());
                                    buffer.append("\n");
                                }
                                if (goodIssue.getPartner().getCountry() != null && !goodIssue.getPartner().getCountry().isEmpty()) {
                                    buffer.append(goodIssue.getPartner().getCountry());
                                    buffer.append("\n");
                                }
                                if (goodIssue.getPartner().getPostal() != null && !goodIssue.getPartner().getPostal().isEmpty()) {
                                    buffer.append(goodIssue.getPartner().getPostal());
                                    buffer.append("\n");
                                }
                            }
                        }
                        buffer.append("================================================");
                        buffer.append("\n");
                        for (GoodIssue.Line gi : goodIssue.getLines()) {
                            // The unit is shown in parentheses only when it is non-empty. uom must
                            // not be null here.
                            String strQty = (!gi.getArticle().getUom().isEmpty() ? " (" + gi.getArticle().getUom() + ") " : "") + app.getQuantityFormat().format(gi.getQuantity());
                            // Right-aligns the quantity to column 48. Code "A1" and " (PCS) 5" (8
                            // characters) leave 48 - 2 - 8 = 38 spaces.
                            int numSpaces = (48 - gi.getArticle().getItemCode().length() - strQty.length());
                            String strSpaces = repeat(" ", numSpaces);
                            buffer.append(gi.getArticle().getItemCode() + strSpaces + strQty);
                            buffer.append("\n");

                            String description = gi.getArticle().getDescription();
                            // Every piece of at most 48 characters ends with a newline, including
                            // the last. A 100-character description becomes lines of 48, 48 and 4.
                            while (description.length() > 0) {
                                String more = "";
                                if (description.length() > 48) {
                                    more = description.substring(48);
                                    description = description.substring(0, 48);
                                }
                                buffer.append(description);
                                buffer.append("\n");
                                description = more;
                            }
                            if (gi.getNote() != null && !gi.getNote().isEmpty()) {
                                buffer.append("note : ");
                                buffer.append("\n");
                                // Splitting on newlines keeps the note's own breaks. Each
                                // resulting line is then wrapped at 48 characters, and empty lines
                                // add nothing.
                                for (String note : gi.getNote().split("\n")) {
                                    while (!note.isEmpty()) {
                                        String more = "";
                                        if (note.length() > 48) {
                                            more = note.substring(48);
                                            note = note.substring(0, 48);
                                        }
                                        buffer.append(note);
                                        buffer.append("\n");
                                        note = more;
                                    }
                                }

                            }
                        }
                        buffer.append("================================================");
                        buffer.append("\n");
                        text = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                        String qty = app.getQuantityFormat().format(goodIssue.getTotalQuantity());

                        // Right-aligns the total in 48 columns. A label "Total: " (7) and "15" (2)
                        // leave 39 spaces. No newline is appended after this line.
                        int spaceCount = (48 - qty.length() - text.length());
                        String strSpaces = repeat(" ", spaceCount);
                        buffer.append(text + strSpaces + qty);
                    } catch (EposException e) {
                        e.printStackTrace();
                    }
                    // Per copy, the order is: initialize, text, cut, then the control(66, 1)
                    // block. The text block holds whatever the buffer contains even if formatting
                    // stopped early on an EposException.
                    temp.add(EscPosCommands.initializePrinter());
                    temp.add(AppUtils.toGbkBytes(buffer.toString()));
                    temp.add(EscPosCommands.cutPaper());
                    temp.add(EscPosCommands.control(66, 1));
                }
                return temp;
            }
        });
    }
}
