/*
 * Builds a sales-order receipt as one text buffer and sends it over the static
 * BluetoothConnection, optionally preceded by a logo image. Callers construct it with the order
 * and application. They may then set the logo path, salesman and price visibility through setters
 * before calling printReceipt, which reads those fields. printReceipt connects and sends the logo
 * using commands from PrinterCommands. It then assembles the header, store and customer details,
 * line items, totals and footer text at 32 columns, writes them in one call, feeds lines and
 * disconnects. Any exception is logged, and the connection is disconnected in that case too.
 */
package app.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

public class SalesOrderReceiptPrinter {
    float textSize = 24.0f;

    private iReapApplication app;

    private SalesOrder salesOrder;
    private Context context;

    /**
     * Set only through setSalesman; while null, the salesman line is skipped even when the
     * user-login setting is on.
     */
    private User salesman;
    private String logoPath;
    /**
     * Defaults to false, so unless setShowPrices(true) is called the receipt shows quantities
     * only, without prices, discounts, tax or money totals.
     */
    private boolean showPrices;

    public SalesOrderReceiptPrinter(Context context, SalesOrder salesOrder, iReapApplication applicaton) {
        this.salesOrder = salesOrder;
        this.app = applicaton;
        this.context = context;
    }

    public void printReceipt() {
        try {
            // When connect returns false, nothing is written and the method returns without
            // calling disconnect.
            if (BluetoothConnection.connect(context, app)) {
                // print logo
                if (app.getPrintLogo() && (!logoPath.equals(""))
                        && (!logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo)))) {
                    // Reached only when the print-logo flag is on and logoPath is
                    // neither empty nor the settings summary text. logoPath must be non-null by
                    // then, because equals is called on it.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 stores two bytes per pixel, half the memory of the default
                    // ARGB_8888, which matters for a bitmap decoded only to be sent once.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inPurgeable = true;
                    options.inInputShareable = true;

                    File file = new File(logoPath);
                    // A path to a file that does not exist skips the image, the alignment commands
                    // and the two-line feed, with no error.
                    if (file.exists()) {
                        FileInputStream logoStream = new FileInputStream(file);
                        Bitmap bitmap = BitmapFactory.decodeStream(logoStream, null, options);
                        logoStream.close();
                        // Alignment is switched to center only around the image and reset to left,
                        // so the text buffer that follows prints left-aligned.
                        BluetoothConnection.write(PrinterCommands.alignCenter());
                        if (bitmap != null) BluetoothConnection.write(PrinterCommands.rasterImageCommand(bitmap));
                        BluetoothConnection.write(PrinterCommands.alignLeft());
                        // decodeStream returns null for data it cannot decode, hence the null
                        // checks. Recycling frees the pixel memory as soon as the raster command
                        // has been written.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }

                        BluetoothConnection.write(PrinterCommands.feedLines(2));
                    }
                }

                // All receipt text is gathered here and sent in one write near the end, so an
                // exception while building it sends no text at all.
                StringBuilder buffer = new StringBuilder();

                // print header
                buffer.append(app.getResources().getString(R.string.text_receipt_order)).append("\n");
                buffer.append("\n");
                buffer.append(app.getStoreName()).append("\n");
                if (app.getPrintStoreAddress()) {
                    // Each address part is added only when non-null and non-empty, so missing
                    // parts leave no blank line.
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        buffer.append(app.getStoreStreet()).append("\n");
                    }

                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        buffer.append(app.getStoreCity()).append("\n");
                    }

                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        buffer.append(app.getStoreState()).append("\n");
                    }

                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        buffer.append(app.getStoreCountry()).append("\n");
                    }

                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        buffer.append(app.getStorePhone()).append("\n");
                    }
                }

                buffer.append("================================").append("\n");
                buffer.append(app.getResources().getString(R.string.text_receipt_date)).append(": ").append(app.getDateFormat().format(salesOrder.getDocDate())).append("\n");
                // Adds the current time of printing as a separate line from the order's document
                // date.
                if (app.getPrintedDate()) {
                    buffer.append(app.getResources().getString(R.string.text_receipt_transaction)).append(": ").append(app.getDateTimeFormat().format(new Date())).append("\n");
                }
                buffer.append(app.getResources().getString(R.string.text_receipt_sales_order_no)).append(": ").append(salesOrder.getDocNum()).append("\n");

                // Needs both the user-login print setting and a salesman set on this printer.
                if (app.getPrintUserLogin() && getSalesman() != null) {
                    buffer.append(app.getResources().getString(R.string.text_receipt_salesman)).append(": ").append(getSalesman().getFullName()).append("\n");
                }

                if (salesOrder.getPartner() != null) {
                    buffer.append(app.getResources().getString(R.string.text_receipt_customer)).append(": ").append(salesOrder.getPartner().getName()).append("\n");
                    // Partner address lines are gated by getPrintCustomerAddress, not by the
                    // store-address flag.
                    if (app.getPrintCustomerAddress()) {
                        if (salesOrder.getPartner().getAddress() != null && !salesOrder.getPartner().getAddress().isEmpty()) {
                            buffer.append(salesOrder.getPartner().getAddress()).append("\n");
                        }
                        if (salesOrder.getPartner().getCity() != null && !salesOrder.getPartner().getCity().isEmpty()) {
                            buffer.append(salesOrder.getPartner().getCity()).append("\n");
                        }
                        if (salesOrder.getPartner().getState() != null && !salesOrder.getPartner().getState().isEmpty()) {
                            buffer.append(salesOrder.getPartner().getState()).append("\n");
                        }
                        if (salesOrder.getPartner().getCountry() != null && !salesOrder.getPartner().getCountry().isEmpty()) {
                            buffer.append(salesOrder.getPartner().getCountry()).append("\n");
                        }
                        if (salesOrder.getPartner().getPostal() != null && !salesOrder.getPartner().getPostal().isEmpty()) {
                            buffer.append(salesOrder.getPartner().getPostal()).append("\n");
                        }
                    }
                }

                buffer.append("================================").append("\n");

                for(SalesOrderLine line: salesOrder.getLines()) {
                    // print item code
                    if (app.getPrintItemCode()) {
                        buffer.append(line.getArticle().getItemCode()).append("\n");
                    }

                    // print item description
                    String desc = line.getArticle().getDescription();
                    // Each segment of at most 32 characters gets its own newline; a 70-character
                    // description yields lines of 32, 32 and 6, and an empty one adds nothing.
                    while (desc.length() > 0) {
                        if (desc.length() > 32) {
                            String left = desc.substring(0, 32);
                            desc = desc.substring(32);
                            buffer.append(left).append("\n");
                        } else if (desc.length() == 32) {
                            buffer.append(desc).append("\n");
                            desc = "";
                        } else {
                            buffer.append(desc).append("\n");
                            desc = "";
                        }
                    }

                    // With prices shown, the left side also carries " x " and the unit price, and
                    // the right side the line gross amount. With prices hidden, right stays empty
                    // and only the quantity and unit print.
                    String left = "";
                    if (getShowPrices()) {
                        left = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    } else {
                        left = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    }
                    int per = 32 - left.length();
                    String right = "";
                    if (getShowPrices()) {
                        right = app.getAmountFormat().format(line.getGrossAmount());
                    }
                    int k = per - right.length();

                    String blank = this.repeatString(" ", k);
                    String entry = left + blank + right;
                    // When the two sides don't fit, left goes on its own line and right is padded
                    // to end at column 32 on the next line. Example: a 24-character left and a
                    // 10-character right give per 8 and k -2, so the line splits and right gets 22
                    // leading spaces. A k of 0 (exact fit with no gap) also splits. With prices
                    // hidden, a left of 32 or more gives a second line of 32 spaces.
                    if (entry.length() > 32 || k <= 0) {
                        buffer.append(left).append("\n");
                        buffer.append(this.repeatString(" ", 32 - right.length())).append(right).append("\n");
                    } else {
                        buffer.append(entry).append("\n");
                    }

                    if (getShowPrices()) {
                        // The discount is compared exactly with zero, while per-item tax uses a
                        // 0.0001 tolerance and also needs the tax-per-item setting.
                        if (line.getDiscount() != 0) {
                            buffer.append(app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")").append("\n");
                        }

                        if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                            buffer.append(app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax())).append("\n");
                        }
                    }

                    // A name that is blank after trimming falls back to the email. No newline is
                    // appended after these strings, so the following text continues directly
                    // unless the resource string itself ends with one.
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty()) {
                                buffer.append(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            } else {
                                buffer.append(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                            }
                        }
                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty()) {
                                buffer.append(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            } else {
                                buffer.append(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                            }
                        }
                    }

                    // if note is not blank
                    if (app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                        // split the note at line breaks and wrap each part at 32 characters
                        String note[] = ("*) " + line.getNote()).split("\n");
                        // The "*) " marker appears only before the first part, since it is added
                        // before splitting. An empty part from two consecutive line breaks prints
                        // nothing, because its while loop never runs.
                        for (String str : note) {
                            String work = str;
                            while (!work.isEmpty()) {
                                String lftstr = "";
                                if (work.length() > 32) {
                                    lftstr = work.substring(0, 32);
                                    work = work.substring(32);
                                } else {
                                    lftstr = work;
                                    work = "";
                                }
                                buffer.append(lftstr).append("\n");
                            }
                        }
                    }
                }

                buffer.append("================================").append("\n");

                // Shared scratch variables, reassigned for each footer row.
                String left;
                String right;
                String blank;
                int per;
                int k;

                // print footer
                if (getShowPrices()) {
                    // Gross is shown only when it differs from net, or when tax or service charge
                    // is non-zero, each checked with a 0.0001 tolerance.
                    if (!(Math.abs(salesOrder.getGrossAmount() - salesOrder.getNetAmount()) < 0.0001) ||
                            !(Math.abs(salesOrder.getTax()) < 0.0001) ||
                            !(Math.abs(salesOrder.getServiceCharge()) < 0.0001))  {
                        left = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        per = 32 - left.length();
                        right = app.getAmountFormat().format(salesOrder.getGrossAmount());
                        k = per - right.length();
                        blank = this.repeatString(" ", k);
                        buffer.append(left + blank + right).append("\n");
                    }

                    // The discount across all items and the order discount total are separate
                    // lines. Each is shown only when non-zero and is wrapped in parentheses, which
                    // count toward its width.
                    if (!(Math.abs(salesOrder.getDiscountAllItem()) < 0.0001)) {
                        left = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        per = 32 - left.length();
                        right = "(" + app.getAmountFormat().format(salesOrder.getDiscountAllItem()) + ")";
                        k = per - right.length();
                        blank = this.repeatString(" ", k);
                        buffer.append(left + blank + right).append("\n");
                    }

                    if (!(Math.abs(salesOrder.getDiscTotal()) < 0.0001)) {
                        left = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        per = 32 - left.length();
                        right = "(" + app.getAmountFormat().format(salesOrder.getDiscTotal()) + ")";
                        k = per - right.length();
                        blank = this.repeatString(" ", k);
                        buffer.append(left + blank + right).append("\n");
                    }

                    if (!(Math.abs(salesOrder.getServiceCharge()) < 0.0001)) {
                        // The label is taken from the object returned by getWhs rather than from a
                        // resource string.
                        left = salesOrder.getWhs().getServiceChargeText() + ": ";
                        per = 32 - left.length();
                        right = app.getAmountFormat().format(salesOrder.getServiceCharge());
                        k = per - right.length();
                        blank = this.repeatString(" ", k);
                        buffer.append(left).append(blank).append(right).append("\n");
                    }

                    // Order tax and service-charge tax are summed into a single line; for example
                    // 10.00 + 1.50 prints 11.50, and the line is hidden only when the sum is
                    // within 0.0001 of zero.
                    if (!(Math.abs(salesOrder.getTax() + salesOrder.getServiceChargeTax()) < 0.0001)) {
                        left = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        per = 32 - left.length();
                        right = app.getAmountFormat().format(salesOrder.getTax() + salesOrder.getServiceChargeTax());
                        k = per - right.length();
                        blank = this.repeatString(" ", k);
                        buffer.append(left + blank + right).append("\n");
                    }

                    left = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    per = 32 - left.length();
                    right = app.getCurrencyCode() + " " + app.getAmountFormat().format(salesOrder.getTotalAmount());
                    k = per - right.length();
                    blank = this.repeatString(" ", k);
                    // The total amount is always printed when prices are shown, with the currency
                    // code before the amount.
                    buffer.append(left + blank + right).append("\n");

                    left = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    per = 32 - left.length();
                    right = app.getQuantityFormat().format(salesOrder.getTotalQuantity());
                    blank = this.repeatString(" ", 1);
                    // The total quantity is separated from its label by a single space rather than
                    // right-aligned like the amounts above.
                    buffer.append(left + blank + right).append("\n");
                } else {
                    // With prices hidden, the footer holds only the total quantity, in the same
                    // one-space format.
                    left = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    right = app.getQuantityFormat().format(salesOrder.getTotalQuantity());
                    blank = this.repeatString(" ", 1);
                    buffer.append(left + blank + right).append("\n");
                }

                buffer.append("\n");

                // The configured receipt footer text is added only when it is non-null and
                // non-empty.
                if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                    buffer.append(app.getReceiptFooter()).append("\n");
                }

                // getBytes uses the platform default charset, UTF-8 on Android, so non-ASCII names
                // are sent as multi-byte sequences.
                BluetoothConnection.write(buffer.toString().getBytes());
                // Four blank lines are fed after the text; on the success path this is followed by
                // the only disconnect outside the catch.
                BluetoothConnection.write(PrinterCommands.feedLines(4));

                BluetoothConnection.disconnect(context);
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            // Disconnecting here as well keeps a failed print, for example a logo file that cannot
            // be read, from leaving the connection open.
            BluetoothConnection.disconnect(context);
        }
    }

    /**
     * Returns str repeated count times; a count of zero or less returns an empty string.
     */
    public String repeatString(String str, int count) {
        StringBuffer buf = new StringBuffer();
        for (int i = 1; i <= count; i++) {
            buf.append(str);
        }
        return buf.toString();
    }

    public User getSalesman() {
        return salesman;
    }

    public boolean getShowPrices() {
        return showPrices;
    }

    /**
     * Path to an image file, opened with File when printReceipt runs with the logo setting on.
     */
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
