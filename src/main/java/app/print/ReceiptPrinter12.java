/*
 * Prints one sale as a receipt on a Bluetooth printer, with lines laid out for a 32-column width.
 * The constructor stores the device, sale and application and creates the printer. The caller then
 * uses the setters to choose copy or original, detailed or summary mode, cashier, payment method
 * and logo path before calling print(). print() connects, optionally prints the logo, sends two
 * control sequences (originals only), and then writes the header, item lines, totals, payment
 * details, points and footer. It then disconnects. Any exception while rendering is logged rather
 * than thrown, and the printer connection is closed either way.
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

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;

/**
 * A single-use renderer: print() sets the printer field to null after disconnecting, so each
 * instance is meant to produce one receipt.
 */
public class ReceiptPrinter12 {

    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private final BluetoothDevice device;
    private final Sales sales;
    /**
     * Not final because print() clears it once the connection is closed.
     */
    private BluetoothPrinter printer;
    private final iReapApplication app;
    private User cashier;
    private PayMethod payMethod;
    /**
     * When true, the two control sequences are skipped and a centered copy banner is printed below
     * the header.
     */
    private boolean copy = false;
    /**
     * Selects the detailed layout: unit price, line amount, per-line discount and tax, the totals
     * block and payment details. Summary mode prints only quantity and unit per item and the total
     * quantity.
     */
    private boolean detailed;
    /**
     * Read by print() only when the app's print-logo setting is on. It must then be set, because
     * print() calls equals on it.
     */
    private String logoPath;

    public ReceiptPrinter12(BluetoothDevice device, Sales sales, iReapApplication iReapApplication) {
        this.device = device;
        this.sales = sales;
        this.app = iReapApplication;
        this.printer = new BluetoothPrinter();
    }

    public void print() {
        // Nothing is sent if the connection fails; the else branch only logs, and the printer
        // field is left as is.
        boolean connected = printer.connect(device);
        if (connected) {
            try {
                printer.initialize();
                // The logo is printed only when the setting is on, the path is not empty and the
                // path differs from the text of the setting_summary_pathLogo resource.
                if (app.getPrintLogo() && !logoPath.equals("") && !logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at 4-bit-per-channel color to keep memory low while the image is
                    // sent to the printer.
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    File file = new File(logoPath);
                    // A configured path whose file no longer exists is skipped silently, and the
                    // receipt continues without a logo.
                    if (file.exists()) {
                        FileInputStream logoStream = new FileInputStream(file);
                        Bitmap myBitmap = BitmapFactory.decodeStream(logoStream, null, options);
                        // The stream is closed right after decoding, since the bitmap holds all
                        // the pixel data the printer needs.
                        logoStream.close();
                        printer.write(PrinterCommands.ALIGN_CENTER);
                        if (myBitmap != null) printer.printBitmap(myBitmap);
                        // Recycling frees the bitmap's pixel memory at once, because the image is
                        // not used again after printing.
                        if (myBitmap != null && !myBitmap.isRecycled()) {
                            myBitmap.recycle();
                        }

                        // Restores left alignment after the centered logo, because every later
                        // line pads itself from the left margin.
                        printer.write(PrinterCommands.ALIGN_LEFT);
                        printer.write(PrinterCommands.FEED_LINE);
                    }
                }

                // Only originals get these two five-byte sequences. Each is ESC (27), then 112,
                // then three parameter bytes, and the two differ only in the third byte (0, then
                // 1). A failure in either one prints the error text on the receipt and the rest
                // continues.
                if (!copy) {
                    try {
                        int unicode = 0;
                        int codetable = 50;
                        int ascii = 50;
                        byte[] cmdBytes = new byte[5];
                        int index = 0;
                        int esc = (byte) 27;
                        cmdBytes[index] = (byte) esc;
                        cmdBytes[1] = (byte) 112;
                        cmdBytes[2] = (byte) unicode;
                        cmdBytes[3] = (byte) codetable;
                        cmdBytes[4] = (byte) ascii;

                        printer.write(cmdBytes);
                    } catch (Exception ex) {
                        printer.printLine(" error : " + ex.getMessage());
                    }

                    try {
                        int unicode = 1;
                        int codetable = 50;
                        int ascii = 50;
                        byte[] cmdBytes = new byte[5];
                        int index = 0;
                        int esc = (byte) 27;
                        cmdBytes[index] = (byte) esc;
                        cmdBytes[1] = (byte) 112;
                        cmdBytes[2] = (byte) unicode;
                        cmdBytes[3] = (byte) codetable;
                        cmdBytes[4] = (byte) ascii;

                        printer.write(cmdBytes);
                    } catch (Exception ex) {
                        printer.printLine(" error : " + ex.getMessage());
                    }
                }
                // The header title is skipped when it equals the empty string. The store name on
                // the next line is always printed.
                if (!"".equals(app.getPrintHeaderTitle())) {
                    printer.printLine(app.getPrintHeaderTitle());

                }
                printer.printLine(app.getStoreName());
                if (app.getPrintStoreAddress()) {
                    // Each address part is printed on its own line, and a part that is null or
                    // empty is left out.
                    if (((app.getStoreStreet() != null) && !"".equals(app.getStoreStreet()))) {
                        printer.printLine(app.getStoreStreet());
                    }
                    if (((app.getStoreCity() != null) && !"".equals(app.getStoreCity()))) {
                        printer.printLine(app.getStoreCity());
                    }
                    if (((app.getStoreState() != null) && !"".equals(app.getStoreState()))) {
                        printer.printLine(app.getStoreState());
                    }
                    if (((app.getStoreCountry() != null) && !"".equals(app.getStoreCountry()))) {
                        printer.printLine(app.getStoreCountry());
                    }
                    if (((app.getStorePhone() != null) && !"".equals(app.getStorePhone()))) {
                        printer.printLine(app.getStorePhone());
                    }
                }
                // The separator is passed as raw bytes through writeLine, like every other line in
                // this file that is padded to the full width.
                printer.writeLine("================================".getBytes());
                if (app.getPrintStoreTax()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }
                // The document date comes from the sale. The optional transaction line below shows
                // the current time when the receipt is printed, so a reprint shows a later time.
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                if (app.getPrintedDate()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                }
                printer.printLine(app.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());
                // The hold number is printed only when present and not empty.
                if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
                    printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
                }
                // The cashier line depends on both the print-user setting and a cashier having
                // been set through setCashier.
                if (app.getPrintUserLogin() && getCashier() != null) {
                    // cetak nama cashier
                    printer.printLine(app.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());
                }
                if (sales.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                    if (app.getPrintCustomerAddress()) {
                        // Customer address parts follow the same rule as the store address: each
                        // non-empty part gets its own line.
                        if (sales.getPartner().getAddress() != null && !(sales.getPartner().getAddress()).isEmpty()) {
                            printer.printLine(sales.getPartner().getAddress());
                        }
                        if (sales.getPartner().getCity() != null && !(sales.getPartner().getCity()).isEmpty()) {
                            printer.printLine(sales.getPartner().getCity());
                        }
                        if (sales.getPartner().getState() != null && !(sales.getPartner().getState()).isEmpty()) {
                            printer.printLine(sales.getPartner().getState());
                        }
                        if (sales.getPartner().getCountry() != null && !(sales.getPartner().getCountry()).isEmpty()) {
                            printer.printLine(sales.getPartner().getCountry());
                        }
                        if (sales.getPartner().getPostal() != null && !(sales.getPartner().getPostal()).isEmpty()) {
                            printer.printLine(sales.getPartner().getPostal());
                        }
                    }
                }

                printer.writeLine("================================".getBytes());

                if (copy) {
                    String copies = app.getResources().getString(R.string.text_receipt_copy);
                    String asterisk = "* * * " + copies + " * * *";
                    // Centers the banner in 32 columns. With a four-character label, "* * * XXXX *
                    // * *" is 16 characters, so 16 columns remain and 8 spaces are put in front.
                    // If the banner is longer than 32 characters, repeat gets a negative count and
                    // adds no padding.
                    int asteriskRemain = 32 - asterisk.length();
                    printer.printLine(repeat(" ", asteriskRemain / 2) + asterisk);
                    printer.writeLine("================================".getBytes());
                }
                for (Sales.Line line : sales.getLines()) {

                    if (app.getPrintItemCode()) {
                        // print item code
                        printer.printLine(line.getArticle().getItemCode());
                    }

                    //print description
                    String desc = line.getArticle().getDescription();
                    // Wraps the description into 32-character pieces. A 70-character description
                    // prints as 32, then 32, then 6 characters. An empty description prints
                    // nothing.
                    while (desc.length() > 0) {
                        if (desc.length() > 32) {
                            String part = desc.substring(0,32);
                            desc = desc.substring(32);
                            printer.writeLine(part.getBytes());
                        } else if (desc.length() == 32) {
                            printer.writeLine(desc.getBytes());
                            desc = "";
                        } else {
                            printer.printLine(desc);
                            desc = "";
                        }
                    }

                    //print QTY-UOM and LINE AMOUNT
                    String itemLine;
                    // In detailed mode the left part reads like "  2 pcs x 5.000". In summary mode
                    // it stops after the unit.
                    if (isDetailed()) {
                        itemLine = "  " + app.getQuantityFormat().format(line.getQuantity())
                                + " " + line.getArticle().getUom()
                                + " x " + app.getAmountFormat().format(line.getPrice());
                    } else {
                        itemLine = "  " + app.getQuantityFormat().format(line.getQuantity())
                                + " " + line.getArticle().getUom();
                    }
                    // Right-aligns the line amount. For example, "  2 pcs x 5.000" is 15
                    // characters, leaving 17; an amount "10.000" of 6 characters leaves 11 spaces,
                    // so the line is exactly 32 columns. In summary mode the amount is empty, so
                    // the quantity text is just padded to 32.
                    int itemLineRemain = 32 - itemLine.length();
                    String linePriceStr = (isDetailed()) ? app.getAmountFormat().format(line.getGrossAmount()) : "";
                    int linePriceRemain = itemLineRemain - linePriceStr.length();
                    String fullLine = itemLine + (repeat(" ", (linePriceRemain)) + linePriceStr);
                    // If the padding would be zero or negative, the amount would touch or overflow
                    // the quantity text. The amount then goes on its own right-aligned line below.
                    if (fullLine.length() <= 32 && linePriceRemain > 0) {
                        printer.writeLine(fullLine.getBytes());
                    } else {
                        // kalau tidak muat, split 2 baris
                        printer.printLine(itemLine); //QTY-UOM x AMT

                        //print line amount diagonal ke bawah (diagonal kanan)
                        linePriceRemain = (32 - linePriceStr.length());
                        itemLine = repeat(" ", linePriceRemain) + linePriceStr;
                        printer.writeLine(itemLine.getBytes());

                    }

                    // discount per line
                    if (isDetailed()) {
                        // Per-line discount uses an exact zero check. Per-line tax below uses a
                        // 0.0001 tolerance so that rounding leftovers are not printed.
                        if (line.getDiscount() != 0) {
                            itemLine = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.printLine(itemLine);
                        }
                        // tax per line
                        if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                            itemLine = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                            printer.printLine(itemLine);
                        }
                    }

                    // cetak team sales
                    if (app.getPrintSalesTeam()) {
                        // Each team member is printed by full name, or by email when the full name
                        // is blank after trimming.
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty()) {
                                printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            } else {
                                printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                            }
                        }
                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty()) {
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            } else {
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                            }
                        }
                    }
                    // cetak notes barang
                    if (app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                        // The note is prefixed with "*) " and split on newlines. Each piece is
                        // wrapped at 32 characters; for example, a 40-character piece prints as 32
                        // and then 8. Empty pieces from consecutive newlines print nothing.
                        String note = "*) " + line.getNote();
                        for (String s : note.split("\n")) {
                            // wrap each note line at 32 characters
                            while (!s.isEmpty()) {
                                if (s.length() > 32) {
                                    String in = s.substring(0, 32);
                                    s = s.substring(32);
                                    printer.printLine(in);
                                } else {
                                    printer.printLine(s);
                                    s = "";
                                }
                            }
                        }
                    }
                }

                String line;
                String amount;
                printer.writeLine("================================".getBytes());

                if (isDetailed()) {
                    int itemLineRemain;
                    int space;
                    // The gross amount is printed only when it would add information: when gross
                    // and net differ, or when tax or service charge is non-zero. Each test treats
                    // values within 0.0001 of zero as zero.
                    if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001)
                            || !(Math.abs(sales.getTax()) < 0.0001)
                            || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {

                        // cetak gross amount
                        line = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        amount = app.getAmountFormat().format(sales.getGrossAmount());
                        // Label on the left, amount right-aligned: the padding is 32 minus the
                        // label length minus the amount length.
                        itemLineRemain = 32 - line.length();
                        space = itemLineRemain - amount.length();
                        line += (repeat(" ", space) + amount);
                        printer.writeLine(line.getBytes());
                    }

                    // The whole-sale discount is shown in parentheses to mark it as a deduction,
                    // and only when it is non-zero.
                    if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
                        // cetak total discount
                        line = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        amount = "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
                        itemLineRemain = 32 - line.length();
                        space = itemLineRemain - amount.length();
                        line += (repeat(" ", space) + amount);
                        printer.writeLine(line.getBytes());
                    }

                    if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                        // cetak discount
                        line = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        amount = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                        // The padding is computed in a different order here, but the result is the
                        // same: 32 - amount - label spaces between them.
                        space = 32 - amount.length();
                        line = line + repeat(" ", space - line.length()) + amount;
                        printer.writeLine(line.getBytes());
                    }

                    // cetak poin discount
                    if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
                        // The points discount is printed only when its amount is non-zero, in the
                        // same parenthesised, right-aligned form as the other discounts.
                        line = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
                        amount = "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
                        space = 32 - amount.length();
                        line = line + repeat(" ", space - line.length()) + amount;
                        printer.writeLine(line.getBytes());
                    }

                    if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        // cetak servicecharge
                        line = app.getDeviceStore().getServiceChargeText() + ": ";
                        amount = app.getAmountFormat().format(sales.getServiceCharge());
                        space = 32 - amount.length();
                        line = line + repeat(" ", space - line.length()) + amount;
                        printer.writeLine(line.getBytes());
                    }

                    // The tax shown is item tax plus the tax on the service charge, and it is
                    // skipped when their sum is within 0.0001 of zero.
                    if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                        // cetak tax
                        line = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        amount = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                        itemLineRemain = 32 - line.length();
                        space = itemLineRemain - amount.length();
                        line += (repeat(" ", space) + amount);
                        printer.writeLine(line.getBytes());
                    }

                    line = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    // The total always prints in detailed mode, with the currency code in front.
                    // With "Total: " (7 characters) and "USD 12.50" (9 characters), 16 spaces fill
                    // the line to 32.
                    amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                    itemLineRemain = 32 - line.length();
                    space = itemLineRemain - amount.length();
                    line += (repeat(" ", space) + amount);
                    printer.writeLine(line.getBytes());
                    // cetak total quantity
                    line = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    amount = app.getQuantityFormat().format(sales.getTotalQuantity());
                    line += (repeat(" ", 1) + amount);
                    printer.printLine(line);

                    // Payment details depend on the payment method's type code, so payMethod must
                    // be set before a detailed print. A type that matches none of the branches
                    // prints no payment lines.
                    Payment payment = sales.getPayment();
                    if ("T".equals(payMethod.getType())) {
                        line = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        itemLineRemain = 32 - line.length();
                        amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        space = itemLineRemain - amount.length();
                        String paidLine = line + (repeat(" ", space) + amount);

                        // The paid line falls back to two lines when the label and amount cannot
                        // share 32 columns: the label first, then the amount right-aligned.
                        if (paidLine.length() <= 32) {
                            printer.writeLine(paidLine.getBytes());
                        } else {
                            // kalau tidak muat, split 2 baris
                            printer.printLine(line); //text paid
                            space = (32 - amount.length());
                            line = repeat(" ", space) + amount;
                            printer.writeLine(line.getBytes());
                        }

                        // cetak changes
                        if (!(Math.abs(payment.getChanges()) < 0.0001)) {
                            line = app.getResources().getString(R.string.text_receipt_change) + ": ";
                            itemLineRemain = 32 - line.length();
                            amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges());
                            space = itemLineRemain - amount.length();
                            line += (repeat(" ", space) + amount);
                            printer.writeLine(line.getBytes());
                        }
                    } else if ("C".equals(payMethod.getType())) {
                        line = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        itemLineRemain = 32 - line.length();
                        amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        space = itemLineRemain - amount.length();
                        String paidLine = line + (repeat(" ", space) + amount);

                        if (paidLine.length() <= 32) {
                            printer.writeLine(paidLine.getBytes());
                        } else {
                            // kalau tidak muat, split 2 baris
                            printer.printLine(line); //text paid
                            space = (32 - amount.length());
                            line = repeat(" ", space) + amount;
                            printer.writeLine(line.getBytes());
                        }

                        // cetak Name on Card
                        line = app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        itemLineRemain = 32 - line.length();
                        // The cardholder name is right-aligned after its label. It is printed as
                        // stored, with no wrapping.
                        amount = payment.getCardname();
                        space = itemLineRemain - amount.length();
                        line += (repeat(" ", space) + amount);
                        printer.writeLine(line.getBytes());

                        // cetak cardno
                        line = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        itemLineRemain = 32 - line.length();
                        // Only up to the first four digits are shown, followed by a fixed masked
                        // tail. "1234567890" prints as "1234-xxxx-xxxx-xxxx", and "12" prints as
                        // "12-xxxx-xxxx-xxxx".
                        int len = 4;
                        if (payment.getCardno().length() < 4) {
                            len = payment.getCardno().length();
                        }
                        amount = payment.getCardno().substring(0, len) + "-xxxx-xxxx-xxxx";
                        space = itemLineRemain - amount.length();
                        line += (repeat(" ", space) + amount);
                        printer.writeLine(line.getBytes());

                    } else if ("E".equals(payMethod.getType())) {
                        line = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        itemLineRemain = 32 - line.length();
                        amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        space = itemLineRemain - amount.length();
                        String paidLine = line + (repeat(" ", space) + amount);

                        if (paidLine.length() <= 32) {
                            printer.writeLine(paidLine.getBytes());
                        } else {
                            // kalau tidak muat, split 2 baris
                            printer.printLine(line); //text paid
                            space = (32 - amount.length());
                            line = repeat(" ", space) + amount;
                            printer.writeLine(line.getBytes());
                        }
                    } else if ("CR".equals(payMethod.getType())) {
                        // ini Payment Method CR (credit)
                        line = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
                        // For this type the due date is printed before the paid amount,
                        // right-aligned in the same way.
                        int lineRemain = 32 - line.length();
                        amount = app.getDateFormat().format(payment.getDueDate());
                        space = (lineRemain - amount.length());

                        line += (repeat(" ", space) + amount);
                        printer.writeLine(line.getBytes());

                        line = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        itemLineRemain = 32 - line.length();
                        amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        space = itemLineRemain - amount.length();
                        String paidLine = line + (repeat(" ", space) + amount);

                        if (paidLine.length() <= 32) {
                            printer.writeLine(paidLine.getBytes());
                        } else {
                            // kalau tidak muat, split 2 baris
                            printer.printLine(line); //text paid
                            space = (32 - amount.length());
                            line = repeat(" ", space) + amount;
                            printer.writeLine(line.getBytes());
                        }
                    } else if ("Q".equals(payMethod.getType())) {
                        line = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        itemLineRemain = 32 - line.length();
                        amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        space = itemLineRemain - amount.length();
                        String paidLine = line + (repeat(" ", space) + amount);

                        if (paidLine.length() <= 32) {
                            printer.writeLine(paidLine.getBytes());
                        } else {
                            // kalau tidak muat, split 2 baris
                            printer.printLine(line); //text paid
                            space = (32 - amount.length());
                            line = repeat(" ", space) + amount;
                            printer.writeLine(line.getBytes());
                        }
                    }
                } else {
                    // Summary mode skips all totals and payment details and prints only the total
                    // quantity.
                    line = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    amount = app.getQuantityFormat().format(sales.getTotalQuantity());
                    line += (repeat(" ", 1) + amount);
                    printer.printLine(line);
                }

                // Earned and redeemed points each get a blank 32-space line first and are printed
                // only when non-zero.
                if (sales.getEarningPoint() != 0) {
                    printer.writeLine(repeat(" ", 32).getBytes());
                    line = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                    amount = String.valueOf(sales.getEarningPoint());
                    line += (repeat(" ", 1) + amount);
                    printer.printLine(line);
                }
                if (sales.getDiscountPoint() != 0) {
                    printer.writeLine(repeat(" ", 32).getBytes());
                    line = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
                    amount = String.valueOf(sales.getDiscountPoint());
                    line += (repeat(" ", 1) + amount);
                    printer.printLine(line);
                }
                // Blank lines surround the optional footer. The three trailing blank lines feed
                // the paper past the tear edge before finish.
                printer.writeLine(repeat(" ", 32).getBytes());
                if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                    printer.printLine(app.getReceiptFooter());
                }
                printer.writeLine(repeat(" ", 32).getBytes());
                printer.writeLine(repeat(" ", 32).getBytes());
                printer.writeLine(repeat(" ", 32).getBytes());

                printer.finish();
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null", so the log
                // call always has a string.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Runs after success or after a logged exception, so the connection opened above is
            // always closed.
            printer.disconnect();
            // Dropping the printer makes this instance unusable for another print() call.
            printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");

        }
    }

    /**
     * Concatenates val length times. Any length of zero or less returns an empty string, so a
     * negative padding count in print() adds no spaces.
     */
    public String repeat(String val, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 1; i <= length; i++) {
            builder.append(val);
        }
        return builder.toString();
    }

    /**
     * @return the cashier
     */
    public User getCashier() {
        return cashier;
    }

    /**
     * @return the detailed
     */
    public boolean isDetailed() {
        return detailed;
    }

    /**
     * @param cashier the cashier to set
     */
    public void setCashier(User cashier) {
        // Optional: when it is null, the cashier line is skipped even if the print-user setting is
        // on.
        this.cashier = cashier;
    }

    /**
     * @param copy the copy to set
     */
    public void setCopy(boolean copy) {
        // Set before print(). It switches between the original layout (control sequences sent) and
        // the copy layout (banner printed).
        this.copy = copy;
    }

    /**
     * @param logoPath the logoPath to set
     */
    public void setLogoPath(String logoPath) {
        // Needed before print() whenever the app's print-logo setting is on, since the path is
        // compared and opened there.
        this.logoPath = logoPath;
    }

    /**
     * @param payMethod the payMethod to set
     */
    public void setPayMethod(PayMethod payMethod) {
        // Needed before a detailed print(), because the payment section reads this method's type
        // and name.
        this.payMethod = payMethod;
    }

    /**
     * @param detailed the detailed to set
     */
    public void setDetailed(boolean detailed) {
        // Set before print(). It is read many times during rendering, so changing it mid-print is
        // not supported by the layout logic.
        this.detailed = detailed;
    }

}
