/*
 * Lays out a goods receipt as 48-column text and hands it to an EposPrinter, passing the print
 * result on to a PrintCallback. The receipt is read from the application once, in the constructor.
 * printReceipt does the layout inside the getJobData method of the supplier it gives to
 * printer.print. The layout is a centred title, the store name, the date and number, an optional
 * supplier block, one block per line item, and a right-aligned total quantity. Each copy is built
 * from scratch and wrapped in start, finish and cut commands.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;

import bluetooth2.EposPrinter;
import bluetooth2.JobDataSupplier;
import bluetooth2.PrintCallbacks;
import escpos.EscPosCommands;
import app.ui.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class EposGoodReceiptPrinter {

	/**
	 * Set once from app.getGoodReceipt() in the constructor, so every copy printed by this object
	 * lays out that same receipt object.
	 */
	private final GoodReceipt receipt;
	private final iReapApplication app;
	private PrintCallback listener;

	public EposGoodReceiptPrinter(iReapApplication app,PrintCallback listener) {
		this.receipt = app.getGoodReceipt();
		this.app = app;
		this.listener = listener;
	}
	
	/**
	 * Appends c i times. A zero or negative i leaves the loop unrun and returns an empty string,
	 * so a padding width that goes negative because text is wider than the line adds no spaces
	 * instead of failing.
	 */
	public String repeat(final String c, final int i) {
		StringBuilder s = new StringBuilder();
		for (int j = 1; j <= i; j++) {
			s.append(c);
		}
		return s.toString();
	}

	public void printReceipt(EposPrinter printer, final int copies) {
		// The printer's completion and failure callbacks are passed straight on to listener, which
		// the constructor does not check for null.
		printer.print(new PrintCallbacks() {
			@Override
			public void onPrintComplete() {
				listener.onComplete();
			}

			@Override
			public void onPrintFailure() {
				listener.onFailure();
			}
		}, new JobDataSupplier() {
			@Override
			public List<byte[]> getJobData() {
				List<byte[]> jobData = new ArrayList<>();
				// Each pass adds four byte arrays: start, text, finish and cut. So copies = 2
				// gives 8 entries, and copies = 0 returns an empty list.
				for (int lp = 0; lp < copies; lp++) {
					StringBuffer b = new StringBuffer();
				try {
					// nothing below declares EposException; this keeps the handler legal
					if (false) {
						throw (EposException) null;
					}
					// Centres the title on 48 columns. If the title text is 12 characters, the
					// framed string is 24 long and gets (48 - 24) / 2 = 12 leading spaces. Integer
					// division drops the odd space.
					int i = (48 - (("* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *").length())) / 2;
					b.append(repeat(" ", i) + ("* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *"));
					b.append("\n");
					b.append("\n");

					b.append(app.getStoreName());
					b.append("\n");
					b.append("================================================");
					b.append("\n");
					b.append(app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(receipt.getDocDate()));
					b.append("\n");
					// Pads "No" to the length of the date label, so both colons line up. A
					// 4-character label gives 2 spaces, making "No  " also 4 characters.
					i = app.getResources().getString(R.string.text_printissue_date).length() - 2;
					b.append("No" + repeat(" ", i) + " : " + receipt.getDocNum());
					b.append("\n");

					// The supplier name needs a partner. Address parts print only when
					// getPrintCustomerAddress is on, and each null or empty part is skipped.
					if (receipt.getPartner() != null) {
						b.append(app.getResources().getString(R.string.text_receipt_supplier) + ": " + receipt.getPartner().getName());
						b.append("\n");
						if (app.getPrintCustomerAddress()) {
							if (receipt.getPartner().getAddress() != null && !receipt.getPartner().getAddress().isEmpty()) {
								b.append(receipt.getPartner().getAddress());
								b.append("\n");
							}
							if (receipt.getPartner().getCity() != null && !receipt.getPartner().getCity().isEmpty()) {
								b.append(receipt.getPartner().getCity());
								b.append("\n");
							}
							if (receipt.getPartner().getState() != null && !receipt.getPartner().getState().isEmpty()) {
								b.append(receipt.getPartner().getState());
								b.append("\n");
							}
							if (receipt.getPartner().getCountry() != null && !receipt.getPartner().getCountry().isEmpty()) {
								b.append(receipt.getPartner().getCountry());
								b.append("\n");
							}
							if (receipt.getPartner().getPostal() != null && !receipt.getPartner().getPostal().isEmpty()) {
								b.append(receipt.getPartner().getPostal());
								b.append("\n");
							}
						}
					}

					b.append("================================================");
					b.append("\n");
					for (GoodReceipt.Line l : receipt.getLines()) {
						String qty = "";
						if (!l.getArticle().getUom().isEmpty()) {
							qty = " (" + l.getArticle().getUom() + ") ";
						}
						qty = qty + app.getQuantityFormat().format(l.getQuantity());
						// Right-aligns the quantity on the item-code line. Item code "A1" (2
						// characters) and qty " (pcs) 5" (8 characters) get 48 - 2 - 8 = 38
						// spaces. The unit part is added only when getUom() is non-empty.
						i = 48 - l.getArticle().getItemCode().length() - qty.length();
						String space = repeat(" ", i);
						b.append(l.getArticle().getItemCode() + space + qty);
						b.append("\n");

						String desc = l.getArticle().getDescription();
						String piece, rest;

						// Wraps the description into 48-character lines. A 100-character
						// description prints as 48, 48 and 4 characters, and an empty one prints
						// nothing.
						while (desc.length() > 0) {
							if (desc.length() > 48) {
								piece = desc.substring(0, 48);
								rest = desc.substring(48);
								desc = rest;
							} else {
								piece = desc;
								desc = "";
							}
							b.append(piece);
							b.append("\n");
						}if (l.getNote() != null && !l.getNote().isEmpty()) {
							b.append("note : ");
							b.append("\n");
							// Each newline-separated part of the note is wrapped on its own. An
							// empty part, such as the gap between two newlines, prints no line
							// because the inner loop never runs.
							for (String note : l.getNote().split("\n")) {
								String note_piece, note_rest;
								String note_desc = note;
								while (!note_desc.isEmpty()) {
									if (note_desc.length() > 48) {
										note_piece = note_desc.substring(0, 48);
										note_rest = note_desc.substring(48);
										note_desc = note_rest;
									} else {
										note_piece = note_desc;
										note_desc = "";
									}
									b.append(note_piece);
									b.append("\n");
								}
							}
						}

					}
					b.append("================================================");
					b.append("\n");
					String totalLabel = "";
					totalLabel = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
					String totalQty = app.getQuantityFormat().format(receipt.getTotalQuantity());
					// The label sits at the left and the total at the right edge. No newline
					// follows, so the text ends on this line before the finish and cut commands.
					String space = repeat(" ", 48 - totalQty.length() - totalLabel.length());
					b.append(totalLabel + space + totalQty);

				} catch (EposException e) {
					e.printStackTrace();
				}
					// These appends sit outside the try, so the command order start, text, finish,
					// cut holds for every copy.
					jobData.add(EscPosCommands.start());
					jobData.add(AppUtils.toGbkBytes(b.toString()));
					jobData.add(EscPosCommands.finish());
					jobData.add(EscPosCommands.cutPaper(0x42, 0x01));
				}
				return jobData;
			}
		});
	}
}
