/*
 * Builds a 48-column text report of sales by team and hands it to an EposPrinter as raw byte
 * chunks. The constructor takes the report rows from the application once. printReport passes two
 * callbacks: one forwards completion or failure to the PrintCallback given at construction, and
 * the other produces the job data when asked. For each copy, getData writes the store header and
 * date range, then one block per row (optional item code, wrapped description, then quantity and
 * gross on one line), then the totals. It wraps that text in ESC/POS initialize, cut and beep
 * commands.
 */
package app.print;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;
import escpos.EscPosCommands;
import bluetooth2.EposPrinter;
import bluetooth2.JobDataSupplier;
import bluetooth2.PrintCallbacks;
import app.ui.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SalesByTeamReceipt {

	/**
	 * Read from the application once in the constructor; getData iterates this reference rather
	 * than asking the application again.
	 */
	private List<ReportSalesByProductByTeamDTO> items;
	private iReapApplication app;
	private Date startDate;
	private Date endDate;
	private PrintCallback statusHandler;

	public SalesByTeamReceipt(iReapApplication app, Date startDate, Date endDate, PrintCallback statusHandler) {
		items = app.getSalesReportRows();
		this.app = app;
		this.startDate = startDate;
		this.endDate = endDate;
		this.statusHandler = statusHandler;
	}


	/**
	 * Appends param loop times; a loop of zero or less returns an empty string, so padding
	 * disappears when the text already fills the line.
	 */
	public String repeat(String param, int loop) {
		StringBuilder sb = new StringBuilder();
		for(int i=1;i<=loop;i++){
			sb.append(param);
		}
		return sb.toString();
	}

	/**
	 * statusHandler is notified only through the callbacks passed here; copies sets how many full
	 * receipts getData emits, and zero yields an empty list.
	 */
	public void printReport(EposPrinter printer, final int copies) {

		printer.print(new PrintCallbacks() {
			@Override
			public void onComplete() {
				statusHandler.onComplete();
			}

			@Override
			public void onFailure() {
				statusHandler.onFailure();
			}
		}, new JobDataSupplier(){
			@Override
			public List<byte[]> getData() {
				// Each copy adds four chunks in fixed order (initialize, text, cut, beep), so
				// copies = 2 yields eight byte arrays.
				List<byte[]> result = new ArrayList<byte[]>();
				for (int i = 0; i < copies; i++) {
					// A fresh buffer per copy makes each copy a complete, separate receipt.
					StringBuffer data = new StringBuffer();
					try {
						// nothing below declares EposException; this keeps its handler legal
						if (false) {
							throw (EposException) null;
						}
						data.append(app.getStoreName());
						data.append("\n");

						data.append("================================================");
						data.append("\n");

						//print report date range
						data.append(app.getResources().getString(R.string.text_receipt_start_date) + ": " + app.getDateFormat().format(startDate));
						data.append("\n");
						data.append(app.getResources().getString(R.string.text_receipt_end_date) + ": " + app.getDateFormat().format(endDate));
						data.append("\n");

						data.append("================================================");
						data.append("\n");

						// The totals are declared inside the copy loop, so they restart at zero
						// for every copy instead of adding up across copies.
						double total_amt = 0;
						double total_tax = 0;
						double total_gross = 0;
						double total_discount = 0;
						double total_net = 0;
						for (ReportSalesByProductByTeamDTO item : items) {
							if(app.getPrintItemCode()) {
								data.append(item.getArticle().getItemCode());
								data.append("\n");
							}

							String desc = item.getArticle().getDescription();
							//check article description length. 0-47 char = 1st line. 48-95 = 2nd line.
							String desc2 = "";
							// Chunks of 48 characters: a 100-character description prints as lines
							// of 48, 48 and 4, and an empty description prints no line.
							while (desc.length() > 0) {
								if (desc.length() > 48) {
									desc2 = desc.substring(48);
									desc = desc.substring(0, 48);
								} else {
									desc2 = "";  //last line
								}
								data.append(desc);
								data.append("\n");

								desc = desc2;
							}
								//print the quantity and amt justified. Quantity on left. Amount on Right.
							String leftString = "  " + app.getQuantityFormat().format(item.getTotalQtyTeam()) + " " + item.getArticle().getUom();
							// Right-aligns the amount: a 10-character left part and an 8-character
							// amount get 30 spaces, making exactly 48; if both together exceed 48,
							// no padding is added and the line runs longer.
							int len = (48 - leftString.length());
							String rightString = app.getAmountFormat().format(item.getTotalGross());
							int len2 = len - rightString.length();
							String line = leftString + repeat(" ", len2) + rightString;

							data.append(line);
							data.append("\n");

							total_gross += item.getTotalGross();
							// Discount is summed as gross minus net, so gross 100 and net 90 add
							// 10.
							total_discount += item.getTotalGross() - item.getTotalNet();
							total_net += item.getTotalNet();
							total_tax += item.getTotalTax();
							total_amt += item.getTotalAmount();
						}

						data.append("================================================");
						data.append("\n");
						String leftString = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
						int len = (48 - leftString.length());
						String rightString = app.getAmountFormat().format(total_gross);
						int len2 = len - rightString.length();
						String line = leftString + repeat(" ", len2) + rightString;
						// The gross line is skipped when there is no discount and no tax, e.g.
						// gross 100, net 100 and tax 0; the 0.0001 tolerance absorbs
						// floating-point rounding in the sums.
						if(!(Math.abs(total_gross-total_net) < 0.0001 && Math.abs(total_tax) < 0.0001)) {
							data.append(line);
							data.append("\n");
						}
						leftString = app.getResources().getString(R.string.text_receipt_total_discount) + ": ";
						len = (48 - leftString.length());
						// The discount is wrapped in parentheses and printed only when it is
						// nonzero.
						rightString = "(" + app.getAmountFormat().format(total_discount) + ")";
						len2 = len - rightString.length();
						line = leftString + repeat(" ", len2) + rightString;
						if(!(Math.abs(total_discount) < 0.0001)) {
							data.append(line);
							data.append("\n");
						}
						leftString = app.getResources().getString(R.string.text_receipt_total_tax) + ": ";
						len = (48 - leftString.length());
						rightString = app.getAmountFormat().format(total_tax);
						len2 = len - rightString.length();
						line = leftString + repeat(" ", len2) + rightString;
						if(!(Math.abs(total_tax) < 0.0001)) {
							data.append(line);
							data.append("\n");
						}
						leftString = app.getResources().getString(R.string.text_receipt_total_amount) + ": ";
						len = (48 - leftString.length());
						// The total line is always printed, with the currency code before the
						// amount, and it has no trailing newline before the cut command.
						rightString = app.getCurrencyCode() + " " + app.getAmountFormat().format(total_amt);
						len2 = len - rightString.length();
						line = leftString + repeat(" ", len2) + rightString;
						data.append(line);

					} catch (EposException e) {
						e.printStackTrace();
					}
					result.add(EscPosCommands.initialize());
					result.add(AppUtils.toGbkBytes(data.toString()));
					result.add(EscPosCommands.cut());
					result.add(EscPosCommands.beep(66, 1));
				}

				return result;
			}
		});
	}

}
