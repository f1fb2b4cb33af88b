/*
 * Prints a sales receipt on a Bluetooth printer through a BluetoothPrinter connected to the given
 * device, laid out for a 31-character row. The caller configures the instance with setStaff,
 * setCopy, setLogoPath, setPayMethod and setDetailed, then calls print(), which connects and
 * writes the logo, header, store and customer details, an optional copy banner, each sales line,
 * totals, payment rows, points and footer in that order before finishing. Detailed mode adds
 * prices, discounts, taxes, totals and payment rows; otherwise only the total quantity follows the
 * lines. Rows that fill the full width go out with writeBytes and no newline, shorter rows with
 * printLine. After a successful connection print() clears the printer field, so an instance prints
 * once.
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

public class SalesReceiptPrinter24 {
    private final BluetoothDevice device;
    private final Sales sales;
    private final iReapApplication app;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    /**
     * Created in the constructor and set to null at the end of print() once a connection has been
     * made.
     */
    private BluetoothPrinter printer;
    /**
     * Read only in detailed mode, where its type code picks which payment rows are printed; it
     * must be set before print() in that mode.
     */
    private PayMethod payMethod;
    private User staff;
    /**
     * Switches between the full receipt with prices, totals and payment rows and the compact one
     * that shows only quantities.
     */
    private boolean detailed;
    /**
     * When true, a centred copy banner is printed between the header and the sales lines.
     */
    private boolean copy = false;
    /**
     * Must be set before print() whenever the print-logo setting is on, because it is compared
     * with strings before the file is opened.
     */
    private String logoPath;

    public SalesReceiptPrinter24(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.printer = new BluetoothPrinter();
    }

    public void print() {
        // If the connection fails nothing is written and only an error is logged.
        if (printer.connect(device)) {
            try {
                printer.initialize();
                printer.printLine("");

                //print logo
                if (app.getPrintLogo() && !logoPath.equals("") && !logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))) {
                    // The logo is attempted only when the setting is on and the path is neither
                    // empty nor equal to the settings summary resource text; ARGB_4444 decodes
                    // with half the bytes per pixel of ARGB_8888.
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    o.inPurgeable = true;
                    o.inInputShareable = true;

                    File imgFile = new File(logoPath);
                    // A missing file skips the logo and its alignment commands entirely.
                    if (imgFile.exists()) {
                        FileInputStream logoStream = new FileInputStream(imgFile);
                        Bitmap logo = BitmapFactory.decodeStream(logoStream, null, o);
                        logoStream.close();
                        // Centre alignment is sent before the image and left alignment restored
                        // after it so the rest of the receipt stays left-aligned; the bitmap is
                        // recycled right after printing to free its pixel memory.
                        printer.writeCommand(PrinterCommands.ALIGN_CENTER);
                        if (logo != null) printer.printImage(logo);
                        if (logo != null && !logo.isRecycled()) {
                            logo.recycle();
                        }
                        printer.writeCommand(PrinterCommands.ALIGN_LEFT);
                        printer.writeCommand(PrinterCommands.LINE_FEED);
                    }
                }

                // The header title row is skipped only when the title equals the empty string.
                if (!"".equals(app.getPrintHeaderTitle())) {
                    printer.printLine(app.getPrintHeaderTitle());
                }

                printer.printLine(app.getStoreName());
                // jika config print alamat toko, maka print juga
                if (app.getPrintStoreAddress()) {
                    // Each address part gets its own row and is skipped when null or empty, so
                    // absent parts leave no blank lines.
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
                // The separator goes out with writeBytes and no newline, like the other full-width
                // rows.
                printer.writeBytes(("===============================").getBytes());

                if (app.getPrintStoreTax()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                }

                // The document date uses the date-only format, while the optional transaction row
                // shows the moment of printing in the date-time format.
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                // jika printed date, maka print juga
                if (app.getPrintedDate()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                }

                printer.printLine(app.getResources().getString(R.string.text_receipt_salesno) + ": " + sales.getDocNum());
                // Printed only when the sale carries a non-empty hold number, under the same label
                // the order slip uses for its document number.
                if (null != sales.getHoldNo() && !sales.getHoldNo().isEmpty()) {
                    printer.printLine(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
                }
                // jika config print username, maka print juga
                if (app.getPrintUserLogin() && (getStaff() != null)) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_cashier) + ": " + getStaff().getFullName());
                }

                // baris ini hanya diprint jika ada customer
                if (sales.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                    // jika config print alamat customer, maka print juga
                    if (app.getPrintCustomerAddress()) {
                        if (null != sales.getPartner().getAddress() && !sales.getPartner().getAddress().isEmpty())
                            printer.printLine(sales.getPartner().getAddress());
                        if (null != sales.getPartner().getCity() && !sales.getPartner().getCity().isEmpty())
                            printer.printLine(sales.getPartner().getCity());
                        if (null != sales.getPartner().getState() && !sales.getPartner().getState().isEmpty())
                            printer.printLine(sales.getPartner().getState());
                        if (null != sales.getPartner().getCountry() && !sales.getPartner().getCountry().isEmpty())
                            printer.printLine(sales.getPartner().getCountry());
                        if (null != sales.getPartner().getPostal() && !sales.getPartner().getPostal().isEmpty())
                            printer.printLine(sales.getPartner().getPostal());
                    }
                }
                printer.writeBytes(("===============================").getBytes());

                //copy
                if (copy) {
                    String msg = "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    // Centres the banner in 31 columns with integer division: a 16-character
                    // banner such as "* * * COPY * * *" gets (31 - 16) / 2 = 7 leading spaces; a
                    // banner longer than 31 gives a negative count and no padding.
                    int awal = (31 - msg.length()) / 2;
                    String spasi = repeat(" ", awal);
                    printer.printLine(spasi + "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
                    printer.writeBytes(("===============================").getBytes());
                }

                // looping data barang
                for (Sales.Line line : sales.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }
                    String desc = line.getArticle().getDescription();
                    // Same wrapping as the order slip but at 31 characters: full rows are sent raw
                    // with no newline and only the shorter tail uses printLine, so 40 characters
                    // become 31 raw bytes then a 9-character line.
                    while (desc.length() > 0) {
                        if (desc.length() > 31) {
                            String s = desc.substring(0, 31);
                            desc = desc.substring(31);
                            printer.writeBytes(s.getBytes());
                        } else {
                            // A description exactly 31 characters long is sent raw, like the full
                            // rows above.
                            if (desc.length() == 31) {
                                printer.writeBytes(desc.getBytes());
                            } else {
                                printer.printLine(desc);
                            }
                            desc = "";
                        }
                    }

                    String qty;
                    if (isDetailed()) {
                        // Detailed mode shows quantity, unit and unit price; compact mode shows
                        // only quantity and unit, both indented by two spaces.
                        qty = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    } else {
                        qty = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    }
                    // Padding is the row width minus the left part and the right amount: a
                    // 16-character left part and a 6-character amount give 31 - 16 - 6 = 9 spaces,
                    // filling the row exactly.
                    int awal = 31 - qty.length();
                    String harga;
                    if (isDetailed()) {
                        harga = app.getAmountFormat().format(line.getGrossAmount());
                    } else {
                        harga = "";
                    }
                    awal = awal - harga.length();
                    qty += repeat(" ", awal);
                    qty += harga;
                    // When the parts fit, the row is written raw as one full-width line; when
                    // padding is zero or negative, repeat adds nothing and the else branch splits
                    // the row instead.
                    if (qty.length() <= 31 && awal > 0) {
                        printer.writeBytes((qty).getBytes());
                    } else {
                        // Prints the left part on its own line, then right-aligns the amount on
                        // the next row: a 27-character left part with a 6-character amount becomes
                        // that line plus 25 spaces and the amount. In compact mode the amount is
                        // empty, so a left part of exactly 31 characters is followed by a row of
                        // 31 spaces.
                        printer.printLine(qty.substring(0, qty.length() - harga.length()));
                        String s = repeat(" ", (31 - harga.length()));
                        s += harga;
                        printer.writeBytes(s.getBytes());
                    }

                    if (isDetailed()) {
                        // jika ada discount, print juga
                        if (line.getDiscount() != 0) {
                            String disc = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.printLine(disc);
                        }

                        // jika config print pajak, maka print juga
                        if (app.getPrintTaxPerItem()) {
                            if (!(Math.abs(line.getTax()) < 0.0001)) {
                                String tax = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                                printer.printLine(tax);
                            }
                        }
                    }
                    if (app.getPrintSalesTeam()) {
                        if (null != line.getTeam1()) {
                            // Falls back to the team member's email when the full name is blank
                            // after trimming, and fills the resource string's placeholder with it.
                            if (line.getTeam1().getFullName().trim().isEmpty()) {
                                printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getEmail()));
                            } else {
                                printer.printLine(app.getResources().getString(R.string.text_print_team1, line.getTeam1().getFullName()));
                            }
                        }

                        if (null != line.getTeam2()) {
                            if (line.getTeam2().getFullName().trim().isEmpty()) {
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                            } else {
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getFullName()));
                            }
                        }
                    }

                    if (app.getPrintNote()) {
                        if (null != line.getNote() && !line.getNote().isEmpty()) {
                            String notes = "*) " + line.getNote();
                            // Each newline-separated part of the note, with the "*) " marker only
                            // on the first, is printed in chunks of up to 31 characters, each on
                            // its own line.
                            for (String noteLine : notes.split("\n")) {
                                while (!noteLine.isEmpty()) {
                                    String chunk;
                                    if (noteLine.length() > 31) {
                                        chunk = noteLine.substring(0, 31);
                                        noteLine = noteLine.substring(31);
                                    } else {
                                        chunk = noteLine;
                                        noteLine = "";
                                    }
                                    printer.printLine(chunk);
                                }
                            }
                        }
                    }
                }

                printer.writeBytes(("===============================").getBytes());
                // baris ini hanya diprint jika tampilannya detail
                if (isDetailed()) {
                    // jika gross amount berbeda dari net amount, atau ada pajak atau service charge, maka print juga gross amount
                    if (!((Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) && (Math.abs(sales.getTax()) < 0.0001) && (Math.abs(sales.getServiceCharge()) < 0.0001))) {
                        // The gross amount row is skipped only when gross equals net within 0.0001
                        // and both tax and service charge are zero within the same tolerance.
                        String em = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        // Each summary row pads between label and amount to fill 31 columns: a
                        // 7-character label and an 8-character amount get 16 spaces. If both
                        // together exceed 31, the count goes negative, repeat returns nothing and
                        // the row is longer than 31.
                        int awal = 31 - em.length();
                        String harga = app.getAmountFormat().format(sales.getGrossAmount());
                        awal = awal - harga.length();
                        String s = repeat(" ", awal);
                        printer.writeBytes((em + s + harga).getBytes());
                    }
                    // jika ada discount semua item, maka print juga
                    if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
                        String em = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        int awal = 31 - em.length();
                        // Discounts are shown in parentheses, which count toward the padding
                        // width.
                        String harga = "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
                        awal = awal - harga.length();
                        String s = repeat(" ", awal);
                        printer.writeBytes((em + s + harga).getBytes());
                    }

                    if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                        String em = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        int awal = 31 - em.length();
                        String harga = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
                        awal = awal - harga.length();
                        String s = repeat(" ", awal);
                        printer.writeBytes((em + s + harga).getBytes());
                    }

                    if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
                        String em = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
                        int awal = 31 - em.length();
                        String harga = "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
                        awal = awal - harga.length();
                        String s = repeat(" ", awal);
                        printer.writeBytes((em + s + harga).getBytes());
                    }

                    if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                        // The service charge label comes from the store's own text rather than a
                        // string resource.
                        String em = app.getStore().getServiceChargeText() + ": ";
                        int awal = 31 - em.length();
                        String harga = app.getAmountFormat().format(sales.getServiceCharge());
                        awal = awal - harga.length();
                        String s = repeat(" ", awal);
                        printer.writeBytes((em + s + harga).getBytes());
                    }

                    // jika ada pajak, maka print juga
                    if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                        // One tax row shows the sum of sales tax and the tax on the service
                        // charge; it is skipped only when that sum is zero within 0.0001.
                        String em = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        int awal = 31 - em.length();
                        String harga = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
                        awal = awal - harga.length();
                        String s = repeat(" ", awal);
                        printer.writeBytes((em + s + harga).getBytes());
                    }

                    String total = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    int awal = 31 - total.length();
                    // The total carries the currency code and a space before the amount, and both
                    // count toward the padding.
                    String totals = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                    awal = awal - totals.length();
                    String s = repeat(" ", awal);
                    total = total + s + totals;
                    printer.writeBytes((total).getBytes());

                    String qty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String qtys = app.getQuantityFormat().format(sales.getTotalQuantity());
                    // Total quantity is not right-aligned: the label, one space and the quantity
                    // go out through printLine.
                    qty += repeat(" ", 1) + qtys;
                    printer.printLine(qty);

                    Payment payment = sales.getPayment();
                    // Every payment branch prints the same paid row, with the pay method name in
                    // the label and the currency and paid amount right-aligned; if they overflow
                    // 31, as a 20-character label with a 14-character amount does, the label goes
                    // on its own line and the amount follows after 17 spaces.
                    if ("T".equals(payMethod.getType())) {
                        String cash = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        int jarak1 = 31 - cash.length();
                        String cashs = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        jarak1 = jarak1 - cashs.length();
                        String spasi = repeat(" ", jarak1);
                        cash += spasi + cashs;
                        if (cash.length() <= 31) {
                            printer.writeBytes((cash).getBytes());
                        } else {
                            printer.printLine(cash.substring(0, cash.length() - cashs.length()));
                            String amountRow = repeat(" ", (31 - cashs.length()));
                            amountRow += cashs;
                            printer.writeBytes(amountRow.getBytes());
                        }

                        // hanya diprint jika ada kembalian
                        if (!(Math.abs(payment.getChanges()) < 0.0001)) {
                            String changes = app.getResources().getString(R.string.text_receipt_change) + ": ";
                            int awal1 = 31 - changes.length();
                            String changess = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges());
                            awal1 = awal1 - changess.length();
                            String padding = repeat(" ", awal1);
                            changes = changes + padding + changess;
                            printer.writeBytes((changes).getBytes());
                        }
                    }
                    else if ("C".equals(payMethod.getType())) {
                        String cash = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        int jarak1 = 31 - cash.length();
                        String cashs = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        jarak1 = jarak1 - cashs.length();
                        String spasi = repeat(" ", jarak1);
                        cash += spasi + cashs;
                        if (cash.length() <= 31) {
                            printer.writeBytes((cash).getBytes());
                        } else {
                            printer.printLine(cash.substring(0, cash.length() - cashs.length()));
                            String amountRow = repeat(" ", (31 - cashs.length()));
                            amountRow += cashs;
                            printer.writeBytes(amountRow.getBytes());
                        }

                        // print card name
                        String cardholder = app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                        // The cardholder name is right-aligned after the label using the same
                        // 31-column padding as the summary rows.
                        int awal1 = 31 - cardholder.length();
                        String cardname = payment.getCardname();
                        awal1 = awal1 - cardname.length();
                        String padding = repeat(" ", awal1);
                        cardholder = cardholder + padding + cardname;
                        printer.writeBytes((cardholder).getBytes());


                        String cardno = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
                        // keep up to the first 4 digits of the card no, mask the rest
                        int awal2 = 31 - cardno.length();
                        String crn = "";
                        // For a card number such as "1234567812345678" this gives
                        // "1234-xxxx-xxxx-xxxx"; a shorter number keeps all its characters, so
                        // "12" gives "12-xxxx-xxxx-xxxx".
                        int angka = 4;
                        if (payment.getCardno().length() < 4) {
                            angka = payment.getCardno().length();
                        }
                        crn = payment.getCardno().substring(0, angka) + "-xxxx-xxxx-xxxx";
                        awal2 = awal2 - crn.length();
                        String cardNoPadding = repeat(" ", awal2);
                        cardno = cardno + cardNoPadding + crn;
                        printer.writeBytes((cardno).getBytes());
                    }
                    else if ("E".equals(payMethod.getType())) {
                        String cash = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        int jarak1 = 31 - cash.length();
                        String cashs = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        jarak1 = jarak1 - cashs.length();
                        String spasi = repeat(" ", jarak1);
                        cash += spasi + cashs;
                        if (cash.length() <= 31) {
                            printer.writeBytes((cash).getBytes());
                        } else {
                            printer.printLine(cash.substring(0, cash.length() - cashs.length()));
                            String amountRow = repeat(" ", (31 - cashs.length()));
                            amountRow += cashs;
                            printer.writeBytes(amountRow.getBytes());
                        }
                    }
                    else if ("CR".equals(payMethod.getType())) {
                        // This branch prints a due date row in the date-only format before the
                        // paid row.
                        String duedate = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
                        int awal1 = 31 - duedate.length();
                        String duedates = app.getDateFormat().format(payment.getDueDate());
                        awal1 = awal1 - duedates.length();
                        String padding = repeat(" ", awal1);
                        duedate = duedate + padding + duedates;
                        printer.writeBytes((duedate).getBytes());

                        String cash = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        int jarak1 = 31 - cash.length();
                        String cashs = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        jarak1 = jarak1 - cashs.length();
                        String spasi = repeat(" ", jarak1);
                        cash += spasi + cashs;
                        if (cash.length() <= 31) {
                            printer.writeBytes((cash).getBytes());
                        } else {
                            printer.printLine(cash.substring(0, cash.length() - cashs.length()));
                            String amountRow = repeat(" ", (31 - cashs.length()));
                            amountRow += cashs;
                            printer.writeBytes(amountRow.getBytes());
                        }
                    }
                    else if ("Q".equals(payMethod.getType())) {
                        String cash = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
                        int jarak1 = 31 - cash.length();
                        String cashs = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
                        jarak1 = jarak1 - cashs.length();
                        String spasi = repeat(" ", jarak1);
                        cash += spasi + cashs;
                        if (cash.length() <= 31) {
                            printer.writeBytes((cash).getBytes());
                        } else {
                            printer.printLine(cash.substring(0, cash.length() - cashs.length()));
                            String amountRow = repeat(" ", (31 - cashs.length()));
                            amountRow += cashs;
                            printer.writeBytes(amountRow.getBytes());
                        }
                    }
                }
                // jika tampilannya ringkas
                else {
                    // Compact mode ends the body with only the total quantity row.
                    String qty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    String qtys = app.getQuantityFormat().format(sales.getTotalQuantity());
                    qty += repeat(" ", 1) + qtys;
                    printer.printLine(qty);
                }

                if (sales.getEarningPoint() != 0) {
                    // A row of 31 spaces is written before each points row to leave a blank line,
                    // and the points value is printed as its plain String.valueOf text.
                    printer.writeBytes(repeat(" ", 31).getBytes());
                    String em = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                    String harga = String.valueOf(sales.getEarningPoint());
                    String s = repeat(" ", 1);
                    String combine = em + s + harga;
                    printer.printLine(combine);
                }

                if (sales.getDiscountPoint() != 0) {
                    printer.writeBytes(repeat(" ", 31).getBytes());
                    String em = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
                    String harga = String.valueOf(sales.getDiscountPoint());
                    String s = repeat(" ", 1);
                    String combine = em + s + harga;
                    printer.printLine(combine);
                }

                // A blank full-width row always precedes the footer, which is printed only when
                // non-null and non-empty.
                printer.writeBytes(repeat(" ", 31).getBytes());
                // jika receipt footer tidak kosong, print footnya juga
                if (null != app.getReceiptFooter() && !app.getReceiptFooter().isEmpty()) {
                    printer.printLine(app.getReceiptFooter());
                }

                // Four empty lines are added after the footer before finish() ends the job.
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                printer.printLine("");
                printer.finish();
            } catch (Exception e) {
                // Only the message is logged, without the stack trace; the receipt may be partly
                // printed at this point.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // Runs whether or not the body threw, since the catch only logs; nulling printer
            // afterwards means this instance cannot print again.
            printer.disconnect();
            printer = null;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates s count times; a count of zero or less returns an empty string, which is why
     * negative padding counts above add no spaces.
     */
    public String repeat(String s, int count) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 1; i <= count; i++)
            buffer.append(s);
        return buffer.toString();
    }

    public User getStaff() {
        return staff;
    }

    public boolean isDetailed() {
        return detailed;
    }

    public void setStaff(User staff) {
        this.staff = staff;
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

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
}
