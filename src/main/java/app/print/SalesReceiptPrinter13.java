/*
 * Prints a sales receipt line by line on a ReceiptPrinter device, one printText and feedLine pair
 * per row, using a 48-column layout. Callers build the object with the sale and the application,
 * set options such as user, copy marker, detailed mode and payment method, and then call
 * printReceipt once. printReceipt connects, writes the header, customer block, items, totals,
 * payment rows, points and footer, and then disconnects. The device object sits in a static field
 * that the constructor sets and printReceipt clears, so each printReceipt call needs a
 * construction after the previous call.
 */
package app.print;

import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import device.ReceiptPrinter;

import java.util.Date;

public class SalesReceiptPrinter13 {
	/**
	 * Shared by all instances: building a new SalesReceiptPrinter13 replaces the device that every
	 * instance uses, and printReceipt sets it to null when it finishes.
	 */
	static ReceiptPrinter printer;
	private iReapApplication app;
	private Sales sales;
	/**
	 * Chooses between the full receipt (prices, amounts, totals, payment) and a short one that
	 * lists items and total quantity only.
	 */
	private boolean detailed;
	/**
	 * Read only in detailed mode, where its type code picks the payment block; it has to be set
	 * before printReceipt, or the dereference throws, the catch logs it, and printing stops there.
	 */
	private PayMethod payMethod;
    private User user;
    /**
     * When true, a centred-style "copy" banner is printed under the header separator.
     */
    private boolean copy = false;
    private String footer;
	
	public SalesReceiptPrinter13(Sales sales, iReapApplication app) {
		this.sales = sales;
		this.app = app;
		printer = new ReceiptPrinter();
	}
	
	public void printReceipt() {
		// A non-zero result from connect counts as failure: the method logs and returns before
		// anything is printed, and it never reaches disconnect or the clearing of the device
		// field.
		if (printer.connect()!=0) {
			Log.e(this.getClass().getName(), "cannot connect to printer");
			return;
		}
		try {
			// All padding below is measured against this string's 48-character length, so changing
			// it changes the width of the whole receipt.
			String separator = "================================================";
			String label="";
			int len, space;
			String result, term;
			
			//Blank Line
			printer.printText("",0,0,0);
			printer.feedLine(1);
			
			//Header
			printer.printText("",0,0,0);
			printer.feedLine(1);

            //Custom Title
            if (!"".equals(app.getPrintHeaderTitle())) {
                printer.printText(app.getPrintHeaderTitle(),0,0,0);
                printer.feedLine(1);
            }
			//Store Name
            printer.printText(app.getStoreName(),0,0,0);
            printer.feedLine(1);

			//Place
			if (app.getPrintStoreAddress()) {
                // Each address part is printed on its own line, and parts that are null or empty
                // are skipped, so the address block can shrink to nothing.
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    printer.printText(app.getStoreStreet(),0,0,0);
                    printer.feedLine(1);
                }

                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    printer.printText(app.getStoreCity(),0,0,0);
                    printer.feedLine(1);
                }

                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    printer.printText(app.getStoreState(),0,0,0);
                    printer.feedLine(1);
                }

                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    printer.printText(app.getStoreCountry(),0,0,0);
                    printer.feedLine(1);
                }

                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    printer.printText(app.getStorePhone(),0,0,0);
                    printer.feedLine(1);
                }
			}
			
			//separator
			printer.printText(separator,0,0,0);
			printer.feedLine(1);

            //Tax ID
            if (app.getPrintStoreTax()) {
                printer.printText(app.getResources().getString(R.string.text_receipt_tax_id)
                        + ": " + app.getStoreTax(), 0, 0, 0);
                printer.feedLine(1);
            }
			
			//Date
			printer.printText(app.getResources().getString(R.string.text_receipt_date)
			        + ": " + app.getDateFormat().format(sales.getDocDate()), 0, 0, 0);
			printer.feedLine(1);

            // The document date above comes from the sale; this optional line shows the time of
            // printing.
            if (app.getPrintedDate()) {
                printer.printText(app.getResources().getString(R.string.text_receipt_transaction)
                        + ": " + app.getDateTimeFormat().format(new Date()), 0, 0, 0);
                printer.feedLine(1);
            }

			//Sales No
            printer.printText(app.getResources().getString(R.string.text_receipt_salesno)
                    + ": " + sales.getDocNum(), 0, 0, 0);
            printer.feedLine(1);

			//Hold
			if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
				printer.printText(app.getResources().getString(R.string.text_printorder_name)
				        + ": " + sales.getHoldNo(), 0, 0, 0);
				printer.feedLine(1);
			}
			
			//Cashier Name
			if (app.getPrintUserLogin() && getUser() != null) {
			    printer.printText(app.getResources().getString(R.string.text_receipt_cashier)
			            + ": " + getUser().getFullName(), 0, 0, 0);
			    printer.feedLine(1);
		    }
		
			//Customer Name
			if (sales.getPartner() != null) {
				printer.printText(app.getResources().getString(R.string.text_receipt_customer)
				        + ": " + sales.getPartner().getName(), 0, 0, 0);
				printer.feedLine(1);
								
				//Customer Address
				if (app.getPrintCustomerAddress()) {
	                // Customer address lines follow the getPrintCustomerAddress setting, and each
	                // line is printed only when it is non-empty.
	                if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                        printer.printText(sales.getPartner().getAddress(),0,0,0);
                        printer.feedLine(1);
                    }
	                if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                        printer.printText(sales.getPartner().getCity(),0,0,0);
                        printer.feedLine(1);
                    }
	                if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                        printer.printText(sales.getPartner().getState(),0,0,0);
                        printer.feedLine(1);
                    }
	                if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                        printer.printText(sales.getPartner().getCountry(),0,0,0);
                        printer.feedLine(1);
                    }
	                if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                        printer.printText(sales.getPartner().getPostal(),0,0,0);
                        printer.feedLine(1);
                    }	                
				}
			}
			//separator
			printer.printText(separator,0,0,0);
			printer.feedLine(1);
			
			if (copy) {
				result = "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *";
				// The second argument is 1 here and 0 for all other rows.
				printer.printText(result,1,0,0);
				printer.feedLine(1);				
				//separator
				printer.printText(separator,0,0,0);
				printer.feedLine(1);
			}

			//Line Items
			for (Sales.Line l : sales.getLines()) {
				if (app.getPrintItemCode()) {
					printer.printText(l.getArticle().getItemCode(),0,0,0);
					printer.feedLine(1);
				}

				String desc = l.getArticle().getDescription();
				// Wraps the description in 48-character pieces, for example a 60-character name
				// prints as 48 and then 12 characters.
				while (desc.length() > 0) {
					String piece = "";
					String rest = "";
					if (desc.length() > 48 ) {
						piece = desc.substring(0, 48);
						rest = desc.substring(48);
						desc = piece;
					}

					printer.printText(desc,0,0,0);
					printer.feedLine(1);
					desc = rest;
				}

                // Example in detailed mode: "  2 pcs x 5000" is 14 characters and an amount
                // "10000" is 5, so 29 spaces fill the row to exactly 48; in short mode the amount
                // is empty and the row is padded with spaces to 48.
                String qtyUom = (isDetailed())
                        ? "  " + app.getQuantityFormat().format(l.getQuantity())
                            + " " + l.getArticle().getUom() + " x " + app.getAmountFormat().format(l.getPrice())
                        : "  " + app.getQuantityFormat().format(l.getQuantity())
                            + " " + l.getArticle().getUom();
                space = separator.length() - qtyUom.length() ;
				String amt = (isDetailed())?app.getAmountFormat().format(l.getGrossAmount()):"";
				space-=amt.length();
				String occ=repeat(" ",space);
				amt = qtyUom+occ+amt;
				// When quantity and amount do not fit on one row (space zero or less), the
				// quantity text goes on one line and the amount is right-aligned on the next.
				if (amt.length()<=separator.length() && space>0) {
					printer.printText(amt,0,0,0);
					printer.feedLine(1);
				}
				else {
					printer.printText(qtyUom,0,0,0);
					printer.feedLine(1);
					space = separator.length() - ((isDetailed())?app.getAmountFormat().format(l.getGrossAmount()):"").length();
					amt = repeat(" ",space)+((isDetailed())?app.getAmountFormat().format(l.getGrossAmount()):"");
					printer.printText(amt,0,0,0);
					printer.feedLine(1);
				}
				
				if (isDetailed()) {
					// The line discount is shown in parentheses after its label, without column
					// alignment.
					if (l.getDiscount()!=0) {
			            result = app.getResources().getString(R.string.text_receipt_discount)
			                    + " (" + app.getAmountFormat().format(l.getDiscount()) + ")";
						printer.printText(result,0,0,0);
						printer.feedLine(1);
					}

					// Amounts whose absolute value is below 0.0001 count as zero, so
					// floating-point leftovers do not print a zero tax row; the same threshold is
					// used for every total below.
					if (app.getPrintTaxPerItem() && !(Math.abs(l.getTax())<0.0001)) {
						result = app.getResources().getString(R.string.text_receipt_tax)
								+ ": " + app.getAmountFormat().format(l.getTax());
						printer.printText(result,0,0,0);
						printer.feedLine(1);
					}
				}

				if (app.getPrintSalesTeam()) {
					// Each team member is shown by full name, or by email when the name is blank
					// after trimming.
					if (l.getTeam1()!=null) {
					    if (!l.getTeam1().getFullName().trim().isEmpty()) {
						    printer.printText(app.getResources().getString(R.string.text_print_team1,
                                    l.getTeam1().getFullName()),0,0,0);
						    printer.feedLine(1);
					    }
					    else {
						    printer.printText(app.getResources().getString(R.string.text_print_team1,
                                    l.getTeam1().getEmail()),0,0,0);
						    printer.feedLine(1);
					    }
					}
                    if (l.getTeam2()!=null) {
                        if (!l.getTeam2().getFullName().trim().isEmpty()) {
                            printer.printText(app.getResources().getString(R.string.text_print_team2,
                                    l.getTeam2().getFullName()),0,0,0);
                            printer.feedLine(1);
                        }
                        else {
                            printer.printText(app.getResources().getString(R.string.text_print_team2,
                                    l.getTeam2().getEmail()),0,0,0);
                            printer.feedLine(1);
                        }
                    }
				}
				if (app.getPrintNote() && l.getNote()!=null && !l.getNote().isEmpty()) {
                    String strIndent = "";
                    // Same note layout as on hold slips: a "*) " prefix, a split at line breaks
                    // and 48-character pieces; strIndent stays empty, so pieces print flush left.
                    String[] noteVals = ("*) " + l.getNote()).split("\n");
                    for (int i=0, t10 = noteVals.length; i < t10; i++) {
                        term = noteVals[i];
                        while (!term.isEmpty()) {
                            String piece = "";
                            String rest = "";
                            if (term.length()>48) {
                                piece = term.substring(0, 48);
                                rest = term.substring(48);
                                if (piece!=null) {
                                    printer.printText(strIndent+piece,0,0,0);
                                    printer.feedLine(1);
                                }
                            }
                            else
                            {
                                piece=term;
                                printer.printText(strIndent+piece,0,0,0);
                                printer.feedLine(1);
                            }
                            term = rest;
                        }
                    }
				}
			}

			//separator
			printer.printText(separator,0,0,0);
			printer.feedLine(1);

			if (isDetailed()) {
				// Gross amount is printed only when something separates it from the total: a
				// gross/net difference, tax or a service charge.
				if (!(Math.abs(sales.getGrossAmount()-sales.getNetAmount())<0.0001)
						|| !(Math.abs(sales.getTax())<0.0001)
						|| !(Math.abs(sales.getServiceCharge())<0.0001)) {
					label = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
					// Each total row is label, padding, amount; for example a 7-character label
					// and a 9-character amount get 32 spaces, and when label plus amount pass 48
					// the padding is empty and the row is printed longer than 48.
					len = separator.length() - label.length() ;
					String amt = app.getAmountFormat().format(sales.getGrossAmount());
					space = len-amt.length();
					label+=repeat(" ",space)+amt;
					printer.printText(label,0,0,0);
					printer.feedLine(1);
				}

				if (!(Math.abs(sales.getDiscountAllItem())<0.0001)) {
					label = app.getResources().getString(R.string.text_receipt_discount)
							+ ": ";
					len = separator.length() - label.length();
					// Discounts are printed in parentheses, and the parentheses count toward the
					// right alignment.
					String amt = "(" + app.getAmountFormat().format(sales.getDiscountAllItem()) + ")";
					space = len-amt.length();
					label+=repeat(" ",space)+amt;
					printer.printText(label,0,0,0);
					printer.feedLine(1);
				}
	
				if (!(Math.abs(sales.getDiscTotal())<0.0001)) {
					label = app.getResources().getString(R.string.text_receipt_discount_total)
							+ ": ";
					len = separator.length() - label.length() ;
					String amt = "(" + app.getAmountFormat().format(sales.getDiscTotal()) + ")";
					space = len-amt.length();
					label+=repeat(" ",space)+amt;
					printer.printText(label,0,0,0);
					printer.feedLine(1);
				}
	
				if (!(Math.abs(sales.getDiscountAmountPoint())<0.0001)) {
					label = app.getResources().getString(R.string.text_receipt_discount_poin)
							+ ": ";
					len = separator.length() - label.length() ;
					String amt = "(" + app.getAmountFormat().format(sales.getDiscountAmountPoint()) + ")";
					space = len-amt.length();
					label+=repeat(" ",space)+amt;
					printer.printText(label,0,0,0);
					printer.feedLine(1);
				}
	
				if (!(Math.abs(sales.getServiceCharge())<0.0001)) {
					// The label for this row comes from the store's own service-charge text, not
					// from a resource string.
					label = app.getDeviceStore().getServiceChargeText()
							+ ": ";
					len = separator.length() - label.length() ;
					String amt = app.getAmountFormat().format(sales.getServiceCharge());
					space = len-amt.length();
					label+=repeat(" ",space)+amt;
					printer.printText(label,0,0,0);
					printer.feedLine(1);
				}
	
				// Item tax and service-charge tax are summed into one tax row, and the row is
				// skipped only when that sum is zero.
				if (!(Math.abs(sales.getTax()+sales.getServiceChargeTax())<0.0001)) {
					label = app.getResources().getString(R.string.text_receipt_tax)
							+ ": ";
					len = separator.length() - label.length() ;
					String amt = app.getAmountFormat().format((sales.getTax()+sales.getServiceChargeTax()));
					space = len-amt.length();
					label+=repeat(" ",space)+amt;
					printer.printText(label,0,0,0);
					printer.feedLine(1);
				}

				label = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
				len = separator.length() - label.length() ;
				// The grand total is always printed in detailed mode, with the currency code
				// before the formatted amount.
				String amt = app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				space = len-amt.length();
				label+=repeat(" ",space)+amt;
				printer.printText(label,0,0,0);
				printer.feedLine(1);
				
				label = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
				
				// Total quantity is not right-aligned; it follows the label after one space.
				String occ = repeat(" ",1);
	        
	            String tmp = app.getQuantityFormat().format(sales.getTotalQuantity());
	            
	            printer.printText(label+occ+tmp,0,0,0);
			    printer.feedLine(1);
	            
				Payment payment = sales.getPayment();
				// The payment block depends on the method's type code: T adds a change row, C adds
				// cardholder and masked card number, CR puts a due-date row first, and E and Q
				// print only the paid row; any other code prints no payment lines.
				if ("T".equals(payMethod.getType())) {
		            label = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
		            len = separator.length() - label.length();
		            amt = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
		            space = len-amt.length();
		            String row = label+repeat(" ",space)+amt;
		            // If the label and amount would pass 48 columns, the label gets its own line
		            // and the amount is right-aligned on the line below.
		            if (row.length()<=separator.length()) {
		    			printer.printText(row,0,0,0);
		    			printer.feedLine(1);
		            }
		            else {
		            	printer.printText(label,0,0,0);
		            	printer.feedLine(1);
		            	space = separator.length() - amt.length();
		            	printer.printText(repeat(" ",space)+amt,0,0,0);
		            	printer.feedLine(1);
		            }
		            
		            // The change row appears only when change is non-zero, and it is right-aligned
		            // like the total rows.
		            if (!(Math.abs(payment.getChanges())<0.0001)) {
                        label = app.getResources().getString(R.string.text_receipt_change) + ": ";
                        len = separator.length() - label.length();
		    			space = len-(app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges())).length();
                        String changeRow = label+repeat(" ",space) + app.getCurrencyCode()
                            + " " + app.getAmountFormat().format(payment.getChanges());
		    			printer.printText(changeRow,0,0,0);
		    			printer.feedLine(1);
		            }
		        } else
				if ("C".equals(payMethod.getType())) {
		            label = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
		            len = separator.length() - label.length();
		            amt = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
		            space = len-amt.length();
		            String row = label+repeat(" ",space)+amt;
		            if (row.length()<=separator.length()) {
		    			printer.printText(row,0,0,0);
		    			printer.feedLine(1);
		            }
		            else {
		            	printer.printText(label,0,0,0);
		            	printer.feedLine(1);
		            	space = separator.length() - amt.length();
		            	printer.printText(repeat(" ",space)+amt,0,0,0);
		            	printer.feedLine(1);
		            }
		            final String holder = app.getResources().getString(R.string.text_receipt_cardholder)
		            		+ ": ";
		            String cardname = payment.getCardname();
		            // The cardholder name is right-aligned after its label; padding becomes empty
		            // when the name is too long.
		            len = separator.length() - holder.length();
		            printer.printText(holder+repeat(" ",len-cardname.length())+cardname,0,0,0);
		            printer.feedLine(1);
		            final String cardnoLabel = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
			        len = separator.length() - cardnoLabel.length();
			        // Only the first four characters of the stored card number are kept:
			        // "1234567812345678" prints as "1234-xxxx-xxxx-xxxx", and a 2-character value
			        // "12" prints as "12-xxxx-xxxx-xxxx".
			        String cardno = payment.getCardno().substring(0, (payment.getCardno().length()<4?payment.getCardno().length():4))
			        		+ "-xxxx-xxxx-xxxx" ;
                    printer.printText(cardnoLabel+repeat(" ",len-cardno.length())+cardno,0,0,0);
			        printer.feedLine(1);
		        } else
				if ("E".equals(payMethod.getType())) {
		            label = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
		            len = separator.length() - label.length();
		            amt = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
		            space = len-amt.length();
		            String row = label+repeat(" ",space)+amt;
		            if (row.length()<=separator.length()) {
		    			printer.printText(row,0,0,0);
		    			printer.feedLine(1);
		            }
		            else {
		            	printer.printText(label,0,0,0);
		            	printer.feedLine(1);
		            	space = separator.length() - amt.length();
		            	printer.printText(repeat(" ",space)+amt,0,0,0);
		            	printer.feedLine(1);
		            }
		        } else
				if ("CR".equals(payMethod.getType())) {
		            final String due = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
		            len = separator.length() - due.length();
		            // For this type the due date is printed before the paid amount, aligned the
		            // same way.
		            amt = app.getDateFormat().format(payment.getDueDate());
		            space = len-amt.length();
                    printer.printText(due+repeat(" ",space)+amt,0,0,0);
					printer.feedLine(1);

		            label = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
		            len = separator.length() - label.length();
		            amt = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
		            space = len-amt.length();
		            String row = label+repeat(" ",space)+amt;
		            if (row.length()<=separator.length()) {
		    			printer.printText(row,0,0,0);
		    			printer.feedLine(1);
		            }
		            else {
		            	printer.printText(label,0,0,0);
		            	printer.feedLine(1);
		            	space = separator.length() - amt.length();
		            	printer.printText(repeat(" ",space)+amt,0,0,0);
		            	printer.feedLine(1);
		            }
		        } else
				if ("Q".equals(payMethod.getType())) {
		            label = app.getResources().getString(R.string.text_receipt_payment, payMethod.getName()) + " : ";
		            len = separator.length() - label.length();
		            amt = app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid());
		            space = len-amt.length();
		            String row = label+repeat(" ",space)+amt;
		            if (row.length()<=separator.length()) {
						printer.printText(row,0,0,0);
						printer.feedLine(1);
		            }
		            else {
						printer.printText(label,0,0,0);
		            	printer.feedLine(1);
		            	space = separator.length() - amt.length();
		            	printer.printText(repeat(" ",space)+amt,0,0,0);
		            	printer.feedLine(1);
		            }
		        }

			}
			else {
				// The short receipt ends its totals with total quantity only; it shows no amounts
				// and no payment.
				label = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
	            String tmp = app.getQuantityFormat().format(sales.getTotalQuantity());
	            String occ = repeat(" ",1);
				printer.printText(label+occ+tmp,0,0,0);
				printer.feedLine(1);
			}

            // Earned and redeemed points each get their own block, preceded by a blank line, and
            // only when non-zero.
            if (sales.getEarningPoint()!=0) {
				printer.printText("",0,0,0);
				printer.feedLine(1);
                label = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                String tmp = String.valueOf(sales.getEarningPoint());
                String occ = repeat(" ",1);
			    printer.printText(label+occ+tmp,0,0,0);
				printer.feedLine(1);
            }

            if (sales.getDiscountPoint()!=0) {
				printer.printText("",0,0,0);
				printer.feedLine(1);
                label = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
                String tmp = String.valueOf(sales.getDiscountPoint());
                String occ = repeat(" ",1);
			    printer.printText(label+occ+tmp,0,0,0);
				printer.feedLine(1);
            }

            printer.printText("",0,0,0);
            printer.feedLine(1);
            // The footer comes from the application settings, not from the text passed to
            // setFooter; an empty footer still gets its line feed.
            if (app.getReceiptFooter()!=null && !app.getReceiptFooter().isEmpty())
                printer.printText(app.getReceiptFooter(),0,0,0);
            printer.feedLine(1);

            //Blank Line
            printer.printText(" ",0,0,0);
            printer.feedLine(2);

		} catch(Exception e) {
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
		}

		printer.disconnect();
		// Clearing the shared device field means the next printReceipt needs a new instance (or a
		// new construction) first.
		printer = null;
	}

	/**
	 * Concatenates s the given number of times; a zero or negative count returns an empty string,
	 * which keeps overlong rows from failing and simply leaves them unpadded.
	 */
	public String repeat(String s, int times) {
		StringBuffer sb = new StringBuffer();
		for (int x=1; x<=times;x++) {
			sb.append(s);
		}
		return sb.toString();
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setCopy(boolean copy) {
		this.copy = copy;
	}
	
	public void setFooter(String text) {
		this.footer = text;
	}

	public void setPayMethod(PayMethod payMethod) {
		this.payMethod = payMethod;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}

}
