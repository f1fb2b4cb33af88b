/*
 * Prints a sales order to a Bluetooth receipt printer as plain text laid out in 32 columns. The
 * caller builds the object with the device, order and application, sets the salesman, price
 * visibility and logo path, then calls print. print connects and writes these sections in order:
 * an optional logo, the store header, the order details, one block per item, the totals and the
 * footer. It then flushes and disconnects. An exception inside that sequence is logged, and the
 * connection is still closed. The application's print settings switch most sections on or off, and
 * money values appear only when showPrices is set.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Date;

import escpos.PrinterCommands;

public class SalesOrderPrinter11 {

    private SalesOrder order;
    /**
     * Created in the constructor and set to null after print disconnects, so an instance prints
     * once.
     */
    private bluetooth.BluetoothPrinter printer;
    private iReapApplication app;
    private BluetoothDevice device;

    private final DecimalFormat amountFormat = new DecimalFormat("##.##");
    /**
     * Stays null unless setSalesman is called, and then no salesman line is printed even when the
     * user-login setting is on.
     */
    private User salesman;

    /**
     * False until setShowPrices is called. While false, unit prices, line amounts, discounts,
     * taxes and all money totals are left out, and only the total quantity ends the receipt.
     */
    private boolean showPrices;
    private String logoPath;

    public SalesOrderPrinter11(BluetoothDevice pDevice, SalesOrder pOrder, iReapApplication pApp) {

        device = pDevice;
        order = pOrder;
        app = pApp;
        printer = new bluetooth.BluetoothPrinter();
    }

    /**
     * When connect fails, print logs an error and returns without writing anything.
     */
    public void print() {

        if (printer.connect(device)) {

            try {

                // begin printer initialization
                printer.initialize();

                if (app.getPrintLogo()) {
					
					// When getPrintLogo is on, logoPath must already be set. The logo
					// is skipped when the path is "", when it equals the setting's summary text,
					// or when the file does not exist.
					if(!logoPath.equals("")){
						
						 if(!logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo))){
						 
							 BitmapFactory.Options options = new BitmapFactory.Options();
			                 // ARGB_4444 stores two bytes per pixel, half the memory of the
			                 // default ARGB_8888, which keeps the decoded logo small.
			                 options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			                 options.inPurgeable = true;
			                 options.inInputShareable = true;
							
							File file=new File(logoPath);
							
							if(file.exists()){
								
								 FileInputStream logoStream = new FileInputStream(file);
								 // decodeStream returns null when the file is not a decodable
								 // image. The stream is closed right away, and a null image skips
								 // printImage and recycle.
								 Bitmap image = BitmapFactory.decodeStream(logoStream, null, options);
								 logoStream.close();
								
								 printer.sendCommand(PrinterCommands.ALIGN_CENTER);
								 if (image != null) printer.printImage(image);
	
								// Sending is done at this point, so recycle frees the bitmap's
								// pixel memory. The isRecycled check keeps it from being recycled
								// twice.
								if (image != null && !image.isRecycled()) {
									image.recycle();
								}
	
								// Restores left alignment for the rest of the receipt and adds a
								// blank line under the logo.
								printer.sendCommand(PrinterCommands.ALIGN_LEFT);
								printer.sendCommand(PrinterCommands.LINE_FEED);
							}
						 }
					}
                }

                printer.printLine(app.getResources().getString(R.string.text_receipt_order));
                printer.printLine("");
                printer.printLine(app.getStoreName());

                // Each address field gets its own line, and only when it is non-null and
                // non-empty.
                if (app.getPrintStoreAddress()) {
                    if(app.getStoreStreet()!=null && !"".equals(app.getStoreStreet()))printer.printLine(app.getStoreStreet());
                    if(app.getStoreCity()!=null && !"".equals(app.getStoreCity()))printer.printLine(app.getStoreCity());
                    if(app.getStoreState()!=null && !"".equals(app.getStoreState()))printer.printLine(app.getStoreState());
                    if(app.getStoreCountry()!=null && !"".equals(app.getStoreCountry()))printer.printLine(app.getStoreCountry());
                    if(app.getStorePhone()!=null && !"".equals(app.getStorePhone()))printer.printLine(app.getStorePhone());
                }

                // Separators are 32 '=' characters, the full receipt width.
                printer.write("================================".getBytes());
                // The first date is the order's document date. The optional transaction line below
                // prints the current time at printing.
                printer.printLine(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(order.getDocDate()));
                if (app.getPrintedDate()) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format((new Date())));
                }
                printer.printLine(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + order.getDocNum());

                if (app.getPrintUserLogin()) {
                    if (getSalesman() != null) {
                        printer.printLine(app.getResources().getString(R.string.text_receipt_salesman) + ": " + getSalesman().getFullName());
                    }
                }

                if (order.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_customer) + ": " + order.getPartner().getName());

                    // Customer address lines are gated by getPrintCustomerAddress. Each field is
                    // skipped when it is null or empty.
                    if (app.getPrintCustomerAddress()) {
                        if (order.getPartner().getAddress() != null && !order.getPartner().getAddress().isEmpty()) {
                            printer.printLine(order.getPartner().getAddress());
                        }
                        if (order.getPartner().getCity() != null && !order.getPartner().getCity().isEmpty()) {
                            printer.printLine(order.getPartner().getCity());
                        }
                        if (order.getPartner().getState() != null && !order.getPartner().getState().isEmpty()) {
                            printer.printLine(order.getPartner().getState());
                        }
                        if (order.getPartner().getCountry() != null && !order.getPartner().getCountry().isEmpty()) {
                            printer.printLine(order.getPartner().getCountry());
                        }
                        if (order.getPartner().getPostal() != null && !order.getPartner().getPostal().isEmpty()) {
                            printer.printLine(order.getPartner().getPostal());
                        }
                    }
                }

                printer.write("================================".getBytes());

                String s, ps, psQty;
                String b = "";
                int q;

                // Each item prints an optional item code, its wrapped description, a
                // quantity/amount row, and then optional discount, tax, sales team and note lines.
                for (SalesOrderLine line : order.getLines()) {
                    if (app.getPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }

                    // The description is cut into 32-character pieces. Full pieces are sent with
                    // write and the last shorter piece with printLine. A 70-character description
                    // goes out as 32, 32, then 6 characters, and an empty description prints
                    // nothing.
                    s = line.getArticle().getDescription();
                    while (s.length() > 0) {
                        if (s.length() > 32) {

                            b = s.substring(32);
                            printer.write(s.substring(0, 32).getBytes());
                            s = b;

                        } else if (s.length() == 32) {
                            printer.write(s.getBytes());
                            s = "";
                        } else if (s.length() < 32) {
                            printer.printLine(s);
                            s = "";
                        }
                    }

                    // With prices shown, if the formats give "2" and "5", quantity 2 of unit pcs
                    // at price 5 becomes "  2 pcs x 5". Without prices it is "  2 pcs".
                    if (getShowPrices()) {
                        psQty = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    } else {
                        psQty = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom();
                    }

                    // q is the padding left after the quantity text and the amount. "  2 pcs x 5"
                    // (11 characters) with amount "10" (2 characters) gives q = 32 - 11 - 2 = 19
                    // spaces, which puts the amount flush right.
                    q = 32 - psQty.length();
                    if (getShowPrices()) {
                        b = app.getAmountFormat().format(line.getGrossAmount());
                    } else {
                        b = "";
                    }
                    q = q - b.length();
                    ps = repeat(" ", q);

                    s = psQty + ps + b;

                    // q must be at least 1 so that a space separates quantity and amount. When q
                    // is 0 or negative, the combined text would touch or run past 32 columns.
                    if (s.length() <= 32 && q > 0) {
                        printer.write(s.getBytes());
                    } else {
                        // quantity and amount do not fit on one line: amount goes right-aligned on the next line
                        printer.printLine(psQty);

                        // Right-aligns the amount alone. A 7-character amount gets 25 leading
                        // spaces, and without prices b is empty, so a row of 32 spaces is written.
                        q = 32 - b.length();
                        ps = repeat(" ", q);

                        psQty = ps + b;
                        printer.write(psQty.getBytes());
                    }

                    if (getShowPrices()) {
                        // The discount prints in parentheses whenever it is not exactly zero,
                        // unlike the 0.0001 tolerance used for tax.
                        if (line.getDiscount() != 0) {
                            s = app.getResources().getString(R.string.text_receipt_discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                            printer.printLine(s);
                        }

                        if (app.getPrintTaxPerItem()) {
                            // Tax whose magnitude is below 0.0001 counts as zero, so rounding
                            // residue does not produce a tax line.
                            if (!(Math.abs(line.getTax()) < .0001)) {
                                s = app.getResources().getString(R.string.text_receipt_tax) + ": " + app.getAmountFormat().format(line.getTax());
                                printer.printLine(s);
                            }
                        }
                    }

					// Each assigned team member prints with their full name, or with their email
					// when the name is blank after trimming.
					if (app.getPrintSalesTeam()) {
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
                            } else  {
                                printer.printLine(app.getResources().getString(R.string.text_print_team2, line.getTeam2().getEmail()));
                            }
                        }
                    }

                    // The note gets a "*) " prefix, is split at line breaks, and each part prints
                    // in 32-character lines, so a 70-character part becomes 32, 32 and 6. Empty
                    // parts, such as those from two consecutive line breaks, print nothing.
                    if (app.getPrintNote()) {
                        if (line.getNote() != null) {
                            if (!line.getNote().isEmpty()) {
                                String[] pieces = ("*) " + line.getNote()).split("\n");
                                for (String piece : pieces) {
                                    String remains = piece;
                                    while (!remains.isEmpty()) {
                                        String rest = "";
                                        if (remains.length() > 32) {
                                            rest = remains.substring(32);
                                            remains = remains.substring(0, 32);
                                        }
                                        printer.printLine(remains);
                                        remains = rest;
                                    }
                                }
                            }
                        }
                    }
                }

                printer.write("================================".getBytes());

                // Each totals row is label, padding, value within 32 columns. A 12-character label
                // plus ": " leaves q = 18, so a 6-character value gets 12 spaces. The empty if
                // branches skip rows whose values are zero within 0.0001.
                if (getShowPrices()) {
                    // The gross row appears only when gross differs from net, or when tax or
                    // service charge is non-zero.
                    if ((Math.abs(order.getGrossAmount() - order.getNetAmount()) < .0001) && (Math.abs(order.getTax()) < .0001) && (Math.abs(order.getServiceCharge()) < .0001)) {
                    } else {
                        s = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                        q = 32 - s.length();
                        psQty = app.getAmountFormat().format(order.getGrossAmount());
                        ps = repeat(" ", q - psQty.length());
                        printer.write((s + ps + psQty).getBytes());
                    }

                    if (Math.abs(order.getDiscountAllItem()) < .0001) {
                    } else {
                        s = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                        q = 32 - s.length();
                        // Discounts are shown in parentheses.
                        psQty = "(" + app.getAmountFormat().format(order.getDiscountAllItem()) + ")";
                        ps = repeat(" ", q - psQty.length());
                        printer.write((s + ps + psQty).getBytes());
                    }

                    if (Math.abs(order.getDiscTotal()) < .0001) {
                    } else {
                        s = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                        q = 32 - s.length();
                        psQty = "(" + app.getAmountFormat().format(order.getDiscTotal()) + ")";
                        ps = repeat(" ", q - psQty.length());
                        printer.write((s + ps + psQty).getBytes());
                    }

                    if (Math.abs(order.getServiceCharge()) < .0001) {
                    } else {
                        // The service charge label comes from the order's warehouse rather than
                        // from string resources.
                        s = order.getWhs().getServiceChargeText() + ": ";
                        q = 32 - s.length();
                        psQty = app.getAmountFormat().format(order.getServiceCharge());
                        ps = repeat(" ", q - psQty.length());
                        printer.write((s + ps + psQty).getBytes());
                    }

                    // This row adds item tax and service-charge tax together and is skipped when
                    // their sum is near zero.
                    if (Math.abs(order.getTax() + order.getServiceChargeTax()) < .0001) {
                    } else {
                        s = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                        q = 32 - s.length();
                        psQty = app.getAmountFormat().format(order.getTax() + order.getServiceChargeTax());
                        ps = repeat(" ", q - psQty.length());
                        printer.write((s + ps + psQty).getBytes());
                    }

                    s = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
                    q = 32 - s.length();
                    // Whenever prices are shown, the total amount row is printed, prefixed by the
                    // currency code.
                    psQty = app.getCurrencyCode() + " " + app.getAmountFormat().format(order.getTotalAmount());
                    ps = repeat(" ", q - psQty.length());
                    printer.write((s + ps + psQty).getBytes());

                    // The total quantity follows its label after a single space instead of being
                    // right-aligned.
                    s = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    q = 32 - s.length();
                    psQty = app.getQuantityFormat().format(order.getTotalQuantity());
                    ps = repeat(" ", 1);
                    printer.printLine((s + ps + psQty));

                } else {
                    s = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                    psQty = app.getQuantityFormat().format(order.getTotalQuantity());
                    ps = repeat(" ", 1);
                    printer.printLine((s + ps + psQty));
                }

                // A row of 32 spaces separates the totals from the footer.
                printer.write((repeat(" ", 32)).getBytes());
                if (app.getReceiptFooter() != null) {
                    if (!app.getReceiptFooter().isEmpty()) {
                        printer.printLine(app.getReceiptFooter());
                    }
                }

                // Five blank rows feed paper after the footer, and then flush sends what remains
                // buffered.
                printer.write((repeat(" ", 32)).getBytes());
                printer.write((repeat(" ", 32)).getBytes());
                printer.write((repeat(" ", 32)).getBytes());
                printer.write((repeat(" ", 32)).getBytes());
                printer.write((repeat(" ", 32)).getBytes());
                printer.flush();

            } catch (Exception ex) {

                // String.valueOf turns a missing exception message into the text "null" for the
                // log.
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));

            }

            // This runs after success and after a caught exception alike, so a connection that was
            // opened gets closed.
            printer.disconnect();
            printer = null;

        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Concatenates s n times. An n of zero or less returns an empty string, which is how negative
     * padding widths collapse to no padding.
     */
    public String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    public User getSalesman() {
        return this.salesman;
    }

    public boolean getShowPrices() {
        return showPrices;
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
