/*
 * Prints a goods receipt as plain text on a 32-character-wide Bluetooth printer. print() connects
 * to the stored device and writes a centered title, the store name, the date and the document
 * number. It then prints the supplier with an optional address block, each line's item code and
 * quantity with its wrapped description and note, and the total quantity. All padding comes from
 * repeat(), which yields an empty string for a negative count, so overlong text is printed without
 * padding. After printing or after a failure, a background thread waits 5 s and disconnects, so
 * print() itself returns without waiting.
 */
package app.print;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import bluetooth.BluetoothPrinter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

public class NarrowGoodReceiptPrinter {
    private final BluetoothDevice device;
    private final GoodReceipt goodReceipt;
    private final iReapApplication app;
    /**
     * The disconnect thread sets this to null once the connection is closed.
     */
    private BluetoothPrinter printer;

    public NarrowGoodReceiptPrinter(BluetoothDevice device, GoodReceipt goodReceipt, iReapApplication app) {
        this.device=device;
        this.goodReceipt=goodReceipt;
        this.app=app;
        this.printer = new BluetoothPrinter();
    }

    public void print(){
        // Everything below runs only when connect returns true; otherwise only an error is logged.
        if (printer.connect(device)) {
            try {
                printer.initialize();

                // A 14-character title gives a 26-character banner, so (32 - 26) / 2 = 3 leading
                // spaces; odd remainders round down, and a banner wider than 32 gets no padding.
                String space = repeat(" ", (32 - ("* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *").length()) / 2);
                printer.printLine(space + "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *");

                printer.printLine("");
                printer.printLine(app.getStoreName());
                printer.write("================================".getBytes());
                printer.printLine(app.getResources().getString(R.string.text_printissue_date)+" : " + app.getDateFormat().format(goodReceipt.getDocDate()));

                // Pads "No" to the width of the date label so both colons line up; a 4-character
                // label gives 2 spaces, making "No" plus padding as wide as the label.
                space=repeat(" ", app.getResources().getString(R.string.text_printissue_date).length()-2);

                printer.printLine("No" + space + " : " + goodReceipt.getDocNum());

                if(goodReceipt.getPartner()!=null ) {
                    printer.printLine(app.getResources().getString(R.string.text_receipt_supplier) + ": " + goodReceipt.getPartner().getName());

                    // Address parts print only when this setting is on, and each part only when it
                    // is non-null and non-empty.
                    if(app.getPrintCustomerAddress()==true) {
                        if(goodReceipt.getPartner().getAddress()!=null && !goodReceipt.getPartner().getAddress().isEmpty())
                            printer.printLine(goodReceipt.getPartner().getAddress());

                        if(goodReceipt.getPartner().getCity()!=null && !goodReceipt.getPartner().getCity().isEmpty())
                            printer.printLine(goodReceipt.getPartner().getCity());

                        if(goodReceipt.getPartner().getState()!=null && !goodReceipt.getPartner().getState().isEmpty())
                            printer.printLine(goodReceipt.getPartner().getState());

                        if(goodReceipt.getPartner().getCountry()!=null && !goodReceipt.getPartner().getCountry().isEmpty())
                            printer.printLine(goodReceipt.getPartner().getCountry());

                        if(goodReceipt.getPartner().getPostal()!=null && !goodReceipt.getPartner().getPostal().isEmpty())
                            printer.printLine(goodReceipt.getPartner().getPostal());
                    }
                }

                printer.write("================================".getBytes());

                for(GoodReceipt.Line line : goodReceipt.getLines()){
                    // The quantity, prefixed by the unit in parentheses when there is one, is
                    // right-aligned against the item code; an 8-character code and " (PCS) 10" of
                    // 9 characters leave 15 spaces to fill 32.
                    String rs=!line.getArticle().getUom().isEmpty()?" ("+line.getArticle().getUom()+") ":"";
                    rs+=app.getQuantityFormat().format(line.getQuantity());
                    space=repeat(" ", 32-line.getArticle().getItemCode().length()-rs.length());
                    printer.printLine(line.getArticle().getItemCode()+space+rs);

                    // full-width chunks are written without a line break
                    String n=line.getArticle().getDescription();
                    String m="";
                    // A 70-character description becomes two 32-character writes and a printLine
                    // of the last 6; an exactly 64-character one ends on a write, so no printLine
                    // follows it.
                    while(n.length()>0){
                        if(n.length()>32){
                            m=n.substring(0, 32);
                            n=n.substring(32);
                            printer.write(m.getBytes());
                        }else if(n.length()==32){
                            printer.write(n.getBytes());
                            n="";
                        }else{
                            printer.printLine(n);
                            n="";
                        }
                    }

                    if(line.getNote()!=null && !line.getNote().isEmpty()){
                        printer.printLine("note : ");
                        // Each line of the note is wrapped at 32 characters, and every piece goes
                        // through printLine; an empty line, as between two consecutive line
                        // breaks, prints nothing.
                        for(String nt:line.getNote().split("\n")){
                            String x="";
                            while(!nt.isEmpty()){
                                if(nt.length()>32){
                                    x=nt.substring(0, 32);
                                    nt=nt.substring(32);
                                }else{
                                    x=nt;
                                    nt="";
                                }
                                printer.printLine(x);
                            }
                        }
                    }
                }

                printer.write("================================".getBytes());

                String ks=app.getResources().getString(R.string.text_receipt_totalquantity)+": ";
                String vs=app.getQuantityFormat().format(goodReceipt.getTotalQuantity());

                // Right-aligns the formatted total so that label, padding and value fill 32
                // characters when they fit.
                space=repeat(" ", 32-vs.length()-ks.length());

                printer.printLine(ks+space+vs);

                // Five full-width runs of spaces are written after the total, before flush closes
                // the try block.
                printer.write((repeat(" ", 32)).getBytes());
                printer.write((repeat(" ", 32)).getBytes());
                printer.write((repeat(" ", 32)).getBytes());
                printer.write((repeat(" ", 32)).getBytes());
                printer.write((repeat(" ", 32)).getBytes());

                printer.flush();
            } catch (Exception e) {
                // Any exception ends output at that step; String.valueOf turns a null message into
                // the text "null" for the log.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }
            // This runs after the try/catch, so the connection closes 5 s later whether printing
            // finished or failed; the sleep is on its own thread, so the caller is not blocked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{ Thread.sleep(5000);}catch(Exception e){e.printStackTrace();}
                    printer.disconnect();

                    printer=null;
                }
            }).start();
        }else{
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Appends ch len times; a zero or negative len gives an empty string, which absorbs padding
     * counts that fall below zero.
     */
    public String repeat(String ch, int len){
        StringBuilder sb=new StringBuilder();
        for(int i=1; i<=len; i++)
            sb.append(ch);
        return sb.toString();
    }
}
