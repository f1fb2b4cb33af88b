/*
 * Builds a sales receipt as text lines no wider than 32 characters and sends them one by one to a
 * Bluetooth printer through the static PrinterConnection helper. The caller constructs the printer
 * with the target device, the sale and the application object, then sets the optional cashier,
 * copy flag, payment method and detailed flag before calling printReceipt. printReceipt connects,
 * prints the store header, document details, customer, each sale line, then either a priced
 * summary with payment details or just the total quantity, followed by points, footer and trailing
 * blank lines. Padding for right alignment comes from repeat.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

import bluetooth.PrinterConnection;

/**
 * Holds one sale plus the print options and turns them into a single printed receipt per
 * printReceipt call; instances keep no printer state between calls, since the connection lives in
 * PrinterConnection.
 */
public class ReceiptPrinter9
{
    /**
     * Printer to connect to; only its address is used, when printReceipt opens the connection.
     */
    private BluetoothDevice device;
    /**
     * Sale being printed, which supplies the header fields, the lines, the totals, the payment and
     * the points.
     */
    private Sales sales;
    /**
     * Its type code picks which payment block is printed; it is read only when detailed is true,
     * so it must be set in that case before printing.
     */
    private PayMethod payMethod;
    /**
     * Cashier shown on the receipt; stays null until setUser, and then the cashier line is
     * skipped.
     */
    private User user;
    /**
     * When true, a centred copy banner and an extra separator are printed after the customer
     * block.
     */
    private boolean copy = false;
    /**
     * Switches between a priced receipt (prices, line amounts, totals, payment) and a
     * quantities-only receipt.
     */
    private boolean detailed;
    /**
     * Source of every print setting, store detail, string resource and number and date format used
     * in the layout.
     */
    private iReapApplication app;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");
    
    /**
     * Sets only the required parts; the user and the payment method stay null and the detailed
     * flag stays false until their setters are called.
     */
    public ReceiptPrinter9(BluetoothDevice device, Sales sales, iReapApplication app)
    {
        this.device = device;
        this.sales = sales;
        this.app = app;
    }
    
    /**
     * Prints the whole receipt in a fixed order. A failed connect returns without logging, and any
     * exception while printing stops output at that point and is logged.
     */
    public void printReceipt()
    {
        // Closing first drops any connection still open from an earlier print before a new one is
        // opened to this device's address.
        PrinterConnection.close();
        // A failed connect closes again and returns, so nothing is printed and nothing is logged
        // on this path.
        if (!PrinterConnection.connect(device.getAddress()))
        {
            PrinterConnection.close();
            return;
        }

        // A connection that reports an error skips all printing and only logs; note that this path
        // does not close the connection.
        if (!PrinterConnection.hasError())
        {
            try
            {
                // Initialise and reset the printer before the first text line so the output starts
                // from the printer's default state.
                PrinterConnection.init();
                PrinterConnection.reset();
                
                // The header title is skipped when it is an empty string.
                if (!"".equals(app.getPrintHeaderTitle()))
                    PrinterConnection.printLine(app.getPrintHeaderTitle());  
                
                // The store name is printed unconditionally, even when the address block is turned
                // off.
                PrinterConnection.printLine(app.getStoreName()); 
                if (app.getPrintStoreAddress()) {
                
                    // Each address field goes on its own line, and only when it is neither null
                    // nor empty, so missing parts leave no blank lines.
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet()))
                        PrinterConnection.printLine(app.getStoreStreet());  
                    if (app.getStoreCity() != null&& !"".equals(app.getStoreCity()))
                        PrinterConnection.printLine(app.getStoreCity());  
                    if (app.getStoreState() != null && !"".equals(app.getStoreState()))
                        PrinterConnection.printLine(app.getStoreState());  
                    if (app.getStoreCountry()!= null && !"".equals(app.getStoreCountry()))
                        PrinterConnection.printLine(app.getStoreCountry()); 
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone()))
                        PrinterConnection.printLine(app.getStorePhone()); 
                }
                // Thirty-two equals signs match the 32-column width that every padding calculation
                // below assumes.
                PrinterConnection.printLine("================================");  
                // The tax ID line depends on its own setting, separate from the address setting.
                if (app.getPrintStoreTax())
                    PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_tax_id)+": "+app.getStoreTax());            
                
                // The document date comes from the sale, while the optional transaction line below
                // formats the current time when the receipt is printed.
                PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_date)+": "+app.getDateFormat().format(sales.getDocDate()));            
                
                if (app.getPrintedDate())
                    PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_transaction)+": "+app.getDateTimeFormat().format(new Date()));            
                
                 
                // The document number is always printed, whatever the settings.
                PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_salesno) + ": "+sales.getDocNum());
                
                // The hold number is printed under the order-name label, and only when it is
                // present and not empty.
                if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty())
                    PrinterConnection.printLine(app.getResources().getString(R.string.text_printorder_name) + ": "+sales.getHoldNo());
                
                // Needs both the login setting and a user given through setUser.
                if(app.getPrintUserLogin() && getUser() != null){
                    PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_cashier) + ": "+getUser().getFullName());            
                }
                
                // Partner address lines are controlled by the getPrintCustomerAddress setting, not
                // by getPrintStoreAddress.
                if (sales.getPartner()!=null){
                    // The customer name is printed whenever a partner is attached; only the
                    // address lines below depend on a setting.
                    PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_customer)+": "+sales.getPartner().getName());

                    if (app.getPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty())
                            PrinterConnection.printLine(sales.getPartner().getAddress());  
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty())
                            PrinterConnection.printLine(sales.getPartner().getCity());  
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty())
                            PrinterConnection.printLine(sales.getPartner().getState());  
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty())
                            PrinterConnection.printLine(sales.getPartner().getCountry());  
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty())
                            PrinterConnection.printLine(sales.getPartner().getPostal());  
                    }          
                }
                PrinterConnection.printLine("================================");  
                // The banner is centred with (32 - length) / 2 leading spaces, using integer
                // division; a 21-character banner gets 5 spaces, and a banner longer than 32 gets
                // a negative count, which repeat turns into no padding.
                if (copy){
                    String str = "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *";
                    PrinterConnection.printLine(repeat(" ", (32 - str.length())/2) + "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
                    PrinterConnection.printLine("================================");  
                }
                // Each sale line prints an optional item code, the wrapped description, the
                // quantity and amount row, then optional discount, tax, sales-team and note lines.
                for (Sales.Line line: sales.getLines())
                {
                    if (app.getPrintItemCode()) {
                        PrinterConnection.printLine(line.getArticle().getItemCode());
                    }
                    // Descriptions are cut into 32-character pieces; a 70-character text prints as
                    // 32, 32 and 6 characters, and an empty description prints nothing.
                    String desc = line.getArticle().getDescription();
                    while (desc.length() > 0) {
                        if (desc.length() > 32) {
                            String s = desc.substring(0, 32);
                            desc = desc.substring(32);
                            PrinterConnection.printLine(s);
                        }
                        else
                        {
                            if (desc.length() == 32) {
                                PrinterConnection.printLine(desc);
                            } else {
                                PrinterConnection.printLine(desc);
                            }
                            desc = "";
                        }
                    }
                    
                    // The row starts with a two-space indent, the quantity and the unit; in
                    // detailed mode it adds " x " and the unit price.
                    String str = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + (isDetailed() ?  " x "+app.getAmountFormat().format(line.getPrice()) : "");
                    // Free space is 32 minus the row and the gross amount width; for "  2 pcs x
                    // 15.00" (15 chars) and "30.00" (5 chars) that is 12 spaces, giving exactly 32
                    // characters.
                    int spaceLen = 32 - str.length() - (isDetailed() ? app.getAmountFormat().format(line.getGrossAmount()).length() : 0);
                    String grossamount = str;
                    grossamount += repeat(" ", spaceLen) + (isDetailed() ? app.getAmountFormat().format(line.getGrossAmount()) : "");
                    // When the row cannot fit with at least one space of gap, the quantity goes on
                    // one line and the amount is right-aligned alone on the next; a spaceLen of 0
                    // also takes this path, so amount and quantity never touch.
                    if ((grossamount.length() > 32) || (spaceLen <= 0))
                    {
                        String qtyLine = str;
                        String amountLine = repeat(" ", 32-(isDetailed() ? app.getAmountFormat().format(line.getGrossAmount()).length() : 0)) + (isDetailed() ? app.getAmountFormat().format(line.getGrossAmount()) : "");
                        PrinterConnection.printLine(qtyLine);                    
                        PrinterConnection.printLine(amountLine);
                    }
                    else PrinterConnection.printLine(grossamount); 
                    
                    if(isDetailed())
                    {
                        // The discount line uses an exact non-zero test, unlike the tolerance
                        // checks used for the tax and the totals.
                        if((line.getDiscount() != 0))
                        {
                            PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_discount)+" (" + app.getAmountFormat().format(line.getDiscount()) + ")");            
                        }    
                        // A per-line tax line needs both getPrintTaxPerItem() and a tax that is
                        // non-zero within the 0.0001 tolerance.
                        if (app.getPrintTaxPerItem() && !(Math.abs(line.getTax()) < 0.0001))
                        {
                            PrinterConnection.printLine(app.getResources().getString(R.string.text_receipt_tax)+": " + app.getAmountFormat().format(line.getTax()));            
                        }                                
                    }
                    // Each assigned team member is printed by full name, or by email when the
                    // trimmed full name is empty; the name fills the string resource's format
                    // argument.
                    if (app.getPrintSalesTeam())
                    {
                        if (line.getTeam1() != null)
                        {
                            if (!line.getTeam1().getFullName().trim().isEmpty())
                                PrinterConnection.printLine(app.getResources().getString(R.string.text_print_team1,line.getTeam1().getFullName()));  
                            else
                                PrinterConnection.printLine(app.getResources().getString(R.string.text_print_team1,line.getTeam1().getEmail()));  
                        }
                        if (line.getTeam2() != null)
                        {
                            if (!line.getTeam2().getFullName().trim().isEmpty())
                                PrinterConnection.printLine(app.getResources().getString(R.string.text_print_team2,line.getTeam2().getFullName()));  
                            else
                                PrinterConnection.printLine(app.getResources().getString(R.string.text_print_team2,line.getTeam2().getEmail()));  
                        }
                    }
                    // Notes get a "*) " prefix, are split on newlines and each part is wrapped at
                    // 32 characters; empty parts from consecutive newlines print nothing, because
                    // the inner loop never runs for them.
                    if (app.getPrintNote()) {
                        if (line.getNote() != null && !line.getNote().isEmpty()) {
                            String s = "*) "+line.getNote();
                            for (String t: s.split("\n"))
                            {
                                while (!t.isEmpty())
                                {
                                    String p = "";
                                    if (t.length() > 32)
                                    {
                                        p = t.substring(0, 32);
                                        t = t.substring(32);
                                    } else {
                                        p = t;
                                        t = "";
                                    }                                        
                                    PrinterConnection.printLine(p);  
                                }
                            }
                        }
                    }
                            
                }
                // Closes the item list; the summary below depends on the detailed flag.
                PrinterConnection.printLine("================================");
                // The detailed summary right-aligns each value to column 32 by subtracting the
                // label and value widths from 32.
                if (isDetailed()) {
                    int spaceLen;
                    // Gross amount is shown only when something sits between it and the total:
                    // gross differs from net, or tax or service charge is non-zero; the 0.0001
                    // tolerance treats tiny floating-point residue as zero.
                    if ((!(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001)) ||
                            (!(Math.abs(sales.getTax()) < 0.0001)) ||
                            (!(Math.abs(sales.getServiceCharge()) < 0.0001)))
                    {
                        String str = app.getResources().getString(R.string.text_receipt_grossamount)+": ";
                        spaceLen = 32 - str.length() - app.getAmountFormat().format(sales.getGrossAmount()).length();             
                        PrinterConnection.printLine(str+repeat(" ",spaceLen)+app.getAmountFormat().format(sales.getGrossAmount()));
                    }

                    if ((!(Math.abs(sales.getDiscountAllItem()) < 0.0001)))
                    {
                        String str = app.getResources().getString(R.string.text_receipt_discount)+": ";
                        // Discounts print in parentheses, so both brackets count in the width:
                        // "Discount: " (10) and "5.00" (4) leave 32 - 10 - 1 - 4 - 1 = 16 spaces.
                        spaceLen = 32 - str.length() - "(".length() - app.getAmountFormat().format(sales.getDiscountAllItem()).length() - ")".length();             
                        PrinterConnection.printLine(str+repeat(" ",spaceLen)+"("+app.getAmountFormat().format(sales.getDiscountAllItem())+")");            
                    }

                    if ((!(Math.abs(sales.getDiscTotal()) < 0.0001)))
                    {
                        String str = app.getResources().getString(R.string.text_receipt_discount_total)+": ";
                        spaceLen = 32 - str.length() - "(".length() - app.getAmountFormat().format(sales.getDiscTotal()).length() - ")".length();             
                        PrinterConnection.printLine(str+repeat(" ",spaceLen)+"("+app.getAmountFormat().format(sales.getDiscTotal())+")");            
                    }

                    if ((!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)))
                    {
                        String str = app.getResources().getString(R.string.text_receipt_discount_poin)+": ";
                        spaceLen = 32 - str.length() - "(".length() - app.getAmountFormat().format(sales.getDiscountAmountPoint()).length() - ")".length();             
                        PrinterConnection.printLine(str+repeat(" ",spaceLen)+"("+app.getAmountFormat().format(sales.getDiscountAmountPoint())+")");            
                    }

                    if ((!(Math.abs(sales.getServiceCharge()) < 0.0001)))
                    {
                        // The service charge label comes from the device store settings rather
                        // than from a string resource.
                        String str = app.getDeviceStore().getServiceChargeText()+": ";
                        spaceLen = 32 - str.length() - app.getAmountFormat().format(sales.getServiceCharge()).length();             
                        PrinterConnection.printLine(str+repeat(" ",spaceLen)+app.getAmountFormat().format(sales.getServiceCharge() ));            
                    }

                    // Sales tax and service-charge tax are added together and shown as one tax
                    // line, which appears only when their sum is non-zero.
                    if ((!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)))
                    {
                        String str = app.getResources().getString(R.string.text_receipt_tax)+": ";
                        spaceLen = 32 - str.length() - app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax()).length();             
                        PrinterConnection.printLine(str+repeat(" ",spaceLen)+app.getAmountFormat().format(sales.getTax() + sales.getServiceChargeTax()));            
                    }

                    // The total includes the currency code and a space; "Total: " (7), a 3-letter
                    // code, 1 and "120.00" (6) leave 15 spaces.
                    String str = app.getResources().getString(R.string.text_receipt_totalamount)+": ";
                    spaceLen = 32 - str.length() - app.getCurrencyCode().length() - 1 - app.getAmountFormat().format(sales.getTotalAmount()).length();             
                    PrinterConnection.printLine(str+repeat(" ",spaceLen)+app.getCurrencyCode()+" "+app.getAmountFormat().format(sales.getTotalAmount()));            
 
                    str = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
                    // Total quantity follows its label after a single space instead of being
                    // right-aligned.
                    PrinterConnection.printLine(str+repeat(" ",1)+app.getQuantityFormat().format(sales.getTotalQuantity()));            

                    // Only the branch whose type code matches prints payment details; an unmatched
                    // type prints none, and all branches read the same payment object.
                    Payment payment = sales.getPayment();
                    if ("T".equals(payMethod.getType()))
                    {
                        str = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+" : ";
                        spaceLen = 32 - str.length() - app.getCurrencyCode().length() - 1 - app.getAmountFormat().format(payment.getPaid()).length();             
                        String payed = str+repeat(" ",spaceLen)+app.getCurrencyCode()+ " "+app.getAmountFormat().format(payment.getPaid());
                        // When label and amount exceed 32 characters, the label prints alone and
                        // the amount moves right-aligned to the next line.
                        if (payed.length() <= 32)
                            PrinterConnection.printLine(payed);            
                        else {
                            PrinterConnection.printLine(str);
                            PrinterConnection.printLine(repeat(" ",32-app.getCurrencyCode().length() - 1 - app.getAmountFormat().format(payment.getPaid()).length())+app.getCurrencyCode()+ " "+app.getAmountFormat().format(payment.getPaid()));            
                        }
                        // The change line is printed only when the change differs from zero by at
                        // least 0.0001.
                        if (!(Math.abs(payment.getChanges()) < 0.0001)) {
                            str = app.getResources().getString(R.string.text_receipt_change)+": ";
                            spaceLen = 32 - str.length() - app.getCurrencyCode().length() - 1 - app.getAmountFormat().format(payment.getChanges()).length();             
                            PrinterConnection.printLine(str+repeat(" ",spaceLen)+app.getCurrencyCode()+ " "+app.getAmountFormat().format(payment.getChanges()));            
                        }
                    }
                    else if ("C".equals(payMethod.getType()))
                    {
                        str = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+" : ";
                        spaceLen = 32 - str.length() - app.getCurrencyCode().length() - 1 - app.getAmountFormat().format(payment.getPaid()).length();             
                        String payed = str+repeat(" ",spaceLen)+app.getCurrencyCode()+ " "+app.getAmountFormat().format(payment.getPaid());
                        if (payed.length() <= 32)
                            PrinterConnection.printLine(payed);            
                        else {
                            PrinterConnection.printLine(str);
                            PrinterConnection.printLine(repeat(" ",32-app.getCurrencyCode().length() - 1 - app.getAmountFormat().format(payment.getPaid()).length())+app.getCurrencyCode()+ " "+app.getAmountFormat().format(payment.getPaid()));            
                        }
                        // This branch also prints the cardholder name and a masked card number.
                        str = app.getResources().getString(R.string.text_receipt_cardholder)+": ";
                        spaceLen = 32 - str.length() - payment.getCardname().length();             
                        PrinterConnection.printLine(str+repeat(" ",spaceLen)+payment.getCardname());            
                        str = app.getResources().getString(R.string.text_receipt_cardno)+": ";
                        // At most the first four characters of the card number are kept, followed
                        // by a fixed mask; "4111222233334444" prints as "4111-xxxx-xxxx-xxxx", and
                        // "12" prints as "12-xxxx-xxxx-xxxx".
                        spaceLen = 32 - str.length() - (((payment.getCardno().length() < 4) ? payment.getCardno().length() : 4) + "-xxxx-xxxx-xxxx".length());             
                        PrinterConnection.printLine(str+repeat(" ",spaceLen)+payment.getCardno().substring(0, (payment.getCardno().length() < 4) ? payment.getCardno().length() : 4)+"-xxxx-xxxx-xxxx");            
                    }
                    else if ("E".equals(payMethod.getType()))
                    {
                        str = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+" : ";
                        spaceLen = 32 - str.length() - app.getCurrencyCode().length() - 1 - app.getAmountFormat().format(payment.getPaid()).length();             
                        String payed = str+repeat(" ",spaceLen)+app.getCurrencyCode()+ " "+app.getAmountFormat().format(payment.getPaid());
                        if (payed.length() <= 32)
                            PrinterConnection.printLine(payed);            
                        else {
                            PrinterConnection.printLine(str);
                            PrinterConnection.printLine(repeat(" ",32-app.getCurrencyCode().length() - 1 - app.getAmountFormat().format(payment.getPaid()).length())+app.getCurrencyCode()+ " "+app.getAmountFormat().format(payment.getPaid()));            
                        }
                    }
                    else if ("CR".equals(payMethod.getType()))
                    {
                        // This branch prints the payment due date before the paid amount.
                        str = app.getResources().getString(R.string.form_text_paycr_duedate)+": ";
                        spaceLen = 32 - str.length() - app.getDateFormat().format(payment.getDueDate()).length();             
                        PrinterConnection.printLine(str+repeat(" ",spaceLen)+app.getDateFormat().format(payment.getDueDate()));            
                        str = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+" : ";
                        spaceLen = 32 - str.length() - app.getCurrencyCode().length() - 1 - app.getAmountFormat().format(payment.getPaid()).length();             
                        String payed = str+repeat(" ",spaceLen)+app.getCurrencyCode()+ " "+app.getAmountFormat().format(payment.getPaid());
                        if (payed.length() <= 32)
                            PrinterConnection.printLine(payed);            
                        else {
                            PrinterConnection.printLine(str);
                            PrinterConnection.printLine(repeat(" ",32-app.getCurrencyCode().length() - 1 - app.getAmountFormat().format(payment.getPaid()).length())+app.getCurrencyCode()+ " "+app.getAmountFormat().format(payment.getPaid()));            
                        }
                    }
                    else if ("Q".equals(payMethod.getType()))
                    {
                        str = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName())+" : ";
                        spaceLen = 32 - str.length() - app.getCurrencyCode().length() - 1 - app.getAmountFormat().format(payment.getPaid()).length();             
                        String payed = str+repeat(" ",spaceLen)+app.getCurrencyCode()+ " "+app.getAmountFormat().format(payment.getPaid());
                        if (payed.length() <= 32)
                            PrinterConnection.printLine(payed);            
                        else {
                            PrinterConnection.printLine(str);
                            PrinterConnection.printLine(repeat(" ",32-app.getCurrencyCode().length() - 1 - app.getAmountFormat().format(payment.getPaid()).length())+app.getCurrencyCode()+ " "+app.getAmountFormat().format(payment.getPaid()));            
                        }
                    }
                } else {
                    // Without detail, only the total quantity follows the separator, with no
                    // amounts and no payment lines.
                    String label = app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
                    String value = app.getQuantityFormat().format(sales.getTotalQuantity());
                    PrinterConnection.printLine(label+repeat(" ",1)+value);            
                }
                
                // Earned points are printed after a blank line, only when non-zero, as the raw
                // number rather than through a number format.
                if (sales.getEarningPoint() != 0) {
                    PrinterConnection.printLine(repeat(" ", 32));
                    String label = app.getResources().getString(R.string.text_receipt_earn_poin)+": ";
                    String value = String.valueOf(sales.getEarningPoint());
                    PrinterConnection.printLine(label+repeat(" ",1)+value);            
                }
                // Redeemed points are laid out the same way as earned points and printed only when
                // non-zero.
                if (sales.getDiscountPoint() != 0) {
                    PrinterConnection.printLine(repeat(" ", 32));
                    String label = app.getResources().getString(R.string.text_receipt_redeem_poin)+": ";
                    String value = String.valueOf(sales.getDiscountPoint());
                    PrinterConnection.printLine(label+repeat(" ",1)+value);            
                }
                        
                // A blank 32-space line separates the body from the footer, which is printed only
                // when it is non-null and not empty.
                PrinterConnection.printLine(repeat(" ", 32));
                
                if (app.getReceiptFooter() !=null && !app.getReceiptFooter().isEmpty())
                    PrinterConnection.printLine(app.getReceiptFooter());
                
                // Three blank lines follow the footer before the job is finished.
                PrinterConnection.printLine(repeat(" ", 32));
                PrinterConnection.printLine(repeat(" ", 32));
                PrinterConnection.printLine(repeat(" ", 32));
                // On success finish is called before close; the exception path closes without
                // calling finish.
                PrinterConnection.finish();
                PrinterConnection.close();
            }
            catch (Exception ex)
            {
                // Any failure after connecting ends the receipt at that point and is only logged;
                // the connection is closed on this path too.
                PrinterConnection.close();
                // String.valueOf turns a null exception message into the text "null", so the
                // logging call itself gets a string.
                Log.e(getClass().getName(),String.valueOf(ex.getMessage()));
            }
        } else Log.e(getClass().getName(),"cannot connect to printer");
    }
    
    /**
     * Appends s count times; a count of zero or below yields an empty string, so negative spacing
     * from text that is too wide adds no padding instead of throwing.
     */
    public String repeat(String s, int count)
    {
        StringBuffer b = new StringBuffer();
        for (int x=1; x<=count;x++)
        {
            b.append(s);
        }
        return b.toString();
    }

    /**
     * Returns the cashier set through setUser, or null; printReceipt checks for null before using
     * it.
     */
    public User getUser() {
        return user;
    }

    /**
     * When true, printReceipt adds prices, line amounts, the totals block and payment details.
     */
    public boolean isDetailed() {
        return detailed;
    }

    /**
     * Must be called before printReceipt for the cashier line to appear.
     */
    public void setUser(User user) {
        this.user = user;
    }
    /**
     * Turns on the centred copy banner for the next print.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }
    /**
     * Needed before printReceipt whenever detailed is true, because the payment block reads the
     * method's type and name.
     */
    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    /**
     * Chooses between the priced and the quantities-only layout for later prints.
     */
    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
    
}
