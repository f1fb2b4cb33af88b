/*
 * Prints a hold as a plain-text receipt on a Bluetooth printer in one pass. print opens the device
 * and writes a header with the store name, the current date and time, the document number and an
 * optional staff name. It then writes each line's optional item code, wrapped description,
 * quantity with unit and optional note, followed by the total quantity and blank rows. Layout
 * flags and number and date formats come from the application object. The printer field is cleared
 * after closing, so each instance prints only once.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.Date;

public class HoldReceiptPrinter3 {

    private final DecimalFormat quantityFormat = new DecimalFormat( "##.##" );
    private final iReapApplication app;

    private bluetooth.BluetoothPrinter printer;
    private final BluetoothDevice device;

    private final Hold hold;
    /**
     * Stays null unless setStaff is called; while it is null the staff row is skipped, even when
     * printing the login user is enabled.
     */
    private User staff;

    public HoldReceiptPrinter3( BluetoothDevice device, Hold hold , iReapApplication app ) {
        this.device = device;
        this.hold = hold;
        this.app = app;
        this.printer = new bluetooth.BluetoothPrinter();
    }

    public void print() {
        if( printer.open( device ) ) {
            try {
                printer.begin();

                printer.printLine( app.getStoreName() );
                printer.printBytes("================================".getBytes());

                // The timestamp is taken at print time, not from the hold.
                printer.printLine( app.getResources().getString( R.string.text_printorder_date ) + ": " + app.getDateTimeFormat().format( new Date() ) );
                printer.printLine( app.getResources().getString( R.string.text_printorder_name ) + ": " + hold.getDocNum() );

                if( app.getPrintUserLogin() && getStaff() != null )
                    printer.printLine( app.getResources().getString( R.string.text_receipt_staff ) + ": " + getStaff().getFullName() );

                printer.printBytes("================================".getBytes());
                for( Hold.Line line : hold.getLines() ) {

                    if( app.getPrintItemCode() )
                        printer.printLine( line.getArticle().getItemCode() );

                    String desc = line.getArticle().getDescription();
                    // The description is cut into 32-character pieces; full pieces go through
                    // printBytes, and the last piece goes through printLine unless it is exactly
                    // 32 long. For 70 characters that is 32 and 32 via printBytes, then 6 via
                    // printLine; for 64 characters both halves use printBytes. An empty
                    // description prints nothing.
                    while( desc.length() > 0 ) {
                        String tmp = "";
                        if( desc.length() > 32 ) {
                            tmp = desc.substring( 0, 32 );
                            desc = desc.substring( 32 );
                            printer.printBytes( tmp.getBytes() );
                        } else {
                            if (desc.length() == 32) {
                                printer.printBytes( desc.getBytes() );
                            }else {
                                printer.printLine( desc );
                            }
                            desc = "";
                        }

                    }

                    String itemDetail = app.getResources().getString( R.string.text_printorder_qty ) + ": " +
                            app.getQuantityFormat().format( line.getQuantity() ) + " " +
                            line.getArticle().getUom();
                    printer.printLine( itemDetail );

                    if( app.getPrintNote() ) {
                        if( line.getNote() != null && !line.getNote().isEmpty() ) {
                            // The "*) " marker is added before splitting, so only the first note
                            // line carries it: "abc\ndef" prints "*) abc" then "def". Empty
                            // segments from consecutive newlines print nothing, and longer
                            // segments are wrapped at 32 characters, each piece via printLine.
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

                                    printer.printLine(tmp );
                                }
                            }
                        }

                    }
                }

                printer.printBytes( "================================".getBytes() );

                String totalQty = app.getResources().getString( R.string.text_receipt_totalquantity ) + ": ";
                int padding = 32 - totalQty.length();
                // A single space separates the label from the formatted total, so the total is not
                // aligned to the 32-column width.
                totalQty += repeat( " ", 1 ) + app.getQuantityFormat().format( hold.getTotalQuantity() );
                printer.printLine( totalQty );

                // Five rows of 32 spaces go out before feed, leaving blank paper below the total.
                printer.printBytes( repeat( " ", 32).getBytes() );
                printer.printBytes( repeat( " ", 32 ).getBytes() );
                printer.printBytes( repeat( " ", 32 ).getBytes() );
                printer.printBytes( repeat( " ", 32 ).getBytes() );
                printer.printBytes( repeat( " ", 32 ).getBytes() );
                printer.feed();

            } catch( Exception e ) {
                // String.valueOf turns a null message into "null"; because the error is caught
                // here, close below still runs after a failure partway through.
                Log.e( this.getClass().getName(), String.valueOf( e.getMessage() ) );
            }

            printer.close();

            printer = null;
        } else
            Log.e( this.getClass().getName(), "cannot connect to printer" );
    }

    /**
     * Appends var times times; a count of zero or less yields an empty string.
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

    public User getStaff() {
        return staff;
    }

    public void setStaff( User staff ) {
        this.staff = staff;
    }
}
