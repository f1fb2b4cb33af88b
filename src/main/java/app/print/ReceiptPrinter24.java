/*
 * Lays out a Sales record as a 32-column text receipt and sends it to a Bluetooth printer as
 * ESC/POS commands and text. A caller builds the object with the device, the sale and the
 * application, sets the cashier, pay method, logo path, copy flag and amount visibility, then
 * calls printReceipt once. printReceipt connects and prints the sections in a fixed order: logo,
 * drawer pulse, store header, document details, customer, item lines, totals and payment, points,
 * then footer. It then flushes and disconnects. Flags read from iReapApplication decide which
 * sections appear, and repeat supplies the space padding that aligns every column.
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

public class ReceiptPrinter24 {
    private final iReapApplication app;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private final BluetoothDevice device;
    private final Sales sales;
    /**
     * Created in the constructor and set to null once printReceipt finishes, so each instance can
     * print at most one receipt.
     */
    private bluetooth.BluetoothPrinter printer;
    private User cashier;
    private PayMethod payMethod;
    /**
     * When false, prices, line amounts, discounts, taxes, totals and payment lines are left out,
     * and only quantities are printed.
     */
    private boolean showAmounts;
    private String logoPath;
    /**
     * False marks an original receipt, which also pulses the cash drawer. True prints a centered
     * copy banner and skips the drawer.
     */
    private boolean copy = false;

    public ReceiptPrinter24(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.printer = new bluetooth.BluetoothPrinter();
    }

    /**
     * Everything from the logo to the flush runs inside one try. Any exception ends printing at
     * that point and is only logged. The disconnect below still runs, because it sits after the
     * catch. If the connection fails, nothing is printed.
     */
    public void printReceipt() {
        // On a second call, printer is already null, so this line throws a NullPointerException. A
        // new instance is needed for every receipt.
        if (printer.connect(device)) {
            try {
                printer.initialize();
                // logoPath is dereferenced here, so setLogoPath must be called with a non-null
                // value first. A null path throws, and the catch then drops the whole receipt. A
                // path equal to the setting_summary_pathLogo resource text is treated the same as
                // an empty one, meaning no logo was chosen.
                if (app.getPrintLogo() && !logoPath.equals("") && !logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {
                    printer.writeCommand(escpos.PrinterCommands.INIT);
                    BitmapFactory.Options bmFactOptions = new BitmapFactory.Options();
                    // ARGB_4444 stores 16 bits per pixel instead of 32, which halves the memory
                    // the decoded logo takes while it is printed.
                    bmFactOptions.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    bmFactOptions.inPurgeable = true;
                    bmFactOptions.inInputShareable = true;

                    File logoFile = new File(logoPath);
                    if (logoFile.exists()) {
                        FileInputStream logoStream = new FileInputStream(logoFile);
                        // decodeStream returns null when the file is not a decodable image. The
                        // image is then skipped, but IMAGE_END and the line feed are still
                        // written.
                        Bitmap logo = BitmapFactory.decodeStream(logoStream, null, bmFactOptions);
                        logoStream.close();
                        printer.writeCommand(escpos.PrinterCommands.INIT);
                        if (logo != null) printer.printImage(logo);
                        // Recycling frees the bitmap's pixel memory right after printing, since
                        // the logo is not used again in this method.
                        if (logo != null && !logo.isRecycled()) {
                            logo.recycle();
                        }
                        printer.writeCommand(escpos.PrinterCommands.IMAGE_END);
                        printer.writeCommand(escpos.PrinterCommands.LINE_FEED);
                    }
                }
                // The drawer is pulsed only for originals, so reprinting a copy does not open the
                // drawer.
                if (!copy) {
                    // ESC p: pulse the cash drawer kick-out on both connector pins
                    byte[] cmd = new byte[5];
                    // Each pulse has its own try, so if the first write fails the second is still
                    // attempted. Any error text is printed onto the receipt rather than stopping
                    // it.
                    try {
                        cmd[0] = 0x1b;
                        cmd[1] = 0x70;
                        cmd[2] = 0;
                        cmd[3] = 50;
                        cmd[4] = 50;
                        printer.writeCommand(cmd);
                    } catch (Exception e) {
                        printer.printLine(" error : " + e.getMessage());
                    }
                    try {
                        cmd = new byte[5];
                        cmd[0] = 0x1b;
                        cmd[1] = 0x70;
                        cmd[2] = 1;
                        cmd[3] = 50;
                        cmd[4] = 50;
                        printer.writeCommand(cmd);
                    } catch (Exception e) {
                        printer.printLine(" error : " + e.getMessage());
                    }
                }

                // The header title is skipped when it is empty, but the store name is always
                // printed.
                if (!"".equals(app.getPrintHeaderTitle())) {
                    printer.printLine(app.getPrintHeaderTitle());
                }
                printer.printLine(app.getStoreName());
                if (app.getPrintStoreAddress()) {
                    // Each address part is printed on its own line, and only when it is neither
                    // null nor empty, so missing parts leave no blank lines.
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        printer.printLine(app.getStoreStreet());
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        printer.printLine(app.getStoreCity());
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        printer.printLine(app.getStoreState());
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        printer.printLine(app.getStoreCountry());
                    }
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        printer.printLine(app.getStorePhone());
                    }
                }
                // Separator rules are sent with printBytes. Throughout the method, strings that
                // fill the full 32 columns use printBytes, while shorter text uses printLine.
                printer.printBytes("================================".getBytes());

                if (app.getPrintStoreTax()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }
                // The document date comes from the sale. The optional transaction line below uses
                // the current time, so a reprint shows the time of that reprint.
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                if (app.getPrintedDate()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                }
                printer.printLine(app.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());
                if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
                    printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
                }
                // The cashier line needs both the print-user setting and a cashier set through
                // setCashier. Without a cashier, the line is silently omitted.
                if (app.getPrintUserLogin() && getCashier() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_cashier) + ": " + getCashier().getFullName());
                }


                // The customer block appears only when the sale has a partner. Its address lines
                // follow the same rule as the store address: each non-empty part gets its own
                // line.
                if (sales.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                    if (app.getPrintCustomerAddress()) {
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

                if (copy) {
                    String copyStr = "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    // The banner is centered by putting half of the free columns before it,
                    // rounded down. For example, a 20-character banner leaves 12 free columns, so
                    // 6 spaces are added. A banner longer than 32 gives a negative count, for
                    // which repeat adds nothing.
                    int spaceCopy = 32 - copyStr.length();
                    printer.printLine(repeat(" ", spaceCopy / 2) + copyStr);
                    printer.printBytes("================================".getBytes());
                }

                for (Sales.Line line : sales.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }
                    String desc = line.getArticle().getDescription();
                    // The description is cut into 32-character chunks. Full chunks go through
                    // printBytes and the shorter remainder through printLine. For example, 70
                    // characters print as 32, 32 and then 6. An empty description prints nothing.
                    while (desc.length() > 0) {
                        if (desc.length() > 32) {
                            String s = desc.substring(0, 32);
                            desc = desc.substring(32);
                            printer.printBytes(s.getBytes());
                        } else {
                            // Only the last chunk reaches this branch. A remainder of exactly 32
                            // characters is treated as a full-width chunk and sent with
                            // printBytes.
                            if (desc.length() == 32) {
                                printer.printBytes(desc.getBytes());
                            } else {
                                printer.printLine(desc);
                            }

                            desc = "";
                        }
                    }
                    String qXprice;
                    String amountStr;
                    if (isShowAmounts()) {
                        // With amounts shown, the left column is indent, quantity, unit and "x
                        // unit price". Without them, it is only indent, quantity and unit.
                        qXprice = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    } else {
                        qXprice = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    }

                    // spaceCount is the gap left after the left column and the right-aligned
                    // amount. For example, a 15-character qXprice and a 6-character amount leave
                    // 11 spaces, and iLine is exactly 32 long.
                    int spaceCount = 32 - qXprice.length();
                    if (isShowAmounts()) {
                        amountStr = app.getAmountFormat().format(line.getGrossAmount());
                    } else {
                        amountStr = "";
                    }
                    spaceCount -= amountStr.length();
                    String iLine = qXprice + repeat(" ", spaceCount) + amountStr;
                    // Whenever spaceCount is positive, iLine is exactly 32 characters. The
                    // fallback therefore runs only when not even one space fits. It then prints
                    // the left column alone and the amount right-aligned on the next line. When
                    // amounts are hidden, that next line is 32 spaces.
                    if (iLine.length() > 32 || spaceCount <= 0) {
                        printer.printLine(qXprice);
                        amountStr = repeat(" ", 32 - amountStr.length()) + amountStr;
                        printer.printBytes(amountStr.getBytes());
                    } else {
                        printer.printBytes(iLine.getBytes());
                    }
                    if (isShowAmounts()) {
                        // The per-item discount prints on any non-zero value. Tax below uses a
                        // 0.0001 tolerance so that tiny floating-point leftovers are not printed.
                        if (line.getDiscount() != 0) {
                            String discVal = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.printLine(discVal);
                        }

                        if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001)) {
                            String taxVal = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                            printer.printLine(taxVal);
                        }
                    }

                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            // The full name is preferred, with the email as the fallback when the
                            // name is blank after trimming. getFullName must not return null,
                            // since trim is called on it directly.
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

                    if (app.getPrintNote()) {
                        if (line.getNote() != null && !line.getNote().isEmpty()) {
                            // The note gets a "*) " prefix and is split on line breaks. Each piece
                            // is then cut into 32-character chunks, all printed with printLine.
                            // Empty pieces between consecutive line breaks print nothing, because
                            // the while loop is skipped for them.
                            String note = "*) " + line.getNote();
                            String[] notes = note.split("\n");
                            for (String s : notes) {
                                String tmp;
                                while (!s.isEmpty()) {
                                    if (s.length() > 32) {
                                        tmp = s.substring(0, 32);
                                        s = s.substring(32);
                                    } else {
                                        tmp = s;
                                        s = "";
                                    }
                                    printer.printLine(tmp);
                                }
                            }
                        }
                    }
                }
                printer.printBytes("================================".getBytes());
                if (isShowAmounts()) {
                    // The gross amount line is printed only when it adds information. That means
                    // gross differs from net, or tax or a service charge is non-zero, each checked
                    // with a 0.0001 tolerance.
                    if (!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || !(Math.abs(sales.getTax()) < 0.0001) || !(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        String desc = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        int spaceCount = 32 - desc.length();
                        String value = app.getAmountFormat().format(sales.getGrossAmount());
                        spaceCount -= value.length();
                        // The value is right-aligned by padding between label and value up to 32
                        // columns. If the two together exceed 32, the count goes negative, repeat
                        // returns an empty string, and the joined text is sent unpadded.
                        value = repeat(" ", spaceCount) + value;
                        value = desc + value;
                        printer.printBytes(value.getBytes());
                    }

                    if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
                        String desc = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        int spaceCount = 32 - desc.length();
                        // Discounts are shown in parentheses rather than with a minus sign. The
                        // parentheses count toward the width used for alignment.
                        String value = "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
                        spaceCount -= value.length();
                        value = repeat(" ", spaceCount) + value;
                        value = desc + value;
                        printer.printBytes(value.getBytes());
                    }
                    if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                        String desc = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        int spaceCount = 32 - desc.length();
                        String value = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                        spaceCount -= value.length();
                        String spaces = repeat(" ", spaceCount);
                        printer.printBytes((desc + spaces + value).getBytes());
                    }

                    if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
                        String desc = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
                        int spaceCount = 32 - desc.length();
                        String value = "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
                        spaceCount -= value.length();
                        String spaces = repeat(" ", spaceCount);
                        printer.printBytes((desc + spaces + value).getBytes());
                    }


                    if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        // The service charge label comes from the device store's configured text
                        // rather than a string resource.
                        String desc = app.getDeviceStore().getServiceChargeText() + ": ";
                        int spaceCount = 32 - desc.length();
                        String value = app.getAmountFormat().format(sales.getServiceCharge());
                        spaceCount -= value.length();
                        String spaces = repeat(" ", spaceCount);
                        printer.printBytes((desc + spaces + value).getBytes());
                    }

                    // Item tax and service charge tax are summed into one tax line, printed when
                    // the sum is non-zero.
                    if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                        String desc = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        int spaceCount = 32 - desc.length();
                        String value = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                        spaceCount -= value.length();
                        value = repeat(" ", spaceCount) + value;
                        printer.printBytes((desc + value).getBytes());
                    }

                    String grossStr = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    int spaceBetweenGross1 = 32 - grossStr.length();
                    // The total carries the currency code before the formatted amount. Unlike the
                    // payment lines, it has no two-line fallback: an overlong label plus amount is
                    // sent as a single string without padding.
                    String totalAmount = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                    grossStr += repeat(" ", spaceBetweenGross1 - totalAmount.length()) + totalAmount;
                    printer.printBytes(grossStr.getBytes());

                    grossStr = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    spaceBetweenGross1 = 32 - grossStr.length();
                    // Total quantity is not right-aligned. It follows the label after one space
                    // and goes through printLine.
                    grossStr += repeat(" ", 1) + app.getQuantityFormat().format(sales.getTotalQuantity());
                    printer.printLine(grossStr);

                    Payment payment = sales.getPayment();
                    // setPayMethod must have been called before this point when amounts are shown,
                    // since payMethod is read without a null check. A type code matching none of
                    // the branches prints no payment line at all.
                    if ("T".equals(payMethod.getType())) {
                        grossStr = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        String paymentLabel = grossStr;
                        spaceBetweenGross1 = 32 - grossStr.length();
                        String amountPayment = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        grossStr += repeat(" ", spaceBetweenGross1 - amountPayment.length()) + amountPayment;
                        // The payment label includes the pay method name, so it can be long. When
                        // label and amount exceed 32 columns, the label is printed alone and the
                        // amount is right-aligned on the following line.
                        if (grossStr.length() > 32) {
                            printer.printLine(paymentLabel);
                            amountPayment = repeat(" ", 32 - amountPayment.length()) + amountPayment;
                            printer.printBytes(amountPayment.getBytes());
                        } else {
                            printer.printBytes(grossStr.getBytes());
                        }

                        // Change is printed only in this branch, and only when it is non-zero.
                        if (!(Math.abs(payment.getChanges()) < 0.0001)) {
                            grossStr = app.getResources().getString(R.string.text_receipt_change) + ": ";
                            spaceBetweenGross1 = 32 - grossStr.length();
                            amountPayment = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges());
                            grossStr += repeat(" ", spaceBetweenGross1 - amountPayment.length()) + amountPayment;
                            printer.printBytes(grossStr.getBytes());
                        }
                    } else if ("C".equals(payMethod.getType())) {
                        grossStr = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        String paymentLabel = grossStr;
                        spaceBetweenGross1 = 32 - grossStr.length();
                        String amountPayment = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        grossStr += repeat(" ", spaceBetweenGross1 - amountPayment.length()) + amountPayment;
                        if (grossStr.length() > 32) {
                            printer.printLine(paymentLabel);
                            amountPayment = repeat(" ", 32 - amountPayment.length()) + amountPayment;
                            printer.printBytes(amountPayment.getBytes());
                        } else {
                            printer.printBytes(grossStr.getBytes());
                        }

                        grossStr = app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        spaceBetweenGross1 = 32 - grossStr.length();
                        String cardHolder = payment.getCardname();
                        // The cardholder name is right-aligned after the label. getCardname must
                        // be non-null, because its length is used for the padding.
                        grossStr += repeat(" ", spaceBetweenGross1 - cardHolder.length()) + cardHolder;
                        printer.printBytes(grossStr.getBytes());

                        grossStr = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        spaceBetweenGross1 = 32 - grossStr.length();
                        // At most the first four characters of the card number are kept, followed
                        // by a fixed masked tail. For example, "1234567890123456" prints as
                        // "1234-xxxx-xxxx-xxxx", and "12" prints as "12-xxxx-xxxx-xxxx".
                        int cardLength = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
                        String cardNo = payment.getCardno().substring(0, cardLength) + "-xxxx-xxxx-xxxx";
                        grossStr += repeat(" ", spaceBetweenGross1 - cardNo.length()) + cardNo;
                        printer.printBytes(grossStr.getBytes());
                    } else if ("E".equals(payMethod.getType())) {
                        grossStr = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        String paymentLabel = grossStr;
                        spaceBetweenGross1 = 32 - grossStr.length();
                        String amountPayment = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        grossStr += repeat(" ", spaceBetweenGross1 - amountPayment.length()) + amountPayment;
                        if (grossStr.length() > 32) {
                            printer.printLine(paymentLabel);
                            amountPayment = repeat(" ", 32 - amountPayment.length()) + amountPayment;
                            printer.printBytes(amountPayment.getBytes());
                        } else {
                            printer.printBytes(grossStr.getBytes());
                        }
                    } else if ("CR".equals(payMethod.getType())) {
                        // This branch prints the due date right-aligned first, then the amount
                        // using the same two-line fallback as the other payment types.
                        grossStr = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
                        String date = "";
                        String strDue = app.getDateFormat().format(payment.getDueDate());
                        date = grossStr + repeat(" ", 32 - grossStr.length() - strDue.length()) + strDue;
                        printer.printBytes(date.getBytes());

                        grossStr = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        String paymentLabel = grossStr;
                        spaceBetweenGross1 = 32 - grossStr.length();
                        String dueAmount = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        grossStr += repeat(" ", spaceBetweenGross1 - dueAmount.length()) + dueAmount;
                        if (grossStr.length() > 32) {
                            printer.printLine(paymentLabel);
                            dueAmount = repeat(" ", 32 - dueAmount.length()) + dueAmount;
                            printer.printBytes(dueAmount.getBytes());
                        } else {
                            printer.printBytes(grossStr.getBytes());
                        }
                    } else if ("Q".equals(payMethod.getType())) {
                        grossStr = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        String paymentLabel = grossStr;
                        spaceBetweenGross1 = 32 - grossStr.length();
                        String amountPayment = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        grossStr += repeat(" ", spaceBetweenGross1 - amountPayment.length()) + amountPayment;
                        if (grossStr.length() > 32) {
                            printer.printLine(paymentLabel);
                            amountPayment = repeat(" ", 32 - amountPayment.length()) + amountPayment;
                            printer.printBytes(amountPayment.getBytes());
                        } else {
                            printer.printBytes(grossStr.getBytes());
                        }
                    }


                } else {
                    // With amounts hidden, only the total quantity follows the separator.
                    String grossStr = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String val = app.getQuantityFormat().format(sales.getTotalQuantity());
                    grossStr += repeat(" ", 1) + val;
                    printer.printLine(grossStr);
                }

                // Points earned and points redeemed each get a blank full-width line before them
                // and appear only when non-zero.
                if (sales.getEarningPoint() != 0) {
                    printer.printBytes(repeat(" ", 32).getBytes());
                    String grossStr = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                    String val = String.valueOf(sales.getEarningPoint());
                    grossStr += repeat(" ", 1) + val;
                    printer.printLine(grossStr);
                }

                if (sales.getDiscountPoint() != 0) {
                    printer.printBytes(repeat(" ", 32).getBytes());
                    String grossStr = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
                    String val = String.valueOf(sales.getDiscountPoint());
                    grossStr += repeat(" ", 1) + val;
                    printer.printLine(grossStr);
                }

                printer.printBytes(repeat(" ", 32).getBytes());


                // The footer is printed in a single printLine call, with no 32-column chunking.
                if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                    printer.printLine(app.getReceiptFooter());
                }
                // Five blank full-width lines end the receipt after the footer.
                printer.printBytes(repeat(" ", 32).getBytes());
                printer.printBytes(repeat(" ", 32).getBytes());
                printer.printBytes(repeat(" ", 32).getBytes());
                printer.printBytes(repeat(" ", 32).getBytes());
                printer.printBytes(repeat(" ", 32).getBytes());

                // Flush is the last printer call inside the try, after all content has been
                // written.
                printer.flush();

            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null", so the log
                // call itself cannot fail on it.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            printer.disconnect();
            printer = null;

        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Returns s joined count times. A count of zero or less returns an empty string, which is why
     * the alignment code can pass negative gaps without failing.
     */
    public String repeat(String s, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            sb.append(s);
        }

        return sb.toString();
    }

    public User getCashier() {
        return cashier;
    }

    public boolean isShowAmounts() {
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

    /**
     * Required before printReceipt whenever amounts are shown, because the payment section reads
     * the method's type and name.
     */
    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    /**
     * Read through isShowAmounts during printing. It is typically set before printReceipt, since
     * the flag is checked repeatedly while the receipt is being built.
     */
    public void setShowAmounts(boolean showAmounts) {
        this.showAmounts = showAmounts;
    }
}
