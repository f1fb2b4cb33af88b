/*
 * Prints a good-issue receipt on a 48-column Bluetooth printer, with the same header, partner,
 * line and total layout as the 32-column form but every width set to 48. Unlike that form it does
 * not call begin(). It ends with a single blank row and a separate cut command instead of several
 * blank rows and feed(). The connection is closed 5 seconds later on a background thread, after
 * which the printer field is null.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import bluetooth.BluetoothPrinter;

public class GoodIssueReceipt48Printer {

    private final GoodIssue issue;
    private final iReapApplication app;

    /**
     * Cleared by the closing thread once close() has run, so an instance is good for one print.
     */
    private BluetoothPrinter printer;
    private final BluetoothDevice device;

    public GoodIssueReceipt48Printer( BluetoothDevice device, GoodIssue issue, iReapApplication app ) {
        this.device = device;
        this.issue = issue;
        this.app = app;
        this.printer = new BluetoothPrinter();

    }

    /**
     * Any exception in the outer try stops the output and only logs its message. The delayed close
     * runs whether or not printing succeeded, and a failed open() only logs.
     */
    public void print() {
        if( printer.open( device ) ) {
            try {
                String title = "* * * " + app.getResources().getString( R.string.text_printissue_name ) + " * * *";

                // A 20-character title gets (48 - 20) / 2 = 14 leading spaces. A title wider than
                // 48 gets none.
                int spc = (48 - title.length()) /2;
                String space = repeat( " ", spc );

                printer.printLine( space + title );
                printer.printLine( "" );

                printer.printLine( app.getStoreName() );
                printer.printBytes( "================================================".getBytes() );

                printer.printLine( app.getResources().getString( R.string.text_printissue_date ) + " : " + app.getDateFormat().format( issue.getDocDate() ) );
                // Matches the "No" label to the date label's width so both colons sit in the same
                // column.
                String spaceDate = repeat(" ",app.getResources().getString( R.string.text_printissue_date ).length()-2 );
                printer.printLine( "No"+spaceDate+" : " + issue.getDocNum() );
                if( issue.getPartner() != null ) {
                    printer.printLine( app.getResources().getString( R.string.text_receipt_supplier ) + ": " + issue.getPartner().getName() );

                    // The partner's address lines print only when the customer-address setting is
                    // on. Each line is skipped when it is null or empty.
                    if( app.getPrintCustomerAddress() ) {

                        if( issue.getPartner().getAddress() != null && !issue.getPartner().getAddress().isEmpty() )
                            printer.printLine( issue.getPartner().getAddress() );

                        if( issue.getPartner().getCity() != null && !issue.getPartner().getCity().isEmpty() )
                            printer.printLine( issue.getPartner().getCity() );

                        if( issue.getPartner().getState() != null && !issue.getPartner().getState().isEmpty() )
                            printer.printLine( issue.getPartner().getState() );

                        if( issue.getPartner().getCountry() != null && !issue.getPartner().getCountry().isEmpty() )
                            printer.printLine( issue.getPartner().getCountry() );

                        if( issue.getPartner().getPostal() != null && !issue.getPartner().getPostal().isEmpty() )
                            printer.printLine( issue.getPartner().getPostal() );
                    }
                }
                printer.printBytes( "================================================".getBytes() );

                for( GoodIssue.Line line : issue.getLines() ) {

                    String uom = "";
                    if(!line.getArticle().getUom().isEmpty())
                        uom = " (" + line.getArticle().getUom() + ") ";
                    String qty = uom+app.getQuantityFormat().format( line.getQuantity() );
                    String ii = " ";
                    // With code "A1" (2 chars) and qty " (pcs) 5" (8 chars), 48 - 2 - 8 = 38
                    // spaces fill the row. A blank unit leaves only the formatted quantity.
                    ii =  repeat(" ",48 - line.getArticle().getItemCode().length() - qty.length());
                    printer.printLine( line.getArticle().getItemCode()+ii+qty);

                    String desc = line.getArticle().getDescription();
                    // Full 48-character pieces go out through printBytes, like the 48-character
                    // rules, and a shorter remainder through printLine. A 100-character
                    // description becomes 48, 48 and a printed line of 4.
                    while( desc.length() > 0 ) {
                        String tmp = "";
                        if( desc.length() > 48 ) {
                            tmp = desc.substring( 0, 48 );
                            desc = desc.substring( 48 );
                            printer.printBytes( tmp.getBytes() );
                        } else {
                            if (desc.length() == 48) {
                                printer.printBytes( desc.getBytes() );
                            }else {
                                printer.printLine( desc );
                            }
                            desc = "";
                        }

                    }

                    if( line.getNote() != null && !line.getNote().isEmpty() ) {
                        printer.printLine("note : ");
                        // Every note part is wrapped at 48. An empty part between two consecutive
                        // newlines produces no row.
                        for( String s : line.getNote().split( "\n" ) ) {
                            String tmp = "";
                            while( !s.isEmpty() ) {
                                if( s.length() > 48 ) {
                                    tmp = s.substring( 0, 48 );
                                    s = s.substring( 48 );
                                } else {
                                    tmp = s;
                                    s = "";
                                }

                                printer.printLine(tmp );
                            }
                        }
                    }

                }
                printer.printBytes( "================================================".getBytes() );

                String totalQty = app.getResources().getString( R.string.text_receipt_totalquantity ) + ": ";
                String qty =  app.getQuantityFormat().format( issue.getTotalQuantity() );
                // The padding is whatever is left of 48 after the label with ": " and the
                // formatted total. When that is negative, no padding is added.
                int padding = 48 - qty.length() - totalQty.length();
                String Padding = repeat(" ",padding);
                totalQty += Padding;
                totalQty += qty;
                printer.printLine( totalQty );

                // One full-width blank row separates the total from where the paper is cut.
                printer.printBytes( repeat( " ", 48 ).getBytes() );

                // The inner try keeps a failing cut command from reaching the outer handler. Its
                // trace is printed, and the receipt content is already sent.
                try {
                    // paper cut command (GS V 66 0)
                    byte[] cmd = {0x1d,0x56,0x42,0x0};
                    printer.sendCommand(cmd);
                } catch (Exception e) { e.printStackTrace(); }

            } catch( Exception e ) {
                Log.e( this.getClass().getName(), String.valueOf( e.getMessage() ) );
            }

            // give the printer time to finish before closing the connection
            new Thread( new Runnable() {
                @Override
                public void run() {
                    try {
                        // Holding the close back 5 seconds on a separate thread keeps print() from
                        // blocking. An interrupted sleep is printed and close still follows.
                        Thread.sleep( 5000 );
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }

                    printer.close();
                    printer = null;
                }
            } ).start();
        } else
            Log.e( this.getClass().getName(), "cannot connect to printer" );
    }

    /**
     * Returns var repeated times times. For zero or a negative count the loop never runs and the
     * result is empty.
     */
    public String repeat(String var,int times)
    {
        StringBuilder result = new StringBuilder();
        for(int i=1;i<=times;i++)
        {
            result.append(var);
        }
        return result.toString();
    }
}
