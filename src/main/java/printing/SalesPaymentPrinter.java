/*
 * Prints one sales receipt to a Bluetooth printer as text lines of at most 32 characters. Callers
 * build the object with a device, a sale and the application, set the optional values (cashier,
 * copy flag, logo path, pay method, show-amounts flag), then call printReceipt once. printReceipt
 * connects, sends the header (optional logo, store block, document details, customer), one block
 * per sale line, the totals and payment block, the point lines and the footer, and then
 * disconnects. All layout relies on repeat to pad labels and amounts into 32 columns. The
 * application object supplies every print setting, format and localized label.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import bluetooth.BluetoothPrinter;
import escpos.PrinterCommands;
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

/**
 * Builds the receipt from a Sales document and the application's print settings, and streams it
 * through a BluetoothPrinter that is held for a single print run.
 */
public class SalesPaymentPrinter {

    private final iReapApplication app;
    private final Sales sales;
    /**
     * Set to null at the end of printReceipt, so each instance can print only once; a second
     * printReceipt call would dereference null.
     */
    private BluetoothPrinter printer;
    private final BluetoothDevice device;
    /**
     * Optional; when null, the cashier line is skipped even if the user-login setting is on.
     */
    private User cashier;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * Defaults to false; when true, a centred copy banner is printed under the customer block.
     */
    private boolean copy = false;
    /**
     * Must be set before printReceipt whenever the print-logo setting is on, because the logo
     * check calls equals on it.
     */
    private String logoPath;
    /**
     * Read only when amounts are shown; its type code selects which payment lines are printed.
     */
    private PayMethod payMethod;
    /**
     * Defaults to false, which leaves out prices, line amounts, discounts, taxes, totals and
     * payment details and prints only quantities.
     */
    private boolean showAmounts;

    public SalesPaymentPrinter(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.printer = new BluetoothPrinter();
    }

    /**
     * Returns without output, apart from a log entry, when the connection fails. Otherwise any
     * exception thrown while building or sending lines stops the receipt at that point and is
     * logged, and the printer is still disconnected afterwards.
     */
    public void printReceipt() {
        if(this.printer.connect(device)) {
            try{
                this.printer.initialize();
                // The logo is printed only when the setting is on and the path is neither empty
                // nor equal to the setting_summary_pathLogo string resource.
                if(app.getPrintLogo()
                        && !this.logoPath.equals("")
                        && !this.logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {
                    BitmapFactory.Options bo = new BitmapFactory.Options();
                    // ARGB_4444 stores two bytes per pixel instead of four, which lowers memory
                    // use while the image is decoded and sent.
                    bo.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    bo.inPurgeable = true;
                    bo.inInputShareable = true;
                    File imgFile = new File(this.logoPath);
                    // A missing file skips the whole logo block, including the start, end and
                    // reset commands.
                    if (imgFile.exists()) {
                        FileInputStream fis = new FileInputStream(imgFile);
                        Bitmap logo = BitmapFactory.decodeStream(fis, null, bo);
                        fis.close();
                        // The start, end and reset commands are sent whenever the file exists,
                        // even when decoding returned null and no image is printed.
                        this.printer.sendCommand(PrinterCommands.LOGO_START);
                        if (logo != null) this.printer.printImage(logo);
                        // Recycling happens only after printImage has returned, because the pixel
                        // data is no longer usable once the bitmap is recycled.
                        if(logo != null && !logo.isRecycled()) {
                            logo.recycle();
                        }
                        this.printer.sendCommand(PrinterCommands.LOGO_END);
                        this.printer.sendCommand(PrinterCommands.LOGO_RESET);
                    }
                }
                // The header title is left out when it equals the empty string; the store name
                // below is always printed.
                if(!"".equals(app.getPrintHeaderTitle())) {
                    this.printer.printText(app.getPrintHeaderTitle());
                }
                this.printer.printText(app.getStoreName());

                // Each address field is printed on its own line only when it is non-null and
                // non-empty, so missing parts leave no blank lines.
                if(app.getPrintStoreAddress()) {
                    if(app.getStoreStreet() != null && !"".equals(app.getStoreStreet()))
                        this.printer.printText(app.getStoreStreet());
                    if(app.getStoreCity() != null && !"".equals(app.getStoreCity()))
                        this.printer.printText(app.getStoreCity());
                    if(app.getStoreState() != null && !"".equals(app.getStoreState()))
                        this.printer.printText(app.getStoreState());
                    if(app.getStoreCountry() != null && !"".equals(app.getStoreCountry()))
                        this.printer.printText(app.getStoreCountry());
                    if(app.getStorePhone() != null && !"".equals(app.getStorePhone()))
                        this.printer.printText(app.getStorePhone());
                }
                // Separator of 32 equals signs, one full line at the 32-column width used
                // throughout.
                this.printer.write("================================".getBytes());
                if(app.getPrintStoreTax()) {
                    this.printer.printText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }
                // Shows the document date of the sale. The optional line below shows the current
                // time at printing, which differs from the document date on reprints.
                String text = app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(this.sales.getDocDate());
                this.printer.printText(text);

                if(app.getPrintedDate()) {
                    this.printer.printText(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                }
                this.printer.printText(app.getResources().getString(R.string.text_receipt_salesno) + ": " + this.sales.getDocNum());
                // The hold number appears only for sales that carry a non-empty one.
                if(this.sales.getHoldNo() != null && !this.sales.getHoldNo().isEmpty())
                    this.printer.printText(app.getResources().getString(R.string.text_printorder_name) + ": " + this.sales.getHoldNo());
                if(app.getPrintUserLogin() && getCashier() != null) {
                    this.printer.printText(app.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());
                }
                // The customer block needs a partner on the sale; its address lines also need the
                // customer-address setting, and each part is skipped when null or empty.
                if(this.sales.getPartner() != null) {
                    this.printer.printText(app.getResources().getString(R.string.text_receipt_customer) +  ": " + this.sales.getPartner().getName());

                    if (app.getPrintCustomerAddress()) {
                        if (this.sales.getPartner().getAddress() != null && !this.sales.getPartner().getAddress().isEmpty()) {
                            this.printer.printText(this.sales.getPartner().getAddress());
                        }
                        if (this.sales.getPartner().getCity() != null && !this.sales.getPartner().getCity().isEmpty()) {
                            this.printer.printText(this.sales.getPartner().getCity());
                        }
                        if (this.sales.getPartner().getState() != null && !this.sales.getPartner().getState().isEmpty()) {
                            this.printer.printText(this.sales.getPartner().getState());
                        }
                        if(this.sales.getPartner().getCountry() != null && !this.sales.getPartner().getCountry().isEmpty()) {
                            this.printer.printText(this.sales.getPartner().getCountry());
                        }
                        if (this.sales.getPartner().getPostal() != null && !this.sales.getPartner().getPostal().isEmpty()) {
                            this.printer.printText(this.sales.getPartner().getPostal());
                        }
                    }
                }

                this.printer.write("================================".getBytes());

                // Centres the banner by putting half the spare columns in front of it. For
                // example, a 20-character title leaves 12 spare columns, so 6 spaces are added. A
                // title longer than 32 gets no padding, because repeat returns "" for negative
                // counts.
                if (copy) {
                    String title = "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    int sp = 32 - title.length();
                    this.printer.printText(repeat(" ", sp/2)+title);
                    this.printer.write("================================".getBytes());
                }

                for (Sales.Line line : this.sales.getLines()) {
                    if (app.getPrintItemCode()) {
                        this.printer.printText(line.getArticle().getItemCode());
                    }
                    String desc = line.getArticle().getDescription();
                    // Splits the description into 32-character pieces. Full pieces are sent with
                    // write and any shorter tail with printText. A 70-character description gives
                    // 32 + 32 through write and 6 through printText. A 64-character one gives two
                    // pieces through write, the second one through the exactly-32 branch. An empty
                    // description prints nothing.
                    while (desc.length() > 0) {
                        if (desc.length() > 32) {
                            String str = desc.substring(0,32);
                            desc = desc.substring(32);
                            this.printer.write(str.getBytes());
                        }
                        else {
                            if (desc.length() ==32) {
                                this.printer.write(desc.getBytes());
                            }
                            else {
                                this.printer.printText(desc);
                            }
                            desc = "";
                        }
                    }
                    // line1 holds the quantity, the unit and, when amounts are shown, "x price".
                    // The line amount is right-aligned after it on the same 32-column line.
                    String line1;
                    if (getShowAmounts()) {
                        line1 = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom()
                                + " x " + app.getAmountFormat().format(line.getPrice());
                    }
                    else {
                        line1 = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    }
                    // sp is the free space once line1 and the amount are placed. For example,
                    // line1 "  2 pcs x 10.00" (15 characters) and amount "20.00" (5) give sp = 12,
                    // and line2 is exactly 32 characters.
                    int sp = 32 - line1.length();
                    String amount;
                    if (getShowAmounts()) {
                        amount = app.getAmountFormat().format(line.getGrossAmount());
                    }
                    else {
                        amount = "";
                    }
                    sp = sp - amount.length();
                    String line2 = "";
                    line2 += line1 + repeat(" ", sp) + amount;
                    // When no space at all is left (sp <= 0), line1 is printed on its own line and
                    // the amount goes right-aligned on the next one. With amounts hidden, the
                    // amount is "" and this second line is all spaces.
                    if(line2.length() <= 32 && sp > 0) {
                        this.printer.write(line2.getBytes());
                    } else {
                        this.printer.printText(line1);
                        line2 = repeat(" ", 32 - amount.length()) + amount;
                        this.printer.write(line2.getBytes());
                    }
                    if (getShowAmounts()) {
                        // The discount is compared exactly with 0, while the tax below uses a
                        // 0.0001 tolerance so that tiny floating-point remainders print no tax
                        // line.
                        if (line.getDiscount() != 0) {
                            String lbldisc = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            this.printer.printText(lbldisc);
                        }
                        if (app.getPrintTaxPerItem()) {
                            if(!(Math.abs(line.getTax()) < 0.0001)) {
                                String lbltax = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                                this.printer.printText(lbltax);
                            }
                        }
                    }
                    // Each team member is shown by full name, or by email when the trimmed name is
                    // empty. Team 1 and team 2 are each printed only when set.
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            if (!line.getTeam1().getFullName().trim().isEmpty()) {
                                this.printer.printText(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            } else {
                                this.printer.printText(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                            }
                        }
                        if (line.getTeam2() != null) {
                            if (!line.getTeam2().getFullName().trim().isEmpty()) {
                                this.printer.printText(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            } else {
                                this.printer.printText(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                            }
                        }
                    }
                    // The note is prefixed with "*) ", split at newlines, and each piece is cut
                    // into chunks of at most 32 characters. A 40-character note becomes a
                    // 43-character line, printed as 32 + 11. Empty pieces from consecutive
                    // newlines print nothing.
                    if(app.getPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                        String remark = "*) " + line.getNote();
                        String[] remarkLines = remark.split("\n");
                        for(String remarkLine:remarkLines) {
                            while (remarkLine.length() > 0) {
                                String chunk = "";
                                if(remarkLine.length() > 32) {
                                    chunk = remarkLine.substring(0, 32);
                                    remarkLine = remarkLine.substring(32);
                                } else {
                                    chunk = remarkLine;
                                    remarkLine = "";
                                }
                                this.printer.printText(chunk);
                            }
                        }
                    }
                }
                // The summary labels below are left-aligned and their amounts right-aligned to
                // column 32. When the label plus the amount is longer than 32, the padding count
                // is negative, repeat adds nothing, and the text runs past one line.
                this.printer.write("================================".getBytes());
                String label="";
                int width = 0;
                String amount = "";
                if (getShowAmounts()) {
                    // The gross amount line appears only when gross differs from net by at least
                    // 0.0001, or when tax or service charge is non-zero. Otherwise the total line
                    // alone carries the amount.
                    if (!(Math.abs(sales.getGrossAmount()- sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        label = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        width = 32 - label.length();
                        amount = app.getAmountFormat().format(this.sales.getGrossAmount());
                        text = label + repeat(" ", width - amount.length()) + amount;
                        this.printer.write(text.getBytes());
                    }

                    if (!(Math.abs(this.sales.getDiscountAllItem()) < 0.0001)) {
                        label = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        width = 32 - label.length();
                        // Discounts are printed in parentheses to mark them as deductions from the
                        // gross amount.
                        amount = "(" + app.getAmountFormat().format(this.sales.getDiscountAllItem()) + ")";
                        text = label + repeat(" ", width - amount.length()) + amount;
                        this.printer.write(text.getBytes());
                    }

                    if (!(Math.abs(this.sales.getDiscTotal()) < 0.0001)) {
                        label = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        width = 32 - label.length();
                        amount = "(" + app.getAmountFormat().format(this.sales.getDiscTotal()) + ")";
                        // Builds the padding separately from the label and amount, and
                        // concatenates them at write time with the same result as the other lines.
                        text = repeat(" ", width - amount.length());
                        this.printer.write((label + text + amount).getBytes());
                    }

                    if (!(Math.abs(this.sales.getDiscountAmountPoint()) < 0.0001)) {
                        label = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
                        width = 32 - label.length();
                        amount = "(" + app.getAmountFormat().format(this.sales.getDiscountAmountPoint()) + ")";
                        text = repeat(" ", width - amount.length());
                        this.printer.write((label + text + amount).getBytes());
                    }

                    if(!(Math.abs(this.sales.getServiceCharge()) < 0.0001)) {
                        // This label comes from the device store settings rather than from a
                        // string resource.
                        label = app.getDeviceStore().getServiceChargeText() + ": ";
                        width = 32 - label.length();
                        amount = app.getAmountFormat().format(this.sales.getServiceCharge());
                        text = repeat(" ", width - amount.length());
                        this.printer.write((label + text + amount).getBytes());
                    }

                    // The tax line shows item tax plus service charge tax, and is printed only
                    // when their sum is non-zero.
                    if(!(Math.abs(this.sales.getTax()+this.sales.getServiceChargeTax()) < 0.0001)) {
                        label = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        width = 32 - label.length();
                        amount = app.getAmountFormat().format(this.sales.getTax()+this.sales.getServiceChargeTax());
                        text = label + repeat(" ", width - amount.length()) + amount;
                        this.printer.write(text.getBytes());
                    }

                    label = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    width = 32 - label.length();
                    // The total is prefixed with the currency code, so its width includes the code
                    // and a space.
                    amount = app.getCurrencyCode()+" "+app.getAmountFormat().format(this.sales.getTotalAmount());
                    text = label + repeat(" ", width - amount.length()) + amount;
                    this.printer.write(text.getBytes());

                    label = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    width = 32 - label.length();
                    amount = app.getQuantityFormat().format(this.sales.getTotalQuantity());
                    // Total quantity follows its label after a single space instead of being
                    // right-aligned.
                    text = label + repeat(" ", 1) + amount;
                    this.printer.printText(text);

                    Payment payment = this.sales.getPayment();

                    // Selects the payment lines by the pay method's type code. Codes other than
                    // the five handled here print no payment lines.
                    if ("T".equals(payMethod.getType())) {
                        label = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+" : ";
                        width = 32 - label.length();
                        amount = app.getCurrencyCode()+" "+app.getAmountFormat().format(payment.getPaid());
                        text = label + repeat(" ", width - amount.length()) + amount;
                        // When the label plus the amount exceeds 32 characters, the label is
                        // printed alone and the amount right-aligned on the next line. The same
                        // fallback is repeated in each payment branch.
                        if(text.length() <= 32) {
                            this.printer.write(text.getBytes());
                        } else {
                            this.printer.printText(label);
                            text = repeat(" ", 32 - amount.length()) + amount;
                            this.printer.write(text.getBytes());
                        }

                        // A change line is printed only for this type, and only when the change is
                        // non-zero.
                        if (!(Math.abs(payment.getChanges()) < 0.0001)) {
                            label = app.getResources().getString(R.string.text_receipt_change) + ": ";
                            width = 32 - label.length();
                            amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges());
                            text = label + repeat(" ", width - amount.length()) + amount;
                            this.printer.write(text.getBytes());
                        }
                    }
                    else if ("C".equals(payMethod.getType())) {
                        label = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+" : ";
                        width = 32 - label.length();
                        amount = app.getCurrencyCode()+" "+app.getAmountFormat().format(payment.getPaid());
                        text = label + repeat(" ", width - amount.length()) + amount;

                        if(text.length() <= 32) {
                            this.printer.write(text.getBytes());
                        } else {
                            this.printer.printText(label);
                            text = repeat(" ", 32 - amount.length()) + amount;
                            this.printer.write(text.getBytes());
                        }

                        label = app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        width = 32 - label.length();
                        amount = payment.getCardname();
                        text = label + repeat(" ", width - amount.length()) + amount;
                        this.printer.write(text.getBytes());

                        label = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        width = 32 - label.length();
                        // Only up to the first four characters of the card number are printed,
                        // followed by a fixed mask. "1234567812345678" becomes
                        // "1234-xxxx-xxxx-xxxx", and a two-character number "12" becomes
                        // "12-xxxx-xxxx-xxxx".
                        int pos = 4;
                        if (payment.getCardno().length() < 4)
                            pos = payment.getCardno().length();
                        amount = payment.getCardno().substring(0, pos) + "-xxxx-xxxx-xxxx";
                        text = label + repeat(" ", width - amount.length()) + amount;
                        this.printer.write(text.getBytes());
                    }
                    else if ("E".equals(payMethod.getType())) {
                        label = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+" : ";
                        width = 32 - label.length();
                        amount = app.getCurrencyCode()+" "+app.getAmountFormat().format(payment.getPaid());
                        text = label + repeat(" ", width - amount.length()) + amount;
                        if(text.length() <= 32) {
                            this.printer.write(text.getBytes());
                        } else {
                            this.printer.printText(label);
                            text = repeat(" ", 32 - amount.length()) + amount;
                            this.printer.write(text.getBytes());
                        }
                    }
                    else if ("CR".equals(payMethod.getType())) {
                        // For this type the due date is printed before the payment line.
                        label = app.getResources().getString(R.string.form_text_paycr_duedate)+ ": ";
                        width = 32 - label.length();
                        amount = app.getDateFormat().format(payment.getDueDate());
                        text = label + repeat(" ", width - amount.length()) + amount;
                        this.printer.write(text.getBytes());

                        label = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+" : ";
                        width = 32 - label.length();
                        amount = app.getCurrencyCode()+" "+app.getAmountFormat().format(payment.getPaid());
                        text = label + repeat(" ", width - amount.length()) + amount;
                        if(text.length() <= 32) {
                            this.printer.write(text.getBytes());
                        } else {
                            this.printer.printText(label);
                            text = repeat(" ", 32 - amount.length()) + amount;
                            this.printer.write(text.getBytes());
                        }
                    }
                    else if ("Q".equals(payMethod.getType())) {
                        label = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+" : ";
                        width = 32 - label.length();
                        amount = app.getCurrencyCode()+" "+app.getAmountFormat().format(payment.getPaid());
                        text = label + repeat(" ", width - amount.length()) + amount;
                        if(text.length() <= 32) {
                            this.printer.write(text.getBytes());
                        } else {
                            this.printer.printText(label);
                            text = repeat(" ", 32 - amount.length()) + amount;
                            this.printer.write(text.getBytes());
                        }
                    }
                } else {
                    // With amounts hidden, only the total quantity is printed in place of the
                    // whole totals and payment block.
                    label = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    amount = app.getQuantityFormat().format(this.sales.getTotalQuantity());
                    text = label + repeat(" ", 1) + amount;
                    this.printer.printText(text);
                }
                // Earned and redeemed points are printed whether or not amounts are shown, each
                // preceded by a blank 32-space line. Zero is tested exactly.
                if (this.sales.getEarningPoint() != 0) {
                    this.printer.write(repeat(" ", 32).getBytes());
                    label = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                    amount = String.valueOf(this.sales.getEarningPoint());
                    text = label + repeat(" ", 1) + amount;
                    this.printer.printText(text);
                }
                if (this.sales.getDiscountPoint() != 0) {
                    this.printer.write(repeat(" ", 32).getBytes());
                    label = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
                    amount = String.valueOf(this.sales.getDiscountPoint());
                    text = label + repeat(" ", 1) + amount;
                    this.printer.printText(text);
                }

                // A blank line separates the footer text. The five blank lines after it come
                // before endPrint is sent.
                this.printer.write(repeat(" ", 32).getBytes());
                if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                    this.printer.printText(app.getReceiptFooter());
                }
                this.printer.write(repeat(" ", 32).getBytes());
                this.printer.write(repeat(" ", 32).getBytes());
                this.printer.write(repeat(" ", 32).getBytes());
                this.printer.write(repeat(" ", 32).getBytes());
                this.printer.write(repeat(" ", 32).getBytes());
                this.printer.endPrint();
            } catch (Exception ex) {
                // String.valueOf turns a null exception message into the text "null", so the log
                // call always receives a string.
                Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
            }
            // Disconnect runs after both success and a caught exception, so the connection is
            // released either way.
            this.printer.disconnect();
            this.printer = null;
        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s joined n times. Any n of 0 or less yields "", which the layout code relies on when
     * the padding it computes is negative.
     */
    public String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i=1; i<= n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    public User getCashier() {
        return cashier;
    }

    public boolean getShowAmounts() {
        return showAmounts;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public void setShowAmounts(boolean showAmounts) {
        this.showAmounts = showAmounts;
    }
}
