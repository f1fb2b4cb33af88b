/*
 * Builds a new transfer-out document from a published transfer request, shows its header and
 * lines, and saves it once stock has been checked. The transfer out being edited and the chosen
 * request are kept on the application object, so the fragment reads them back in onCreateView and
 * the request dialog can refill them. When the document has no lines, onResume opens the request
 * picker, and a pick flows through onRequestSelected into the transfer out and the list adapter.
 * Confirm runs validateLines, then a negative-stock check against the application's policy, then
 * saveTransferOut, either directly or through the NegativeStockDialog callback proceed. A
 * successful save stores the document, replaces the application's transfer out with an empty one,
 * starts a sync and returns to TransferOutActivity.
 */
package com.rallalin.ireappro.transfer.transfer_out;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.LineAdapter;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;
import com.rallalin.ireappro.model.TransferRequest;
import com.rallalin.ireappro.sync.SynchronizationService;

import app.rest.BaseActivity;
import app.transfer.ui2.TransferOutLineAdapter;
import app.transfer.ui2.TransferRequestDialog;
import app.transfer.ui2.TransferRequestListener;

import app.ui.AppDatabase;
import app.ui.ContinueListener;
import app.ui.NegativeStockDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransferOutAddActivity extends BaseActivity {
	private iReapApplication app;
	private String fragmentTag = "ChildFragment";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (iReapApplication) getApplication();
		// The fragment is added only when there is no saved state. After recreation the framework
		// restores the fragment under fragmentTag itself, so adding it again would stack a second
		// copy.
		if (savedInstanceState == null) {
			Fragment fragment = new TransferOutAddFragment();
			getFragmentManager()
			.beginTransaction()
			.add(R.id.container, fragment,
					fragmentTag)
					.commit();
		}
	}

	/**
	 * Implements TransferRequestListener so the request dialog can report its choice through
	 * onRequestSelected, and ContinueListener so NegativeStockDialog can resume saving through
	 * proceed.
	 */
	public static class TransferOutAddFragment extends Fragment implements TransferRequestListener, ContinueListener {

		private TransferRequest transferRequest;
		private TextView referenceView;
		private TextView emptyText;
		private AppDatabase db;
		private TransferOut transferOut;

		private iReapApplication app = null;
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		private TextView dateView;
		private TextView docNumView;
		private TextView totalView;
		private TextView totalLineView;
		private ListView listView;
		private TransferOutLineAdapter lineAdapter;
		private Button confirmButton;
		/**
		 * Wall-clock milliseconds of the last accepted save, starting at 0 so the first save
		 * always passes the debounce in saveTransferOut.
		 */
		private long lastSaveTime;
		private TextView destStoreView;
		private TextView remarksView;
		private LinearLayout referenceLayout;
		private LinearLayout qtyLayout;
		private LinearLayout destLayout;
		private LinearLayout remarksLayout;
		/**
		 * Stops a second request dialog from opening while one is up; it is cleared when a dialog
		 * is shown and set again on cancel, dismiss or a selection.
		 */
		private boolean canSelectRequest = true;

		@Override
		public void onRequestSelected(TransferRequest request) {
			// The request is also stored as the application's pending request so onCreateView
			// finds it again after recreation. A fresh adapter is built over the updated transfer
			// out before the header is rebound.
			transferRequest = request;
			app.setPendingTransferRequest(request);
			transferOut.copyFromTransferRequest(request);
			transferOut.setReference(request.getDocNum());

			lineAdapter = new TransferOutLineAdapter(getActivity(), app, transferOut);
			listView.setAdapter(lineAdapter);

			bindTransferOut(transferOut);
			canSelectRequest = true;
		}

		public void saveTransferOut() {
			// Ignores saves less than 2000 ms apart, for example a double tap: an accepted save at
			// t, a second call at t+1500 is logged and dropped, and a call at t+2001 goes through.
			final long timeNow = System.currentTimeMillis();
			if(timeNow-lastSaveTime > 2000){
				lastSaveTime = timeNow;
			} else {
				Log.i(getClass().getName(), "Too fast!");
				return;
			}

			try {
				// This is the same object as transferOut, not a copy, so the stamps below land on
				// the object passed to insertCompleted.
				TransferOut newTransferOut = transferOut;
				
				newTransferOut.setCreateBy(app.getLoggedInUser().getEmail());
				newTransferOut.setCreateTime(new Date());
				newTransferOut.setUpdateBy(app.getLoggedInUser().getEmail());
				newTransferOut.setUpdateTime(new Date());
				newTransferOut.setStatus("NEW");

				// Each line takes its article's current cost before recalculate runs, so the
				// totals use these costs.
				for (TransferOutLine line : newTransferOut.getLines()) {
					line.setCost(line.getArticle().getCost());
				}

				newTransferOut.recalculate();

				db.transferOutDao.insertCompleted(transferOut, transferRequest, app
						.getLoggedInUser().getEmail(), app.getDevice().getMobileId(), app
						.getDeviceIdentifier());
				Toast.makeText(
						getActivity(),
						getResources().getString(R.string.transfer_out_add_success_saved),
						Toast.LENGTH_SHORT).show();
				// Only reached when the insert did not throw; the empty replacement means the next
				// visit starts a new document.
				TransferOut newTransferOut0 = new TransferOut();
				app.setTransferOut(newTransferOut0);

				// Trigger sync
				final Intent syncIntent = new Intent(getActivity(),
						SynchronizationService.class);
				syncIntent.putExtra(
						"SYNC_SPECIFIC_KEY",
						"SPECIFIC_TRX");

				getActivity().startService(syncIntent);

				Intent intent = new Intent(getActivity(),
						TransferOutActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Failed saving transfer out data",
						Toast.LENGTH_SHORT).show();
				Log.e(this.getClass().getName(),
						"Failed saving transfer out data: " + e.getMessage());
			}
		}

		public boolean validateLines() {
			// An empty document gets an alert titled with its doc number and returns false; the OK
			// button only closes the alert.
			if (this.transferOut.getLines().isEmpty()) {
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());

				b.setTitle("Transfer Out NO: " + this.transferOut.getDocNum());

				b.setMessage(getResources().getString(R.string.error_notoline));
				b.setNeutralButton("OK", new DialogInterface.OnClickListener()

				{
					public void onClick(DialogInterface dialog, int whichButton)

					{

					}
				});

				AlertDialog d = b.create();
				d.show();
				return false;
			} else {
				return true;
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.transfer_out_add_fragment,
					container, false);

			setHasOptionsMenu(true);

			dateView = (TextView) rootView.findViewById(R.id.form_tr_add_date);
			docNumView = (TextView) rootView.findViewById(R.id.form_tr_add_no);
			totalView = (TextView) rootView
					.findViewById(R.id.form_tr_add_total);
			totalLineView = (TextView) rootView
					.findViewById(R.id.text_total_line);
			
			destStoreView = (TextView) rootView
					.findViewById(R.id.text_store_dest);
			
			remarksView = (TextView) rootView
					.findViewById(R.id.text_remarks);
			
			listView = (ListView) rootView.findViewById(R.id.tr_lines_list);
			confirmButton = (Button) rootView
					.findViewById(R.id.form_tr_add_button_confirm);
			
			referenceView = (TextView) rootView
					.findViewById(R.id.form_tr_add_reference);
			
			referenceLayout = (LinearLayout) rootView
					.findViewById(R.id.linear_reference);
			
			qtyLayout = (LinearLayout) rootView
					.findViewById(R.id.linear_qty);
			
			destLayout = (LinearLayout) rootView
					.findViewById(R.id.linear_dest);
			
			remarksLayout = (LinearLayout) rootView
					.findViewById(R.id.linear_remarks);

			app = (iReapApplication) getActivity().getApplication();
			db = AppDatabase.getInstance(
					getActivity());

			transferOut = app.getTransferOut();

			// When either the transfer out or the pending request is missing, the view is returned
			// before the confirm listener is attached and before anything is bound.
			if (transferOut == null) {
				Log.e(this.getClass().getName(),
						"Undefined sales object stored in application");
				return rootView;
			}
			
			transferRequest = app.getPendingTransferRequest();
			
			if (transferRequest == null) {
				return rootView;
			}

			// Show list of lines
			listView.setItemsCanFocus(false);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setEmptyView(emptyText);
			listView.setLongClickable(true);

			confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (validateLines()) {
						List<LineAdapter> negativeArticleList = new ArrayList<LineAdapter>();
						for (TransferOutLine line : transferOut.getLines()) {		
							// A line is short when its article is stocked and its stock is below
							// the line quantity: stock 3 with quantity 5 is listed, stock 5 with
							// quantity 5 is not, and non-stock articles are never listed.
							if (!line.getArticle().isNonStock() && line.getArticle().getQuantity() < line.getQuantity()) {
								negativeArticleList.add(new LineAdapter(line));
							}
						}	
						// Short lines lead to a dialog for "Warning" or "Block" and a direct save
						// for "Allow"; any other policy value does nothing, so nothing is saved.
						if (negativeArticleList.size() > 0) {
							if ("Warning".equals(app.getNegativeStockPolicy())) {
								// The fragment is passed as the ContinueListener, so continuing
								// from the dialog reaches proceed and then saveTransferOut.
								new NegativeStockDialog(getActivity(), app, negativeArticleList, 1,
										TransferOutAddFragment.this).show();
							}
							if ("Block".equals(app.getNegativeStockPolicy())) {
								new NegativeStockDialog(getActivity(), app, negativeArticleList, 0,
										TransferOutAddFragment.this).show();
							}
							if ("Allow".equals(app.getNegativeStockPolicy())) {
								saveTransferOut();
							}
						} else {
							saveTransferOut();
						}
					}
				}
			});

			bindTransferOut(transferOut);
			return rootView;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			final int select = item.getItemId();
			if (select == R.id.action_tr_addline) {
				if (canSelectRequest) {
					List<TransferRequest> list = db.transferRequestDao.findPublished();
					Dialog dialog = new TransferRequestDialog(getActivity(), app, list, this);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							canSelectRequest = true;
						}
					});
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							canSelectRequest = true;
						}
					});
					dialog.show();
					// Cleared only after show, because the cancel and dismiss listeners that set
					// it back run later on the UI thread.
					canSelectRequest = false;
				}
			}
			// The menu event is always passed on to the superclass, whether or not a dialog was
			// opened.
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onResume() {
			app = (iReapApplication) getActivity().getApplication();
			if (transferOut == null) {
				super.onResume();
				return;
			}

			// With no lines the adapter is removed and the request picker opens; otherwise the
			// adapter is rebuilt so lines changed elsewhere are shown.
			if (this.transferOut.getLines().isEmpty()) {
				lineAdapter = null;
				listView.setAdapter(null);
				if (canSelectRequest) {
					List<TransferRequest> list = db.transferRequestDao.findPublished();
					Dialog dialog = new TransferRequestDialog(getActivity(), app, list, this);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							canSelectRequest = true;
						}
					});
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							canSelectRequest = true;
						}
					});
					dialog.show();
					canSelectRequest = false;
				}
			} else {
				lineAdapter = new TransferOutLineAdapter(getActivity(), app,
						transferOut);
				listView.setAdapter(lineAdapter);
			}

			bindTransferOut(transferOut);

			super.onResume();
		}

		/**
		 * Fills the header from the model and hides each optional row whose value is absent.
		 */
		void bindTransferOut(TransferOut model) {
			if (model.getReference() != null) {
				referenceLayout.setVisibility(View.VISIBLE);
				referenceView.setText(model.getReference());
			} else {
				referenceLayout.setVisibility(View.GONE);
				referenceView.setText("");
			}
			
			// Shown as a zero-padded year-month-day date through dateFormat.
			dateView.setText(dateFormat.format(model.getDocDate()));
			docNumView.setText(model.getDocNum());

			totalView.setText(app.getQuantityFormat().format(
					model.getTotalQuantity()));
			totalLineView.setText(String.valueOf(model.getTotalLine()));
			
			// The quantity row is hidden only when both the line count and the total quantity are
			// zero.
			if (model.getTotalLine() == 0 && model.getTotalQuantity() == 0D) {
				qtyLayout.setVisibility(View.GONE);
			} else {
				qtyLayout.setVisibility(View.VISIBLE);
			}
			
			if (model.getDestinationStore() != null) {
				destLayout.setVisibility(View.VISIBLE);
				destStoreView.setText(model.getDestinationStore().getName());
			} else {
				destLayout.setVisibility(View.GONE);
				destStoreView.setText("");
			}
			
			// Remarks made only of whitespace count as absent.
			if (model.getRemarks() != null && !model.getRemarks().trim().isEmpty()) {
				remarksLayout.setVisibility(View.VISIBLE);
				remarksView.setText(model.getRemarks());
			} else {
				remarksLayout.setVisibility(View.GONE);
				remarksView.setText("");
			}
		}

		@Override
		public void proceed(String identifier) {
			saveTransferOut();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.transfer_out_add, menu);
		return true;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_transfer_out_add;
	}

}
