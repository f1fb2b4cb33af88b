/*
 * Prints a stock request on an EposPrinter as ESC/POS jobs, 48 characters wide. print passes the
 * printer a result callback that forwards success or failure to the PrintCallback, and a job
 * supplier. For each copy the supplier builds the whole text: a centred title, store, date,
 * document number, each line's code, quantity, wrapped description and note, then the total
 * quantity. Each copy adds reset, GBK-encoded text, feed and cut jobs in that order.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;
import bluetooth2.EposPrinter;
import bluetooth2.JobDataSupplier;
import bluetooth2.PrintCallbacks;
import escpos.EscPosCommands;
import app.ui.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class StockRequestPrinter5 {

    private final iReapApplication app;
    /**
     * Holds the stock request the app returned when this printer was constructed, and that request
     * is the one printed.
     */
    private final StockRequest stockRequest;
    private PrintCallback callback;

    public StockRequestPrinter5(iReapApplication app, PrintCallback callback) {
        this.app = app;
        this.stockRequest = app.getStockRequest();
        this.callback = callback;
    }

    public String repeat(String str, int num) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 1; i <= num; i++) {
            buffer.append(str);
        }
        return buffer.toString();
    }

    /**
     * The job list is built inside getJobs, when the printer asks for it. copies of zero or less
     * yields an empty list.
     */
    public void print(final EposPrinter printer, final int copies) {

        printer.print( new PrintCallbacks() {
            @Override
            public void onSuccess() {
                callback.onComplete();
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        }, new JobDataSupplier() {
            @Override
            public List<byte[]> getJobs() {

                List<byte[]> jobs = new ArrayList<>();

                for (int x = 0; x < copies; x++) {

                    StringBuffer detail = new StringBuffer();
                    try {

                        // Centres the title on 48 columns. A 20-character name makes the framed
                        // title 32 characters, so space is 16 and 8 leading spaces are added.
                        int space = 48 - ("* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *").length();
                        int spaceBefore = space / 2;

                        detail.append(repeat(" ", spaceBefore) + "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *");
                        detail.append("\n");
                        detail.append("\n");

                        detail.append(app.getStoreName());
                        detail.append("\n");
                        detail.append("================================================");
                        detail.append("\n");
                        detail.append(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(stockRequest.getDocDate()));
                        detail.append("\n");

                        // Pads "No" to the length of the date label, so both colons line up. A
                        // 4-character label gives 2 spaces after "No".
                        space = app.getResources().getString(R.string.text_printissue_date).length() - 2;

                        detail.append("No" + repeat(" ", space) + " : " + stockRequest.getDocNum());
                        detail.append("\n");

                        detail.append("================================================");
                        detail.append("\n");

                        for (StockRequest.Line line : stockRequest.getLines()) {

                            String itemQty = " x " + app.getQuantityFormat().format(line.getQuantity());

                            int itemCodeLength = line.getArticle().getItemCode().length();

                            // Puts the item code at the left and " x qty" at the right edge of the
                            // 48-column row. An item code longer than the room left gets no
                            // padding.
                            space = 48 - itemCodeLength - itemQty.length() ;
                            String spaceText = repeat(" ", space);
                            detail.append(line.getArticle().getItemCode() + spaceText + itemQty);

                            detail.append("\n");
                            String desc = line.getArticle().getDescription();
                            // Wraps the description into 48-character rows; an empty description
                            // adds no row.
                            while (desc.length() > 0) {
                                String left = desc;
                                String right = "";
                                if (desc.length() > 48) {
                                    left = desc.substring(0, 48);
                                    right = desc.substring(48);
                                    desc = left;
                                }
                                detail.append(desc);
                                desc = right;

                                detail.append("\n");
                            }

                            if (line.getNote() != null && !line.getNote().isEmpty()) {
                                detail.append("note : ");
                                detail.append("\n");
                                String[] lines = line.getNote().split("\n");
                                for (String noteLine : lines) {
                                    // Each note line wraps at 48 characters, and empty lines from
                                    // consecutive newlines print nothing.
                                    while (!noteLine.isEmpty()) {
                                        String left = noteLine;
                                        String right = "";
                                        if (noteLine.length() > 48) {
                                            left = noteLine.substring(0, 48);
                                            right = noteLine.substring(48);
                                            noteLine = left;
                                        }
                                        detail.append(noteLine);
                                        noteLine = right;
                                        detail.append("\n");
                                    }
                                }
                            }

                        }

                        detail.append("================================================");
                        detail.append("\n");

                        String title = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                        String item = app.getQuantityFormat().format(stockRequest.getTotalQuantity());
                        // Right-aligns the total quantity to column 48. This last text row has no
                        // trailing newline; the feed job follows it.
                        int length = 48 - item.length() - title.length();
                        String spaceText = repeat(" ", length);
                        detail.append(title + spaceText + item);

                    } catch (EposException e) {
                        // After an EposException the partial text is still encoded and queued with
                        // its reset, feed and cut jobs.
                        e.printStackTrace();
                    }

                    jobs.add(EscPosCommands.reset());
                    // Converts the text through AppUtils.toGbkBytes before queuing, so the printer
                    // receives bytes rather than the Java string.
                    jobs.add(AppUtils.toGbkBytes(detail.toString()));
                    jobs.add(EscPosCommands.feed());
                    jobs.add(EscPosCommands.cut(66, 1));

                }

                return jobs;

            }
        });

    }

}
