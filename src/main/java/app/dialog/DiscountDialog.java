/*
 * Shows an editing dialog for one sales order line. The user can change the quantity, price type,
 * discount percent or final unit price, a note and up to two team members, and the result goes to
 * a SalesEditListener. onCreate loads the team users, binds the views and fills the fields from
 * the stored line, and only then attaches four text watchers, so the initial values trigger no
 * recalculation. The watchers keep percent, final price, base price and total in step, and
 * quantity or open-price edits call back through AmountListener into recalculate, which applies
 * quantity discount tiers. save validates the quantity, tags the price with a one-letter line type
 * and picks one of three listener callbacks by discount mode and price source.
 */
package app.dialog;

import app.discount.AmountListener;
import app.discount.SalesEditListener;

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
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DiscountByQty;
import com.rallalin.ireappro.model.DiscountByQtyLine;
import com.rallalin.ireappro.model.PriceListDetail;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.ApiUrls;

import app.ui.discount.DiscountTooltip;

/**
 * Holds the view references and the working state. quantity, priceTypeIndex, discountByQty and
 * discountVersion are shared by recalculate, save and the listeners, so changing how one path sets
 * them changes what another reads.
 */
public class DiscountDialog extends Dialog implements OnClickListener,
                                                      OnCheckedChangeListener, AmountListener {

    private LinearLayout teamLayout;
    private LinearLayout team2Layout;
    private TextView titleView;
    private LinearLayout mainLayout;
    private LinearLayout noteLayout;
    private EditText percentEdit;
    private TextView priceLabel;
    private EditText priceEdit;
    private TextView finalLabel;
    private EditText finalEdit;
    private TextView totalLabel;
    private EditText quantityEdit;
    private EditText totalEdit;
    private TextView customerPriceLabel;
    private Context context;
    private iReapApplication app;
    private SalesOrderLine orderLine;
    /**
     * Working quantity, seeded from the order line. save, the plus and minus buttons, the
     * price-type listener and the manual checkbox overwrite it whenever they reparse the quantity
     * field.
     */
    private double quantity;
    private SalesEditListener listener;
    /**
     * Amount pattern copied from the application format with grouping turned off. Text written to
     * the final price field and the open base price field therefore carries no separators and
     * parses back cleanly.
     */
    private DecimalFormat normalFormat;
    /**
     * Keeps at most two fraction digits for the percent field written by recalculate and onCreate;
     * 12.5 prints as "12.5" and 10.0 as "10".
     */
    private DecimalFormat percentFormat = new DecimalFormat("##.##");
    private AppDatabase priceService;
    private Spinner priceTypeSpinner;
    private DecimalFormat quantityFormat;
    private CheckBox manualCheckBox;
    private EditText noteEdit;
    /**
     * Set by recalculate only when a discount tier matches the quantity, and reset to false at the
     * start of every recalculation.
     */
    private boolean discountApplied;
    /**
     * Quantity discount rule for the article, looked up near the end of onCreate. A null value
     * means there are no tiers, which hides the manual checkbox and the tooltip icon.
     */
    private DiscountByQty discountByQty;
    private ImageView tooltipImage;
    private DiscountTooltip tooltipHelper;
    /**
     * Version of the tier rule that produced the current price, or zero when no tier applied. It
     * stays zero until recalculate has run, and save passes it unchanged to every listener
     * callback.
     */
    private long discountVersion;
    /**
     * When false, the percent and final price fields are read-only and the manual checkbox is
     * hidden. It also changes how save assigns the price line type.
     */
    private boolean editable = true;
    /**
     * Users offered in the team spinners, in DAO order after filtering. Spinner position i+1 maps
     * to users.get(i) because position 0 is the empty choice.
     */
    private List<User> users = new ArrayList<User>();
    private Spinner team1Spinner;
    private Spinner team2Spinner;
    /**
     * Selected price type position: 0 uses the article's normal and promo prices, and any other
     * value uses the wholesale ones. The spinner listener updates it only after its first
     * callback.
     */
    private int priceTypeIndex = 0;

    /**
     * Only stores its arguments and opens the database handle. No views exist until onCreate runs,
     * so nothing here may touch them. The starting quantity is copied from the order line.
     */
    public DiscountDialog(Context context, iReapApplication app, SalesOrderLine orderLine, boolean editable,
            SalesEditListener listener) {
        super(context, R.style.AppBaseDialogTheme);
        this.app = app;
        this.listener = listener;
        this.context = context;
        this.orderLine = orderLine;
        this.quantity = orderLine.getQuantity();
        this.priceService = AppDatabase.getInstance(context);
        this.editable = editable;
    }

    /**
     * Linear search by id. It returns the user's position in users, or -1 when the user is not
     * listed, for example a deleted user or one from another store. Callers add 1 to skip the
     * empty spinner entry.
     */
    private int indexOfUser(final User user) {
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getId() == user.getId()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps a spinner position back to a user. Position 0 (the empty label) and -1 (nothing
     * selected) give null, and position 3 gives users.get(2). The bounds check keeps a stale
     * position from throwing.
     */
    private User selectedUser(final Spinner spinner) {
        User user = null;
        int idx = spinner.getSelectedItemPosition();
        if (idx != -1 && idx != 0) {
            idx -= 1;
            if (idx < users.size()) {
                user = users.get(idx);
            }
        }
        return user;
    }

    /**
     * Starts the label list with the empty-user entry, then adds "email - full name" for each
     * user. The result is always one longer than the input, which matches the offset used by
     * selectedUser and indexOfUser.
     */
    public List<String> buildUserLabels(final List<User> items) {
        List<String> list = new ArrayList<String>();
        list.add(context.getString(R.string.text_empty_user));
        for (User item : items) {
            list.add(item.getEmail() + " - "
                    + item.getFullName());
        }

        return list;
    }

    /**
     * Must run after setContentView, because every lookup reads the inflated layout. It also makes
     * this dialog the click handler for save, cancel, plus, minus and the tooltip, and the
     * listener for the manual checkbox.
     */
    void bindViews() {
        titleView = (TextView) findViewById(com.google.firebase.R.id.title);
        mainLayout = (LinearLayout) findViewById(R.id.form_discount_main_layout);
        noteLayout = (LinearLayout) findViewById(R.id.form_discount_note_layout);        

        teamLayout = (LinearLayout) findViewById(R.id.form_discount_team_layout);
        team2Layout = (LinearLayout) findViewById(R.id.form_team2_layout);
        customerPriceLabel = (TextView) findViewById(R.id.form_customer_price_lit);
        priceTypeSpinner = (Spinner) findViewById(R.id.form_discount_pricetype);        
        percentEdit = (EditText) findViewById(R.id.form_discount_percent);
        finalEdit = (EditText) findViewById(R.id.form_discount_final);
        quantityEdit = (EditText) findViewById(R.id.form_discount_quantity);
        totalEdit = (EditText) findViewById(R.id.form_discount_total);
        priceLabel = (TextView) findViewById(R.id.form_discount_text_price);
        priceEdit = (EditText) findViewById(R.id.form_discount_price);
        finalLabel = (TextView) findViewById(R.id.form_discount_text_final);
        totalLabel = (TextView) findViewById(R.id.form_discount_text_total);
        noteEdit = (EditText) findViewById(R.id.form_discount_note);
        manualCheckBox = (CheckBox) findViewById(R.id.checkbox_disc_manual);

        manualCheckBox.setOnCheckedChangeListener(this);
        findViewById(R.id.img_save).setOnClickListener(this);
        findViewById(R.id.form_discount_button_save).setOnClickListener(this);
        findViewById(R.id.form_discount_button_cancel).setOnClickListener(this);
        findViewById(R.id.btnplus).setOnClickListener(this);
        findViewById(R.id.btnmin).setOnClickListener(this);
        tooltipImage = (ImageView) findViewById(R.id.img_tooltip);
        tooltipImage.setOnClickListener(this);
    
    }

    /**
     * Validates, tags and reports the edit, then dismisses the dialog. It shows a toast and keeps
     * the dialog open when the quantity is zero or unparsable, breaks the decimal-place setting,
     * or when any step of the price block throws.
     */
    void save() {
        String priceString;
        String quantityString;
        try {
            // Normalizing before parsing lets the shared quantity parser read the typed text. The
            // parsed value replaces the working quantity even if a later check rejects it.
            quantityString = ApiUrls.normalizeNumber(quantityEdit.getText().toString());
            quantity = app.parseQuantity(quantityString);
            if (quantity == 0) {
                Toast.makeText(context, R.string.error_zero_quantity, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.error_qtyformat, Toast.LENGTH_SHORT).show();
            return;
        }

        // The quantityDecimalPoint preference limits how many fraction digits the quantity may
        // have; values other than 0, 1 and 2 skip the check.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int decimalPlaceQuantity = Integer.parseInt(prefs.getString("quantityDecimalPoint", "0"));
        // With zero places the raw text is checked, so "2.0" is rejected even though it parses to
        // a whole number.
        if (decimalPlaceQuantity == 0) {
            if (String.valueOf(quantityEdit.getText()).contains(".")) {
                Toast.makeText(context, R.string.error_quantity_setting, Toast.LENGTH_LONG).show(); 
                return;
            }
        } else if (decimalPlaceQuantity == 1) {
            // Counts the characters after the last dot in the double's string form. 2.5 gives "5"
            // and passes; 2.25 gives "25" and fails. A whole quantity prints as "3.0", so it
            // passes.
            if (String.valueOf(quantity).substring(String.valueOf(quantity).lastIndexOf(".") + 1).length() > 1) {
                Toast.makeText(context, R.string.error_quantity_setting, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (decimalPlaceQuantity == 2) {
            // Same test with a two-digit limit: 1.25 passes and 1.125 fails.
            if (String.valueOf(quantity).substring(String.valueOf(quantity).lastIndexOf(".") + 1).length() > 2) {
                Toast.makeText(context, R.string.error_quantity_setting, Toast.LENGTH_LONG).show();
                return;
            }
        }

        try {
            // The final unit price comes from finalEdit, and the base price comes from priceEdit,
            // whose text is parsed without normalization.
            priceString = ApiUrls.normalizeNumber(finalEdit.getText().toString());
            double val = app.parseMoney(priceString);
            int idx = priceTypeSpinner.getSelectedItemPosition();

            String pricelineType = "";
            double orderPrice = app.parseMoney(priceEdit.getText().toString());
            // Only a final price that differs from the base by more than 0.00001 gets a line type;
            // an unchanged price sends an empty type. A changed price starts as "Q" and is refined
            // below.
            if (Math.abs(orderPrice - val) > 0.00001) {
                pricelineType = "Q";
                if (editable) {
                    // When no tier rule exists or the manual box is off, a price equal to the
                    // effective price for the chosen type becomes "S" with a special price and "P"
                    // without one. Any other price becomes "M" when there is no rule and stays "Q"
                    // when there is one. Example: rule present, box off, type 0, final 90 against
                    // effective 100 keeps "Q".
                    if (discountByQty == null || !manualCheckBox.isChecked()) {
                        // Type 0 compares against the effective price and type 1 against the
                        // effective wholesale price; any other position never matches.
                        if (idx == 0 && AppUtils.toBigDecimal(val).compareTo(AppUtils.toBigDecimal(orderLine.getArticle().getEffectivePrice())) == 0) {
                            if (orderLine.getArticle().getSpecialPrice() != null) {
                                pricelineType = "S";
                            } else {
                                pricelineType = "P";
                            }
                        } else if (idx == 1 && AppUtils.toBigDecimal(val).compareTo(AppUtils.toBigDecimal(orderLine.getArticle().getEffectiveWholesalePrice())) == 0) {
                            if (orderLine.getArticle().getSpecialPrice() != null) {
                                pricelineType = "S";
                            } else {
                                pricelineType = "P";
                            }
                        } else if (discountByQty == null) {
                            pricelineType = "M";
                        }
                    } else {
                        // A tier rule exists and the manual box is checked, so a changed price is
                        // always recorded as manual.
                        pricelineType = "M";
                    }
                } else {
                    // Read-only lines can still arrive here with a changed price. Only a match
                    // with the effective price is retagged "P" or "S"; everything else keeps "Q".
                    if (idx == 0 && AppUtils.toBigDecimal(val).compareTo(AppUtils.toBigDecimal(orderLine.getArticle().getEffectivePrice())) == 0) {
                        if (orderLine.getArticle().getSpecialPrice() == null) {
                            pricelineType = "P";
                        } else {
                            pricelineType = "S";
                        }
                    } else if (idx == 1 && AppUtils.toBigDecimal(val).compareTo(AppUtils.toBigDecimal(orderLine.getArticle().getEffectiveWholesalePrice())) == 0) {
                        if (orderLine.getArticle().getSpecialPrice() == null) {
                            pricelineType = "P";
                        } else {
                            pricelineType = "S";
                        }
                    }
                }
            }

            // Discount mode 0 sends no team members, mode 1 sends the first spinner's user, and
            // mode 2 sends both. Any other mode skips the callback but still dismisses the dialog.
            int discount = ApiUrls.getDiscountMode(context);
            if (discount == 0) {
            	// Open-price articles report both the final and base price through
            	// onTotalsChanged. Otherwise a line with a customer price list goes to
            	// onSalesUpdated and any other line to onDiscountChanged. The same three-way
            	// choice repeats in each mode.
            	if(orderLine.getArticle().isOpenSellingPrice()) {
            		listener.onTotalsChanged(val, orderPrice, quantity, idx,
                            noteEdit.getText().toString(), 
                            null, null, pricelineType, discountVersion);
            	} else {
            		if (orderLine.getPriceList() != null) { 
            			listener.onSalesUpdated(val, quantity, idx,
            					noteEdit.getText().toString(), 
            					null, null, pricelineType, discountVersion);
            		} else {
            			listener.onDiscountChanged(val, quantity, idx,
            					noteEdit.getText().toString(), 
            					null, null, pricelineType, discountVersion);
            		}
            	}
            } else if (discount == 1) {
                // selectedUser returns null for the empty entry, so a line can be saved with no
                // team member even in this mode.
                User selected = selectedUser(team1Spinner);
                if(orderLine.getArticle().isOpenSellingPrice()) {
                	listener.onTotalsChanged(val, orderPrice, quantity, idx,
                            noteEdit.getText().toString(), 
                            selected, 
                            null, pricelineType, discountVersion);
                } else {                	
                	if (orderLine.getPriceList() != null) { 
                		listener.onSalesUpdated(val, quantity, idx,
                				noteEdit.getText().toString(), 
                                selected, 
                                null, pricelineType, discountVersion);
                	} else {
                		listener.onDiscountChanged(val, quantity, idx,
                				noteEdit.getText().toString(), 
                                selected, 
                                null, pricelineType, discountVersion);
                	}
                }
            } else if (discount == 2) {
                User selected = selectedUser(team1Spinner);
                // The second spinner is read even when its layout was hidden because the team
                // setting was not 2. It then keeps whatever selection onCreate gave it.
                User selected2 = selectedUser(team2Spinner);
                if(orderLine.getArticle().isOpenSellingPrice()) {
                	listener.onTotalsChanged(val, orderPrice, quantity, idx,
                            noteEdit.getText().toString(), 
                            selected, selected2, pricelineType, discountVersion);
                } else {                	
                	if (orderLine.getPriceList() != null) {   
                		listener.onSalesUpdated(val, quantity, idx,
                				noteEdit.getText().toString(), 
                                selected, selected2, pricelineType, discountVersion);
                	} else {
                		listener.onDiscountChanged(val, quantity, idx, 
                				noteEdit.getText().toString(), 
                                selected, selected2, pricelineType, discountVersion);
                	}
                }
            }
            dismiss();
        } catch (Exception e) {
        	// Any exception in the price block ends here with the price-format message and leaves
        	// the dialog open. That includes parsing, article lookups and the listener callback
        	// itself.
        	Toast.makeText(context, R.string.error_prcformat, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Recomputes the base price, the tier discount, and the resulting percent and final price for
     * qty. discountChangeOnly is true only from the price-type spinner; it lets an open-price
     * article's base field be refilled from the article, which a plain quantity change leaves as
     * typed. Writing the percent and final fields fires their watchers, which update the total.
     */
    void recalculate(final double qty, final boolean discountChangeOnly) {
        double priceVal = 0;

        // Both are reset first, so a quantity that falls below every tier clears the version that
        // save would send.
        discountApplied = false;
        discountVersion = 0;

        PriceListDetail pld = null;
        // A customer price list overrides the article prices; its detail row supplies the base
        // price for fixed-price articles.
        if(orderLine.getPriceList() != null) {
        	pld = priceService.priceListDetailDao.findByHeaderAndArticle(orderLine.getPriceList(), orderLine.getArticle());
        }

        // For open-price articles with a price list, the base field is left untouched and keeps
        // the user's entered price.
        if (pld != null) {
        	if(!orderLine.getArticle().isOpenSellingPrice()) {
        		priceEdit.setText(app.getAmountFormat().format(pld.getNormalPrice()));
        	}
        } else {
        	// Without a price list, the base comes from the normal price for type 0 and the
        	// wholesale price otherwise. On the spinner path, open-price articles get normalFormat
        	// so the plain text can be typed over.
        	if (priceTypeIndex == 0) {
        		if (discountChangeOnly) {
        			if(orderLine.getArticle().isOpenSellingPrice()) {
        				priceEdit.setText(normalFormat.format(orderLine.getArticle().getNormalPrice()));
                	} else {
                		priceEdit.setText(app.getAmountFormat().format(orderLine.getArticle().getNormalPrice()));
                	}
        		} else {
        			if(!orderLine.getArticle().isOpenSellingPrice()) {
        				priceEdit.setText(app.getAmountFormat().format(orderLine.getArticle().getNormalPrice()));            
                	}
        		}
        	} else {
        		if (discountChangeOnly) {
        			if(orderLine.getArticle().isOpenSellingPrice()) {
        				priceEdit.setText(normalFormat.format(orderLine.getArticle().getWholesalePrice()));
                	} else {
                		priceEdit.setText(app.getAmountFormat().format(orderLine.getArticle().getWholesalePrice()));
                	}
        		} else {
        			if(!orderLine.getArticle().isOpenSellingPrice()) {
        				priceEdit.setText(app.getAmountFormat().format(orderLine.getArticle().getWholesalePrice()));            
                	}
        		}
        	}
        }

        // An unparsable base leaves priceVal at 0, and the failure is only logged.
        try {
            priceVal = app.parseMoney(priceEdit.getText().toString());
        } catch (final Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));        
        }
        
        double discAmount = 0;

        // Tiers apply only when a rule exists and manual mode is off; a manual line keeps the
        // user's price.
        if ((discountByQty != null) && !manualCheckBox.isChecked()) {
            // first discount line whose minimum quantity is reached
            DiscountByQtyLine dql = null;
            // List order decides which tier wins. With lines at 10 and 5 in that order, qty 12
            // picks the 10 line and qty 7 the 5 line; with the 5 line listed first, qty 12 would
            // pick it instead.
            for (DiscountByQtyLine line : discountByQty.getLines()) {
                if (line.getMinQty() <= qty) {
                    dql = line;
                    break;
                }
            }
            if (dql != null) {
                discountApplied = true;
                discountVersion = discountByQty.getVersion();
                // A nonzero percentage wins over a fixed amount. It applies to the typed price for
                // open-price articles, otherwise to the price list price when there is one,
                // otherwise to the normal price of the rule's own article: 10% of 80 gives 8 per
                // unit. A fixed amount is subtracted per unit as is.
                if (dql.getDiscountPercentage() != 0) {
                	if(orderLine.getArticle().isOpenSellingPrice()) {
                		discAmount = (priceVal * dql.getDiscountPercentage()) / 100;
                	} else {
                		if (pld != null && !orderLine.getArticle().isOpenSellingPrice()) {
                			discAmount = (pld.getNormalPrice() * dql
                					.getDiscountPercentage()) / 100;
                		} else {
                			discAmount = (discountByQty.getArticle()
                					.getNormalPrice() * dql
                					.getDiscountPercentage()) / 100;
                		}
                	}	
                } else if (dql.getDiscountAmount() != 0) {
                    discAmount = dql.getDiscountAmount();
                }
            }
        }

        double discPercent = 0;
        double finalPrice = 0;
        // The final unit price is the chosen base minus the tier discount; for example, a price
        // list price of 80 minus 8 gives 72.
        if (pld != null) {
        	if(!orderLine.getArticle().isOpenSellingPrice()) {
        		discPercent = ((pld.getNormalPrice() +(-discAmount)) / pld
        				.getNormalPrice()) * 100;
        		finalPrice = pld.getNormalPrice() - discAmount;
        	} else {
        		finalPrice = priceVal - discAmount;
            	discPercent = (finalPrice / priceVal) * 100;
        	}	
        } else if (priceTypeIndex == 0) {
        	// An open-price article whose typed price differs from the normal price is discounted
        	// from the typed price. Otherwise the effective price is used, so a typed price equal
        	// to the normal price still yields the effective price minus the discount.
        	if(orderLine.getArticle().isOpenSellingPrice() && priceVal!=orderLine.getArticle().getNormalPrice()) {
        		finalPrice = priceVal - discAmount;
            	discPercent = (finalPrice / priceVal) * 100;
        	} else {
        		if (orderLine.getArticle().getPromoPrice() != 0) {
            		discPercent = ((orderLine.getArticle()
                            .getNormalPrice()
                            - orderLine.getArticle().getPromoPrice() + (-discAmount)) / orderLine
                            .getArticle().getNormalPrice()) * 100;
            	}
                finalPrice = orderLine.getArticle().getEffectivePrice()
                        - discAmount;	
        	}        	         
        } else {
        	// Same choice for the wholesale type, using the wholesale and effective wholesale
        	// prices.
        	if(orderLine.getArticle().isOpenSellingPrice() && priceVal!=orderLine.getArticle().getWholesalePrice()) {
        		finalPrice = priceVal - discAmount;
            	discPercent = (finalPrice / priceVal) * 100;
        	} else {
        		if (orderLine.getArticle().getWholesalePromoPrice() != 0) {
            		discPercent = ((orderLine.getArticle()
                            .getWholesalePrice()
                            - orderLine.getArticle().getWholesalePromoPrice() + (-discAmount)) / orderLine
                            .getArticle().getWholesalePrice()) * 100;
            	}
                finalPrice = orderLine.getArticle()
                        .getEffectiveWholesalePrice() - discAmount;
        	}
        }

    // With a tier rule and the manual box checked, the fields keep the user's values; in every
    // other case the computed ones replace them.
    if (discountByQty != null) {
        if (!manualCheckBox.isChecked()) {
            percentEdit.setText(percentFormat.format(discPercent));
            finalEdit.setText(normalFormat.format(finalPrice));            
            }    
        } else {
            percentEdit.setText(percentFormat.format(discPercent));
            finalEdit.setText(normalFormat.format(finalPrice));
        }
    }

    /**
     * Checking manual mode unlocks percent and final price. Unchecking locks them and recalculates
     * from the current quantity text, so the tier price replaces the user's values. On read-only
     * dialogs both fields stay locked whatever the box says.
     */
    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
        if (button.getId() == R.id.checkbox_disc_manual) {            
            if (editable) {
                if (manualCheckBox.isChecked()) {
                    percentEdit.setEnabled(true);
                    percentEdit.setBackgroundResource(R.drawable.ireapedt1);
                    finalEdit.setEnabled(true);
                    finalEdit.setBackgroundResource(R.drawable.ireapedt1);
                } else {
                    percentEdit.setEnabled(false);
                    percentEdit.setBackgroundResource(R.drawable.ireapedt1dis);
                    finalEdit.setEnabled(false);                
                    finalEdit.setBackgroundResource(R.drawable.ireapedt1dis);
                    try {
                        // A failed parse keeps the previous working quantity for the
                        // recalculation.
                        quantity = app.parseQuantity(ApiUrls.normalizeNumber(quantityEdit.getText().toString()));
                    } catch (final Exception e) {
                        Log.e(getClass().getName(), String.valueOf(e.getMessage()));
                    }
                    recalculate(quantity, false);
                }
            } else {
                percentEdit.setEnabled(false);
                percentEdit.setBackgroundResource(R.drawable.ireapedt1dis);
                finalEdit.setEnabled(false);                
                finalEdit.setBackgroundResource(R.drawable.ireapedt1dis);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Both save controls run the same save. Plus and minus only rewrite the quantity field,
        // and that write fires the quantity watcher, which updates the total and recalculates
        // tiers.
        if (view.getId() == R.id.img_save) {
            save();
        } else if (view.getId() == R.id.form_discount_button_save) {
            save();
        } else if (view.getId() == R.id.btnmin) {
            try {
                String quantityString = ApiUrls
                        .normalizeNumber(quantityEdit.getText().toString());
                quantity = app.parseQuantity(quantityString);
            } catch (Exception e) {
                quantity = 1;
            }

            // Minus never takes the quantity to zero or below: 3 gives 2, 1 stays 1, and 1.5 gives
            // 0.5. Unparsable text is treated as 1.
            if (quantity - 1 > 0) {
                quantity = quantity - 1;
            }

            quantityEdit.setText(ApiUrls.normalizeNumber(quantityFormat
                    .format(quantity)));
        } else if (view.getId() == R.id.btnplus) {
            try {
                String quantityString = ApiUrls
                        .normalizeNumber(quantityEdit.getText().toString());
                quantity = app.parseQuantity(quantityString);
            } catch (Exception e) {
                // Unparsable text counts as 0, so plus yields 1.
                quantity = 0;
            }
            quantity = quantity + 1;
            quantityEdit.setText(ApiUrls.normalizeNumber(quantityFormat
                    .format(quantity)));
        } else if (view.getId() == R.id.form_discount_button_cancel) {
            dismiss();
        } else if (view.getId() == R.id.img_tooltip) {
            // Prevents opening a second tooltip while one is already shown.
            if (!tooltipHelper.isShowing()) {
                tooltipHelper.showAt(view);
            }
        }
    }

    /**
     * Builds the dialog in a fixed order. Users come first because the spinners need them, and the
     * layout and bindViews come before any view access. Formats are created before any text is
     * written, initial values before the watchers are attached, and the tier rule last because the
     * checkbox and tooltip setup read it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The no-title feature has to be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Only users that are not deleted and are assigned to this device's store are offered.
        for (User salesMan : priceService.userDao.getAllUsers(true)) {
            if (!salesMan.isDeleted()) {
                if (salesMan.isStoreExist(app.getDevice().getStore())) {
                    users.add(salesMan);
                }
            }
        }

        setContentView(R.layout.salesorder_line_adapter_dialog);

        bindViews();
        
        titleView.setText(orderLine.getArticle().getDescription());

        normalFormat = new DecimalFormat(app.getAmountFormat().toPattern());
        normalFormat.setGroupingUsed(false);
        normalFormat.setRoundingMode(app.getAmountFormat()
                .getRoundingMode());

        // The quantity format gets the same treatment, so values written to the quantity field
        // have no grouping separators.
        quantityFormat = new DecimalFormat(app.getQuantityFormat()
                .toPattern());
        quantityFormat.setGroupingUsed(false);
        quantityFormat.setRoundingMode(app.getQuantityFormat()
                .getRoundingMode());

        TabHost host = (TabHost) findViewById(R.id.tabHost);
        // A TabHost found by id needs setup() before tabs can be added.
        host.setup();

        TabSpec spec = host.newTabSpec("tab1");
        spec.setContent(R.id.form_discount_main_layout);
        spec.setIndicator(context.getString(R.string.form_discount_text_quantity));
        host.addTab(spec);

        TabSpec spec2 = host.newTabSpec("tab2");
        spec2.setContent(R.id.form_discount_note_layout);
        spec2.setIndicator(context.getString(R.string.text_note));
        host.addTab(spec2);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // A missing, non-numeric or non-string team setting leaves numOfTeam at 0, which hides the
        // team tab.
        int numOfTeam = 0;
        try {
            numOfTeam = Integer.parseInt(prefs.getString("numOfTeam", "0"));
        } catch (final ClassCastException ce) {
            Log.e(getClass().getName(), "cast error");
        } catch (final NumberFormatException ne) {
            Log.e(getClass().getName(), "format error");
        }

        if (numOfTeam != 0) {
            TabSpec spec3 = host.newTabSpec("tab3");
            spec3.setContent(R.id.form_discount_team_layout);
            spec3.setIndicator(context.getString(R.string.text_team_indicator));
            host.addTab(spec3);

            team1Spinner = (Spinner) findViewById(R.id.form_sales_team1);
            team2Spinner = (Spinner) findViewById(R.id.form_sales_team2);

            // Each spinner gets its own adapter over an identical label list.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, buildUserLabels(users));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            team1Spinner.setAdapter(adapter);

            adapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_item, buildUserLabels(users));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            team2Spinner.setAdapter(adapter);

            // Only a setting of exactly 2 shows the second team spinner; the spinner is filled
            // either way, so save can read it.
            if (numOfTeam != 2) {
                team2Layout.setVisibility(View.GONE);
            }

            // Existing team members are preselected with the +1 offset for the empty entry. A
            // member missing from users leaves the empty entry selected.
            if (orderLine.getTeam1() != null) {
                int idx = indexOfUser(orderLine.getTeam1());
                if (idx != -1) {
                    team1Spinner.setSelection(idx + 1);
                }
            }

            if (orderLine.getTeam2() != null) {
                int idx = indexOfUser(orderLine.getTeam2());
                if (idx != -1) {
                    team2Spinner.setSelection(idx + 1);
                }
            }

        } else {
            teamLayout.setVisibility(View.GONE);
        }

        priceTypeSpinner.setSelection(orderLine.getPricetype());
        // priceTypeIndex is read back from the spinner after the selection is applied, rather than
        // copied from the line.
        priceTypeIndex = priceTypeSpinner.getSelectedItemPosition();

        // An article without a wholesale price cannot switch price type.
        if (orderLine.getArticle().getWholesalePrice() == 0) {
            priceTypeSpinner.setEnabled(false);
        }

        priceTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            // the first callback comes from the initial selection and is ignored
            private int selectionCount = 0;                        

            @Override
            public void onItemSelected(final AdapterView<?> arg0,
                    final View arg1, final int position, final long arg3) {
                // On a real change the new type is stored before recalculating. Rewriting the
                // quantity field fires the quantity watcher, which recalculates once. The explicit
                // call then recalculates with discountChangeOnly, so the base price is refilled
                // for the new type even on open-price articles.
                if (selectionCount >= 1) {        
                	priceTypeIndex = position;    
                	try {
            			String quantityString = ApiUrls.normalizeNumber(quantityEdit.getText().toString());
            			quantity = app.parseQuantity(quantityString);
            		} catch (final Exception e) {
            			quantity = 1;
            		}
            		
            		quantityEdit.setText(ApiUrls.normalizeNumber(quantityFormat.format(quantity)));
                    recalculate(quantity, true);
                }
                selectionCount++;
            }

            @Override
            public void onNothingSelected(final AdapterView<?> arg) {
            }
        });

        priceLabel.setText(priceLabel.getText() + " ("
                + app.getCurrencyCode() + ")");

        finalLabel.setText(finalLabel.getText() + " ("
                + app.getCurrencyCode() + ")");

        totalLabel.setText(totalLabel.getText() + " ("
                + app.getCurrencyCode() + ")");

        final TextView counttxt = (TextView) findViewById(R.id.count);

        // A null or empty note leaves the field blank; the counter below shows its length out of
        // 255.
        if (orderLine.getNote() != null
                && !orderLine.getNote().isEmpty()) {
            noteEdit.setText(orderLine.getNote());
        }

        counttxt.setText("("
                + String.valueOf(noteEdit.getText()).length() + "/255)");

        noteEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // The counter stops updating above 255, and the length filter set below keeps
                // typed input within that limit.
                if (String.valueOf(noteEdit.getText()).length() <= 255) {
                    counttxt.setText("("
                            + String.valueOf(noteEdit.getText()).length() + "/255)");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        noteEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                255) });

        // Rebuilds unit values from the stored line by dividing the line discount by quantity.
        // Example: price 50, discount 30 and quantity 3 give 10 per unit, 20%, a final price of 40
        // and a total of 120. A zero price skips the percent, which then shows 0.
        double existingDiscount = (orderLine.getDiscount() / quantity);        
        double disc = 0;
    	if (orderLine.getPrice() != 0) {
    		disc = (existingDiscount / orderLine.getPrice() * 100);
    	}
        final double existingFinalPrice = orderLine.getPrice() - existingDiscount;

        // These writes happen before any watcher is attached, so they do not trigger
        // recalculation.
        percentEdit.setText(percentFormat.format(disc));        
        finalEdit.setText(normalFormat.format(existingFinalPrice));
        quantityEdit.setText(ApiUrls.normalizeNumber(quantityFormat.format(quantity)));
        totalEdit.setText(app.getAmountFormat()
                .format(existingFinalPrice * quantity));

        // Arguments are passed by position, not by parameter name. PercentWatcher writes the final
        // price into finalEdit using priceEdit as base, and FinalPriceWatcher writes into
        // finalEdit while reading percentEdit. DiscountPercentWatcher writes the total into
        // totalEdit and the percent into percentEdit, using priceEdit as base.
        final PercentWatcher percentWatcher = new PercentWatcher(finalEdit,
                quantityEdit, totalEdit, priceEdit, app);
        final FinalPriceWatcher finalPriceWatcher = new FinalPriceWatcher(finalEdit,
                quantityEdit, totalEdit, percentEdit, app, this);
        final DiscountPercentWatcher discountWatcher = new DiscountPercentWatcher(
                percentEdit, quantityEdit, totalEdit, priceEdit, app);

        
        // Each watcher's peer is the watcher on the field it writes. The discount watcher sits on
        // finalEdit and the percent watcher on percentEdit, so each removes the other while
        // writing and the two fields do not update each other in a loop. The final price watcher
        // also writes finalEdit, so it removes the discount watcher.
        discountWatcher.setPeer(percentWatcher);
        percentWatcher.setPeer(discountWatcher);
        finalPriceWatcher.setPeer(discountWatcher);

        // Open-price articles let the user type the base price, and each edit recomputes the final
        // price from the current percent. Other articles lock the base field completely.
        if(orderLine.getArticle().isOpenSellingPrice()) {
        	priceEdit.setText(normalFormat.format(orderLine.getPrice()));
        	priceEdit.setEnabled(true);
        	priceEdit.addTextChangedListener(finalPriceWatcher);
        } else {
        	priceEdit.setText(app.getAmountFormat()
                    .format(orderLine.getPrice()));
            priceEdit.setEnabled(false);
            priceEdit.setClickable(false);
            priceEdit.setLongClickable(false);
            priceEdit.setCursorVisible(false);
            priceEdit.setFocusable(false);
            priceEdit.setBackground(context.getResources().getDrawable(R.drawable.ireapedt1dis));
        }

        // Receives finalEdit as its price source, so the total is the final unit price times the
        // typed quantity.
        QuantityWatcher quantityWatcher = new QuantityWatcher(totalEdit,
                finalEdit, app, this);

        // Attached only now, after all initial values are written.
        quantityEdit.addTextChangedListener(quantityWatcher);
        percentEdit.addTextChangedListener(percentWatcher);
        finalEdit.addTextChangedListener(discountWatcher);

        // A line with a price list shows the list's name in place of the price-type spinner.
        if (orderLine.getPriceList() != null) {
            customerPriceLabel.setVisibility(View.VISIBLE);
            priceTypeSpinner.setVisibility(View.GONE);
            customerPriceLabel.setText(orderLine.getPriceList().getName());
        } else {
            priceTypeSpinner.setVisibility(View.VISIBLE);
            customerPriceLabel.setVisibility(View.GONE);
        }

        // Looked up by article and the application's transaction date. No field is written after
        // the watchers are attached, so nothing fires before this lookup.
        discountByQty = priceService.discountByQtyDao.findByArticle(orderLine
                .getArticle(), app.getTransactionDate());

        // On editable dialogs with a tier rule, the manual box reflects whether the stored line
        // type is "M", and setting it to checked fires onCheckedChanged, which unlocks the fields
        // again. Without a rule the fields are editable and the box is hidden.
        if (editable) {
            if (discountByQty != null) {
                manualCheckBox.setVisibility(View.VISIBLE);
                if (!orderLine.getDiscountLineType().equals("M")) {
                    manualCheckBox.setChecked(false);
                    
                    percentEdit.setEnabled(false);
                    percentEdit.setBackgroundResource(R.drawable.ireapedt1dis);
                    finalEdit.setEnabled(false);
                    finalEdit.setBackgroundResource(R.drawable.ireapedt1dis);
                } else {
                    manualCheckBox.setChecked(true);
                    
                    percentEdit.setEnabled(true);
                    percentEdit.setBackgroundResource(R.drawable.ireapedt1);
                    finalEdit.setEnabled(true);
                    finalEdit.setBackgroundResource(R.drawable.ireapedt1);
                }
            } else {
                manualCheckBox.setVisibility(View.GONE);
                
                percentEdit.setEnabled(true);
                percentEdit.setBackgroundResource(R.drawable.ireapedt1);
                finalEdit.setEnabled(true);
                finalEdit.setBackgroundResource(R.drawable.ireapedt1);
            }
        } else {
            manualCheckBox.setVisibility(View.GONE);
            
            percentEdit.setEnabled(false);
            percentEdit.setBackgroundResource(R.drawable.ireapedt1dis);
            finalEdit.setEnabled(false);
            finalEdit.setBackgroundResource(R.drawable.ireapedt1dis);
        }

        // The tooltip helper is created in both cases, with null lines when there is no rule, so
        // onClick can use it without a null check. The icon is shown only when a rule exists.
        if (discountByQty != null) {
            tooltipImage.setVisibility(View.VISIBLE);
            tooltipHelper = new DiscountTooltip(context, app,
                    priceService.discountByQtyLineDao.findLines(discountByQty));
        } else {
            tooltipImage.setVisibility(View.GONE);
            tooltipHelper = new DiscountTooltip(context, app, null);
        }

        // Keeps the soft keyboard hidden when the dialog opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * Called by the quantity watcher and the open-price watcher. It runs a plain recalculation
     * that keeps a typed open price.
     */
    @Override
    public void onAmountChanged(final double quantity) {        
        recalculate(quantity, false);
    }

    /**
     * Reacts to the percent field. It writes final unit price = base minus percent of base into
     * the field held as percentEdit (finalEdit in this dialog), then sets total = final times
     * quantity. Example: base 100 at 10% gives 90, and quantity 3 gives a total of 270. An empty
     * field counts as 0%.
     */
    public static class PercentWatcher implements TextWatcher {

        private EditText percentEdit;
        private EditText totalEdit;
        private EditText quantityEdit;
        private iReapApplication app;
        private DiscountPercentWatcher discountWatcher = null;
        /**
         * A whole number such as "10" parses to a Long, so the Double cast fails and the fallback
         * parse is used; "12.5" parses to a Double directly.
         */
        private DecimalFormat parseFormat = new DecimalFormat("##.##");
        private DecimalFormat outputFormat;
        private EditText basePriceEdit;

        public PercentWatcher(EditText percentEdit, EditText quantityEdit,
                EditText totalEdit, EditText basePriceEdit, iReapApplication app) {
            this.percentEdit = percentEdit;
            this.quantityEdit = quantityEdit;
            this.totalEdit = totalEdit;
            this.basePriceEdit = basePriceEdit;
            this.app = app;

            outputFormat = new DecimalFormat(app.getAmountFormat().toPattern());
            outputFormat.setGroupingUsed(false);
            outputFormat.setRoundingMode(app.getAmountFormat().getRoundingMode());
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                double discount = 0;
                if (s.toString().isEmpty()) {
                    discount = 0;
                } else {
                    try {
                        discount = (Double) parseFormat.parse(s.toString());
                    } catch (Exception e) {
                        discount = Double.parseDouble(s.toString());
                    }
                }

                // The base price text is parsed without normalization, unlike the quantity below.
                double basePrice = app.parseMoney(basePriceEdit.getText()
                        .toString());

                double finalPrice = basePrice - ((discount / 100) * basePrice);

                // Removing the peer while writing stops the discount watcher on that field from
                // recomputing the percent from the rounded price.
                percentEdit.removeTextChangedListener(discountWatcher);
                percentEdit.setText(outputFormat.format(finalPrice));
                percentEdit.addTextChangedListener(discountWatcher);

                String quantityString = ApiUrls
                        .normalizeNumber(quantityEdit.getText().toString());
                double qty = app.parseQuantity(quantityString);
                totalEdit.setText(app.getAmountFormat().format(finalPrice * qty));

            } catch (Exception e) {
                // Any parse failure is only logged, leaving the other fields as they were.
                Log.e(getClass().getName(), e.getMessage() + s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // do nothing
        }

        /**
         * Set by onCreate right after construction.
         */
        public void setPeer(DiscountPercentWatcher discountWatcher) {
            this.discountWatcher = discountWatcher;
        }
    }
    
    /**
     * Reacts to the open-price base field. It treats the typed text as the base, applies the
     * current percent, writes the result into the field held as priceEdit (finalEdit here), then
     * asks the dialog to recalculate. Example: base 200 at 15% gives 170.
     */
    public static class FinalPriceWatcher implements TextWatcher {

        private EditText priceEdit;
        private EditText totalEdit;
        private EditText percentEdit;
        private EditText quantityEdit;
        private iReapApplication app;
        private DiscountPercentWatcher percentWatcher = null;
        private DecimalFormat parseFormat = new DecimalFormat("##.##");
        private DecimalFormat outputFormat;
        private AmountListener listener;

        public FinalPriceWatcher(EditText priceEdit, EditText quantityEdit,
                EditText totalEdit, EditText percentEdit, iReapApplication app, AmountListener listener) {
            this.priceEdit = priceEdit;
            this.quantityEdit = quantityEdit;
            this.totalEdit = totalEdit;
            this.percentEdit = percentEdit;
            this.app = app;
            this.listener = listener;

            outputFormat = new DecimalFormat(app.getAmountFormat().toPattern());
            outputFormat.setGroupingUsed(false);
            outputFormat.setRoundingMode(app.getAmountFormat().getRoundingMode());
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                double finalPrice = 0;
                if (s.toString().isEmpty()) {
                    finalPrice = 0;
                } else {
                	finalPrice = app.parseMoney(s.toString());
                }

                // Commas are turned into dots before either parse attempt.
                String percentString = String.valueOf(percentEdit.getText()).replace(",", ".");
                
                double discount = 0;                
                try {
					discount = (Double) parseFormat.parse(percentString);
				} catch (Exception e) {
					discount = Double.parseDouble(percentString);
				}

                double price = finalPrice - ((discount / 100) * finalPrice);
                
                // The discount watcher on the target field is removed while writing, so it does
                // not recompute the percent.
                priceEdit.removeTextChangedListener(percentWatcher);
                priceEdit.setText(outputFormat.format(price));
                priceEdit.addTextChangedListener(percentWatcher);

                // Unlike the other watchers, this parses the quantity text without normalization;
                // if the parse throws, onAmountChanged is skipped.
                String quantityString = quantityEdit.getText().toString();
                double qty = app.parseQuantity(quantityString);
                
                // Hands control to the dialog, which reruns the tier logic and may overwrite the
                // percent and final price.
                listener.onAmountChanged(qty);

            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage() + s.toString());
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

        public void setPeer(DiscountPercentWatcher percentWatcher) {
            this.percentWatcher = percentWatcher;
        }     
       
    }

    /**
     * Reacts to the final price field. It derives the percent as (base − final) / base × 100 and
     * the line total as final × quantity. Example: base 100, final 90 and quantity 3 give 10% and
     * 270. A zero base gives 0%.
     */
    public static class DiscountPercentWatcher implements TextWatcher {

        private EditText percentEdit;
        private EditText quantityEdit;
        private EditText finalEdit;
        private EditText priceEdit;
        private iReapApplication app;
        private PercentWatcher priceWatcher = null;
        private NumberFormat percentFormat = null;

        public DiscountPercentWatcher(EditText percentEdit,
                EditText quantityEdit, EditText finalEdit, EditText priceEdit,
                iReapApplication app) {
            this.percentEdit = percentEdit;
            this.finalEdit = finalEdit;
            this.quantityEdit = quantityEdit;
            this.app = app;
            this.priceEdit = priceEdit;
            
            // Default-locale format capped at two fraction digits. A minimum of zero integer
            // digits prints a value below one without a leading zero, so 0.5 becomes ".5".
            percentFormat = NumberFormat.getInstance();
            percentFormat.setMaximumFractionDigits(2);
            percentFormat.setMinimumIntegerDigits(0);
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String normalized = ApiUrls.normalizeNumber(s.toString());
                double finalPrice = app.parseMoney(normalized);
                
                double basePrice = app.parseMoney(priceEdit.getText().toString());
                double discount = 0;
                
                if (basePrice != 0) {
                	discount = ((basePrice - finalPrice) / basePrice) * 100;
                }                                

                String quantityString = ApiUrls
                        .normalizeNumber(quantityEdit.getText().toString());
                double qty = app.parseQuantity(quantityString);

                // The field held as finalEdit is the dialog's totalEdit, so this line writes the
                // line total.
                finalEdit.setText(app.getAmountFormat().format(
                        finalPrice * qty));
                
                // The percent watcher is removed while writing, so the new percent does not
                // recompute the final price.
                percentEdit.removeTextChangedListener(priceWatcher);
                percentEdit.setText(percentFormat.format(discount));                
                percentEdit.addTextChangedListener(priceWatcher);

            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage() + s.toString());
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

        public void setPeer(PercentWatcher priceWatcher) {
            this.priceWatcher = priceWatcher;
        }

    }

    /**
     * Reacts to the quantity field. It sets total = final unit price × new quantity, reading the
     * price from the field held as quantityEdit, which is finalEdit in this dialog, and then
     * notifies the dialog.
     */
    public static class QuantityWatcher implements TextWatcher {

        private EditText totalEdit;
        private EditText quantityEdit;
        private iReapApplication app;
        private AmountListener listener;

        public QuantityWatcher(EditText totalEdit, EditText quantityEdit,                
                iReapApplication app, AmountListener listener) {
            this.totalEdit = totalEdit;
            this.app = app;
            this.quantityEdit = quantityEdit;
            this.listener = listener;            
        }

        @Override
        public void afterTextChanged(Editable s) {
            double qty = 0;
            try {
                String normalized = ApiUrls.normalizeNumber(s.toString());
                qty = app.parseQuantity(normalized);

                String priceString = ApiUrls.normalizeNumber(quantityEdit.getText()
                        .toString());
                double finalPrice = app.parseMoney(priceString);
                totalEdit.setText(app.getAmountFormat().format(finalPrice * qty));
            } catch (Exception e) {
                Log.e(getClass().getName(), e.getMessage() + s.toString());
            }
            // Runs outside the try, so the dialog recalculates even after a failed parse. If the
            // quantity itself could not be parsed, tiers are recalculated for a quantity of 0.
            listener.onAmountChanged(qty);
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
