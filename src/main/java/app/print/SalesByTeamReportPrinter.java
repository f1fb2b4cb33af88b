/*
 * Prints a sales-by-team report to a Bluetooth printer in 32-character rows. It prints the store
 * name, the report's start and end dates, one block per DTO with its description and its quantity
 * set against the gross amount, then the summed gross, discount, tax and total amount. The
 * constructor stores its inputs and opens the connection at once through connect, which keeps the
 * result of openConnection in connected. printReceipt relies on that flag and writes everything
 * through the shared PrinterInstance. It then closes the printer and sets the field to null, so
 * connect must run again before this object can print another report.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.printer.PrinterInstance;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.Date;
import java.util.List;

public class SalesByTeamReportPrinter {

    private BluetoothDevice device;
    private boolean connected;
    private Date startDate,endDate;
    private iReapApplication app;
    /**
     * Public, and null once printReceipt has finished with a live connection, so any code that
     * reads it afterwards must allow for null.
     */
    public PrinterInstance printer;
    private List<ReportSalesByProductByTeamDTO> items;

    public SalesByTeamReportPrinter(BluetoothDevice device, List<ReportSalesByProductByTeamDTO> itemList, iReapApplication app, Date startDate, Date endDate){
        this.device=device;
        this.items=itemList;
        this.app=app;
        this.startDate=startDate;
        this.endDate=endDate;

        connect(device);

    }


    /**
     * Gets the PrinterInstance for the device with null as the second argument, keeps the
     * openConnection result in connected and flushes whatever that result was. The constructor
     * calls this, so a failed connection only shows later, when printReceipt logs it and prints
     * nothing.
     */
    public void connect(BluetoothDevice device){

        printer= PrinterInstance.getInstance(device, null);
        Date date=new Date();
        String status="Mulai Connect"+date.toString();
        connected=printer.openConnection();

        date=new Date();
        status="Sudah Connect"+date.toString();

        printer.flush();

    }

    public void printReceipt() {

        // With no connection nothing is printed and nothing is closed; only an error is logged.
        if(connected) {
            try {
                Date date=new Date();
                String status="Dalam Print"+date.toString();

                printer.sendEscape(13, 0);

                // Print Header
                printer.printText(app.getStoreName());
                printer.printText("\n");
                printer.printText("================================");
                printer.printText("\n");
                printer.printText(app.getResources().getString(R.string.text_receipt_start_date)+ ": " + app.getDateFormat().format(startDate));
                printer.printText("\n");
                printer.printText(app.getResources().getString(R.string.text_receipt_end_date)+ ": " + app.getDateFormat().format(endDate));
                printer.printText("\n");
                printer.printText("================================");
                printer.printText("\n");


                // Print Detail Item Per Line
                double totalGross = 0;
                double totalAmount=0;
                double totalDiscount=0;
                double totalTax=0;
                double totalNet=0;

                for (ReportSalesByProductByTeamDTO dto : items) {

                    if (app.getPrintItemCode()) {
                        printer.printText(dto.getArticle().getItemCode());
                        printer.printText("\n");
                    }

                    String dsc = dto.getArticle().getDescription();
                    String dscnext = "";
                    // Prints the description in 32-character chunks, so a 70-character text gives
                    // rows of 32, 32 and 6 characters; an empty description prints no row.
                    while (dsc.length() > 0) {
                        if (dsc.length() > 32) {
                            dscnext = dsc.substring(32);
                            dsc = dsc.substring(0, 32);
                        }


                        printer.printText(dsc);
                        printer.printText("\n");

                        dsc = dscnext;
                        dscnext = "";
                    }


                    String qtyItem =  "  " + app.getQuantityFormat().format(dto.getTotalQtyTeam()) + " " + dto.getArticle().getUom();
                    String amountItem =  app.getAmountFormat().format(dto.getTotalGross());
                    // Right-aligns the gross amount in 32 columns. With qtyItem "  3 pcs" (7
                    // characters) and amount "15,000" (6 characters), 19 spaces are inserted,
                    // giving exactly 32. When the two together are longer than 32, repeat gets a
                    // negative count and returns an empty string, so the row runs past 32 with no
                    // gap.
                    int spaceQty = 32 - qtyItem.length();
                    int spaceAmt = spaceQty - amountItem.length();

                    String space =repeat(" ",spaceAmt);

                    printer.printText(qtyItem+space+amountItem);
                    printer.printText("\n");

                    totalGross += dto.getTotalGross();
                    // The discount is summed as gross minus net for each row and printed inside
                    // parentheses.
                    totalDiscount += dto.getTotalGross()-dto.getTotalNet();
                    totalNet += dto.getTotalNet();
                    totalTax += dto.getTotalTax();
                    totalAmount+=dto.getTotalAmount();

                }

                // Print Summary
                printer.printText("================================");
                printer.printText("\n");

                // grossamount
                String totalGrossSt = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                // Label, padding and value are built whether or not the row is printed. The
                // padding is 32 minus the label and value lengths, so the value ends at column 32.
                int spsGross = 32 - totalGrossSt.length();
                String strGross = app.getAmountFormat().format(totalGross);
                String sptGross = repeat(" ",spsGross - strGross.length());

                String strGrossFinal = totalGrossSt + sptGross + strGross;

                // Gross is shown only when it differs from net or there is tax, and 0.0001 is the
                // tolerance for zero.
                if(!(Math.abs(totalGross - totalNet) < 0.0001) || !(Math.abs(totalTax) < 0.0001)) {
                    // gross amount
                    printer.printText(strGrossFinal);
                    printer.printText("\n");

                }

                // total discount
                String totalDiscountSt = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
                int spsDiscount = 32 - totalDiscountSt.length();
                String strDiscount = "(" + app.getAmountFormat().format(totalDiscount) + ")";
                String sptDiscount = repeat(" ",spsDiscount - strDiscount.length());

                String strDiscountFinal = totalDiscountSt + sptDiscount + strDiscount;

                // Only a discount that is not zero within 0.0001 is printed.
                if(!(Math.abs(totalDiscount) < 0.0001)) {
                    // discount
                    printer.printText(strDiscountFinal);
                    printer.printText("\n");
                }

                // tax
                String taxSt = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
                int spsTax = 32 - taxSt.length();
                String strTax = app.getAmountFormat().format(totalTax);
                String sptTax = repeat(" ",spsTax - strTax.length());

                String strTaxFinal = taxSt + sptTax + strTax;

                if(!(Math.abs(totalTax) < 0.0001)) {
                    // tax
                    printer.printText(strTaxFinal);
                    printer.printText("\n");
                }

                // totalamount
                String totalAmountSt = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
                int spsTotal= 32 - totalAmountSt.length();
                // The total row is always printed, and it puts the currency code before the
                // amount.
                String strTotal = app.getCurrencyCode()+" "+app.getAmountFormat().format(totalAmount);
                String sptTotal = repeat(" ",spsTotal - strTotal.length());

                String strTotalFinal = totalAmountSt + sptTotal + strTotal;

                // total
                printer.printText(strTotalFinal);
                printer.printText("\n");
                // Blank lines after the total feed the paper past the last printed row.
                printer.printText("\n");
                printer.printText("\n");
                printer.printText("\n");


            }catch (Exception e){
                // Any failure while printing is logged with its message, and control still reaches
                // close below, so the connection is released after a partial report too.
                Log.e(this.getClass().getName(),String.valueOf(e.getMessage()));
            }

            printer.close();
            printer=null;

        } else {
            Log.e(this.getClass().getName(), "cannot connect to printer");

        }
    }

    /**
     * Concatenates str cnt times; a count of zero or less returns an empty string.
     */
    public String repeat(String str, int cnt ){
        StringBuffer s=new StringBuffer();
        for (int i=1;i<=cnt;i++){
            s.append(str);
        }

        return s.toString();
    }
}
