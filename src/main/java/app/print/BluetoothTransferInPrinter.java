/*
 * Prints a transfer-in slip through a PrinterInstance, with each row built for 32 characters. The
 * constructor opens the connection at once and records whether that worked. print checks that
 * flag, then writes the header, date, number and source store, one row per item with its wrapped
 * description, and the total quantity. It then closes and clears the connection. Alignment comes
 * from space padding that yields nothing for zero or negative widths, so an over-long value runs
 * past 32 columns instead of throwing.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

import app.printer.PrinterInstance;

import java.text.DecimalFormat;
import java.util.Date;

public class BluetoothTransferInPrinter {

    private BluetoothDevice device;

    private TransferIn transfer;
    private iReapApplication app;
    private boolean cancelled = false;
    public PrinterInstance connection;
    /**
     * Holds the result of openConnection from connect. The constructor sets it, and print does
     * nothing but log unless it is true.
     */
    private boolean connected;
    private DecimalFormat quantityFormat = new DecimalFormat("##.##");

    public BluetoothTransferInPrinter(BluetoothDevice device, TransferIn transfer, iReapApplication app) {
        this.device = device;
        this.transfer = transfer;
        this.app = app;

        connect(device);

    }

    public void connect(BluetoothDevice device) {
        connection = PrinterInstance.getInstance(device, null);

        new StringBuilder().append("Mulai Connect").append(new Date().toString());

        // flush below runs whether or not the connection opened.
        connected = connection.openConnection();

        new StringBuilder().append("Sudah Connect").append(new Date().toString());

        connection.flush();
    }


    public void print() {
        if (!connected) {
            Log.e(getClass().getName(), "cannot connect to printer");
            return;
        }
        try {
            boolean print_id = app.getPrintCustomerAddress();

            String headerText;
            String filler;

            //print header
            headerText = "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *";
            // Centres the banner. An 11-character title gives 23 characters of text, so (32 - 23)
            // / 2 = 4 leading spaces. Integer division drops an odd leftover column.
            filler = padding(" ", (32 - headerText.length()) / 2);
            connection.printText(filler + headerText);
            connection.printText("\n");
            connection.printText("\n");
            connection.printText(app.getStoreName());
            connection.printText("\n");
            connection.printText("================================");
            connection.printText("\n");

            //tanggal 
            String name = app.getResources().getString(R.string.transfer_in_print_store_source);
            // Pads the date label to the length of the source-store label so the colons of the
            // date, No and source rows line up. A 12-character source label and a 4-character date
            // label give 8 spaces.
            filler = padding(" ", name.length() - app.getResources().getString(R.string.text_printissue_date).length());
            headerText = app.getResources().getString(R.string.text_printissue_date) + filler + " : " + app.getDateFormat().format(transfer.getDocDate());
            connection.printText(headerText);
            connection.printText("\n");


            //no
            filler = padding(" ", app.getResources().getString(R.string.transfer_in_print_store_source).length() - 2);
            headerText = "No" + filler + " : " + transfer.getDocNum();
            connection.printText(headerText);
            connection.printText("\n");

            //Source
            name = app.getResources().getString(R.string.transfer_in_print_store_source);
            headerText = name + " : " + transfer.getSourceStore().getName();
            connection.printText(headerText);
            connection.printText("\n");
            connection.printText("================================");
            connection.printText("\n");

            for (TransferInLine line : transfer.getLines()) {
                //item
                String uom = "";
                if (!line.getArticle().getUom().isEmpty()) {
                    uom += " (" + line.getArticle().getUom() + ") ";
                }
                String quantityStr = uom + app.getQuantityFormat().format(line.getQuantity());
                // Right-aligns the quantity. Item code A001 (4 characters) and quantity " (pcs) 2"
                // (8 characters) leave 32 - 4 - 8 = 20 spaces. If the two exceed 32, the filler is
                // empty and the row overflows.
                filler = padding(" ", 32 - line.getArticle().getItemCode().length() - quantityStr.length());
                connection.printText(line.getArticle().getItemCode() + filler + quantityStr);
                connection.printText("\n");

                String description = line.getArticle().getDescription();
                String temp;
                //wrap the description at 32 characters per line
                while (description.length() > 0) {
                    // A 70-character description prints as rows of 32, 32 and 6 characters. An
                    // empty description prints no row at all.
                    if (description.length() > 32) {
                        temp = description.substring(0, 32);
                        description = description.substring(32);

                    } else {
                        temp = description;
                        description = "";
                    }
                    connection.printText(temp);
                    connection.printText("\n");
                }
            }
            connection.printText("================================");
            connection.printText("\n");

            headerText = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String quantityStr = app.getQuantityFormat().format(transfer.getTotalQuantity());
            // The total row uses the same right alignment as item rows, with the label and its
            // colon on the left.
            filler = padding(" ", 32 - quantityStr.length() - headerText.length());
            headerText += filler + quantityStr;
            connection.printText(headerText);

            connection.printText("\n");
            connection.printText("\n");
            connection.printText("\n");
            connection.printText("\n");

        } catch (Exception e) {
            // Any exception, such as a link lost mid-print, is only logged. Control still reaches
            // the close below.
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
        }
        // The close sits after the try, so it runs on both paths. The field is then cleared, so
        // printing again needs connect first.
        connection.close();
        connection = null;
    }

    /**
     * Appends character length times. A zero or negative length returns an empty string, which
     * keeps overflowing rows from throwing.
     */
    public String padding(String character, int length) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 1; i <= length; i++) {
            stringBuffer.append(character);
        }
        return stringBuffer.toString();
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

}
