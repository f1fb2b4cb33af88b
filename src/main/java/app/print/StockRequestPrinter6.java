/*
 * Prints a stock request on a ReceiptPrinter device in 32 columns. The output is a centred title,
 * the store name, the date and document number, then each line's item code with quantity, its
 * wrapped description and note, and a right-aligned total quantity. Each row is sent with
 * printText after feed(1), so rows are separated by feeds rather than newline characters. print()
 * opens the printer from the shared static field, prints, and leaves closing to a background
 * thread that waits five seconds.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

import device.ReceiptPrinter;

public class StockRequestPrinter6
{
	/**
	 * Static, so all instances share one printer. Each constructor replaces it, and the delayed
	 * close in print() closes the printer that print used five seconds later.
	 */
	static ReceiptPrinter printer;
	private iReapApplication app;
	private StockRequest stockRequest;

	public StockRequestPrinter6(StockRequest stockRequest, iReapApplication app)
	{
		this.stockRequest = stockRequest;
		this.app = app;
		printer = new ReceiptPrinter();
	}

	public void print()
	{
        // A return value of 0 from open() counts as success; anything else only logs.
        if (printer.open()==0)
        {
            try {
                String header = "* * * " + app.getResources().getString(R.string.text_printstockrequest_name)
                        + " * * *" ;

                // Half of the free columns go before the title. Example: a 20-character title
                // leaves 12, so 6 spaces; a title longer than 32 gets none.
                int headerLenght = 32 - header.length();
                int start = headerLenght / 2;
                String repeatString = repeat(" ", start);
                header = repeatString + header;

                printer.printText(header, 0, 0, 0);

                printer.feed(1);
                printer.printText("", 0, 0, 0);

                printer.feed(1);
                printer.printText(app.getStoreName(), 0, 0, 0);

                printer.feed(1);
                printer.printText("================================", 0, 0, 0);

                printer.feed(1);
                String line = app.getResources().getString(R.string.text_printissue_date) + " : "
                        + app.getDateFormat().format(stockRequest.getDocDate());
                printer.printText(line, 0, 0, 0);

                // Adds spaces equal to the date label's length minus 2, so "No" reaches the same
                // width and its " : " lines up; a label of 2 characters or fewer adds none.
                line = app.getResources().getString(R.string.text_printissue_date).length() - 2 > 0 ? repeat(" ", app.getResources().getString(R.string.text_printissue_date).length() - 2) : "";
                printer.feed(1);
                printer.printText("No" + line + " : " + stockRequest.getDocNum(), 0, 0, 0);

                printer.feed(1);
                printer.printText("================================", 0, 0, 0);
                String receiptLine = "";

                for (StockRequest.Line lin : stockRequest.getLines()) {
                    printer.feed(1);
                    String uomQty = " x " + app.getQuantityFormat().format(lin.getQuantity());
                    receiptLine = lin.getArticle().getItemCode();
                    int space = 32 - lin.getArticle().getItemCode().length() - uomQty.length();
                    String tmpDesc = lin.getArticle().getDescription();
                    receiptLine += repeat(" ", space) + uomQty;
                    printer.printText(receiptLine, 0, 0, 0);

                    // Every description piece, including a final one of exactly 32, is printed as
                    // its own row; example: 40 characters give a row of 32 and a row of 8.
                    while (tmpDesc.length() > 0) {
                        receiptLine = "";
                        if (tmpDesc.length() > 32) {
                            receiptLine = tmpDesc.substring(0, 32);
                            tmpDesc = tmpDesc.substring(32);
                        } else {
                            receiptLine = tmpDesc;
                            tmpDesc = "";
                        }

                        printer.feed(1);
                        printer.printText(receiptLine, 0, 0, 0);
                    }

                    // Notes appear under a "note : " row; each note line is cut into 32-character
                    // rows, and empty lines print nothing.
                    if (lin.getNote() != null && !lin.getNote().isEmpty()) {
                        String message;
                        printer.feed(1);
                        message = "note : ";
                        printer.printText(message, 0, 0, 0);

                        String[] splitNote = lin.getNote().split("\n");

                        for (String publishNote : splitNote) {
                            while (!publishNote.isEmpty()) {
                                if (publishNote.length() > 32) {
                                    message = publishNote.substring(0, 32);
                                    publishNote = publishNote.substring(32);
                                } else {
                                    message = publishNote;
                                    publishNote = "";
                                }

                                printer.feed(1);
                                printer.printText(message, 0, 0, 0);
                            }
                        }
                    }
                }

                printer.feed(1);
                printer.printText("================================", 0, 0, 0);

                printer.feed(1);
                String label = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
                line = app.getQuantityFormat().format(stockRequest.getTotalQuantity());
                // Label left, quantity right within 32 columns; if they are wider together, no
                // padding is added.
                int space = 32 - line.length() - label.length();
                receiptLine = label + repeat(" ", space) + line;
                printer.printText(receiptLine, 0, 0, 0);

                printer.feed(1);
                // Two blank rows and a two-line feed push the last row clear of the printer.
                printer.printText(" ", 0, 0, 0);

                printer.feed(1);
                printer.printText(" ", 0, 0, 0);

                printer.feed(2);
            } catch (Exception e) {
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            }

            // print() returns without waiting for the close. An interrupted sleep is swallowed,
            // and close still runs on the captured printer.
            final ReceiptPrinter used = printer;
            Thread t = new java.lang.Thread(new Runnable() {
                public void run() {
                    try {
                        java.lang.Thread.sleep(5000);
                    } catch (java.lang.Exception e) {
                    }
                    used.close();
                }
            });
            t.start();
        }
        else
        {
            Log.e(getClass().getName(),"cannot connect to printer");
        }
	}

	/**
	 * Returns s repeated n times, or an empty string when n is zero or negative.
	 */
	public String repeat(String s, int n)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= n; i++)
		{
			sb.append(s);
		}
		return sb.toString();
	}
}
