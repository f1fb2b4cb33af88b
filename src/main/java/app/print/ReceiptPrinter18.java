/*
 * Sends one sales receipt to a Bluetooth printer in a fixed 32-column layout. The caller builds a
 * ReceiptPrinter18 with the target device, the sale and the application object, then sets the
 * cashier, price visibility, copy mode, logo path and pay method before calling printReceipt.
 * printReceipt connects, streams the logo, store header, sale details, item lines, totals, payment
 * block, points and footer in that order, then disconnects. Store settings, formats and labels
 * come from the application object, and all amounts from the Sales object. repeatString supplies
 * the padding that right-aligns amounts against the 32-character width.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Holds the settings for a single print run. printReceipt drops its printer when it finishes, so
 * each instance prints one receipt.
 */
public class ReceiptPrinter18 {

    /**
     * When true, printReceipt adds a centred copy banner under the customer block. Nothing else in
     * the layout changes.
     */
    private boolean copyMode = false;
    private final iReapApplication application;
    private final Sales sales;
    /**
     * Optional. The cashier line is printed only when the cashier-login setting is on and this is
     * non-null.
     */
    private User cashier;
    private final BluetoothDevice device;
    /**
     * Created in the constructor and set to null after printReceipt disconnects.
     */
    private BluetoothPrinter printer;
    private final DecimalFormat amountFormat = new DecimalFormat("##.##");
    /**
     * Read only when prices are shown. Its type code selects the payment block, so it must be set
     * before printReceipt in that case.
     */
    private PayMethod payMethod;
    /**
     * Dereferenced whenever the print-logo setting is on, so it must be set before printReceipt
     * then. An empty path skips the logo.
     */
    private String logoPath;

    public User getCashier() {
        return cashier;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    /**
     * Only stores the references and creates the printer object. No connection is opened until
     * printReceipt.
     */
    public ReceiptPrinter18(BluetoothDevice device, Sales sales, iReapApplication application) {
        this.device = device;
        this.sales = sales;
        this.application = application;
        this.printer = new BluetoothPrinter();
    }

    /**
     * Runs the whole print in one pass over the connection. Any exception after connecting is
     * logged, the rest of the receipt is skipped, and the printer is still disconnected.
     * Full-width rows of exactly 32 characters are sent with printBytes, and shorter text with
     * printLine.
     */
    public void printReceipt() {
        // If the connection fails, nothing is sent and only an error is logged.
        boolean connected = printer.connect(device);
        if (connected) {
            try {
                // Printer setup is sent before any content, so the layout starts from the
                // printer's initial state.
                printer.initialize();
                printer.printLine("");
                if (application.getPrintLogo()) {
                    // The logo is skipped when the path is empty or equals the text of the
                    // logo-path setting summary resource.
                    if (!logoPath.equals("") && !logoPath.equals(application.getResources().getString(R.string.setting_summary_pathLogo))) {
                        BitmapFactory.Options bo = new BitmapFactory.Options();
                        // Decodes at 16 bits per pixel with purgeable, shareable input to keep
                        // memory use low. These options affect only decoding, not the printed
                        // output.
                        bo.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        bo.inPurgeable = true;
                        bo.inInputShareable = true;
                        File logoFile = new File(logoPath);
                        // A path that no longer points to a file silently skips the logo, and the
                        // rest of the header still prints.
                        if (logoFile.exists()) {
                            InputStream in;
                            in = new FileInputStream(logoFile);
                            Bitmap bmp = BitmapFactory.decodeStream(in, null, bo);
                            // The stream is closed before printing, because the bitmap is already
                            // fully decoded at this point.
                            in.close();
                            printer.sendCommand(PrinterCommands.ALIGN_CENTER);
                            if (bmp != null) printer.printBitmap(bmp);
                            // Recycling releases the bitmap's pixel memory right after it is sent.
                            // A null result from a file that cannot be decoded prints nothing.
                            if (bmp != null && !bmp.isRecycled()) {
                                bmp.recycle();
                            }
                            // Restores left alignment and default line spacing so the text after
                            // the logo is not centred.
                            printer.sendCommand(PrinterCommands.ALIGN_LEFT);
                            printer.sendCommand(PrinterCommands.LINE_SPACING_DEFAULT);
                        }
                    }
                }
                // The header title prints only when non-empty. The store name after it prints
                // without any check.
                if (!"".equals(application.getPrintHeaderTitle())) {
                    printer.printLine(application.getPrintHeaderTitle());
                }
                printer.printLine(application.getStoreName());
                // Each address part and the phone number get their own line, and null or empty
                // parts are skipped.
                if (application.getPrintStoreAddress()) {

                    if (application.getStoreStreet() != null && !"".equals(application.getStoreStreet()))
                        printer.printLine(application.getStoreStreet());
                    if (application.getStoreCity() != null && !"".equals(application.getStoreCity()))
                        printer.printLine(application.getStoreCity());
                    if (application.getStoreState() != null && !"".equals(application.getStoreState()))
                        printer.printLine(application.getStoreState());
                    if (application.getStoreCountry() != null && !"".equals(application.getStoreCountry()))
                        printer.printLine(application.getStoreCountry());
                    if (application.getStorePhone() != null && !"".equals(application.getStorePhone()))
                        printer.printLine(application.getStorePhone());
                }
                // Separator row between the store header and the sale details, sent raw like the
                // other full-width rows.
                printer.printBytes("================================".getBytes());
                if (application.getPrintStoreTax())
                    printer.printLine(application.getResources().getString(R.string.text_receipt_tax_id) + ": " + application.getStoreTax());

                // The document date uses the configured date format. The optional transaction line
                // below uses the current time with the date-time format.
                printer.printLine(application.getResources().getString(R.string.text_receipt_date) + ": " + application.getDateFormat().format(sales.getDocDate()));

                if (application.getPrintedDate())
                    printer.printLine(application.getResources().getString(R.string.text_receipt_transaction) + ": " + application.getDateTimeFormat().format(new Date()));

                printer.printLine(application.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());
                // A non-empty hold number is printed under the order-name label.
                if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
                    printer.printLine(application.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
                }

                // Prints the cashier's full name only when the setting is on and a cashier was
                // set.
                if (application.getPrintUserLogin() && getCashier() != null)
                    printer.printLine(application.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());

                // The customer name prints whenever a partner exists. The address parts need the
                // customer-address setting, and each empty part is skipped.
                if (sales.getPartner() != null) {
                    printer.printLine(application.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                    if (application.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            printer.printLine(sales.getPartner().getAddress());
                        }
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            printer.printLine(sales.getPartner().getCity());
                        }
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            printer.printLine(sales.getPartner().getState());
                        }
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            printer.printLine(sales.getPartner().getCountry());
                        }
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            printer.printLine(sales.getPartner().getPostal());
                        }
                    }
                }
                printer.printBytes("================================".getBytes());
                // Centres the banner with integer halving of the spare width. For example, a
                // 14-character banner gets (32 - 14) / 2 = 9 leading spaces.
                if (copyMode) {
                    String copyText = "* * * " + application.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    String spaces = repeatString(" ", (32 - copyText.length()) / 2);
                    printer.printLine(spaces + copyText);
                    printer.printBytes("================================".getBytes());
                }
                // Per item, prints the optional code, the wrapped description, the
                // quantity/price/amount row, then optional discount, tax, sales team and note
                // lines.
                for (Sales.Line line : sales.getLines()) {

                    if (application.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }

                    // wrap the description at the 32-column paper width
                    String description = line.getArticle().getDescription();
                    // For example, a 70-character description goes out as 32 and 32 characters
                    // with printBytes, then the last 6 with printLine. An empty description prints
                    // nothing.
                    while (description.length() > 0) {
                        if (description.length() > 32) {
                            String subDesc = description.substring(0, 32);
                            description = description.substring(32);
                            printer.printBytes(subDesc.getBytes());
                        } else if (description.length() == 32) {
                            printer.printBytes(description.getBytes());
                            description = "";
                        } else {
                            printer.printLine(description);
                            description = "";
                        }
                    }

                    String lineItem;

                    // With prices hidden, the row shows only quantity and unit, and no amount is
                    // appended.
                    if (isShowPrice())
                        lineItem = "  " + application.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + application.getAmountFormat().format(line.getPrice());
                    else
                        lineItem = "  " + application.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();

                    // Padding is the width minus the item text and the formatted gross amount. For
                    // example, "  2 pcs x 5" (11 characters) and "10" (2 characters) give 19
                    // spaces, and the row is exactly 32 characters.
                    int columns = 32 - lineItem.length() - ((isShowPrice()) ? application.getAmountFormat().format(line.getGrossAmount()).length() : 0);
                    String amount = (isShowPrice()) ? application.getAmountFormat().format(line.getGrossAmount()) : "";
                    String fullLine = lineItem + repeatString(" ", columns) + amount;

                    // if the amount does not fit on the item line, print it right-aligned on its own line
                    if (fullLine.length() > 32 || columns <= 0) {
                        // Here, for example, a 30-character item text and a 4-character amount
                        // give columns = -2, so the item text prints alone.
                        printer.printLine(lineItem);
                        // Pads the amount on its own row so it ends at column 32. With prices
                        // hidden the amount is empty, so this becomes a blank full-width row.
                        lineItem = repeatString(" ", (32 - amount.length())) + amount;
                        printer.printBytes(lineItem.getBytes());
                    } else {
                        printer.printBytes(fullLine.getBytes());
                    }

                    // Discount and per-item tax lines appear only when prices are shown. Tax below
                    // 0.0001 in magnitude counts as zero.
                    if (isShowPrice()) {
                        if (line.getDiscount() != 0) {
                            lineItem = application.getResources().getString(R.string.text_receipt_discount) + " (" + application.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.printLine(lineItem);
                        }

                        if (application.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                            lineItem = application.getResources().getString(R.string.text_receipt_tax) + ": " + application.getAmountFormat().format(line.getTax());
                            printer.printLine(lineItem);
                        }

                    }

                    // Each team member is printed by full name, or by email when the name is blank
                    // after trimming.
                    if (application.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty())
                                printer.printLine(application.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            else
                                printer.printLine(application.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                        }
                        if (line.getTeam2() != null) {

                            if (!line.getTeam2().getFullName().trim().isEmpty())
                                printer.printLine(application.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            else
                                printer.printLine(application.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                        }
                    }
                    // Only the first note line carries the "*) " marker, because the marker is
                    // added before splitting on newlines.
                    if (application.getPrintNote() && (line.getNote() != null && !line.getNote().isEmpty())) {
                        String note = "*) " + line.getNote();
                        String[] notes = note.split("\n");
                        for (String aNote : notes) {
                            String sNote = aNote;
                            // Each note line is cut into 32-character pieces printed with
                            // printLine. A blank line between newlines produces no output.
                            while (!sNote.isEmpty()) {
                                String dNote;
                                if (sNote.length() > 32) {
                                    dNote = sNote.substring(0, 32);
                                    sNote = sNote.substring(32);
                                } else {
                                    dNote = sNote;
                                    sNote = "";
                                }
                                printer.printLine(dNote);
                            }
                        }
                    }
                }
                printer.printBytes("================================".getBytes());

                // With prices shown, the totals are right-aligned label/amount rows, followed by
                // the payment block. Otherwise only the total quantity is printed.
                if (isShowPrice()) {
                    int columns;
                    String amount;

                    // Gross amount appears only when it differs from net, or tax or service charge
                    // is non-zero. Each test uses a 0.0001 tolerance.
                    if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        String text = application.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        columns = 32 - text.length();
                        amount = application.getAmountFormat().format(sales.getGrossAmount());
                        // Padding is 32 minus the label and amount lengths. If they exceed 32
                        // together, repeatString adds nothing and the row runs longer.
                        text += repeatString(" ", (columns - amount.length())) + amount;
                        printer.printBytes(text.getBytes());
                    }

                    // Discounts print in parentheses to mark them as deductions. Each one appears
                    // only when non-zero.
                    if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
                        String text = application.getResources().getString(R.string.text_receipt_discount) + ": ";
                        columns = 32 - text.length();
                        amount = "(" + application.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
                        text += repeatString(" ", (columns - amount.length())) + amount;
                        printer.printBytes(text.getBytes());

                    }
                    if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                        String text = application.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        columns = 32 - text.length();
                        amount = "(" + application.getAmountFormat().format(sales.getDiscTotal()) + ")";
                        String spaces = repeatString(" ", (columns - amount.length()));

                        text = text + spaces + amount;
                        printer.printBytes(text.getBytes());
                    }

                    if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
                        String text = application.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
                        columns = 32 - text.length();
                        amount = "(" + application.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
                        String spaces = repeatString(" ", (columns - amount.length()));

                        text = text + spaces + amount;
                        printer.printBytes(text.getBytes());
                    }

                    // The service charge label comes from the device store settings, not from
                    // string resources.
                    if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        String text = application.getDeviceStore().getServiceChargeText() + ": ";
                        columns = 32 - text.length();
                        amount = application.getAmountFormat().format(sales.getServiceCharge());
                        String spaces = repeatString(" ", (columns - amount.length()));

                        text = text + spaces + amount;
                        printer.printBytes(text.getBytes());
                    }

                    // Sale tax and service charge tax are added together into one tax row.
                    if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                        String text = application.getResources().getString(R.string.text_receipt_tax) + ": ";
                        columns = 32 - text.length();
                        amount = application.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                        text += repeatString(" ", (columns - amount.length())) + amount;
                        printer.printBytes(text.getBytes());
                    }

                    // Always printed when prices are shown, with the currency code before the
                    // amount. For example, "Total: " (7 characters) and "USD 12.50" (9 characters)
                    // get 16 spaces.
                    String text = application.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    columns = 32 - text.length();
                    amount = application.getCurrencyCode() + " " + application.getAmountFormat().format(sales.getTotalAmount());
                    text += repeatString(" ", (columns - amount.length())) + amount;
                    printer.printBytes(text.getBytes());

                    // Total quantity is not right-aligned. It follows the label after one space
                    // and is printed with printLine.
                    text = application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    columns = 32 - text.length();

                    amount = application.getQuantityFormat().format(sales.getTotalQuantity());
                    text += repeatString(" ", (1)) + amount;
                    printer.printLine(text);
                    // Used by every payment branch below. A pay method type matching none of the
                    // branches prints no payment lines.
                    Payment payment = sales.getPayment();

                    // Paid amount, then change when non-zero. When label and amount don't fit in
                    // 32 columns, the label prints alone and the amount goes right-aligned on the
                    // next row.
                    if ("T".equals(payMethod.getType())) {
                        text = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        columns = 32 - text.length();
                        amount = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());

                        String tmp = text + repeatString(" ", (columns - amount.length())) + amount;
                        if (tmp.length() <= 32) {
                            printer.printBytes(tmp.getBytes());
                        } else {
                            printer.printLine(text);
                            tmp = repeatString(" ", (32 - amount.length())) + amount;
                            printer.printBytes(tmp.getBytes());
                        }

                        if (!(Math.abs(payment.getChanges()) < 0.0001)) {
                            text = application.getResources().getString(R.string.text_receipt_change) + ": ";
                            columns = 32 - text.length();
                            amount = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getChanges());
                            text += repeatString(" ", (columns - amount.length())) + amount;
                            printer.printBytes(text.getBytes());

                        }

                    } else if ("C".equals(payMethod.getType())) {
                        text = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        columns = 32 - text.length();
                        amount = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        String tmp = text + repeatString(" ", (columns - amount.length())) + amount;
                        if (tmp.length() <= 32) {
                            printer.printBytes(tmp.getBytes());
                        } else {
                            printer.printLine(text);
                            tmp = repeatString(" ", (32 - amount.length())) + amount;
                            printer.printBytes(tmp.getBytes());
                        }

                        // Adds the card holder name and the masked card number after the paid
                        // amount.
                        text = application.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        columns = 32 - text.length();
                        amount = payment.getCardname();
                        String spaces = repeatString(" ", (columns - amount.length()));
                        text += spaces + amount;
                        printer.printBytes(text.getBytes());

                        // only the first four digits of the card number are printed
                        text = application.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        columns = 32 - text.length();
                        // Keeps at most four leading digits. For example, "1234567890" prints as
                        // "1234-xxxx-xxxx-xxxx", and "12" prints as "12-xxxx-xxxx-xxxx".
                        int len = (payment.getCardno().length() < 4) ? payment.getCardno().length() : 4;
                        amount = payment.getCardno().substring(0, len) + "-xxxx-xxxx-xxxx";
                        spaces = repeatString(" ", (columns - amount.length()));
                        text += spaces + amount;
                        printer.printBytes(text.getBytes());
                    } else if ("E".equals(payMethod.getType())) {
                        text = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        columns = 32 - text.length();
                        amount = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        String tmp = text + repeatString(" ", (columns - amount.length())) + amount;
                        if (tmp.length() <= 32) {
                            printer.printBytes(tmp.getBytes());
                        } else {
                            printer.printLine(text);
                            tmp = repeatString(" ", (32 - amount.length())) + amount;
                            printer.printBytes(tmp.getBytes());
                        }
                    } else if ("CR".equals(payMethod.getType())) {
                        // The due date is printed before the paid amount.
                        text = application.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
                        columns = 32 - text.length();
                        amount = application.getDateFormat().format(payment.getDueDate());
                        text += repeatString(" ", (columns - amount.length())) + amount;
                        printer.printBytes(text.getBytes());

                        text = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        columns = 32 - text.length();
                        amount = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        String tmp = text + repeatString(" ", (columns - amount.length())) + amount;
                        if (tmp.length() <= 32) {
                            printer.printBytes(tmp.getBytes());
                        } else {
                            printer.printLine(text);
                            tmp = repeatString(" ", (32 - amount.length())) + amount;
                            printer.printBytes(tmp.getBytes());
                        }
                    } else if ("Q".equals(payMethod.getType())) {
                        // Prints only the paid amount, laid out like the other branches.
                        text = application.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        columns = 32 - text.length();
                        amount = application.getCurrencyCode() + " " + application.getAmountFormat().format(payment.getPaid());
                        String tmp = text + repeatString(" ", (columns - amount.length())) + amount;
                        if (tmp.length() <= 32) {
                            printer.printBytes(tmp.getBytes());
                        } else {
                            printer.printLine(text);
                            tmp = repeatString(" ", (32 - amount.length())) + amount;
                            printer.printBytes(tmp.getBytes());
                        }
                    }

                } else {

                    // With prices hidden, total quantity is the only total.
                    String text = application.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String amount = application.getQuantityFormat().format(sales.getTotalQuantity());
                    text += repeatString(" ", (1)) + amount;
                    printer.printLine(text);

                }

                // Earned and redeemed points each get a blank full-width row before them, and
                // appear only when non-zero.
                if (sales.getEarningPoint() != 0) {
                    printer.printBytes(repeatString(" ", 32).getBytes());

                    String text = application.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                    String amount = String.valueOf(sales.getEarningPoint());
                    text += repeatString(" ", (1)) + amount;
                    printer.printLine(text);
                }
                if (sales.getDiscountPoint() != 0) {
                    printer.printBytes(repeatString(" ", 32).getBytes());

                    String text = application.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";

                    String amount = String.valueOf(sales.getDiscountPoint());
                    text += repeatString(" ", (1)) + amount;
                    printer.printLine(text);
                }

                // Blank row separating the body from the optional footer.
                printer.printBytes(repeatString(" ", 32).getBytes());

                // A null or empty footer is skipped.
                if (application.getReceiptFooter() != null && !application.getReceiptFooter().isEmpty())
                    printer.printLine(application.getReceiptFooter());

                // The trailing empty lines and the feed push the printed text past the tear-off
                // edge.
                printer.printLine("");
                printer.printLine("");
                printer.feed();
            } catch (Exception ex) {
                // String.valueOf keeps the log call working when the exception has a null message.
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            }
            // Runs after both success and a caught exception. Clearing the field makes the
            // instance single-use.
            printer.disconnect();
            printer = null;

        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns text repeated the given number of times. A zero or negative count returns an empty
     * string, so any over-long row gets no padding instead of an error.
     */
    public String repeatString(String text, int howManyTimes) {
        StringBuilder sb = new StringBuilder();

        for (int i = 1; i <= howManyTimes; i++)
            sb.append(text);
        return sb.toString();
    }

    /**
     * When false, the receipt omits every price, amount, discount, tax and payment line.
     */
    public boolean isShowPrice() {
        return showPrice;
    }

    public void setShowPrice(boolean showPrice) {
        this.showPrice = showPrice;
    }

    /**
     * Defaults to false, so prices stay hidden unless setShowPrice(true) is called.
     */
    private boolean showPrice;

    /**
     * Must be set before printReceipt to take effect. The flag is read only once during the run.
     */
    public void setCopyMode(boolean copyMode) {
        this.copyMode = copyMode;
    }

    /**
     * The path of an image file decoded by BitmapFactory during printReceipt.
     */
    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    /**
     * Its type code chooses the payment block, and its name fills the payment label.
     */
    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }
}
