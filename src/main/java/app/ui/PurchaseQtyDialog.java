/*
 * Collects the quantity, purchase price and note for one article being purchased and reports them
 * through QuantityListener.onSave when they parse. Plus and minus buttons step the quantity, and a
 * shortcut fills in the last purchase price. The selling price is shown but not returned. The
 * parsed quantity is kept in a field that each button handler overwrites from the text field
 * before using it.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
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
import com.rallalin.ireappro.model.Article;

public class PurchaseQtyDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Receives the article, quantity, purchase price and the note text, which arrives in the
	 * batch_num parameter.
	 */
	public interface QuantityListener {
		public void onSave(Article s, double qty, double price, String batch_num);
	}

	private QuantityListener listener;
	private EditText quantityInput;
	private EditText purchasePriceInput;
	private TextView purchaseCurrencyLabel;
	private EditText noteInput;
	private EditText sellingPriceInput;
	private TextView sellingCurrencyLabel;
	private TextView lastPurchasePriceView;
	private double lastPurchasePrice = 0;
	private AppDatabase accessManager;
	private Context context;
	private iReapApplication app;
	private double quantity;
	private Article article;
	
	public PurchaseQtyDialog(Context context, iReapApplication app, Article article, double quantity, QuantityListener listener, double lastPurchasePrice) {
		super(context);
		this.app = app;
		this.context = context;
		this.listener = listener;
		this.quantity = quantity;
		this.article = article;
		this.lastPurchasePrice = lastPurchasePrice;
		accessManager = AppDatabase.getInstance(context);
		
		setContentView(R.layout.purchaseqtydialog);
		setTitle(article.getDescription());
		
		quantityInput = (EditText)findViewById(R.id.quantity);
		noteInput = (EditText) findViewById(R.id.qtydialog_note);

		purchasePriceInput = (EditText)findViewById(R.id.qtydialog_purchase_price);
		purchaseCurrencyLabel = (TextView)findViewById(R.id.qtydialog_text_purchase_currency);
		
		LinearLayout purchasePrice = (LinearLayout)findViewById(R.id.qtydialog_purchase_layout);
		
        sellingPriceInput = (EditText)findViewById(R.id.selling_price);
        sellingCurrencyLabel = (TextView) findViewById(R.id.sellingprice_currency);
		
		lastPurchasePriceView = (TextView)findViewById(R.id.last_purchase_price);
		
		purchaseCurrencyLabel.setText("(" + app.getCurrencyCode() + ")");
		sellingCurrencyLabel.setText("(" + app.getCurrencyCode() + ")");
		// Prefilled with the article's effective price in the app's amount format.
		sellingPriceInput.setText(app.getAmountFormat().format(article.getEffectivePrice()));

		//set default values to the fields
		purchasePriceInput.setText("");
		noteInput.setText("");

		final TextView countView = (TextView) findViewById(R.id.count);
		// Starts as (0/255) because the note was just cleared.
		countView.setText("(" + String.valueOf(noteInput.getText()).length() + "/" + 255 + ")");      

		noteInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The counter only updates up to 255 characters; the length filter below keeps the
				// note from growing past that.
				if (String.valueOf(noteInput.getText()).length() <= 255) {

					countView.setText("(" + String.valueOf(noteInput.getText()).length() + "/" + 255 + ")");

				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
		});

		noteInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
		
		Button save_button = (Button)findViewById(R.id.button_save);
		Button cancel_button = (Button)findViewById(R.id.button_cancel);
		
		save_button.setOnClickListener(this);
		cancel_button.setOnClickListener(this);
	
		Button btnplus = (Button)findViewById(R.id.btnplus);
		Button btnmin = (Button)findViewById(R.id.btnmin);
		
		btnplus.setOnClickListener(this);
		btnmin.setOnClickListener(this);
		
		lastPurchasePriceView.setOnClickListener(this);
		
		// The last purchase price shortcut is shown only to users holding action permission 801
		// for this device's store.
		if (accessManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)){
		
			lastPurchasePriceView.setVisibility(View.VISIBLE);
		}else{
	
			lastPurchasePriceView.setVisibility(View.GONE);
		}
		
		quantityInput.setText(app.getQuantityFormat().format(quantity));
		
		// Keeps the soft keyboard hidden when the dialog opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);   
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_save:
			try {
				// Input is normalized before parsing; a parse failure shows a format error and a
				// zero shows its own error, both leaving the dialog open.
				String sqty = ApiUrls.normalizeNumber(quantityInput.getText().toString());
				quantity = app.parseQuantity(sqty);
				if (quantity==0){
					Toast.makeText(context, R.string.error_zero_quantity, Toast.LENGTH_LONG).show();
					return;
				}
			} catch(Exception e) {
				Toast.makeText(context, R.string.error_qtyformat, Toast.LENGTH_SHORT).show();
				return;
			}
			
			double purchasePrice;
			
			
			try {
				
				// Any failure to parse the price shows a cost-format error and moves focus to the
				// price field.
				String sprice = ApiUrls.normalizeNumber(purchasePriceInput.getText().toString());
				
				purchasePrice = app.parseMoney(sprice);
			} catch(Exception e) {
				Toast.makeText(context, R.string.error_costformat, Toast.LENGTH_SHORT).show();
				purchasePriceInput.requestFocus();
				return;
			}
			
			//disregards selling price
			
			listener.onSave(article, quantity, purchasePrice, noteInput.getText().toString());
			// Closes only after the listener has taken the values.
			dismiss();
			break;
			
		// Cancel closes without calling the listener.
		case R.id.button_cancel:
			dismiss();
			break;
		case R.id.btnplus:
			
			// Unparseable text resets the field to 1 rather than adding to it; otherwise the
			// quantity goes up by one, e.g. 2.5 becomes 3.5.
			try {
				String sqty = ApiUrls.normalizeNumber(quantityInput.getText().toString());
				quantity = app.parseQuantity(sqty);
			
			} catch(Exception e) {
				quantity = 1;
				quantityInput.setText(app.getQuantityFormat().format(quantity));
				break;
			}
			
			quantity = quantity+1;
			
			quantityInput.setText(app.getQuantityFormat().format(quantity));
			break;
		case R.id.btnmin:
			try {
				String sqty = ApiUrls.normalizeNumber(quantityInput.getText().toString());
				quantity = app.parseQuantity(sqty);
				// A step that would reach zero or below is skipped and the field is left as typed,
				// e.g. 1 or 0.5 stays; unparseable text resets to 1.
				if(quantity-1<=0)
					break;
					
			} catch(Exception e) {
				quantity = 1;
				quantityInput.setText(app.getQuantityFormat().format(quantity));
				break;
			}
			
			quantity = quantity-1;
			quantityInput.setText(app.getQuantityFormat().format(quantity));
			break;
		case R.id.last_purchase_price:
		    
			// Copied as the plain double text, e.g. 12.5 becomes "12.5", not through the amount
			// format.
			purchasePriceInput.setText(String.valueOf(lastPurchasePrice));
			break;
		}
	}
}
