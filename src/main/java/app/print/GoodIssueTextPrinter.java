/*
 * Builds the goods-issue slip for a 32-column layout in a StringBuilder and sends it over the
 * shared BluetoothConnection in a single write. print() first connects, then assembles the title,
 * store name, date and number, partner block, wrapped item lines and total. It writes the text,
 * sends a four-line feed command and disconnects. Any exception along the way is logged and the
 * connection is closed. repeat() supplies the spaces for centring and right alignment.
 */
package app.print;

import android.content.Context;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.utils.BluetoothConnection;
import escpos.PrinterCommands;

public class GoodIssueTextPrinter {

	private iReapApplication app;
	private GoodIssue goodIssue;
	private Context context;

	public GoodIssueTextPrinter(Context context, GoodIssue goodIssue, iReapApplication app) {
		this.goodIssue = goodIssue;
		this.app = app;
		this.context = context;
	}

	public void print() {
		try {
			// When connect() returns false, nothing is built or written and disconnect is not
			// called.
			if (BluetoothConnection.connect(context, app)) {
				StringBuilder b = new StringBuilder();
				// Leading spaces that centre the title. For example, a 22-character title gives
				// (32 - 22) / 2 = 5.
				int i = (32 - (("* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *").length()))/2;
				b.append(repeat(" ", i));
				b.append("* * * ");
				b.append(app.getResources().getString(R.string.text_printissue_name));
			    b.append(" * * *");
				b.append("\n");
				b.append("\n");

				b.append(app.getStoreName());
				b.append("\n");
			    
				b.append("================================");
			    b.append("\n");
			    
				b.append(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(goodIssue.getDocDate()));
			    b.append("\n");
				// Reuses i to pad "No" to the date label's length so both colons align. A
				// 4-character label gives 2 spaces.
				i = app.getResources().getString(R.string.text_printissue_date).length() - 2;
				b.append("No");
				b.append(repeat(" ", i));
				b.append(" : ");
				b.append(goodIssue.getDocNum());
				b.append("\n");
				
				// The supplier block needs a partner. Address parts need getPrintCustomerAddress
				// and skip null or empty values.
				if(goodIssue.getPartner()!=null) 
				{
		        	b.append(app.getResources().getString(R.string.text_receipt_supplier));
					b.append(": ");
					b.append(goodIssue.getPartner().getName());
				    b.append("\n");
					if(app.getPrintCustomerAddress()) {
						if (goodIssue.getPartner().getAddress() != null && !goodIssue.getPartner().getAddress().isEmpty()) {
							b.append(goodIssue.getPartner().getAddress());
				    		b.append("\n");
						}
						if (goodIssue.getPartner().getCity() != null && !goodIssue.getPartner().getCity().isEmpty()) {
							b.append(goodIssue.getPartner().getCity());
				    		b.append("\n");
						}
						if (goodIssue.getPartner().getState() != null && !goodIssue.getPartner().getState().isEmpty()) {
							b.append(goodIssue.getPartner().getState());
				    		b.append("\n");
						}
						if (goodIssue.getPartner().getCountry() != null && !goodIssue.getPartner().getCountry().isEmpty()) {
							b.append(goodIssue.getPartner().getCountry());
				    		b.append("\n");
						}
						if (goodIssue.getPartner().getPostal() != null && !goodIssue.getPartner().getPostal().isEmpty()) {
							b.append(goodIssue.getPartner().getPostal());
				    		b.append("\n");
						}
					}
				}
				b.append("================================");
				b.append("\n");
				for (GoodIssue.Line l : goodIssue.getLines()) {
					String qty = "";
					if(!l.getArticle().getUom().isEmpty()) {
						qty=" (" + l.getArticle().getUom() + ") ";
					}
					qty=qty+app.getQuantityFormat().format(l.getQuantity());
					// Spaces between item code and quantity, filling 32 columns. For example, 32 -
					// 6 - 9 = 17. When the result is negative, repeat() adds nothing.
					i = 32 - l.getArticle().getItemCode().length() - qty.length();
					String space = repeat(" ", i);
					b.append(l.getArticle().getItemCode());
					b.append(space);
					b.append(qty);
					b.append("\n");
					
					String desc = l.getArticle().getDescription();
					String piece,rest;
					// Wraps the description into 32-character lines. A 70-character text gives 32,
					// 32 and 6, and an empty text gives no line.
					while(desc.length()>0)
					{
						if(desc.length()>32) {
							piece = desc.substring(0, 32);
							rest=desc.substring(32);
							desc=rest;
							b.append(piece);
					    	b.append("\n");
						} else {
							b.append(desc);
					    	b.append("\n");
							desc="";
						}
					}
					if(l.getNote()!=null && !l.getNote().isEmpty()) {
						b.append("note : ");
					    b.append("\n");
						// Each note line is wrapped on its own. Empty pieces print nothing, and
						// trailing ones are dropped by split.
						for(String note : l.getNote().split("\n")) {
							String note_desc = note,note_piece,note_rest;
							while(!note_desc.isEmpty())
							{
								if(note_desc.length()>32) {
									note_piece = note_desc.substring(0, 32);
									note_rest=note_desc.substring(32);
									note_desc=note_rest;
								} else {
									note_piece=note_desc;
									note_desc="";
								}
								b.append(note_piece);
					    		b.append("\n");
							}
						}
					}
				}
				b.append("================================").append("\n");
				String totalLabel = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				String totalQty = app.getQuantityFormat().format(goodIssue.getTotalQuantity());
				String space = repeat(" ", 32 - totalQty.length() - totalLabel.length());
				
				// The total line is appended, and everything from title to total goes out as one
				// byte array encoded with the default charset.
				BluetoothConnection.write((b.append(totalLabel).append(space).append(totalQty).append("\n")).toString().getBytes());
				// The line feed goes out only after the text write, and disconnect comes last.
				BluetoothConnection.write(PrinterCommands.feedLines(4));
				BluetoothConnection.disconnect(context);
			}
		} catch (Exception e){
			// Passing the exception keeps its stack trace. The disconnect here covers the case
			// where an exception skipped the disconnect in the normal path.
			Log.e(getClass().getName(), String.valueOf(e.getMessage()),e);
			BluetoothConnection.disconnect(context);			
			return;
		}
	}

    /**
     * Returns c repeated i times. Zero or negative i gives an empty string.
     */
    public String repeat(final String c,final int i) {
    	final StringBuffer s = new StringBuffer();
    	for (int j = 1; j <= i; j++) {
    		s.append(c);
    	}
    	return s.toString();
	}
}
