/*
 * Builds a sales receipt as text rows in an Epson ePOS printer object, for the sale the
 * application holds as pending. The constructor picks the row width and font from the configured
 * printer model: 40 columns by default, or 42 columns with font 1 for the P20 model. printReceipt
 * adds the header, the customer block, a group of rows for each sale line, the totals and a paper
 * feed, ending each row with addNewLine. It returns true once every command is added and false if
 * the printer raises an Epos2Exception. Padding for right-aligned amounts comes from pad.
 */
package app.print;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

/**
 * The caller supplies an already created Printer. Nothing in this class connects to it or sends
 * data; it only adds content.
 */
public class EposReceiptPrinter {
    private Printer printer;
    private Sales sales;
    private boolean copy = false;
    /**
     * The column count used for separators, wrapping and right alignment. It stays 40 unless the
     * constructor switches to the P20 layout.
     */
    private int lineWidth = 40;
    /**
     * -1 means no font command is added, so the printer keeps its current font.
     */
    private int fontIndex = -1;
    private iReapApplication app;

    private DecimalFormat numberFormat = new DecimalFormat("##.##");

    public EposReceiptPrinter(Printer printer, iReapApplication app) {
        this.printer = printer;
        // Keeps a reference to the sale that is pending at construction. printReceipt prints this
        // object even if another sale becomes pending later.
        this.sales = app.getPendingSales();
        this.app = app;
        // the P20 prints a wider line with another font
        if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
            lineWidth = 42;
            fontIndex = 1;
        }
    }

    /**
     * Returns s joined count times, or an empty string when count is zero or less. Here it builds
     * only the separators.
     */
    public String repeat(String s, int count) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= count; i++)
            sb.append(s);
        return sb.toString();
    }

    public boolean printReceipt() {
        try {
            if (fontIndex != -1) // set the font
                printer.addTextFont(fontIndex);

            // A blank row comes first, before the optional logo and the header.
            addNewLine();
            if (app.getPrintLogo()) {
                printer.addLogo(32, 32);
            }

            // The title is skipped only when it equals the empty string. The store name below is
            // always printed.
            if (!"".equals(app.getBillTitle())) {
                printer.addText(app.getBillTitle());
                addNewLine();
            }
            printer.addText(app.getStoreName());
            addNewLine();
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    printer.addText(app.getStoreStreet());
                    addNewLine();
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    printer.addText(app.getStoreCity());
                    addNewLine();
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    printer.addText(app.getStoreState());
                    addNewLine();
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    printer.addText(app.getStoreCountry());
                    addNewLine();
                }

                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    printer.addText(app.getStorePhone());
                    addNewLine();
                }
            }
            // The separator spans the full width, so its length follows lineWidth (40 or 42).
            printer.addText(repeat("=", lineWidth));
            addNewLine();
            if (app.getPrintStoreTax()) {
                printer.addText(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                addNewLine();
            }

            printer.addText(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
            addNewLine();
            // print the order ID
            printer.addText(app.getResources().getString(R.string.text_printorder_name) + ": " + sales.getHoldNo());
            addNewLine();
            if (sales.getPartner() != null) {
                printer.addText(app.getResources().getString(R.string.text_receipt_customer) + ": " + sales.getPartner().getName());
                addNewLine();
                if (app.getPrintCustomerAddress()) {
                    if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                        printer.addText(sales.getPartner().getAddress());
                        addNewLine();
                    }
                    if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                        printer.addText(sales.getPartner().getCity());
                        addNewLine();
                    }
                    if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                        printer.addText(sales.getPartner().getState());
                        addNewLine();
                    }
                    if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                        printer.addText(sales.getPartner().getCountry());
                        addNewLine();
                    }
                    if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                        printer.addText(sales.getPartner().getPostal());
                        addNewLine();
                    }
                }
            }

            printer.addText(repeat("=", lineWidth));
            addNewLine();

            if (copy) {
                printer.addText("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
                addNewLine();
                printer.addText(repeat("=", lineWidth));
                addNewLine();
            }
            // For each sale line it adds the optional item code and the wrapped description. Then
            // comes a quantity-times-price row with the gross amount right-aligned, followed by
            // optional discount, tax and note rows.
            for (Sales.Line line : sales.getLines()) {
                if (app.getPrintItemCode()) {
                    printer.addText(line.getArticle().getItemCode());
                    addNewLine();
                }

                String line1 = line.getArticle().getDescription(), line2 = "";
                // Wraps the description at lineWidth. At width 42, a 100-character description
                // prints rows of 42, 42 and 16 characters. An empty description prints no row.
                while (line1.length() > 0) {
                    if (line1.length() > lineWidth) {
                        String lineText = line1;
                        line1 = lineText.substring(0, lineWidth);
                        line2 = lineText.substring(lineWidth);
                    } else {
                        line2 = "";
                    }
                    printer.addText(line1);
                    addNewLine();

                    line1 = line2;
                }
                String prefix = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " +
                        app.getAmountFormat().format(line.getPrice());
                // At width 40, a 14-character prefix and a 4-character gross amount leave n = 22
                // spaces, so the amount ends at column 40. When prefix and amount together pass
                // the width, pad adds nothing and the row runs long.
                int space = lineWidth - prefix.length(), amountLen = app.getAmountFormat().format(line.getGrossAmount()).length(),
                        n = space - amountLen;
                prefix = prefix + pad(" ", n) + app.getAmountFormat().format(line.getGrossAmount());
                printer.addText(prefix);
                addNewLine();

                // Any non-zero line discount, negative ones included, gets a row with the amount
                // in parentheses. This row is not aligned.
                if (line.getDiscount() != 0) {
                    prefix = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                    printer.addText(prefix);
                    addNewLine();
                }

                // Tax per item is printed only when this setting is on and the absolute tax is at
                // least 0.0001.
                if (app.getPrintTaxPerItem()) {

                    // skip a zero tax
                    if (Math.abs(line.getTax()) < 0.0001) {

                    } else {
                        prefix = app.getResources().getString(R.string.text_receipt_tax) + ": " +
                                app.getAmountFormat().format(line.getTax());
                        printer.addText(prefix);
                        addNewLine();
                    }
                }

                // print the note
                if (app.getPrintNote()) {
                    // The note gets a "*) " marker and is split on newlines. Each piece wraps at
                    // lineWidth like the description, and empty pieces print nothing.
                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        line2 = "*) " + line.getNote();
                        for (String ln : line2.split("\n")) {
                            line1 = ln;
                            while (!line1.isEmpty()) {
                                if (line1.length() > lineWidth) {
                                    final String lineTxt = line1;
                                    line1 = lineTxt.substring(0, lineWidth);
                                    line2 = lineTxt.substring(lineWidth);
                                } else {
                                    line2 = "";
                                }
                                printer.addText(line1);
                                addNewLine();
                                line1 = line2;
                            }
                        }
                    }
                }
            }

            printer.addText(repeat("=", lineWidth));
            addNewLine();
            // Each totals row below puts the label and ": " first, then pads so the value ends at
            // lineWidth. When both together pass the width, there is no padding.
            String lead = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
            int n = lineWidth - lead.length();
            String amount = app.getAmountFormat().format(sales.getGrossAmount());
            int len = amount.length();
            String fill = pad(" ", n - len);

            // Hides the gross amount when gross and net match and there is no tax or service
            // charge, each tested within 0.0001.
            if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001 && Math.abs(sales.getTax()) < 0.0001 && Math.abs(sales.getServiceCharge()) < 0.0001) {

            } else {
                printer.addText(lead + fill + amount);
                addNewLine();
            }

            lead = app.getResources().getString(R.string.text_receipt_discount) + ": ";
            n = lineWidth - lead.length();
            // This discount is the part of gross minus net that the discount total does not cover.
            // For gross 100, net 90 and discount total 4 it shows 6 in parentheses. The row is
            // skipped when the result is within 0.0001 of zero.
            amount = "(" + app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal())
                    + ")";
            len = amount.length();
            fill = pad(" ", n - len);

            if (Math.abs(sales.getGrossAmount() - sales.getNetAmount() - sales.getDiscTotal()) < 0.0001) {

            } else {
                printer.addText(lead + fill + amount);
                addNewLine();
            }

            lead = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
            n = lineWidth - lead.length();
            amount = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
            len = amount.length();
            fill = pad(" ", n - len);

            if (Math.abs(sales.getDiscTotal()) < 0.0001) {

            } else {
                printer.addText(lead + fill + amount);
                addNewLine();
            }
            // The service charge label comes from the device store setting. The row is added only
            // for a non-zero service charge.
            String schg = app.getDeviceStore().getServiceChargeText() + ": ";
            n = lineWidth - schg.length();
            amount = app.getAmountFormat().format(sales.getServiceCharge());
            len = amount.length();
            fill = pad(" ", n - len);

            if (Math.abs(sales.getServiceCharge()) < 0.0001) {

            } else {
                printer.addText(schg + fill + amount);
                addNewLine();
            }

            lead = app.getResources().getString(R.string.text_receipt_tax) + ": ";
            n = lineWidth - lead.length();
            // Sale tax and service-charge tax are joined into one tax row, which is skipped when
            // the sum is within 0.0001 of zero.
            amount = app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax());
            len = amount.length();
            fill = pad(" ", n - len);
            if (Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001) {

            } else {
                printer.addText(lead + fill + amount);
                addNewLine();
            }

            lead = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
            n = lineWidth - lead.length();
            // The total row is always added, with the currency code and a space before the amount.
            // Both count toward the padding width.
            amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
            len = amount.length();
            fill = pad(" ", n - len);
            printer.addText(lead + fill + amount);
            addNewLine();

            lead = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            n = lineWidth - lead.length();
            amount = app.getQuantityFormat().format(sales.getTotalQuantity());
            len = amount.length();
            // The total quantity follows its label after one space and is not right-aligned.
            fill = pad(" ", 1);
            printer.addText(lead + fill + amount);
            addNewLine();

            // A last blank row is added, then the paper feed. The P20 model feeds 4 lines and
            // every other model feeds 9.
            addNewLine();
            if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                // fewer feed lines on the P20
                printer.addFeedLine(4);
            } else {
                printer.addFeedLine(9);
            }
            // Reached only after every command above was added without an Epos2Exception.
            return true;
        } catch (Epos2Exception e) {
            // Only Epos2Exception turns into false here. Other runtime exceptions, such as a null
            // description reaching length(), go on to the caller.
            return false;
        }
    }

    /**
     * Returns s joined count times, or an empty string when count is zero or less. It builds every
     * alignment fill, so a negative width gives no padding.
     */
    public String pad(String s, int count) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= count; i++)
            sb.append(s);
        return sb.toString();
    }

    /**
     * Ends the current row by adding a newline as text. Every row written above is followed by
     * this call, and it throws Epos2Exception the same way addText does.
     */
    public void addNewLine() throws Epos2Exception {
        printer.addText("\n");
    }
}
