/*
 * Shows the customers parsed by the import screen, taken from the application object, and lets the
 * user save them through a PartnerSaveFragment registered under the tag "CSVUPDATER". On creation,
 * buildSummary counts partners that already have an id and partners whose name repeats. It fills
 * the summary line and collects those partners into mWarning, which the menu can show instead of
 * the full list. Pressing import asks for confirmation when either count is non-zero and then
 * calls startSave; the save callbacks drive one ProgressDialog field. When saving finishes, the
 * counts go to ImportResultActivity as extras, the error list goes through the application object,
 * and this screen closes.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.partner.PartnerListAdapter;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppDatabase;

public class ImportCustomerPreviewActivity extends Activity implements View.OnClickListener,
					PartnerSaveFragment.PartnerSaveListener, PartnerListAdapter.PartnerClickListener {
	private ListView partnerList;
	private Button importButton;
	private TextView summaryView;
	private iReapApplication app;
	private AppDatabase helper;
	private ProgressDialog dialog;
	private PartnerListAdapter mAdapter;
	/**
	 * Partners with a non-zero id, counted by buildSummary; a non-zero value makes the import
	 * button ask for confirmation before saving.
	 */
	private int iExists = 0;
	/**
	 * Partners whose name appears again elsewhere in the list. Every member of a repeated name
	 * counts, so two partners with the same name give 2.
	 */
	private int iDuplicates = 0;
	/**
	 * Partners behind either count; one that both has an id and repeats a name is added twice.
	 */
	private List<Partner> mWarning = new ArrayList<Partner>();
	
	/**
	 * Adds to the count fields without resetting them, so it relies on being called once per
	 * activity instance, as onCreate does. Example: ids 0, 5, 0 with names "A", "B", "A" give a
	 * total of 3, existing 1 and duplicates 2.
	 */
	private String buildSummary(List<Partner> partners) {
		for(int i=0;i<partners.size();i++) {
			Partner partner = partners.get(i);
			if(partner.getId() != 0) {
				iExists++; 
				mWarning.add(partner);
			}
			if(hasDuplicateName(i, partners)) {
				iDuplicates++;
				mWarning.add(partner);
			}
		}
		return this.getResources().getString(R.string.text_import_customer_summary, String.valueOf(partners.size()),
				String.valueOf(iExists), String.valueOf(iDuplicates));
	}
	
	/**
	 * Compares the name at index i with every other entry, skipping i itself, and stops at the
	 * first match. A null name never matches, and run over the whole list this makes up to n × n
	 * comparisons.
	 */
	private boolean hasDuplicateName(int i, List<Partner> partners) {
		boolean hasDup = false;
		String name = partners.get(i).getName();
		for(int j = 0; j < partners.size(); j++) {
			Partner p = partners.get(j);
			if(name != null && name.equals(p.getName()) && i != j) {
				hasDup = true;
				break;
			}
		}
		return hasDup;
	}

	@Override
	public void onSaveFinished(boolean hasError, int recordSaved,
			int recordUpdated, int recordError, List<String> errors) {
		if(dialog != null) {
			dialog.dismiss();
		}
			// Counts are passed as int extras under "counter_new", "counter_update" and
			// "counter_failed", while the error strings go through the application object.
			// FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
			// ImportResultActivity, and finish() removes this screen so back does not return to
			// it.
			Intent i = new Intent(this, ImportResultActivity.class);
			i.putExtra("counter_new", recordSaved);
			i.putExtra("counter_update", recordUpdated);
			i.putExtra("counter_failed", recordError);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			app.setStringItems(errors);
			this.startActivity(i);
			finish();
	}

	@Override
	public void onSaveStarted() {
		showProgressDialog();
		dialog.setMessage("Updating");
		dialog.show();
	}

	@Override
	public void onSaveProgress(ProgressMessage progress) {
		// Percentage for the 0 to 100 bar: 40 of 160 gives 0.25 × 100 = 25. A max of 0 yields NaN
		// or infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
		int p = (int) (((double)progress.getProgress()/(double)progress.getMax())*100);
		if(dialog != null) {
			if (!dialog.isShowing()) {
				dialog.show();
			}
			dialog.setProgress(p);
			dialog.setMessage("Processing (" + progress.getProgress() + "/" + progress.getMax() + "):\n" + progress.getMessage());
		} else {
			// When onSaveStarted has not built a dialog, one is built here so progress still
			// shows.
			showProgressDialog();
			dialog.setProgress(p);
			dialog.setMessage("Processing (" + progress.getProgress() + "/" + progress.getMax() + "):\n" + progress.getMessage());
			dialog.show();
		}
	}

	@Override
	public void onSaveCancelled() {
		if(dialog != null)
			dialog.dismiss();
	}
	
	/**
	 * Replaces the field with a new, unshown dialog; setCancelable(false) leaves the negative
	 * button as the way to ask PartnerSaveFragment to stop.
	 */
	public void showProgressDialog() {
		dialog = new ProgressDialog(ImportCustomerPreviewActivity.this);
		dialog.setTitle(R.string.title_dialog_import);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PartnerSaveFragment saveChart;
						saveChart = (PartnerSaveFragment) ImportCustomerPreviewActivity.this
								.getFragmentManager().findFragmentByTag(
										"CSVUPDATER");
						if (saveChart != null) {
							saveChart.cancelSave();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_import:
			// A non-zero count means some partners already have ids or share a name. In that case
			// the user must press OK before startSave runs, and Cancel does nothing.
			if(iDuplicates != 0 || iExists != 0) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.text_import_customer_warning_title);
				alert.setMessage(R.string.text_import_customer_warning);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						PartnerSaveFragment itemFragment = null;
						itemFragment = (PartnerSaveFragment) ImportCustomerPreviewActivity.this.getFragmentManager().findFragmentByTag("CSVUPDATER");
						if(itemFragment != null) {
							// Saves the full list from the application object, not the filtered
							// list the adapter may be showing.
							itemFragment.startSave(app.getPartners());
						}
					}
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				  public void onClick(DialogInterface dialog, int whichButton) {
				    // Canceled.
				  }
				});
				
				alert.create().show();
			} else {
				PartnerSaveFragment itemFragment = null;
				itemFragment = (PartnerSaveFragment) ImportCustomerPreviewActivity.this.getFragmentManager().findFragmentByTag("CSVUPDATER");
				if(itemFragment != null) {
					itemFragment.startSave(app.getPartners());
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_customer_preview);
		app = (iReapApplication) this.getApplication();
		helper = AppDatabase.getInstance(this);
		
		mAdapter = new PartnerListAdapter(ImportCustomerPreviewActivity.this, app, this);
		mAdapter.addPartners(app.getPartners());
		mAdapter.setShowStatus(true);
		
		partnerList = (ListView) findViewById(R.id.listView);
		partnerList.setAdapter(mAdapter);

		importButton = (Button) findViewById(R.id.button_import);
		importButton.setOnClickListener(this);

		summaryView = (TextView) findViewById(R.id.summary);
		// buildSummary also fills mWarning, so the warning menu item has something to show only
		// after this runs.
		summaryView.setText(buildSummary(app.getPartners()));
		PartnerSaveFragment fragmentSave = (PartnerSaveFragment) this
				.getFragmentManager().findFragmentByTag("CSVUPDATER");

		// A fragment restored under "CSVUPDATER" after recreation is reused; a new one is
		// committed only when none is found.
		if (fragmentSave == null) {
			fragmentSave = new PartnerSaveFragment();
			this.getFragmentManager().beginTransaction()
					.add(fragmentSave, "CSVUPDATER").commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing keeps an open save dialog from outliving the activity's window.
		if(dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.import_customer_preview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_show_all:
			if(mAdapter != null) {
				// Puts the full list back after the warning filter.
				mAdapter.setPartners(app.getPartners());
				mAdapter.notifyDataSetChanged();
			}
			break;
		case R.id.action_show_warning:
			// With no warnings, the adapter keeps whatever list it currently shows.
			if(mWarning != null && !mWarning.isEmpty()
					&& mAdapter != null) {
				mAdapter.setPartners(mWarning);
				mAdapter.notifyDataSetChanged();
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPartnerClick(Partner obj) {
	}
}
