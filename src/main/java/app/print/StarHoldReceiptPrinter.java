/*
 * Builds a hold receipt as one StarPRNT command buffer and sends it over a StarIO port that is
 * already open. buildReceipt drives a StarPrinter from PrinterFactory through these steps: feeds,
 * an optional style change, the header with store name, date, document number and optional staff,
 * and each line's item code, description, quantity and note. It then writes the total, feeds,
 * cuts, and finish returns the bytes. print writes that buffer in one call, then releases the port
 * in a finally block and clears the field, so each instance sends only once. setStaff must be
 * called before print for the staff name to appear.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Date;

import star.PrinterFactory;
import star.StarPrinter;
import com.starmicronics.stario.StarIOPort;

public class StarHoldReceiptPrinter {

    private DecimalFormat quantityFormat = new DecimalFormat( "##.##" );
    private iReapApplication app;

    /**
     * Opened by the caller; print releases it, and this class never opens it.
     */
    private StarIOPort connection;

    private Hold hold;
    private User staff;

    public StarHoldReceiptPrinter( Hold hold ,
                                   iReapApplication app,
                                   StarIOPort connection ) {
        this.hold = hold;
        this.app = app;
        this.connection = connection;
    }

    public byte[] buildReceipt() {
        StarPrinter printer = PrinterFactory.create( PrinterFactory.PrinterModel.StarPRNT );
        printer.begin();

        // String.getBytes with US-ASCII replaces every character outside that range with '?', so
        // accented store names, descriptions or notes print with substitutes.
        Charset cs = Charset.forName( "US-ASCII" );

        try {
            printer.feed();
            // Only the logo setting changes the style, and the change is made before
            // the header.
            if( app.getPrintLogo() )
                printer.setStyle( StarPrinter.Alignment.Normal, 1 );

            printer.feed();

            printer.write( app.getStoreName().getBytes( cs ) );
            printer.write( "================================".getBytes( cs ) );
            printer.write( ( app.getResources().getString( R.string.text_printorder_date ) + ": " + app.getDateTimeFormat().format( new Date() ) ).getBytes( cs ) );
            printer.write( ( app.getResources().getString( R.string.text_printorder_name ) + ": " + hold.getDocNum() ).getBytes( cs ) );

            if( app.getPrintUserLogin() && getStaff() != null )
                printer.write( ( app.getResources().getString( R.string.text_receipt_staff ) + ": " + getStaff().getFullName() ).getBytes( cs ) );

            printer.write( "================================".getBytes( cs ) );
            for( Hold.Line line : hold.getLines() ) {

                if( app.getPrintItemCode() )
                    printer.write( line.getArticle().getItemCode().getBytes( cs ) );

                // Each 32-character piece gets its own write call, so a 70-character description
                // becomes writes of 32, 32 and 6 bytes. An empty description writes nothing.
                String desc = line.getArticle().getDescription();
                while( desc.length() > 0 ) {
                    String tmp = "";
                    if( desc.length() > 32 ) {
                        tmp = desc.substring( 0, 32 );
                        desc = desc.substring( 32 );
                    } else {
                        tmp = desc;
                        desc = "";
                    }
                    printer.write( tmp.getBytes( cs ) );
                }

                String itemDetail = app.getResources().getString( R.string.text_printorder_qty ) + ": " +
                        app.getQuantityFormat().format( line.getQuantity() ) + " " +
                        line.getArticle().getUom();
                printer.write( itemDetail.getBytes( cs ) );

                if( app.getPrintNote() ) {
                    if( line.getNote() != null && !line.getNote().isEmpty() ) {
                        // Only the first note segment gets the "*) " prefix, because it is added
                        // before splitting on newlines. The inner loop skips empty segments and
                        // wraps longer ones at 32 characters.
                        String[] splitNote = ("*) " + line.getNote()).split("\n");
                        for( String s : splitNote ) {
                            String tmp = "";
                            while( !s.isEmpty() ) {
                                if( s.length() > 32 ) {
                                    tmp = s.substring( 0, 32 );
                                    s = s.substring( 32 );
                                }else{
                                    tmp = s;
                                    s = "";
                                }

                                printer.write( tmp.getBytes( cs ) );
                            }
                        }
                    }

                }
            }
            printer.write( "================================".getBytes( cs ) );

            String totalQty = app.getResources().getString( R.string.text_receipt_totalquantity ) + ": ";
            int padding = 32 - totalQty.length();
            // A single space joins the label and the formatted total.
            totalQty += repeat( " ", 1 ) + app.getQuantityFormat().format( hold.getTotalQuantity() );

            printer.write( totalQty.getBytes( cs ) );
            printer.feed();
            // The partial cut with feed is the last command before finish collects the buffer.
            printer.cut( StarPrinter.CutType.PartialCutWithFeed );

        } catch( EposException e ) {
            e.printStackTrace();
        }

        return printer.finish();
    }

    public void print() {
        try {
            byte[] data = buildReceipt();
            // The whole buffer goes out in one write covering its full length.
            connection.writePort( data, 0, data.length );
        } catch( com.starmicronics.stario.StarIOPortException e ) {
            e.printStackTrace();
        } finally {
            // Releasing the port happens whether or not the write threw.
            if( connection != null ) {
                try {
                    StarIOPort.releasePort( connection );
                    // Once the port is cleared, this instance cannot send again.
                    connection = null;
                } catch( com.starmicronics.stario.StarIOPortException e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns var repeated times times; a count of zero or less gives an empty string.
     */
    public String repeat(String var, int times) {
        StringBuffer result = new StringBuffer();
        for(int i=1;i<=times;i++)
        {
            result.append(var);
        }
        return result.toString();
    }

    public User getStaff() {
        return staff;
    }

    /**
     * The staff row also depends on the application's login-user flag, so setting a user alone
     * does not make it print.
     */
    public void setStaff( User staff ) {
        this.staff = staff;
    }
}
