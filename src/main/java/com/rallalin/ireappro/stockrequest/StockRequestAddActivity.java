/*
 * Builds a stock request, a list of articles with quantities, on top of the StockRequest object
 * kept on the application. The activity hosts one fragment that reads and changes that shared
 * object in place. Lines come from an article list dialog, a barcode typed into a field, or a
 * camera scan whose result the activity passes to the fragment. Tapping a line opens a quantity
 * dialog that calls back into onSale. Saving inserts the request through the database DAO, puts a
 * fresh request on the application, starts the sync service and returns to the stock request list.
 */
package com.rallalin.ireappro.stockrequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rallalin.ireappro.CustomScannerActivity;
import com.rallalin.ireappro.ArticleListDialog;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;
import com.rallalin.ireappro.model.StockRequest;
import com.rallalin.ireappro.sync.SynchronizationService;

import adapter.StockRequestLinesAdapter;

import app.ui.AppDatabase;
import app.ui.ArticleSelectionListener;
import app.ui.QuantityDialog;
import app.ui.SaleListener;

import java.text.SimpleDateFormat;

/**
 * Hosts the editing fragment, passes scanner results to it, and asks for confirmation before
 * leaving while the request still has lines.
 */
public class StockRequestAddActivity extends Activity {
	private iReapApplication				app;
	/**
	 * The same tag is used when the fragment is added in onCreate and when it is looked up in
	 * onActivityResult, so the two must stay equal or scan results are dropped.
	 */
	private String fragmentTag = "ChildFragment";



	/**
	 * Does all the editing: it is the SaleListener for quantity dialogs and the
	 * ArticleSelectionListener for article list dialogs, so both kinds of dialog report back here.
	 */
	public static class StockRequestAddFragment extends Fragment implements SaleListener, ArticleSelectionListener {
		private iReapApplication				app = null;
		private AppDatabase				dataHelper = null;
		/**
		 * Same object the application holds, so every change made here is already the
		 * application's pending request with no copy to write back.
		 */
		private StockRequest 					request;

		private TextView						totalView, dateView, docNoView, emptyView;
		private ListView 						linesList;
		/**
		 * Stays null while the request has no lines, so each adding path checks it and creates the
		 * adapter the first time a line appears.
		 */
		private StockRequestLinesAdapter 	adapter;

		private SimpleDateFormat		dateFormat  = new SimpleDateFormat("yyyy-MM-dd");

		/**
		 * Milliseconds of SystemClock.elapsedRealtime at the last accepted save, used by save() to
		 * ignore a second tap within 2000 ms.
		 */
		private long lastSaveTime = 0;
		/**
		 * Wall-clock time of the last accepted row tap, compared against a 1000 ms window in the
		 * item click listener.
		 */
		private long lastItemClickTime;

		// barcode input views
		private EditText barcodeField;
		private ImageView barcodeImage, clearImage, tickImage;
		private LinearLayout barcodeLayout;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
			View saleView = inflater.inflate(R.layout.fragment_sr_add, rootView, false);
			setHasOptionsMenu(true);

			dateView = (TextView) saleView.findViewById(R.id.form_sr_add_date);
			docNoView = (TextView) saleView.findViewById(R.id.form_sr_add_no);
			totalView = (TextView) saleView.findViewById(R.id.form_sr_add_total);

			barcodeField = (EditText) saleView.findViewById(R.id.field_barcode);
			barcodeLayout = (LinearLayout) saleView.findViewById(R.id.barcode_layout);
			barcodeImage = (ImageView) saleView.findViewById(R.id.image_barcode);
			clearImage = (ImageView) saleView.findViewById(R.id.image_clear);
			tickImage = (ImageView) saleView.findViewById(R.id.image_tick);

			app = (iReapApplication) getActivity().getApplication();
			dataHelper = AppDatabase.getInstance(getActivity());
			// If the application has no request, the view is returned before any list or button
			// listener is attached, so the screen shows but does nothing.
			request = app.getStockRequest();
			if (request == null) {
				Log.e(getClass().getName(), "Undefined stock request object stored in application");
				return saleView;
			}

			dateView.setText(dateFormat.format(request.getDocDate()));
			docNoView.setText(request.getDocNum());
			totalView.setText(app.getAmountFormat().format(request.getTotalQuantity()));

			linesList = (ListView) saleView.findViewById(R.id.sr_lines_list);
			// Rows are made non-focusable so a tap reaches the list's item click listener rather
			// than a child view.
			linesList.setItemsCanFocus(false);
			linesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			linesList.setEmptyView(emptyView);
			linesList.setLongClickable(true);
			linesList.setOnItemClickListener(
					new AdapterView.OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> parent, View v, int position,
												long id)
						{
							Long ctTime = System.currentTimeMillis();
							// Taps that come too soon are dropped: with an accepted tap at 5000
							// ms, one at 5600 ms is only logged, while one at 6100 ms opens a
							// dialog.
							if ((ctTime - lastItemClickTime) > 1000) {
								lastItemClickTime = ctTime;

								// Guards against a position from a list that no longer matches the
								// request's lines.
								if(request!=null && position<request.getLines().size()) {
									final StockRequest.Line line = request.getLines().get(position);
									// This fragment is passed as the listener, and onSale below
									// receives a position and writes the new quantity and note
									// into the line at that position.
									QuantityDialog dialog = new QuantityDialog(
											getActivity(),
											app,
											position,
											line.getArticle().getDescription(),
											line.getQuantity(),
											false,
											0.0,
											line.getNote(),
											StockRequestAddFragment.this);
									dialog.show();
								}
							}else{
								Log.i(getClass().getName(),"Too fast!");
							}
						}
					});

			// handle longpress on item to remove stock request line
			linesList.setOnItemLongClickListener(
					new AdapterView.OnItemLongClickListener() {
						public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position,
													   long id) {
							final StockRequest.Line line = request.getLines().get(position);
							Log.v(getClass().getName(), "deleting stock request line: "+line.getLineNo());
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(getString(R.string.title_sr_removeline, String.valueOf(line.getLineNo())));
							builder.setMessage(getString(R.string.text_sr_warning_removeline, line.getArticle().getDescription()));
							builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {
									// After removing the line, onResume rebuilds the adapter and
									// total, and sets the adapter to null if this was the last
									// line.
									request.removeLine(position);
									onResume();
								}
							});
							builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int whichButton) {
								}
							});
							builder.create().show();
							return true;
						}
					});

			(saleView.findViewById(R.id.button_sr_add_line)).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Log.v(getClass().getName(), "add sr line");
							// Whatever article the user picks in the dialog arrives at
							// onArticleSelected on this fragment.
							new ArticleListDialog(getActivity(), app, false, true, StockRequestAddFragment.this).show();
						}
					});

			// Saving button
			Button saveButton = (Button) saleView.findViewById(R.id.form_sr_add_button_confirm);
			saveButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// validateLines shows its own dialog when there are no lines, so
							// nothing more is needed when it returns false.
							if (validateLines())
								save();
						}
					});

			// barcode keyboard 'Enter' listener
			barcodeField.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					// Only key-down is handled, so the matching key-up does not add the article a
					// second time; returning true consumes the Enter.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							// Hardware Enter does an exact lookup only, and an unknown code shows
							// an error instead of opening the search dialog.
							addArticleFromField();
							return true;
						}
					}
					return false;
				}
			});
			// barcode softkeyboard 'Done' key listener
			barcodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The soft keyboard's Done uses the search variant, which opens the article
					// list when there is no exact match; returning false lets the keyboard go on
					// with its default handling.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						addArticleWithSearch();
					}
					return false;
				}
			});
			// barcode camera button listener
			barcodeImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The scan result comes back to the activity's onActivityResult, which hands
					// it to handleScanResult on this fragment.
					new IntentIntegrator(getActivity()).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity.class).initiateScan();
				}
			});
			// barcode clear image listener
			clearImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!barcodeField.getText().toString().isEmpty()) {
						barcodeField.setText("");
						barcodeField.requestFocus();
					}
				}
			});
			// barcode search button listener
			tickImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					addArticleWithSearch();
				}
			});
			// retrieve initial barcode display mode
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The same ShowBarcode key is written by the toggle menu item, so the field's
			// visibility is kept between visits.
			if (preferences.getBoolean("ShowBarcode", false)) {
				barcodeLayout.setVisibility(View.VISIBLE);
				barcodeField.requestFocus();
			} else
				barcodeLayout.setVisibility(View.GONE);

			return saleView;
		}


		@Override
		public void onResume() {
			// Runs on every resume and is also called directly after a line is removed or all
			// lines are cleared, to rebuild the list and total from the request.
			app = (iReapApplication) getActivity().getApplication();
			StockRequest sr = app.getStockRequest();
			if (sr != null) {
				request = sr;
				// get lines
				if (!sr.getLines().isEmpty()) {
					adapter = new StockRequestLinesAdapter(getActivity(), app, sr);
					linesList.setAdapter(adapter);
				} else {
					adapter = null;
					linesList.setAdapter(null);
				}
				totalView.setText(app.getQuantityFormat().format(sr.getTotalQuantity()));
			} else
				Log.e(getClass().getName(), "null stock request object on stock request add line activity");

			super.onResume();
		}

		/**
		 * Called only because setHasOptionsMenu(true) is set in onCreateView; it handles the menu
		 * items that act on the request.
		 */
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
				case R.id.action_sr_save:
					if (validateLines())
						save();
					break;
				case R.id.action_sr_clearline:
					// After clearing, recalculate resets the total and onResume drops the adapter,
					// since the list is now empty.
					if (request.getLines()!=null && !request.getLines().isEmpty()) {
						request.getLines().clear();
						request.recalculate();
						onResume();
					}
					break;
				case R.id.action_togglebarcode:
					// toggle barcode display mode by changing shared preferences
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor prefsEditor = preferences.edit();
					// The preference is written with commit, which is synchronous, and the layout
					// changes at once, so the next screen creation sees the same mode.
					if (preferences.getBoolean("ShowBarcode", false)) {
						prefsEditor.putBoolean("ShowBarcode", false);
						prefsEditor.commit();
						barcodeLayout.setVisibility(View.GONE);
					} else {
						prefsEditor.putBoolean("ShowBarcode", true);
						prefsEditor.commit();
						barcodeLayout.setVisibility(View.VISIBLE);
						barcodeField.requestFocus();
					}
					break;
				case R.id.action_togglenote:
					// Flips the application's backup-enabled flag and redraws the rows through the
					// adapter, when there is one.
					if (app.getBackupEnabled()){
						app.setBackupEnabled(false);
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					}else{
						app.setBackupEnabled(true);
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
					break;
			}
			return super.onOptionsItemSelected(item);
		}

		/**
		 * Saves the current request and moves on to a new one; a failure leaves the request on the
		 * application so it can be saved again.
		 */
		private void save() {
			// double tap protection
			if ((SystemClock.elapsedRealtime() - lastSaveTime) < 2000)
				return;
			// The time is set before the insert, so a retry after a failure within 2000 ms is also
			// ignored.
			lastSaveTime = SystemClock.elapsedRealtime();
			request.setCreateBy(app.getLoggedInUser().getEmail());
			// insert to db
			AppDatabase db = AppDatabase.getInstance(getActivity());
			try {
				// Any exception from the insert or the steps after it is caught below, shown as a
				// toast and logged, and no new request is created in that case.
				db.stockRequestDao.insert(request, app.getDevice().getMobileId(), app.getDeviceIdentifier());
				Toast.makeText(getActivity(), getResources().getString(R.string.success_sr_saved), Toast.LENGTH_SHORT).show();
				// create new request
				StockRequest newRequest = new StockRequest();
				// Later screens start from an empty request, while this fragment's field still
				// points at the saved object.
				app.setStockRequest(newRequest);
				// start sync service
				Intent intent = new Intent(getActivity(), SynchronizationService.class);
				// The extra is read by SynchronizationService to decide what to sync.
				intent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
				getActivity().startService(intent);
				// open StockRequestActivity
				Intent i = new Intent(getActivity(), StockRequestActivity.class);
				// CLEAR_TOP brings back an existing StockRequestActivity instance and closes the
				// screens above it, this one included.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} catch (Exception ex) {
				Toast.makeText(getActivity(), "Failed saving stock request data", Toast.LENGTH_SHORT).show();
				Log.e(getClass().getName(), "Failed saving stock request data: " + ex.getMessage());
			}
		}

		/**
		 * Returns true only when the request has at least one line; otherwise it shows a dialog
		 * titled with the document number and returns false.
		 */
		public boolean validateLines() {
			boolean valid = true;
			if (request.getLines().isEmpty()) {
				valid = false;
				// show dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.title_sr_empty, request.getDocNum()));
				builder.setMessage(getResources().getString(R.string.error_nosrline));
				builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// nop
					}
				});
				builder.create().show();
			}
			return valid;
		}

		@Override
		public void onSale(int position, double newQty, String newNote) {
			if (request != null && position < request.getLines().size()) {
				StockRequest.Line line = request.getLines().get(position);
				line.setQuantity(newQty);
				line.setNote(newNote);
				request.recalculate();
				if(adapter!=null)
					adapter.notifyDataSetChanged();
				totalView.setText(app.getQuantityFormat().format(request.getTotalQuantity()));
			}
		}

		@Override
		public void onDiscountedSale(int position, double newQty, double newPrice, String newNote) {

		}

		@Override
		public void onArticleSelected(Article article) {
			// Stays -1 when the article is rejected or not yet in the request; otherwise it holds
			// the index of the line that is updated.
			int index = -1;
			// check if article non stock, show alert and reset field
			if(article.isNonStock()) {
				Log.v(getClass().getName(), "Article is non stock product");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(barcodeField.getText().toString());
				builder.setMessage(R.string.error_nonstock_invtrx);
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (barcodeLayout.getVisibility() == View.VISIBLE) {
							barcodeField.setText("");
							barcodeField.requestFocus();
						}
					}
				});
				builder.create().show();
			}
			else {
				// check if article already exists in lines
				index = request.getIndexWithArticle(article);
				// -1 means no line holds this article yet, so a new line with quantity 1 is added.
				if (index == -1) {
					// add new line
					request.addLine(article, 1.0d, "");
				} else {
					//update line qty
					StockRequest.Line line = request.getLines().get(index);
					// Choosing the same article again adds 1 to its line, so a line at 2.0 becomes
					// 3.0.
					line.setQuantity(line.getQuantity() + 1.0);
					request.recalculate();
				}
				// The adapter is missing when the request had no lines, so the first added line
				// creates it.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				else {
					// create list adapter, add to list
					adapter = new StockRequestLinesAdapter(getActivity(), app, request);
					linesList.setAdapter(adapter);
				}
				totalView.setText(app.getQuantityFormat().format(request.getTotalQuantity()));

				// A new line is appended last, so count minus one selects it; an updated line is
				// selected at its own index.
				if (index == -1)
					linesList.setSelection(adapter.getCount() - 1);
				else
					linesList.setSelection(index);

				if (barcodeLayout.getVisibility() == View.VISIBLE) {
					barcodeField.setText("");
					barcodeField.requestFocus();
				}
			}
		}

		@Override
		public void onPartnerSelected(ArticlePartner ap) {

		}

		/**
		 * parseActivityResult returns null for request codes that are not its own, and the
		 * contents are null when the scan was cancelled, so neither case changes anything.
		 */
		public void handleScanResult(int requestCode, int resultCode, Intent intent) {
			Log.v(getClass().getName(), "return from scanner");
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
			if (result != null) {
				String scanned = result.getContents();
				String format = result.getFormatName();
				if (scanned != null) {
					barcodeField.setText(scanned);
					// The scanned text goes through the same exact lookup as a typed code followed
					// by Enter.
					addArticleFromField();
				}
			}
		}

		/**
		 * Looks up the field's text, rejects unknown, deleted and non-stock articles in that order
		 * with a dialog that clears the field, and otherwise adds one of the article.
		 */
		private void addArticleFromField() {
			Article art = dataHelper.articleDao.findByItemCode(barcodeField.getText().toString());
			// A second lookup with the text trimmed lets input with extra spaces match, e.g.
			// "12345 " fails first and then "12345" is tried.
			if (art == null)
				art = dataHelper.articleDao.findByItemCode(barcodeField.getText().toString().trim());

			if (art == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(barcodeField.getText().toString());
				builder.setMessage(R.string.error_article_notfound);
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						barcodeField.setText("");
						barcodeField.requestFocus();
					}
				});
				builder.create().show();
			} else if (art.isDeleted()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(barcodeField.getText().toString());
				builder.setMessage(R.string.error_article_deleted);
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						barcodeField.setText("");
						barcodeField.requestFocus();
					}
				});
				builder.create().show();
			} else if (art.isNonStock()) {
				Log.v(getClass().getName(), "Article is non stock product");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(barcodeField.getText().toString());
				builder.setMessage(R.string.error_nonstock_invtrx);
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						barcodeField.setText("");
						barcodeField.requestFocus();
					}
				});
				builder.create().show();
			} else {
				int index = request.getIndexWithArticle(art);
				if (index == -1) {
					// add new line
					request.addLine(art, 1.0d, "");
				} else {
					//update line qty
					StockRequest.Line line = request.getLines().get(index);
					line.setQuantity(line.getQuantity() + 1.0);
					request.recalculate();
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
				else {
					// create list adapter, add to list
					adapter = new StockRequestLinesAdapter(getActivity(), app, request);
					linesList.setAdapter(adapter);
				}

				totalView.setText(app.getQuantityFormat().format(request.getTotalQuantity()));

				if (index == -1)
					linesList.setSelection(adapter.getCount() - 1);
				else
					linesList.setSelection(index);

				// reset and re-focus the barcode field after a short delay
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						barcodeField.setText("");
						barcodeField.requestFocus();
					}
				}, 500);
			}
		}

		/**
		 * Same as addArticleFromField, except that an unknown code opens the article list dialog
		 * with the field text as its search text.
		 */
		private void addArticleWithSearch() {
			Article art = dataHelper.articleDao.findByItemCode(barcodeField.getText().toString());
			if (art == null)
				art = dataHelper.articleDao.findByItemCode(barcodeField.getText().toString().trim());

			if (art == null) {
				// This fragment is the listener, so an article picked there goes through
				// onArticleSelected and its own non-stock check.
				new ArticleListDialog(getActivity(), app, false, false, barcodeField.getText().toString(), this).show();
			} else if (art.isDeleted()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(barcodeField.getText().toString());
				builder.setMessage(R.string.error_article_deleted);
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						barcodeField.setText("");
						barcodeField.requestFocus();
					}
				});
				builder.create().show();
			} else if (art.isNonStock()) {
				Log.v(getClass().getName(), "Article is non stock product");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(barcodeField.getText().toString());
				builder.setMessage(R.string.error_nonstock_invtrx);
				builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						barcodeField.setText("");
						barcodeField.requestFocus();
					}
				});
				builder.create().show();
			} else {
				int index = request.getIndexWithArticle(art);
				if (index == -1) {
					// add new line
					request.addLine(art, 1.0d, "");
				} else {
					//update line qty
					StockRequest.Line line = request.getLines().get(index);
					line.setQuantity(line.getQuantity() + 1.0);
					request.recalculate();
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
				else {
					// create list adapter, add to list
					adapter = new StockRequestLinesAdapter(getActivity(), app, request);
					linesList.setAdapter(adapter);
				}

				totalView.setText(app.getQuantityFormat().format(request.getTotalQuantity()));

				if (index == -1)
					linesList.setSelection(adapter.getCount() - 1);
				else
					linesList.setSelection(index);

				// reset and re-focus the barcode field after a short delay
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						barcodeField.setText("");
						barcodeField.requestFocus();
					}
				}, 500);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode != 1) {
			FragmentManager fragmentManager = getFragmentManager();
			StockRequestAddFragment factivity = (StockRequestAddFragment) fragmentManager.findFragmentByTag(fragmentTag);
			if (factivity != null)
				factivity.handleScanResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onBackPressed() {
		if(app.getStockRequest()!=null && app.getStockRequest().getLines()!=null && app.getStockRequest().getLines().size()>0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.text_sales_exit_warning));
			builder.setTitle(R.string.app_name);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The qualified super call skips this override, so confirming leaves without
					// asking again.
					StockRequestAddActivity.super.onBackPressed();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Do nothing
				}
			});
			builder.show();
		}else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_stock_request_add);
			app = (iReapApplication) getApplication();
			if (savedInstanceState == null) {
				getFragmentManager().beginTransaction()
						.add(R.id.container, new StockRequestAddFragment(), fragmentTag)
						.commit();
			}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.stock_request_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_sr_addline) {
			Intent i = new Intent(this, StockRequestLineAddActivity.class);
			startActivity(i);
		}
		return super.onOptionsItemSelected(item);
	}
}
