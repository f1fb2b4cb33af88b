/*
 * Edits one sales line in a dialog: quantity, price type, unit price, discount percent, final unit
 * price, note and up to two team users, and hands the result to a SalesEditListener. onCreate
 * loads the store's users and the quantity-discount rule, fills the fields from the line and wires
 * four TextWatchers. Edits to quantity or to an open price call back through AmountListener into
 * recalculate, which rebuilds the base price, tier discount, percent and final price.
 * PercentWatcher and FinalPriceWatcher keep percent and final price in step by detaching each
 * other while they write. save checks the quantity, derives a discount line type code and picks
 * one listener method from the article and price list.
 */
package app.discount;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.DiscountByQty;
import com.rallalin.ireappro.model.DiscountByQtyLine;
import com.rallalin.ireappro.model.PriceListDetail;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.discount.DiscountTooltip;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The dialog is its own AmountListener, so the watchers it builds in onCreate can call back into
 * recalculate. The fields below are shared by onCreate, the click and check handlers, recalculate
 * and save.
 */
public class DiscountDialog2 extends Dialog implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AmountListener{


    private LinearLayout teamLayout, noteLayout, mainLayout, team2Layout;
    private TextView titleView, priceListLabel;
    /**
     * Every view reference is null until bindViews runs inside onCreate, so nothing that touches
     * them may run before the dialog is created.
     */
    private EditText percentField, finalPriceField, quantityField,
            totalField, priceField, noteField;
    private TextView priceLabel, finalLabel, totalLabel;
    private Spinner priceTypeSpinner;
	/**
	 * Mirrors the price type spinner position; recalculate reads it to choose between retail and
	 * wholesale prices. onCreate sets it, and so do later user selections.
	 */
	private int priceType;
	private Context context;
    /**
     * Bound only when the numOfTeam preference is non-zero; otherwise both stay null.
     */
    private Spinner team1Spinner, team2Spinner;
    private Sales.Line line;
    /**
     * Current quantity, overwritten by save, by the plus and minus buttons, by the price type
     * listener and by onAmountChanged.
     */
    private double quantity;
    private AppDatabase dataManager;
	private CheckBox manualCheckBox;
	/**
	 * Quantity-discount rule for the line's article, looked up late in onCreate; null means no
	 * tiers, and then the manual checkbox and tooltip icon are hidden.
	 */
	private DiscountByQty discountByQty;
    private iReapApplication app;
    /**
     * percentFormat keeps at most two fraction digits; priceFormat and quantityFormat are built in
     * onCreate from the app formats.
     */
    private DecimalFormat priceFormat, percentFormat = new DecimalFormat("##.##"), quantityFormat;
    private ImageView tooltipIcon;
    /**
     * Always built in onCreate, with null lines when no discount rule exists, so the tooltip click
     * never sees a null here.
     */
    private DiscountTooltip tooltip;
    private SalesEditListener listener;
    /**
     * When false, the percent and final price fields stay disabled and save falls back to type "Q"
     * instead of "M".
     */
    private boolean openEnabled = true;
    /**
     * Users of the device's store that are not deleted. Spinner position i maps to users[i-1]
     * because position 0 holds the empty label.
     */
    private List<User> users = new ArrayList<User>();
	/**
	 * Set true by recalculate when a tier matches, and reset to false at the start of each call.
	 */
	private boolean discountApplied;
	/**
	 * Version of the discount rule whose tier last matched, or 0 when none did; save passes it to
	 * the listener.
	 */
	private long discountVersion;
    
    /**
     * Only stores state and copies the line's quantity. Views and formats are created later in
     * onCreate, so none may be used before the dialog is shown.
     */
    public DiscountDialog2(Context context, iReapApplication app, Sales.Line line, boolean openEnabled, SalesEditListener listener) {
        super(context, R.style.AppBaseDialogTheme);
        this.app = app;
        this.listener = listener;
        this.context = context;
        this.line = line;

        this.quantity = line.getQuantity();
        this.dataManager = AppDatabase.getInstance(context);
        this.openEnabled = openEnabled;
        
    }

    /**
     * Matches by id, not by reference, because the line's team users and the loaded list are
     * different objects. Returns -1 when the user is not in the filtered list, for example when
     * that user was deleted or belongs to another store.
     */
    private int indexOfUser(User user){
    	for(int i = 0; i < users.size(); i++){
    		if(users.get(i).getId() == user.getId()){
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * Position 0 is the empty label, so it yields null, as do an invalid position or a position
     * past the list. For example, position 3 returns users[2].
     */
    private User selectedUser(Spinner team1Spinner) {
		int index = team1Spinner.getSelectedItemPosition();
		if(index == Spinner.INVALID_POSITION || index == 0 || index-1 >= users.size()) {
			return null;
		}
		return users.get(index-1);
	}

	/**
	 * The placeholder comes first so that labels line up with users shifted by one, as indexOfUser
	 * and selectedUser expect. Each later entry reads "email - full name".
	 */
	public List<String> buildUserLabels(List<User> users) {
		List<String> labels = new ArrayList<String>();
		labels.add(context.getString(R.string.text_empty_user));
	    for (User user : users) {
	      labels.add(user.getEmail() + " - " + user.getFullName());
	    }
	    return labels;
	}

    
    /**
     * Must run after setContentView, or findViewById returns null. It also registers this dialog
     * as the listener for the save, cancel, plus, minus and tooltip clicks and for the manual
     * checkbox.
     */
    void bindViews() {
        titleView = (TextView)findViewById(R.id.title);

        mainLayout = (LinearLayout)findViewById(R.id.form_discount_main_layout);
        noteLayout = (LinearLayout)findViewById(R.id.form_discount_note_layout);
        teamLayout = (LinearLayout)findViewById(R.id.form_discount_team_layout);
        team2Layout = (LinearLayout)findViewById(R.id.form_team2_layout);
        
        priceListLabel = (TextView)findViewById(R.id.form_customer_price_lit);
        priceTypeSpinner = (Spinner)findViewById(R.id.form_discount_pricetype);
        percentField = (EditText)findViewById(R.id.form_discount_percent);
        finalPriceField = (EditText)findViewById(R.id.form_discount_final);
        quantityField = (EditText)findViewById(R.id.form_discount_quantity);
        totalField= (EditText)findViewById(R.id.form_discount_total);
        priceLabel = (TextView)findViewById(R.id.form_discount_text_price);
        priceField = (EditText)findViewById(R.id.form_discount_price);
        finalLabel = (TextView)findViewById(R.id.form_discount_text_final);
        totalLabel = (TextView)findViewById(R.id.form_discount_text_total);
        noteField = (EditText)findViewById(R.id.form_discount_note);
        manualCheckBox = (CheckBox)findViewById(R.id.checkbox_disc_manual);
        manualCheckBox.setOnCheckedChangeListener(this);

        findViewById(R.id.img_save).setOnClickListener(this);
        findViewById(R.id.form_discount_button_save).setOnClickListener(this);
        findViewById(R.id.form_discount_button_cancel).setOnClickListener(this);
        findViewById(R.id.btnplus).setOnClickListener(this);
        findViewById(R.id.btnmin).setOnClickListener(this);
        tooltipIcon = (ImageView)findViewById(R.id.img_tooltip);
        
        tooltipIcon.setOnClickListener(this);
    }

    /**
     * Checks the quantity, derives the discount type code and reports to the listener. Any parse
     * or listener failure shows a toast and leaves the dialog open, because dismiss is only
     * reached at the end of the try.
     */
    void save() {
        try {
            String nString = ApiUrls.normalizeNumber(quantityField.getText().toString());

            quantity = app.parseQuantity(nString);

            // A quantity of zero is rejected before the decimal-place check; a parse failure shows
            // the format error instead.
            if (quantity == 0) {
                Toast.makeText(context, R.string.error_zero_quantity, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_qtyformat, Toast.LENGTH_SHORT).show();
            return;
        }


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        String qtySetting = sp.getString("quantityDecimalPoint", "0");

        // The setting holds the number of quantity decimal places allowed: 0, 1 or 2. Any other
        // value skips the check.
        int point = Integer.parseInt(qtySetting);

        if (point == 0) {
            // With no decimals allowed, the raw text is checked for a dot, so "2.0" is rejected
            // even though it parses to a whole number.
            if (String.valueOf(quantityField.getText()).contains(".")) {
                Toast.makeText(context, R.string.error_quantity_setting, Toast.LENGTH_LONG).show();
                return;
            }

        } else if (point == 1) {

            // Counts the digits after the last dot of the parsed double. For example, 1.25 gives
            // "25", two digits, which is rejected when one place is allowed. A whole number such
            // as 3.0 gives "0" and passes.
            if (String.valueOf(quantity).substring(String.valueOf(quantity).lastIndexOf(".") + 1).length() > 1) {
                Toast.makeText(context, R.string.error_quantity_setting, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (point == 2) {
            if (String.valueOf(quantity).substring(String.valueOf(quantity).lastIndexOf(".") + 1).length() > 2) {
                Toast.makeText(context, R.string.error_quantity_setting, Toast.LENGTH_LONG).show();
                return;
            }
        }
        try {
            String nString = ApiUrls.normalizeNumber(finalPriceField.getText().toString());
            double price = app.parseMoney(nString);

            // Reads the spinner directly rather than the priceType field, so the saved type always
            // matches what is shown.
            int priceType = priceTypeSpinner.getSelectedItemPosition();

            double baseprice = app.parseMoney(priceField.getText().toString());
            
            // Work out the discount line type from how the final price was reached
            String disctype = "";
            // When the final price equals the base price within 0.00001, no discount was given and
            // the code stays empty.
            if(Math.abs(baseprice - price) > 0.00001) {
            	if(openEnabled) {
	            	// A discount rule with the manual box checked means the user typed the price,
	            	// giving "M".
	            	if(discountByQty != null && manualCheckBox.isChecked()) {
	            		disctype = "M";
	            	} else {
	            		// Compared as BigDecimal so that doubles with the same value match
	            		// exactly. A final price equal to the article's effective price gives "S"
	            		// when a special price exists, otherwise "P".
	            		if(priceType == Article.RETAIL_PRICE && AppUtils.toBigDecimal(price).compareTo(AppUtils.toBigDecimal(line.getArticle().getEffectivePrice())) == 0) {
	            			if(line.getArticle().getSpecialPrice()!= null) {
	            				disctype = "S";
	            			} else {
		            			disctype = "P";
	            			}
	            		} else if(priceType == Article.WHOLESALE_PRICE && AppUtils.toBigDecimal(price).compareTo(AppUtils.toBigDecimal(line.getArticle().getEffectiveWholesalePrice())) == 0) {
	            			if(line.getArticle().getSpecialPrice()!= null) {
	            				disctype = "S";
	            			} else {
		            			disctype = "P";
	            			}
	            		} else {
	            			// Any other price gives "M" without a discount rule and "Q" with one.
	            			if(discountByQty == null) {
	            				disctype = "M";
	            			} else {
	            				disctype = "Q";
	            			}
	            		}
	            	}
            	} else {
            		// Same checks as above when editing is closed, except that any other price
            		// always counts as "Q".
            		if(priceType == Article.RETAIL_PRICE && AppUtils.toBigDecimal(price).compareTo(AppUtils.toBigDecimal(line.getArticle().getEffectivePrice())) == 0) {
            			if(line.getArticle().getSpecialPrice() == null) {
            				disctype = "P";
            			} else {
	            			disctype = "S";
            			}
            		} else if(priceType == Article.WHOLESALE_PRICE && AppUtils.toBigDecimal(price).compareTo(AppUtils.toBigDecimal(line.getArticle().getEffectiveWholesalePrice())) == 0) {
            			if(line.getArticle().getSpecialPrice() == null) {
	        				disctype = "P";
	        			} else {
	            			disctype = "S";
	        			}
            		} else {
            			disctype = "Q";
            		}
            	}
            }
            
            // The team count decides how many selected users are passed. Counts other than 0, 1 or
            // 2 match no branch, so no listener method is called before the dialog is dismissed.
            int num = ApiUrls.getNumOfTeam(context);
            if (num == 0) {
            	// Open-price articles go to onTotalsChanged, which also receives the base price.
            	// Lines with a price list go to onSalesUpdated, and all others go to
            	// onDiscountChanged.
            	if(line.getArticle().isOpenSellingPrice()) {
            		listener.onTotalsChanged(price, baseprice, quantity, priceType, noteField.getText().toString(), null, null, disctype, discountVersion);
            	} else {
            		if(line.getPriceList() != null) {
            			listener.onSalesUpdated(price, quantity, priceType, noteField.getText().toString(), null, null, disctype, discountVersion);
            		} else {
                		listener.onDiscountChanged(price, quantity, priceType, noteField.getText().toString(), null, null, disctype, discountVersion);
            		}
            	}
            } else if (num == 1) {
                // May be null when the spinner is on the empty label.
                User team1 = selectedUser(team1Spinner);
            	if(line.getArticle().isOpenSellingPrice()) {
            		listener.onTotalsChanged(price, baseprice, quantity, priceType, noteField.getText().toString(), team1, null, disctype, discountVersion);
            	} else {
            		if(line.getPriceList() != null) {
            			listener.onSalesUpdated(price, quantity, priceType, noteField.getText().toString(), team1, null, disctype, discountVersion);
            		} else {
                		listener.onDiscountChanged(price, quantity, priceType, noteField.getText().toString(), team1, null, disctype, discountVersion);
            		}
            	}
            } else if (num == 2) {
                // Either user may be null independently.
                User team1 = selectedUser(team1Spinner);
                User team2 = selectedUser(team2Spinner);
                if(line.getArticle().isOpenSellingPrice()) {
                		listener.onTotalsChanged(price, baseprice, quantity, priceType, noteField.getText().toString(), team1, team2, disctype, discountVersion);
                } else {
                	if(line.getPriceList() != null) {
            			listener.onSalesUpdated(price, quantity, priceType, noteField.getText().toString(), team1, team2, disctype, discountVersion);
            		} else {
            			listener.onDiscountChanged(price, quantity, priceType, noteField.getText().toString(), team1, team2, disctype, discountVersion);
            		}
                }
            }
 
            this.dismiss();
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_prcformat, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the base price, the tier discount, the percent and the final price for the given
     * quantity. priceChanged is true only after a price type change; it lets an open-price field
     * be reloaded from the article. The percent and final price fields are written last, unless
     * the manual box is checked while a discount rule exists.
     */
    void recalculate(double quantity, boolean priceChanged) {
    	// Cleared on each call so that a quantity that no longer reaches any tier does not keep a
    	// stale version for save.
    	discountApplied = false;
    	discountVersion = 0;
    	
    	
    	PriceListDetail detail = null;
    	// A price list detail for the article overrides the article's own retail and wholesale
    	// prices.
    	if(line.getPriceList() != null) {
    		detail = dataManager.priceListDetailDao.findByHeaderAndArticle(line.getPriceList(), line.getArticle());
    	}
		if(detail != null) {
			// For a non-open article the base shows the price list price; an open price keeps
			// whatever the user typed.
			if(!line.getArticle().isOpenSellingPrice()) {
				priceField.setText(app.getAmountFormat().format(detail.getNormalPrice()));
			}
		} else {
			if(priceType == Article.RETAIL_PRICE) {
				// For an open-price article the field is rewritten only on a price type change, so
				// a typed price survives quantity edits. Open prices use priceFormat because the
				// field is editable.
				if(priceChanged) {
					if(line.getArticle().isOpenSellingPrice()) {
						priceField.setText(priceFormat.format(line.getArticle().getNormalPrice()));
					} else {
						priceField.setText(app.getAmountFormat().format(line.getArticle().getNormalPrice()));
					}
				} else {
					if(!line.getArticle().isOpenSellingPrice()) {
						priceField.setText(app.getAmountFormat().format(line.getArticle().getNormalPrice()));
					}
				}

			} else {
				if(priceChanged) {
					if(line.getArticle().isOpenSellingPrice()) {
						priceField.setText(priceFormat.format(line.getArticle().getWholesalePrice()));
					} else {
						priceField.setText(app.getAmountFormat().format(line.getArticle().getWholesalePrice()));
					}
				} else {
					if(!line.getArticle().isOpenSellingPrice()) {
						priceField.setText(app.getAmountFormat().format(line.getArticle().getWholesalePrice()));
					}
				}
			}
		}

		// If parsing fails, the failure is logged and base stays 0.
		double base = 0;
		try {
			base = app.parseMoney(priceField.getText().toString());
		} catch(Exception e) {
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
		}
		double discount = 0;//discount per unit
		// Tiers are skipped entirely while the manual box is checked, so a typed price is not
		// overwritten.
		if(discountByQty != null && !manualCheckBox.isChecked()) {
            for(DiscountByQtyLine dl : discountByQty.getLines()) {
            	// The first line in the order getLines returns with minQty at or below the
            	// quantity wins. For example, with tiers of 10 then 5 and a quantity of 7, the 10
            	// tier is skipped and the 5 tier applies.
            	if(dl.getMinQty() <= quantity)  {
            		discountApplied = true;
            		discountVersion = discountByQty.getVersion();
            		
            		// A percentage is taken from the typed base for open prices, from the price
            		// list price when there is a detail, and otherwise from the normal price of
            		// the rule's article. For example, 10% of 20000 gives a per-unit discount of
            		// 2000.
            		if(dl.getDiscountPercentage() != 0) {
	            		if(line.getArticle().isOpenSellingPrice()) {
	            			discount = (dl.getDiscountPercentage() * base) / 100.0;
	            		} else {
	            			if(detail != null && !line.getArticle().isOpenSellingPrice()) {
	            				discount = (detail.getNormalPrice() * dl.getDiscountPercentage()) / 100.0;
	            			} else {
	            				discount = (discountByQty.getArticle().getNormalPrice() * dl.getDiscountPercentage()) / 100.0;
	            			}
	            		}
            		} else if(dl.getDiscountAmount() != 0) {
            			// A fixed amount is used as-is, per unit.
            			discount = dl.getDiscountAmount();
            		}
            		// Only the first matching tier is used
            		break;
            	}
            }
		}
		
		double finalPrice=0;
		double pc=0;
		

		
		if(detail != null) {
			if(!line.getArticle().isOpenSellingPrice()) {
				// Here pc is the price after the discount as a share of the list price. For
				// example, a list price of 10000 and a discount of 1000 give pc 90 and a final
				// price of 9000.
				pc = ((detail.getNormalPrice()- discount) / detail.getNormalPrice()) * 100;
				Log.d(this.getClass().getName(), "discpercent: "+pc);
				finalPrice = detail.getNormalPrice() - discount;
			} else {
				// For an open-price article with a price list detail, the typed base is used.
				finalPrice = base - discount;
				pc = (finalPrice / base) * 100;
			}
		} else {
			if(priceType == Article.RETAIL_PRICE) {
				// The article price applies unless an open price was typed that differs from the
				// normal price.
				if(!line.getArticle().isOpenSellingPrice() || base == line.getArticle().getNormalPrice()) {
					
					// pc is computed only when a promo price exists; otherwise it stays 0. The
					// final price starts from the effective price, not the normal price.
					if(line.getArticle().getPromoPrice() != 0) {
						pc = ((line.getArticle().getNormalPrice() - line.getArticle().getPromoPrice() - discount) / line.getArticle().getNormalPrice()) * 100;
					}
					Log.d(this.getClass().getName(), "discpercent: "+pc);
					finalPrice = line.getArticle().getEffectivePrice() - discount;
				} else {
					// A typed open price: for example, a base of 15000 with a discount of 1500
					// gives a final price of 13500 and pc 90.
					finalPrice = base - discount;
					pc = (finalPrice / base) * 100;
				}
			} else {
				// The wholesale case mirrors the retail one, using the wholesale, wholesale promo
				// and effective wholesale prices.
				if(!line.getArticle().isOpenSellingPrice() || base == line.getArticle().getWholesalePrice()) {
					if(line.getArticle().getWholesalePromoPrice() != 0) {
						pc =  ((line.getArticle().getWholesalePrice() - line.getArticle().getWholesalePromoPrice() - discount) / line.getArticle().getWholesalePrice()) * 100;
					}
					Log.d(this.getClass().getName(), "discpercent: "+pc);
					finalPrice = line.getArticle().getEffectiveWholesalePrice() - discount;
				} else {
					finalPrice = base - discount;
					pc = (finalPrice / base) * 100;
				}
			}
		}
		
		
		// Writing these fields fires PercentWatcher and FinalPriceWatcher, which refresh the
		// total. While manual entry is on, the fields are left untouched.
		if(discountByQty != null) {
			if(!manualCheckBox.isChecked()) {
				percentField.setText(percentFormat.format(pc));
				finalPriceField.setText(priceFormat.format(finalPrice));
			}
		} else {
			percentField.setText(percentFormat.format(pc));
			finalPriceField.setText(priceFormat.format(finalPrice));
		}
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the manual checkbox is registered with this listener, but the id is still checked.
        if (buttonView.getId() == R.id.checkbox_disc_manual) {
        	if(this.openEnabled) {
	        	// Checking the box unlocks the percent and final price fields for typing.
	        	if(manualCheckBox.isChecked()) {
	        		percentField.setEnabled(true);
	        		percentField.setBackgroundResource(R.drawable.ireapedt1);
	        		finalPriceField.setEnabled(true);
	        		finalPriceField.setBackgroundResource(R.drawable.ireapedt1);
	        	} else {
	        		percentField.setEnabled(false);
	        		percentField.setBackgroundResource(R.drawable.ireapedt1dis);
	        		finalPriceField.setEnabled(false);
	        		finalPriceField.setBackgroundResource(R.drawable.ireapedt1dis);
	        		
	        		// Unchecking locks the fields and puts the tier-derived values back.
	        		recalculate(quantity, false);
	        	}     
        	} else {
        		// With editing closed, the fields stay locked whatever the box state.
        		percentField.setEnabled(false);
        		percentField.setBackgroundResource(R.drawable.ireapedt1dis);
        		finalPriceField.setEnabled(false);
        		finalPriceField.setBackgroundResource(R.drawable.ireapedt1dis);
        	}
        }
    }

    @Override
    public void onClick(View view) {
        // The toolbar save icon and the save button both run the same validation.
        if (view.getId() == R.id.img_save) {
            save();
        } else if (view.getId() == R.id.form_discount_button_save) {
            save();
        } else if (view.getId()== R.id.btnmin) {

            try {
                String nString = ApiUrls.normalizeNumber(quantityField.getText().toString());
                quantity = app.parseQuantity(nString);
            } catch (Exception e) {
                // An unreadable quantity counts as 1, which the guard below then keeps at 1.
                quantity = 1;
            }

            // The button never takes the quantity to zero or below. For example, 1 stays 1 and 0.5
            // stays 0.5, while 3 becomes 2.
            if (quantity - 1 > 0) {
                quantity = quantity - 1;
            }
            // Setting the text fires QuantityWatcher, which updates the total and calls
            // recalculate through onAmountChanged.
            quantityField.setText(ApiUrls.normalizeNumber(quantityFormat.format(quantity)));


        } else if (view.getId()== R.id.btnplus) {

            try {
                String nString = ApiUrls.normalizeNumber(quantityField.getText().toString());
                quantity = app.parseQuantity(nString);
            } catch (Exception e) {
                // An unreadable quantity counts as 0, so plus gives 1.
                quantity = 0;
            }

            quantity = quantity + 1;
            quantityField.setText(ApiUrls.normalizeNumber(quantityFormat.format(quantity)));

        } else if (view.getId() == R.id.form_discount_button_cancel) {
            this.dismiss();
        } else if(view.getId() == R.id.img_tooltip) {
        	// Avoids showing a second popup when one is already open.
        	if(!tooltip.isShowing()) {
        		tooltip.showAt(view);
        	}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        
        // Only users that are not deleted and that belong to the device's store can be picked as
        // team members.
        for(User user : dataManager.userDao.getAllUsers(true)) {
        	if (!user.isDeleted()) {
	        	if(user.isStoreExist(app.getDevice().getStore())) {
	        		users.add(user);
	        	}
        	}
        }
        
        setContentView(R.layout.discounttablet);
        bindViews();
        titleView.setText(line.getArticle().getDescription());

        // Copies the app's amount pattern and rounding but turns off grouping, so prices written
        // to editable fields carry no grouping separators.
        priceFormat = new DecimalFormat(app.getAmountFormat().toPattern());
        priceFormat.setGroupingUsed(false);
        priceFormat.setRoundingMode(app.getAmountFormat().getRoundingMode());
        quantityFormat =new DecimalFormat(app.getQuantityFormat().toPattern());
        quantityFormat.setGroupingUsed(false);
        quantityFormat.setRoundingMode(app.getQuantityFormat().getRoundingMode());
        TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
        // setup is required before adding tabs when the TabHost is not hosted by a TabActivity.
        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("tab1");
        spec.setContent(R.id.form_discount_main_layout);
        spec.setIndicator(context.getString(R.string.form_discount_text_quantity));
        tabHost.addTab(spec);
        
        spec = tabHost.newTabSpec("tab2");
        spec.setContent(R.id.form_discount_note_layout);
        spec.setIndicator(context.getString(R.string.text_note));
        tabHost.addTab(spec);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int num;
        try {
            // A missing or unreadable preference means no teams, so the team tab and spinners are
            // left out.
            num = Integer.parseInt(sp.getString("numOfTeam", "0"));
        } catch (ClassCastException ex) {
            Log.e(this.getClass().getName(), "cast error");
            num = 0;
        }catch (NumberFormatException ne) {
            Log.e(this.getClass().getName(), "format error");
            num = 0;
        }
        if (num != 0) {
        	spec = tabHost.newTabSpec("tab3");
        	spec.setContent(R.id.form_discount_team_layout);
        	spec.setIndicator(context.getString(R.string.text_team_indicator));
        	tabHost.addTab(spec);
        	team1Spinner = (Spinner)findViewById(R.id.form_sales_team1);
        	team2Spinner = (Spinner)findViewById(R.id.form_sales_team2);
        	
        	// Each spinner gets its own adapter over its own label list.
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, buildUserLabels(users));
        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;
        	team1Spinner.setAdapter(adapter);
        	ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, buildUserLabels(users));
        	adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) ;	
        	team2Spinner.setAdapter(adapter2);
        	
        	// A single team hides the second picker, although both spinners are still filled.
        	if(num != 2) {
        		team2Layout.setVisibility(View.GONE);
        	}
        	// The stored user's index is shifted by one to skip the empty label; a user not found
        	// in the list leaves the selection at the empty label.
        	if(line.getTeam1() != null) {
        		int index = this.indexOfUser(line.getTeam1());
        		if(index != -1) {
        			team1Spinner.setSelection(index+1);
        		}
        	} 
        	if(line.getTeam2() != null) {
        		int index = this.indexOfUser(line.getTeam2());
        		if(index != -1) {
        			team2Spinner.setSelection(index+1);
        		}
        	}
        } else {
        	teamLayout.setVisibility(View.GONE);
        }
        
        // The line's price type is used directly as a spinner position.
        priceTypeSpinner.setSelection(line.getPricetype());
        priceType = priceTypeSpinner.getSelectedItemPosition();
        if (line.getArticle().getWholesalePrice() == 0) {
        	// An article without a wholesale price cannot switch price type.
        	priceTypeSpinner.setEnabled(false);
        }
        priceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	// The first callback comes from the initial selection, not from the user
        	private int count = 0;
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if(count >= 1) {
					// Re-reads the quantity, falling back to 1, and rewrites it, which fires
					// QuantityWatcher. recalculate then runs again with priceChanged true, so an
					// open-price field is reloaded from the newly chosen price.
					priceType = position;
					
					try {
		                String nString = ApiUrls.normalizeNumber( quantityField.getText().toString());
		                quantity = app.parseQuantity(nString);
		            } catch (Exception e) {
		                quantity = 1;
		            }
		            quantityField.setText(ApiUrls.normalizeNumber(quantityFormat.format(quantity)));
		            recalculate(quantity, true);
				}
				count++;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		
        // Appends the currency code to each price label.
        priceLabel.setText(priceLabel.getText() + " (" + app.getCurrencyCode() + ")");
        finalLabel.setText(finalLabel.getText() + " (" + app.getCurrencyCode() + ")");
        totalLabel.setText(totalLabel.getText() + " (" + app.getCurrencyCode() + ")");
        
        final TextView countView = (TextView) findViewById(R.id.count);
        if(line.getNote()!= null && !line.getNote().isEmpty()) {
            noteField.setText(line.getNote());
        }

        countView.setText("(" + String.valueOf(noteField.getText()).length()+"/255)");

        noteField.addTextChangedListener(new TextWatcher() {

                                             @Override
                                             public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                 // Only updates the counter up to the 255 limit that
                                                 // the LengthFilter below enforces.
                                                 if (String.valueOf(noteField.getText()).length() <= 255) {
                                                     countView.setText("(" + String.valueOf(noteField.getText()).length()+"/255)");
                                                 }
                                             }

                                             @Override
                                             public void beforeTextChanged(CharSequence s, int start, int count,
                                                                           int after) {

                                             }

                                             @Override
                                             public void afterTextChanged(Editable s) {
                                             }

                                         }
        );

        noteField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(255) });

        // Spreads the line's total discount over its quantity. For example, a discount of 3000 on
        // 3 units at 10000 gives 1000 per unit, 10%, a final price of 9000 and a total of 27000.
        double discountPerUnit = line.getDiscount() / quantity;
        double percent = 0;
        if(line.getPrice() != 0) {
            percent = ((discountPerUnit / line.getPrice()) * 100);
        }
        double finalPrice = line.getPrice() - discountPerUnit;
        
        // These values are written before any watcher is attached, so they do not trigger
        // recalculation.
        percentField.setText(percentFormat.format(percent));
        finalPriceField.setText(priceFormat.format(finalPrice));
        quantityField.setText(ApiUrls.normalizeNumber(quantityFormat.format(quantity)));
        totalField.setText(app.getAmountFormat().format(finalPrice * quantity));
        
        // Arguments are passed in the order each constructor expects for this dialog.
        // PercentWatcher writes the final price and reads the quantity, PriceWatcher writes the
        // final price and reads the percent, and partners are set so that a watcher can detach its
        // counterpart while it writes.
        PercentWatcher percentWatcher = new PercentWatcher(finalPriceField, quantityField, totalField, priceField, app);
        PriceWatcher priceWatcher = new PriceWatcher(finalPriceField, quantityField, totalField, percentField, app, this);
        FinalPriceWatcher finalPriceWatcher = new FinalPriceWatcher(percentField, quantityField, totalField, priceField, app);
        finalPriceWatcher.setPartner(percentWatcher);
        percentWatcher.setPartner(finalPriceWatcher);
        priceWatcher.setPartner(finalPriceWatcher);
        
        // Only open-price articles get an editable price with PriceWatcher attached. Their text is
        // set before the watcher is added, so it does not fire here.
        if(line.getArticle().isOpenSellingPrice()) {
        	priceField.setText(priceFormat.format(line.getPrice()));
        	priceField.setEnabled(true);
        	priceField.addTextChangedListener(priceWatcher);
        } else {
        	// A fixed price is shown with the app amount format and fully locked against focus,
        	// clicks and cursor.
        	priceField.setText(app.getAmountFormat().format(line.getPrice()));
        	priceField.setEnabled(false);
        	priceField.setClickable(false);
        	priceField.setLongClickable(false);
        	priceField.setCursorVisible(false);
        	priceField.setFocusable(false);
        	priceField.setBackground(context.getResources().getDrawable(R.drawable.ireapedt1dis));
        }
        // Its price input is the final price field, so the total is quantity times final price.
        QuantityWatcher quantityWatcher = new QuantityWatcher(totalField, finalPriceField, app, this);
        
        quantityField.addTextChangedListener(quantityWatcher);
        percentField.addTextChangedListener(percentWatcher);
        finalPriceField.addTextChangedListener(finalPriceWatcher);
        
        // A price list replaces the price type spinner with the list's name.
        if (line.getPriceList() != null) {
        	priceListLabel.setVisibility(View.VISIBLE);
        	priceTypeSpinner.setVisibility(View.GONE);
        	priceListLabel.setText(line.getPriceList().getName());
        } else {
        	priceTypeSpinner.setVisibility(View.VISIBLE);
        	priceListLabel.setVisibility(View.GONE);
        }
        
        // The rule is looked up by article and the app's start date, after the watchers are
        // attached.
        discountByQty = dataManager.discountByQtyDao.findByArticle(line.getArticle(), app.getStartDate());
        
        if(openEnabled) {
        	if(discountByQty == null) {
        		manualCheckBox.setVisibility(View.GONE);
        		
        		percentField.setEnabled(true);
        		percentField.setBackgroundResource(R.drawable.ireapedt1);
        		finalPriceField.setEnabled(true);
        		finalPriceField.setBackgroundResource(R.drawable.ireapedt1);
        		
        	} else {
        		manualCheckBox.setVisibility(View.VISIBLE);
                // The saved line type "M" restores the manual box as checked. Checking it fires
                // onCheckedChanged, which enables the fields, but unchecking an already unchecked
                // box fires nothing, so the fields are disabled here directly.
                if(!line.getDiscountLineType().equals("M")) {
                	manualCheckBox.setChecked(false);
                	
                	percentField.setEnabled(false);
                	percentField.setBackgroundResource(R.drawable.ireapedt1dis);
             		finalPriceField.setEnabled(false);
             		finalPriceField.setBackgroundResource(R.drawable.ireapedt1dis);
                } else {
                	manualCheckBox.setChecked(true);
                	
                	percentField.setEnabled(true);
              		percentField.setBackgroundResource(R.drawable.ireapedt1);
              		finalPriceField.setEnabled(true);
              		finalPriceField.setBackgroundResource(R.drawable.ireapedt1);
                }
        	}
        } else {
        	manualCheckBox.setVisibility(View.GONE);
    		
    		percentField.setEnabled(false);
    		percentField.setBackgroundResource(R.drawable.ireapedt1dis);
    		finalPriceField.setEnabled(false);
    		finalPriceField.setBackgroundResource(R.drawable.ireapedt1dis);
        }
        
        if(discountByQty != null) {
        	tooltipIcon.setVisibility(View.VISIBLE);;
        	
        	// The tooltip lists the rule's tiers; the icon is visible only when a rule exists.
        	tooltip = new DiscountTooltip(context, app, dataManager.discountByQtyLineDao.findLines(discountByQty));
        } else {
        	tooltipIcon.setVisibility(View.GONE);
        	
        	tooltip = new DiscountTooltip(context, app, null);
        }
        
        // Keeps the soft keyboard hidden when the dialog opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

	@Override
	public void onAmountChanged(double quantity) {
		this.quantity = quantity;
		recalculate(quantity, false);
	}

	/**
	 * Turns a typed discount percent into a final price and a total.
	 */
	public static class PercentWatcher implements TextWatcher {

		/**
		 * Named by the constructor's parameters. In this dialog percentField holds the final price
		 * view and finalPriceField holds the quantity view, and those are the views written and
		 * read below.
		 */
		private EditText percentField, finalPriceField, priceField, totalField;
		private FinalPriceWatcher partner = null;
		private iReapApplication app;
		private DecimalFormat priceFormat;
        private DecimalFormat percentFormat = new DecimalFormat("##.##");
		
		public PercentWatcher(EditText percentField, EditText finalPriceField, EditText totalField, EditText priceField, iReapApplication app) {
			this.percentField = percentField;
			this.finalPriceField = finalPriceField;
			this.totalField = totalField;
			this.priceField = priceField;
			this.app = app;
			priceFormat = new DecimalFormat(app.getAmountFormat().toPattern());
	        priceFormat.setGroupingUsed(false);
	        priceFormat.setRoundingMode(app.getAmountFormat().getRoundingMode());
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
                double percent;
                if(s.toString().isEmpty()) {
                    percent = 0;
                } else {
                    try {
                        // DecimalFormat.parse returns a Long for whole numbers such as "10", so
                        // the Double cast then fails and Double.parseDouble takes over. An empty
                        // text counts as a 0 percent discount.
                        percent = (Double) percentFormat.parse(s.toString());
                    } catch(Exception e) {
                        percent = Double.parseDouble(s.toString());
                    }
                }
                double base = app.parseMoney(priceField.getText().toString());

				// For example, a base of 20000 and 15 percent give 17000.
				double finalPrice = base - ((percent / 100d) * base);
				
				// FinalPriceWatcher is detached while the final price is written, so it does not
				// recompute the percent and loop back here.
				percentField.removeTextChangedListener(partner);
				percentField.setText(priceFormat.format(finalPrice));
				percentField.addTextChangedListener(partner);
				
				 // The total is the quantity read from the second constructor argument times the
				 // new final price.
				 String nString = ApiUrls.normalizeNumber(finalPriceField.getText().toString());
	                double total2 =  app.parseQuantity(nString);
	                totalField.setText(app.getAmountFormat().format(total2 * finalPrice));
			} catch(Exception e) {
				Log.e(this.getClass().getName(), e.getMessage()+s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
		
		public void setPartner(FinalPriceWatcher partner) {
			this.partner = partner;
		}

	}
	
	/**
	 * Reacts to a typed open price: it reapplies the current percent to produce a new final price,
	 * then recalculates through the listener.
	 */
	public static class PriceWatcher implements TextWatcher {

		/**
		 * In this dialog percentField holds the final price view, finalPriceField holds the
		 * quantity view and priceField holds the percent view.
		 */
		private EditText percentField, finalPriceField, priceField, totalField;
		private FinalPriceWatcher partner = null;
		private iReapApplication app;
		private DecimalFormat priceFormat;
        private DecimalFormat percentFormat = new DecimalFormat("##.##");
        private AmountListener listener;
		
		public PriceWatcher(EditText percentField, EditText finalPriceField, EditText totalField, EditText priceField, iReapApplication app, AmountListener listener) {
			this.percentField = percentField;
			this.finalPriceField = finalPriceField;
			this.totalField = totalField;
			this.priceField = priceField;
			this.app = app;
			this.listener = listener;
			priceFormat = new DecimalFormat(app.getAmountFormat().toPattern());
	        priceFormat.setGroupingUsed(false);
	        priceFormat.setRoundingMode(app.getAmountFormat().getRoundingMode());
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
                double base;
                // An empty price counts as 0, so the final price becomes 0.
                if(s.toString().isEmpty()) {
                    base = 0;
                } else {

                    base =  app.parseMoney(s.toString());
                }
                
				// The percent text may carry a comma as its decimal separator, since
				// FinalPriceWatcher writes it with the default-locale NumberFormat.
				String pc = String.valueOf(this.priceField.getText()).replace(",", ".");
				
				double percent;
				try {
					percent = (Double) percentFormat.parse(pc);
				} catch(Exception e) {
					percent = Double.parseDouble(pc);
				}
                // For example, a typed price of 12000 with 10 percent gives a final price of
                // 10800.
                double finalPrice = base - ((percent / 100d) * base);
				
				percentField.removeTextChangedListener(partner);
				percentField.setText(priceFormat.format(finalPrice));
				percentField.addTextChangedListener(partner);
				
				 double quantity =  app.parseQuantity(finalPriceField.getText().toString());
				 // recalculate follows and may overwrite the final price just written, unless the
				 // manual box is checked while a discount rule exists.
				 listener.onAmountChanged(quantity);
			} catch(Exception e) {
				Log.e(this.getClass().getName(), e.getMessage()+s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
		
		public void setPartner(FinalPriceWatcher partner) {
			this.partner = partner;
		}

	}
	
	/**
	 * Turns a typed final price into a discount percent and a total.
	 */
	public static class FinalPriceWatcher implements TextWatcher {

		private EditText percentField, totalField, priceField;
		private PercentWatcher partner = null;
		private iReapApplication app;
		private NumberFormat percentFormat = null;
		private EditText quantityField;
		
		public FinalPriceWatcher(EditText percentField, EditText quantityField, EditText totalField, EditText priceField, iReapApplication app) {
			this.percentField = percentField;
			this.totalField = totalField;
			this.quantityField = quantityField;
			this.app = app;
			this.priceField = priceField;
			// Uses the default locale, so the percent text may show a comma decimal separator;
			// readers of the field allow for that.
			percentFormat = NumberFormat.getInstance();
			percentFormat.setMaximumFractionDigits(2);
			percentFormat.setMinimumIntegerDigits(0);
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				String nString = ApiUrls.normalizeNumber(s.toString());
                double finalPrc =  app.parseMoney(nString);
                double oldPrc = app.parseMoney(priceField.getText().toString());
				double percent = 0;
				if(oldPrc != 0) {
					// For example, a base of 20000 and a final price of 17000 give 15. A zero base
					// leaves the percent at 0.
					percent = (oldPrc - finalPrc) / oldPrc * 100;
				}


                nString = ApiUrls.normalizeNumber(quantityField.getText().toString());
                double total2 =  app.parseQuantity(nString);
                // The total is the quantity times the final price.
                totalField.setText(app.getAmountFormat().format(total2 * finalPrc));
				// PercentWatcher is detached while the percent is written, so it does not
				// recompute the final price and loop back here.
				percentField.removeTextChangedListener(partner);
				Log.d(this.getClass().getName(), "set discount: "+percent);
				percentField.setText(percentFormat.format(percent));
				percentField.addTextChangedListener(partner);
			} catch(Exception e) {
				Log.e(this.getClass().getName(), e.getMessage()+s.toString());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
		
		public void setPartner(PercentWatcher partner) {
			this.partner = partner;
		}

	}
	
	/**
	 * Recomputes the total from a changed quantity and reports the quantity to the dialog.
	 */
	public static class QuantityWatcher implements TextWatcher {

		/**
		 * In this dialog priceField holds the final price view, so the total is quantity times
		 * final price.
		 */
		private EditText totalField, priceField;
		private iReapApplication app;
		private AmountListener listener;
		
		public QuantityWatcher(EditText totalField, EditText priceField, iReapApplication app, AmountListener listener) {
			this.totalField = totalField;
			this.priceField = priceField;
			this.app = app;
			this.listener = listener;
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Stays 0 if parsing fails. The listener below is still called with that 0.
			double quantity = 0;
			try {
				String nString = ApiUrls.normalizeNumber(s.toString());
                quantity =  app.parseQuantity(nString);
                
                nString = ApiUrls.normalizeNumber(priceField.getText().toString());
                double priceP = app.parseMoney(nString);
				double total = quantity * priceP;
				totalField.setText(app.getAmountFormat().format(total));
			} catch(Exception e) {
				Log.e(this.getClass().getName(), e.getMessage()+s.toString());
			}
			
			// Called even when parsing failed, so recalculate runs with whatever quantity was
			// reached.
			listener.onAmountChanged(quantity);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	}
}
