/*
 * Builds the ESC/POS byte job for a sales-order receipt laid out on 48-character lines and hands
 * it to an EposPrinter. The order is taken from the application's pending sales order when the
 * object is constructed. The salesman, price visibility and logo path are set afterwards through
 * setters and are read only when the job data is requested. printReceipt passes two anonymous
 * objects: one forwards completion or failure to the PrintCallback listener. The other builds, for
 * each copy, an init command, an optional logo bitmap, the receipt text encoded as GBK bytes, a
 * cut and a buzzer command.
 */
package app.print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import app.ui.AppUtils;
import bluetooth2.EposPrinter;
import bluetooth2.JobDataSupplier;
import bluetooth2.PrintCallbacks;
import escpos.EscPosCommands;
import escpos.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReceiptPrinter13 {

    /**
     * Source of store settings, print flags, date and number formats and string resources
     * consulted while the receipt text is built.
     */
    private iReapApplication app;
    /**
     * Captured once in the constructor; if the application's pending order changes later, this
     * object still prints the order it saw at construction.
     */
    private SalesOrder order;

    /**
     * Optional; when null the salesman line is left out even if user-login printing is enabled.
     */
    private User salesman;
    /**
     * When false, unit price, line amount, discount, per-item tax and every money total are
     * omitted, leaving only quantities and the total quantity.
     */
    private boolean showPrices;

    /**
     * Read only when the logo setting is on, and then it must be non-null, because equals is
     * called on it before any file check.
     */
    private String logoPath;

    /**
     * Receives the outcome that the printer reports through the PrintCallbacks passed in
     * printReceipt.
     */
    private PrintCallback listener;

    /**
     * Salesman, price visibility and logo path are not set here; call the setters before the
     * printer asks for job data.
     */
    public ReceiptPrinter13(iReapApplication app, PrintCallback listener){
        this.order = app.getPendingSalesOrder();
        this.app = app;
        this.listener = listener;
    }

    /**
     * Concatenates str count times; a zero or negative count gives an empty string, which the
     * padding code below relies on when text already fills or overflows the line.
     */
    public String repeat(String str, int count) {
        StringBuilder sb = new StringBuilder();
        for(int i=1;i<=count;i++){
            sb.append(str);
        }
        return sb.toString();
    }

    public User getSalesman() {
        return salesman;
    }

    public boolean isShowPrices() {
        return showPrices;
    }

    /**
     * Every copy is rendered from scratch inside getJobData, so the transaction time and all
     * settings are read again for each copy; a copies value of zero or less yields an empty job
     * list.
     */
    public void printReceipt(final EposPrinter printer, final int copies) {
        printer.print(new PrintCallbacks() {
            @Override
            public void onComplete() {
                listener.onComplete();
            }

            @Override
            public void onFailure() {
                listener.onFailure();
            }
        }, new JobDataSupplier() {
            @Override
            public List<byte[]> getJobData() {
                List<byte[]> result = new ArrayList<>();

                // Each copy adds its own init, optional logo, text, cut and buzzer entries to the
                // list, in that order.
                for( int tmp=0; tmp<copies; tmp++){
                    // Line width in characters; several literals below repeat the same 48 instead
                    // of using this variable.
                    int limit = 48;
                    StringBuffer sb = new StringBuffer();
                    try {
                        sb.append("\n");
                        sb.append(app.getResources().getString(R.string.text_receipt_order));

                        sb.append("\n");

                        sb.append("\n");
                        sb.append(app.getStoreName());
                        sb.append("\n");

                        // Each address part gets its own line only when it is neither null nor
                        // empty, so missing parts leave no blank lines.
                        if (app.getPrintStoreAddress()) {
                            if (!(app.getStoreStreet() == null || "".equals(app.getStoreStreet()))) {
                                sb.append(app.getStoreStreet());
                                sb.append("\n");
                            }
                            if (!(app.getStoreCity() == null || "".equals(app.getStoreCity()))) {
                                sb.append(app.getStoreCity());
                                sb.append("\n");
                            }
                            if (!(app.getStoreState() == null || "".equals(app.getStoreState()))) {
                                sb.append(app.getStoreState());
                                sb.append("\n");
                            }
                            if (!(app.getStoreCountry() == null || "".equals(app.getStoreCountry()))) {
                                sb.append(app.getStoreCountry());
                                sb.append("\n");
                            }
                            if (!(app.getStorePhone() == null || "".equals(app.getStorePhone()))) {
                                sb.append(app.getStorePhone());
                                sb.append("\n");
                            }
                        }

                        sb.append("================================================");
                        sb.append("\n");

                        sb.append(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(order.getDocDate()));
                        sb.append("\n");

                        // This is the current time at rendering, not the document date printed on
                        // the line above.
                        if (app.getPrintedDate()) {
                            sb.append(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                            sb.append("\n");
                        }

                        sb.append(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + order.getDocNum());
                        sb.append("\n");

                        if (app.getPrintUserLogin() && getSalesman() != null) {
                            sb.append(app.getResources().getString(R.string.text_receipt_salesman) + ": " + (getSalesman().getFullName()));
                            sb.append("\n");
                        }

                        // The customer block appears only when the order has a partner; its
                        // address parts follow the same skip-if-empty rule as the store address.
                        if (order.getPartner() != null) {
                            sb.append(app.getResources().getString(R.string.text_receipt_customer) + ": " + order.getPartner().getName());
                            sb.append("\n");

                            if (app.getPrintCustomerAddress()) {
                                if (order.getPartner().getAddress() != null && !order.getPartner().getAddress().isEmpty()) {
                                    sb.append(order.getPartner().getAddress());
                                    sb.append("\n");
                                }
                                if (order.getPartner().getCity() != null && !order.getPartner().getCity().isEmpty()) {
                                    sb.append(order.getPartner().getCity());
                                    sb.append("\n");
                                }
                                if (order.getPartner().getState() != null && !order.getPartner().getState().isEmpty()) {
                                    sb.append(order.getPartner().getState());
                                    sb.append("\n");
                                }
                                if (order.getPartner().getCountry() != null && !order.getPartner().getCountry().isEmpty()) {
                                    sb.append(order.getPartner().getCountry());
                                    sb.append("\n");
                                }
                                if (order.getPartner().getPostal() != null && !order.getPartner().getPostal().isEmpty()) {
                                    sb.append(order.getPartner().getPostal());
                                    sb.append("\n");
                                }
                            }
                        }

                        sb.append("================================================");
                        sb.append("\n");


                        for (SalesOrderLine line : order.getLines()) {

                            if (app.getPrintItemCode()) {
                                sb.append(line.getArticle().getItemCode());
                                sb.append("\n");
                            }

                            // description split into lines of at most the line length
                            String desc = line.getArticle().getDescription();
                            // Example: a 100-character description prints as 48, 48 and 4
                            // characters; an empty description prints nothing, not even a blank
                            // line.
                            while (desc.length() > 0) {
                                String subDesc = "";
                                if (desc.length() > limit) {
                                    subDesc = desc.substring(0, limit);
                                    desc = desc.substring(limit);
                                } else {
                                    subDesc = desc;
                                    desc = "";
                                }
                                sb.append(subDesc);
                                sb.append("\n");
                            }

                            // The left part is indented two spaces; with prices it reads quantity,
                            // unit, "x" and unit price, without them just quantity and unit.
                            String leftStr = "";
                            if (isShowPrices()) {
                                leftStr = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                            } else {
                                leftStr = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                            }

                            String rightStr = "";
                            if (isShowPrices()) {
                                rightStr = app.getAmountFormat().format(line.getGrossAmount());
                            }

                            // Example: a 15-character left part and a 5-character amount leave 28
                            // spaces, so the joined row is exactly 48 characters.
                            int space = limit - leftStr.length() - rightStr.length();
                            String spaceStr = repeat(" ", space);

                            // At least one space must separate the parts; when they touch or
                            // overflow, the left part gets its own line and the amount is
                            // right-aligned on the next.
                            if ((leftStr + spaceStr + rightStr).length() <= 48 && space > 0) {
                                sb.append(leftStr + spaceStr + rightStr);
                                sb.append("\n");
                            } else {
                                sb.append(leftStr);
                                sb.append("\n");
                                // Pads the amount with leading spaces so that it ends at column
                                // 48.
                                rightStr = repeat(" ", 48 - (rightStr.length())) + rightStr;
                                sb.append(rightStr);
                                sb.append("\n");
                            }

                            if (isShowPrices()) {
                                // Printed only when the discount is not exactly zero, whereas the
                                // tax line below treats any value within 0.0001 of zero as zero.
                                if (line.getDiscount() != 0.0) {
                                    sb.append(app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")");
                                    sb.append("\n");
                                }
                                if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                                    sb.append(app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax()));
                                    sb.append("\n");
                                }
                            }
                            // Each team member is shown by full name, falling back to the email
                            // when the trimmed full name is empty.
                            if (app.getPrintSalesTeam()) {
                                if (line.getTeam1() != null) {
                                    if (!line.getTeam1().getFullName().trim().isEmpty()) {
                                        sb.append(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                                        sb.append("\n");
                                    } else {
                                        sb.append(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                                        sb.append("\n");
                                    }
                                }
                                if (line.getTeam2() != null) {
                                    if (!line.getTeam2().getFullName().trim().isEmpty()) {
                                        sb.append(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                                        sb.append("\n");
                                    } else {
                                        sb.append(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                                        sb.append("\n");
                                    }
                                }
                            }

                            // The note gets a "*) " prefix and is split at newline characters;
                            // each piece is then cut into 48-character chunks, so empty pieces
                            // between consecutive newlines print nothing.
                            if (app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                                String note = "*) " + line.getNote();
                                String[] arNote = note.split("\n");
                                for (String noteLine : arNote) {

                                    String subDesc = noteLine;
                                    while (!subDesc.isEmpty()) {
                                        String chunk = "";
                                        if (subDesc.length() > limit) {
                                            chunk = subDesc.substring(0, limit);
                                            subDesc = subDesc.substring(limit);
                                        } else {
                                            chunk = subDesc;
                                            subDesc = "";
                                        }
                                        sb.append(chunk);
                                        sb.append("\n");
                                    }
                                }
                            }
                        }

                        sb.append("================================================");
                        sb.append("\n");

                        // The total rows below share one layout: label and colon on the left,
                        // value right-aligned to column 48; when they are longer than the line,
                        // the padding is empty and the two parts run together.
                        if (isShowPrices()) {
                            // The gross amount is skipped when gross equals net and both tax and
                            // service charge are zero, all compared within 0.0001; otherwise it is
                            // printed.
                            if (Math.abs(order.getGrossAmount() - order.getNetAmount()) < 0.0001 &&
                                    Math.abs(order.getTax()) < 0.0001 &&
                                    Math.abs(order.getServiceCharge()) < 0.0001) {
                            } else {
                                String text = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                                String text2 = app.getAmountFormat().format(order.getGrossAmount());
                                int space2 = limit - text.length() - text2.length();
                                String spaceStr2 = repeat(" ", space2);
                                text = text + spaceStr2 + text2;
                                sb.append(text);
                                sb.append("\n");
                            }

                            if (Math.abs(order.getDiscountAllItem()) < 0.0001) {
                            } else {
                                String text = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                                // Discount values are shown inside parentheses, so the parentheses
                                // count toward the width used for padding.
                                String text2 = "(" + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
                                int space2 = limit - text.length() - text2.length();
                                String spaceStr2 = repeat(" ", space2);
                                text = text + spaceStr2 + text2;
                                sb.append(text);
                                sb.append("\n");
                            }

                            if (Math.abs(order.getDiscTotal()) < 0.0001) {
                            } else {
                                String text = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                                String text2 = "(" + app.getAmountFormat().format(order.getDiscTotal()) + ")";
                                int space2 = limit - text.length() - text2.length();
                                String spaceStr2 = repeat(" ", space2);
                                text = text + spaceStr2 + text2;
                                sb.append(text);
                                sb.append("\n");
                            }

                            if (Math.abs(order.getServiceCharge()) < 0.0001) {
                            } else {
                                // The service charge label comes from the order's warehouse rather
                                // than from the string resources.
                                String text = order.getWhs().getServiceChargeText() + ": ";
                                String text2 = app.getAmountFormat().format(order.getServiceCharge());
                                int space2 = limit - text.length() - text2.length();
                                String spaceStr2 = repeat(" ", space2);
                                text = text + spaceStr2 + text2;
                                sb.append(text);
                                sb.append("\n");
                            }

                            // The tax total adds the tax on the service charge, so this row can
                            // appear even when the order's own tax is zero.
                            if (Math.abs(order.getTax() + order.getServiceChargeTax()) < 0.0001) {
                            } else {
                                String text = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                                String text2 = app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
                                int space2 = limit - text.length() - text2.length();
                                String spaceStr2 = repeat(" ", space2);
                                text = text + spaceStr2 + text2;
                                sb.append(text);
                                sb.append("\n");
                            }
                            {
                                String text = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                                // The value is prefixed with the currency code and a space; e.g. a
                                // 7-character label and a 9-character value get 32 spaces between
                                // them.
                                String text2 = app.getCurrencyCode() + " " + app.getAmountFormat().format(order.getTotalAmount());
                                int space2 = limit - text.length() - text2.length();
                                String spaceStr2 = repeat(" ", space2);
                                text = text + spaceStr2 + text2;
                                sb.append(text);
                                sb.append("\n");
                            }

                            {
                                String text = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                                String text2 = app.getQuantityFormat().format(order.getTotalQuantity());
                                // Unlike the money rows, the total quantity is not right-aligned;
                                // exactly one space follows the label.
                                int space2 = 1;
                                String spaceStr2 = repeat(" ", space2);
                                text = text + spaceStr2 + text2;
                                sb.append(text);
                                sb.append("\n");
                            }

                        } else {
                            {
                                String text = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                                String text2 = app.getQuantityFormat().format(order.getTotalQuantity());
                                int space2 = 1;
                                String spaceStr2 = repeat(" ", space2);
                                text = text + spaceStr2 + text2;
                                sb.append(text);
                                sb.append("\n");
                            }
                        }

                        // Centres the note by halving the free width with integer division, e.g. a
                        // 30-character text gets 9 leading spaces; no newline follows, so it is
                        // the last text before the cut.
                        int space = (48 - (app.getResources().getString(R.string.text_bill_qris_not_proof).length())) / 2;
                        String spaceStr = repeat(" ", space);
                        sb.append(spaceStr + app.getResources().getString(R.string.text_bill_qris_not_proof));

                    } catch (EposException e) {
                        e.printStackTrace();
                    }

                    // The init command opens each copy, before the logo and the text.
                    result.add(EscPosCommands.init());

                    // print logo header
                    if (app.getPrintLogo()
                            && !logoPath.equals("")
                            && !logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {

                        // Reached only when the logo setting is on and the path is non-empty and
                        // differs from the settings summary string; ARGB_4444 stores each pixel in
                        // two bytes instead of the four of ARGB_8888.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        options.inPurgeable = true;
                        options.inInputShareable = true;

                        File file = new File(logoPath);
                        if (file.exists()) {
                            FileInputStream fs = null;
                            try {
                                fs = new FileInputStream(file);
                            } catch (FileNotFoundException e) {
                                // A failure to open the file after the exists check leaves
                                // getJobData as an unchecked exception.
                                throw new RuntimeException(e);
                            }
                            // decodeStream returns null when the data cannot be decoded; the logo
                            // is then skipped and the copy is printed without it.
                            Bitmap resizedBitmap = BitmapFactory.decodeStream(fs, null, options);
                            try {
                                fs.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The bitmap is sent centred, converted in threshold mode, with 576
                            // passed as the width argument.
                            if (resizedBitmap != null) result.add(EscPosCommands.printBitmap(
                                    0,
                                    resizedBitmap,
                                    Constants.BitmapMode.Threshold,
                                    Constants.Alignment.Center,
                                    576));
                        }
                    }

                    // The receipt text follows the logo and is encoded by AppUtils.toGbkBytes.
                    result.add(AppUtils.toGbkBytes(sb.toString()));
                    result.add(EscPosCommands.cut());

                    // The buzzer command closes each copy, after the cut.
                    result.add(EscPosCommands.buzzer(0x42, 1));
                }

                return result;
            }
        });
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public void setSalesman(User salesman) {
        this.salesman = salesman;
    }

    public void setShowPrices(boolean showPrices) {
        this.showPrices = showPrices;
    }

}
