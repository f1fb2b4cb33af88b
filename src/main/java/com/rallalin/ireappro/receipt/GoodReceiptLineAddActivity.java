/*
 * Builds one line of a goods receipt from an article the user picks by typing its code, scanning a
 * barcode or choosing from a list dialog. Each of these paths looks the article up, rejects
 * unknown, deleted or non-stock articles, and fills the form with description, price, a quantity
 * of one and the unit. saveLine looks the code up again, reads quantity and (outside standard
 * costing) cost, and adds the line to the receipt held by the application, or adds to an existing
 * line with the same article and cost. It then returns to GoodReceiptAddActivity. The activity
 * forwards activity results to the fragment so scan results reach it.
 */
package com.rallalin.ireappro.receipt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rallalin.ireappro.ArticleListDialog;
import com.rallalin.ireappro.CustomScannerActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;
import com.rallalin.ireappro.model.GoodReceipt;

import java.text.DecimalFormat;

import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.ArticleSelectionListener;
import app.ui.DialogHelper;
import app.ui.SalesFilter;

/**
 * Hosts GoodReceiptLineAddFragment under the tag "GR_LINE". Both onActivityResult and the
 * fragment's registration depend on that tag.
 */
public class GoodReceiptLineAddActivity extends Activity {
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The scanner is started with getActivity(), so its result arrives here first. Looking the
		// fragment up by the same tag used in onCreate is what hands the barcode to the fragment.
		Fragment grFragment = getFragmentManager().findFragmentByTag("GR_LINE");
		grFragment.onActivityResult(requestCode, resultCode, intent);

	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (iReapApplication) getApplication();
		setContentView(R.layout.activity_gr_line_add);
		// On recreation the fragment manager restores the existing fragment. Adding it only on a
		// fresh start keeps a second form from being stacked in the container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
			.add(R.id.container, new GoodReceiptLineAddFragment(),"GR_LINE")
			.commit();
		}
	}
	
	private iReapApplication application;
	
	/**
	 * Only logs the id and defers to the default handling. The accept item itself is acted on by
	 * the fragment's handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Log.v(this.getClass().getName(), "option menu id: " + id);
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gr_line_add, menu);
		return true;
	}

	/**
	 * Holds the form state and the lookup logic. The view fields are bound in onCreateView, and
	 * every listener and saveLine read them afterwards.
	 */
	public static class GoodReceiptLineAddFragment extends Fragment implements ArticleSelectionListener {
		
		/**
		 * Set in onCreateView from the costing method. When it is true the cost field and its
		 * label stay null, because the standard layout has no cost input.
		 */
		boolean isStandardCosting = true;
		EditText itemCodeInput;
		EditText descriptionInput;
		EditText priceInput;
		EditText costInput;
		EditText quantityInput;
		EditText noteInput;
		TextView priceCurrencyLabel;
		TextView costCurrencyLabel;
		TextView uomLabel;
		DecimalFormat priceFormat;
		AppDatabase dataProvider;
		iReapApplication application;

		@Override
		public boolean onOptionsItemSelected (MenuItem item) {
			int id = item.getItemId();
			// The accept action runs the same saveLine as the Save button, so both paths apply the
			// same checks.
			switch (id) {
			case R.id.action_gr_line_add_accept:
				saveLine();
				break;
			}
			return super.onOptionsItemSelected(item);
		}
		
		/**
		 * ZXing's parseActivityResult returns null for request codes that aren't its own.
		 * getContents is null when the scan was cancelled, so in both cases the form is left
		 * untouched.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent intent) {
			// handle scan result
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			// check we have a valid result
			if (scanResult != null) {
				// get the extras that are returned from the intent
				String codeContents = scanResult.getContents();
				scanResult.getFormatName();
				// Same validation chain as a typed code. A missing, deleted or non-stock article
				// clears the code and the unit and shows an error on the field; a valid one fills
				// description, price, quantity 1 and the bracketed unit.
				if (codeContents != null) {
					itemCodeInput.setText(codeContents);
					Article article = dataProvider.articleDao.findByItemCode(codeContents);
					if (article == null) {
						Log.v(getClass().getName(),"Barcode " + codeContents + " not found");
						String errorMsg = getString(R.string.error_article_notfound);
						itemCodeInput.setError(errorMsg);
						itemCodeInput.setText("");
						uomLabel.setText("");
						itemCodeInput.requestFocus();
					} else if (article.isDeleted()) {
						Log.v(getClass().getName(),"Barcode " + codeContents + " deleted");
						String errorMsg = getString(R.string.error_article_deleted);
						itemCodeInput.setError(errorMsg);
						itemCodeInput.setText("");
						uomLabel.setText("");
						itemCodeInput.requestFocus();
					} else if (article.isNonStock()) {
						Log.v(getClass().getName(),"Non stock product");
						String errorMsg = getString(R.string.error_nonstock_invtrx);
						itemCodeInput.setError(errorMsg);
						itemCodeInput.setText("");
						uomLabel.setText("");
						itemCodeInput.requestFocus();
					} else {
						itemCodeInput.setError(null);
						descriptionInput.setText(article.getDescription());
						priceInput.setText(application.getAmountFormat().format(article.getEffectivePrice()));
						quantityInput.setText("1");
						if (article.getUom()!=null && !article.getUom().isEmpty()) {
							uomLabel.setText("("+article.getUom()+")");
						} else {
							uomLabel.setText("");
						}
						itemCodeInput.requestFocus();
					}
				}
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			
			// The database, application and amount format are fetched before inflating, since
			// every listener below uses them.
			dataProvider = AppDatabase.getInstance(getActivity());
			application = (iReapApplication) getActivity().getApplication();
			priceFormat = application.getAmountFormat();
			
			View rootView;
			// The costing method chooses the layout. "Standard" uses the layout without a cost
			// field; any other value inflates the layout with cost and binds its field and
			// currency label.
			String salesType = SalesFilter.getInstance().getCostingMethod();
			if ("Standard".equals(salesType)) {
				isStandardCosting = true;
				rootView = inflater.inflate(R.layout.fragment_gr_line_add, container, false);
			} else {				
				isStandardCosting = false;
				rootView = inflater.inflate(R.layout.fragment_gr_line_add_wcost, container, false);
				costInput =	(EditText) rootView.findViewById(R.id.form_edit_grline_cost);
				costCurrencyLabel = (TextView) rootView.findViewById(R.id.form_edit_grline_text_cost_currency);
				costCurrencyLabel.setText(" (" + application.getCurrencyCode() + ")");
			}

			// Lets this fragment receive the accept menu item handled in onOptionsItemSelected.
			setHasOptionsMenu(true);
			
			itemCodeInput = (EditText) rootView.findViewById(R.id.form_edit_grline_itemcode);
			descriptionInput = (EditText) rootView.findViewById(R.id.form_edit_grline_description);
			priceInput = (EditText) rootView.findViewById(R.id.form_edit_grline_price);
			quantityInput = (EditText) rootView.findViewById(R.id.form_edit_grline_quantity);
			noteInput = (EditText) rootView.findViewById(R.id.form_edit_grline_note);
			priceCurrencyLabel = (TextView) rootView.findViewById(R.id.form_edit_grline_text_price_currency);
			priceCurrencyLabel.setText(" (" + application.getCurrencyCode() + ")");
			uomLabel = (TextView) rootView.findViewById(R.id.form_edit_grline_text_uom);
			uomLabel.setText("");
			
			// Scan barcode button
			Button buttonScan = (Button) rootView.findViewById(R.id.button_grline_scan);
			// The scan result comes back through the activity's onActivityResult, which passes it
			// on to this fragment's onActivityResult.
			buttonScan.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					IntentIntegrator integrator = new IntentIntegrator(getActivity());
					integrator.setOrientationLocked(false);
					integrator.setCaptureActivity(CustomScannerActivity.class);
					integrator.initiateScan();
				}
			});

			// View Article List button
			Button buttonListArticles = (Button) rootView.findViewById(R.id.button_grline_choose);
			buttonListArticles.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Passes this fragment as the listener, so a chosen entry arrives in
					// onArticleSelected.
					new ArticleListDialog(getActivity(), application, false, true, GoodReceiptLineAddFragment.this).show();
				}
			});

			
			// Save button, adds the line to the good receipt
			Button buttonSave = (Button) rootView.findViewById(R.id.button_grline_save);
			buttonSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveLine();
				}
			});
			
			itemCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Looks the code up when the keyboard's Done key is pressed. Returning false
					// below leaves the action to the default handling as well.
					if (actionId==EditorInfo.IME_ACTION_DONE){
						String inputCode = v.getText().toString();
						Article article = dataProvider.articleDao.findByItemCode(inputCode);
						if (article == null) {
							String errorMsg = getString(R.string.error_article_notfound);
							itemCodeInput.setError(errorMsg);
							itemCodeInput.setText("");
							uomLabel.setText("");
							itemCodeInput.requestFocus();
						} else if (article.isDeleted()) {
							String errorMsg = getString(R.string.error_article_deleted);
							itemCodeInput.setError(errorMsg);
							itemCodeInput.setText("");
							uomLabel.setText("");
							itemCodeInput.requestFocus();
						} else if (article.isNonStock()) {
							String errorMsg = getString(R.string.error_nonstock_invtrx);
							itemCodeInput.setError(errorMsg);
							itemCodeInput.setText("");
							uomLabel.setText("");
							itemCodeInput.requestFocus();
						} else {
							itemCodeInput.setError(null);
							descriptionInput.setText(article.getDescription());
							priceInput.setText(priceFormat.format(article.getEffectivePrice()));
							quantityInput.setText("1");
							if (article.getUom()!=null && !article.getUom().isEmpty()) {
								uomLabel.setText("("+article.getUom()+")");
							} else {
								uomLabel.setText("");
							}
							itemCodeInput.requestFocus();
						}
					}
					return false;
				}
			});

			// Set focus listener to product code input to look up the article when leaving the field
			itemCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						String inputCode = ((EditText) v).getText().toString();
						Article article = dataProvider.articleDao.findByItemCode(inputCode);
						if (article == null) {
							String errorMsg = getString(R.string.error_article_notfound);
							itemCodeInput.setError(errorMsg);
							itemCodeInput.setText("");
							uomLabel.setText("");
						} else if (article.isDeleted()) {
							String errorMsg = getString(R.string.error_article_deleted);
							itemCodeInput.setError(errorMsg);
							itemCodeInput.setText("");
							uomLabel.setText("");
						} else if (article.isNonStock()) {
							String errorMsg = getString(R.string.error_nonstock_invtrx);
							itemCodeInput.setError(errorMsg);
							itemCodeInput.setText("");
							uomLabel.setText("");
						} else {
							itemCodeInput.setError(null);
							descriptionInput.setText(article.getDescription());
							priceInput.setText(priceFormat.format(article.getEffectivePrice()));
							quantityInput.setText("1");
							if (article.getUom()!=null && !article.getUom().isEmpty()) {
								uomLabel.setText("("+article.getUom()+")");
							} else {
								uomLabel.setText("");
							}
	
							if (!isStandardCosting && costInput != null) {
								costInput.requestFocus();
							} else {
								quantityInput.requestFocus();
							}
						}
				}}
			}); // end focus change listener


			
			// Starts with the cursor in the code field, since every other field is filled from the
			// article found there.
			itemCodeInput.requestFocus();
			return rootView;

		} // end on create view

		/**
		 * Reads the code from the field again instead of trusting an earlier lookup, so text
		 * edited after validation is checked once more. The three failure cases show a dialog
		 * whose OK button clears the code and unit and refocuses the field, and nothing is added.
		 */
		private void saveLine() {
			// The receipt lives on the application object, so the line added here is visible after
			// returning to GoodReceiptAddActivity.
			GoodReceipt gr = ((iReapApplication)getActivity().getApplication()).getGoodReceipt();
			final AppDatabase dataProvider = AppDatabase.getInstance(getActivity());
			Article article = dataProvider.articleDao.findByItemCode(itemCodeInput.getText().toString());
			if (article == null) {
				String errorMsg = getString(R.string.error_article_notfound);
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
				errorBuilder.setTitle(itemCodeInput.getText().toString());
				errorBuilder.setMessage(errorMsg);
				errorBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						itemCodeInput.setText("");
						uomLabel.setText("");
						itemCodeInput.requestFocus();								
					}
				});
				errorBuilder.create().show();												
			} else if (article.isDeleted()) {
				String errorMsg = getString(R.string.error_article_deleted);
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(getActivity());
				errorBuilder.setTitle(itemCodeInput.getText().toString());
				errorBuilder.setMessage(errorMsg);
				errorBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						itemCodeInput.setText("");
						uomLabel.setText("");
						itemCodeInput.requestFocus();								
					}
				});
				errorBuilder.create().show();		
			} else if (article.isNonStock()) {
				String errorMsg = getString(R.string.error_nonstock_invtrx);
				AppUtils.showMessageWithButton(getActivity(), errorMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						itemCodeInput.setText("");
						uomLabel.setText("");
						itemCodeInput.requestFocus();								
					}
				});
			} else {
				
				// A quantity that doesn't parse is reported with the zero-quantity message and
				// aborts the save. Only an exact zero is rejected below.
				double quantity;
				try {
					quantity = Double.parseDouble(quantityInput.getText().toString());
				} catch (NumberFormatException ex) {
					Log.e(getClass().getName(), "error parsing quantity: " + quantityInput.getText().toString());
					DialogHelper.showError(this.getResources().getString(R.string.error_zero_quantity),getActivity());
					return;
				}
				// The saved price comes from the article, not from the price field on the form.
				// Cost defaults to the article's cost unless it is overridden below.
				double price = article.getEffectivePrice();
				double cost = article.getCost();
				if (quantity == 0) {
					DialogHelper.showError(this.getResources().getString(R.string.error_zero_quantity),getActivity());
					return;
				}
				// The costing method is read again here rather than taken from isStandardCosting.
				// A cost that fails to parse shows a toast and cancels the save.
				if (!"Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
					if (costInput != null) {
						try {
						cost = Double.parseDouble(costInput.getText().toString());
						} catch (NumberFormatException ex) {
							Log.e(getClass().getName(), "error parsing cost: " + costInput.getText().toString());
							Toast.makeText(getActivity(), R.string.error_invalid_purchaseprice, Toast.LENGTH_SHORT).show();	
							return;
						}
					}
				}
				
				// check if duplicate line item exists, then increase quantity
				int index = gr.getIndexWithArticleAndCost(article, cost);
				if (index == -1) {
					gr.addLine(article, quantity, price, cost, noteInput.getText().toString());
				} else {
					GoodReceipt.Line line = gr.getLines().get(index);
					line.setQuantity(line.getQuantity() + quantity);
					// Changing a line's quantity directly does not update the receipt's totals, so
					// recalculate is called after the merge.
					gr.recalculate();
				}
				Intent intent = new Intent(getActivity(), GoodReceiptAddActivity.class);
				// With CLEAR_TOP, an existing GoodReceiptAddActivity in the back stack is brought
				// forward and the activities above it, including this one, are finished.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}

		@Override
		public void onArticleSelected(Article article) {
			if (article.isNonStock()) {
				AppUtils.showMessage(getActivity(), 
						getString(R.string.error_nonstock_invtrx));
			} else {
				itemCodeInput.setError(null);
				itemCodeInput.setText(article.getItemCode());
				descriptionInput.setText(article.getDescription());
				priceInput.setText(priceFormat.format(article.getEffectivePrice()));
				if (article.getUom()!=null && !article.getUom().isEmpty()) {
					uomLabel.setText("("+article.getUom()+")");
				} else {
					uomLabel.setText("");
				}
				quantityInput.setText("1");
				
				// Set focus to cost input for non-standard costing
				if (!isStandardCosting && costInput != null) {
					costInput.requestFocus();
				} else {
					quantityInput.requestFocus();
				}
			}
		}

		@Override
		public void onPartnerSelected(ArticlePartner partner) {
			
		}
	}
}
