/*
 * Dialog for editing one sale line's quantity, an optional purchase price and a note of up to 255
 * characters. The constructor fills the views from its arguments and makes this dialog the click
 * listener for save, cancel, plus and minus, which onClick then handles. Save parses the quantity
 * and checks it against the "quantityDecimalPoint" preference. It then reports the stored position
 * to the SaleListener, through onDiscountedSale with the parsed cost when the purchase panel is
 * shown and through onSale otherwise, and dismisses the dialog. Plus and minus step the quantity
 * text by one.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;

import java.text.DecimalFormat;

public class QuantityDialog extends Dialog implements android.view.View.OnClickListener {
	
	private EditText qtyInput, noteInput, purchasePriceInput;
	private Context context;
	private iReapApplication app;
	/**
	 * Holds the last parsed quantity; each save, plus or minus click overwrites it.
	 */
	private double quantity;
	private String note;
	private SaleListener callback;
	/**
	 * Index handed back to the callback with the result.
	 */
	private int position;
	private TextView currencyText;
	private boolean showPurchasePrice;
	private DecimalFormat qtyFormat;
	
	public QuantityDialog(Context ctx, iReapApplication app, int index, String title,
			double qty, boolean showPurchasePrice, double purchasePrice, String note, SaleListener callback) {
		super(ctx);
		this.app = app;
		this.position = index;
		this.quantity = qty;
		this.showPurchasePrice = showPurchasePrice;
		this.note = note;
		this.context = ctx;
		this.callback = callback;
	    setContentView(R.layout.qtydialog);
	    setTitle(title);	    
	    qtyInput = (EditText)findViewById(R.id.quantity);	    
	    noteInput = (EditText)findViewById(R.id.qtydialog_note);
	    purchasePriceInput = (EditText)findViewById(R.id.qtydialog_purchase_price);
	    currencyText = (TextView)findViewById(R.id.qtydialog_text_purchase_currency);
	    LinearLayout panelPurchase = (LinearLayout)findViewById(R.id.qtydialog_purchase_layout);
	    currencyText.setText("("+this.app.getCurrencyCode()+")");
	    // The price format copies the app amount pattern and rounding mode but turns grouping off,
	    // so 1234.5 is shown in the price field without thousands separators.
	    this.qtyFormat = new DecimalFormat(this.app.getAmountFormat().toPattern());
		this.qtyFormat.setGroupingUsed(false);
		this.qtyFormat.setRoundingMode(this.app.getAmountFormat().getRoundingMode());
		purchasePriceInput.setText(qtyFormat.format(purchasePrice));
	    if (this.showPurchasePrice){
	    	panelPurchase.setVisibility(LinearLayout.VISIBLE);
	    }
	    else{
	    	panelPurchase.setVisibility(LinearLayout.GONE);
	    }
	    noteInput.setText(note);
	    final TextView textcount = (TextView) findViewById(R.id.count);
	    // The counter starts from the length of the initial note.
	    textcount.setText("("+ String.valueOf(noteInput.getText()).length() +"/255)");
		noteInput.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	// LengthFilter already caps the note at 255, so this guard only keeps the label
		    	// from showing more than 255.
		    	if (String.valueOf(noteInput.getText()).length() <= 255) { 
		    		textcount.setText("("+ String.valueOf(noteInput.getText()).length() +"/255)");
		    	}     
		    }
		});
		noteInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(255)});
	    ((Button)findViewById(R.id.button_save)).setOnClickListener(this);
	    ((Button)findViewById(R.id.button_cancel)).setOnClickListener(this);
	    
	    
	    Button btnplus = (Button)findViewById(R.id.btnplus);
	    Button btnmin = (Button)findViewById(R.id.btnmin);
	    btnplus.setOnClickListener(this);
	    btnmin.setOnClickListener(this);
	    
	    // The quantity uses the app quantity format, not qtyFormat, which is used only for the
	    // price.
	    qtyInput.setText(app.getQuantityFormat().format(qty));
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}


	@Override
	public void onClick(View item) {
		switch(item.getId()){
		case R.id.button_cancel:
			dismiss();
			break;
		
		case R.id.button_save:
			try{
				String qty = qtyInput.getText().toString();
				// Any exception from normalizing or parsing shows the format error. The break
				// skips dismiss, so the dialog stays open for correction.
				qty = ApiUrls.normalizeNumber(qty);
				quantity = app.parseQuantity(qty);
				// Only exactly zero is rejected here; negative values pass this check.
				if(quantity == 0){
					Toast.makeText(context, R.string.error_zero_quantity, Toast.LENGTH_LONG).show();
					break;
				}
			}catch(Exception ex){
				Toast.makeText(context, R.string.error_qtyformat, Toast.LENGTH_SHORT).show();
				break;
			}
			
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(app);
			// The setting is stored as a string; the default "0" means whole quantities only.
			int decimal_setting = Integer.parseInt(preference.getString("quantityDecimalPoint", "0"));
			if(decimal_setting == 0){
				// With setting 0, the raw input text is searched for '.', not the parsed value.
				if(String.valueOf(qtyInput.getText()).contains(".")){
					Toast.makeText(context, R.string.error_quantity_setting, Toast.LENGTH_LONG).show();
					break;
				}
			}else if(decimal_setting == 1){
				// Counts the digits after the last '.' in Double.toString of the parsed value:
				// 2.75 gives "75", which is rejected at 1 decimal and accepted at 2, and a whole
				// 3.0 gives "0". Settings other than 0 to 2 skip the check.
				if(String.valueOf(quantity).substring(String.valueOf(quantity).lastIndexOf(".")+1).length()>1){
					Toast.makeText(context, R.string.error_quantity_setting, Toast.LENGTH_LONG).show();
					break;
				}
			}else if(decimal_setting == 2){
				if(String.valueOf(quantity).substring(String.valueOf(quantity).lastIndexOf(".")+1).length()>2){
					Toast.makeText(context, R.string.error_quantity_setting, Toast.LENGTH_LONG).show();
					break;
				}
			}

			if(this.showPurchasePrice){
				String purchasePrice;
				double cost;
				try{
					purchasePrice = purchasePriceInput.getText().toString();	
					purchasePrice = ApiUrls.normalizeNumber(purchasePrice);
					cost = app.parseMoney(purchasePrice);
				}catch(Exception ex){
					Toast.makeText(context, R.string.error_costformat, Toast.LENGTH_SHORT).show();
					break;
				}				
				// A cost that fails to parse keeps the dialog open; otherwise position, quantity,
				// cost and note go to the callback.
				this.callback.onDiscountedSale(this.position, this.quantity, cost,noteInput.getText().toString());
			}else{
				this.callback.onSale(this.position, this.quantity, noteInput.getText().toString());
			}
			dismiss();
			break;
			
		case R.id.btnplus:
			try{
				String value=qtyInput.getText().toString();
				value = ApiUrls.normalizeNumber(value);
				quantity = app.parseQuantity(value);
			}
			catch(Exception ex){
				// Text that cannot be parsed is reset to 1 instead of being incremented.
				quantity = 1;
				qtyInput.setText(app.getQuantityFormat().format(quantity));
				break;
			}
			quantity++;			
			qtyInput.setText(app.getQuantityFormat().format(quantity));
			break;
				
		case R.id.btnmin:
			try{
				String value=qtyInput.getText().toString();
				value = ApiUrls.normalizeNumber(value);
				quantity = app.parseQuantity(value);				
				// Nothing changes when the result would be zero or less, so 1 stays 1 and 0.5
				// stays 0.5; the field is not rewritten.
				if(quantity-1<=0){
					break;
				}
			}
			catch(Exception ex){
				quantity = 1;
				qtyInput.setText(app.getQuantityFormat().format(quantity));
				break;
			}
			quantity=quantity-1;
			qtyInput.setText(app.getQuantityFormat().format(quantity));
			break;
		}
	}
}
