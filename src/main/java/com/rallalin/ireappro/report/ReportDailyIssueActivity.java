/*
 * Collects the inputs for a daily goods-issue report and launches the matching result screen. The
 * inputs are a from/to date range, an optional item code and an optional supplier. onCreate fills
 * both dates with today and loads the supplier partners. Their count decides how the supplier
 * filter appears: hidden when there are none, a spinner when there are up to five, and otherwise a
 * text field filled from a supplier lookup activity whose answer arrives in onActivityResult.
 * onClick dispatches on the view id; date pickers report back through onDateSelected and the
 * article dialog through onArticleSelected. The View report button starts either the range summary
 * or the per-item screen, passing "from", "to" and an optional "partner" id.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.ArticleListDialog;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.partner.SupplierActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.ArticleSelectionListener;
import app.ui.DatePickerFragment;

public class ReportDailyIssueActivity extends Activity implements ReportEntry, DatePickerFragment.DateSelectedListener,
		ArticleSelectionListener, View.OnClickListener {

	private iReapApplication app;
	private AppDatabase dataManager;
	/**
	 * Reported as the report id through getReportId; the supplier lookup below uses request code
	 * 1, not this value.
	 */
	private final int requestCode = 723;
	/**
	 * name and description are set only by the two-argument constructor, so an instance the
	 * framework builds through the no-argument one has both null.
	 */
	private String name;
	private String description;
	private EditText fromDateField;
	private EditText toDateField;
	private EditText itemCodeField;
	private EditText itemDescField;
	private EditText supplierField;
	/**
	 * Set only from the supplier lookup result, and read only when there are more than five
	 * suppliers.
	 */
	private Partner selectedPartner;
	/**
	 * Loaded once in onCreate; its size picks the supplier control there and is checked again in
	 * onClick, so the partner id is read from whichever control is visible.
	 */
	private List<Partner> suppliers;
	private Spinner supplierSpinner;
	private LinearLayout supplierLayout;
	private TextView supplierLabel;
	/**
	 * Both date fields hold text in this pattern, and onClick parses it back with the same
	 * pattern, so typed text in another layout fails to parse.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	public ReportDailyIssueActivity() {
	}

	public ReportDailyIssueActivity(String name, String description) {
		this.name = name;
		this.description = description;
	}

	@Override
	public Intent createIntent(Context context) {
		// Targets this.getClass(), so a ReportEntry built with the two-argument constructor opens
		// a fresh instance of this screen.
		return new Intent(context, this.getClass());
	}

	@Override
	public int getReportId() {
		return requestCode;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void onPartnerSelected(ArticlePartner articlePartner) {

	}

	@Override
	public void onArticleSelected(Article data) {
		// Called back by the ArticleListDialog opened from button_choose; clearing the error
		// removes the mark left by a failed item-code check, and a null article changes nothing.
		if (data != null) {
			itemCodeField.setError(null);
			itemCodeField.setText(data.getItemCode());
			itemDescField.setText(data.getDescription());
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Only request code 1, the supplier lookup started in onClick, is handled; every result
		// still reaches super below.
		switch (requestCode) {

		case 1:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The lookup returns the chosen partner's "id", and the partner is reloaded from
				// the database; an id that finds no partner keeps the previous selection and field
				// text.
				if (bundle!=null&&bundle.containsKey("id")) {
					int id = bundle.getInt("id");
					Partner partner = dataManager.partnerDao.findPartnerById(id);
					if (partner!=null) {
						selectedPartner = partner;
						supplierField.setText(partner.getName());
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		// The id checks are separate ifs, not else-ifs, but a click has only one view id, so at
		// most one branch runs.
		if (v.getId()==R.id.button_from_date) {
			Date now = new Date();
			// The picker opens at the field's date; if the text does not parse, now still holds
			// today, so the picker opens at today and the field is reset to it.
			try {
				now = dateFormat.parse(fromDateField.getText().toString());
			} catch (Exception e) {
				Log.e(this.getClass().getName(), "failed parsing from date: "+fromDateField.getText().toString());
				fromDateField.setText(dateFormat.format(now));
			}
			
			DatePickerFragment pickerFragment = new DatePickerFragment(now);
			// The tag comes back in onDateSelected and tells which field the picked date belongs
			// to.
			pickerFragment.show(getFragmentManager(), "fromDate");
		}
		if (v.getId()==R.id.button_to_date) {
			Date now = new Date();
			try {
				now = dateFormat.parse(toDateField.getText().toString());
			} catch (Exception e) {
				Log.e(this.getClass().getName(), "failed parsing from date: "+toDateField.getText().toString());
				toDateField.setText(dateFormat.format(now));
			}
			DatePickerFragment pickerFragment = new DatePickerFragment(now);
			pickerFragment.show(getFragmentManager(), "toDate");
		}
		if (v.getId()==R.id.button_choose_supplier) {
			Intent myIntent = new Intent(ReportDailyIssueActivity.this, SupplierActivity.class);
			myIntent.putExtra("lookup", true);
			myIntent.putExtra("showMenu", false);
			// Request code 1 ties the lookup's answer to the branch in onActivityResult.
			startActivityForResult(myIntent, 1);
		}
		if (v.getId()==R.id.button_choose) {
			ArticleListDialog articleListFragment = new ArticleListDialog(this, app, true, true, this);
			articleListFragment.show();
		}
		if (v.getId()==R.id.button_view_report) {
			// Both dates must parse; a failure shows a toast, marks the field and returns without
			// starting any report.
			Date fromDate;
			try {
				fromDate = dateFormat.parse(fromDateField.getText().toString());
			} catch (Exception e1) {
				Toast.makeText(ReportDailyIssueActivity.this, "Invalid date format", Toast.LENGTH_SHORT).show();
				fromDateField.setError("Invalid date format");
				return;
			}
			Date toDate;
			try {
				toDate = dateFormat.parse(toDateField.getText().toString());
			} catch (Exception e1) {
				Toast.makeText(ReportDailyIssueActivity.this, "Invalid date format", Toast.LENGTH_SHORT).show();
				toDateField.setError("Invalid date format");
				return;
			}
			
			String itemCode = itemCodeField.getText().toString();
			// An empty item code means a summary over all articles; a non-empty one is checked
			// against the database before the per-item screen opens.
			if (itemCode==null||itemCode.isEmpty()) {
				Intent myIntent = new Intent(ReportDailyIssueActivity.this, ReportDailyIssueViewActivity.class);
				myIntent.putExtra("from", fromDate);
				myIntent.putExtra("to", toDate);
				// Leaving "partner" out means no supplier filter; the extra is added only when a
				// supplier was actually picked.
				if (!suppliers.isEmpty()) {
					if (suppliers.size()<=5) {
						int selection = supplierSpinner.getSelectedItemPosition();
						// Position 0 is the "all suppliers" entry added first in onCreate, so
						// position p maps to suppliers.get(p - 1); position 2, for example, gives
						// the second supplier.
						if (selection>0) {
							Partner partner = suppliers.get(selection-1);
							myIntent.putExtra("partner", partner.getId());
						}
					} else {
						if (selectedPartner!=null) {
							myIntent.putExtra("partner", selectedPartner.getId());
						}
					}
				}
				startActivity(myIntent);
			} else {
				// An unknown code marks and clears the field and puts focus back on it, and no
				// report starts.
				Article article = dataManager.articleDao.findByItemCode(itemCode);
				if (article==null) {
					itemCodeField.setError(getString(R.string.report_error_dailypurchase_itemcode));
					itemCodeField.setText("");
					itemCodeField.setText("");
					itemCodeField.requestFocus();
					return;
				} else {
					// The description is refreshed from the database, so a code typed by hand also
					// shows and sends its description.
					itemDescField.setText(article.getDescription());
					Intent myIntent = new Intent(ReportDailyIssueActivity.this, ReportDailyIssueViewPerItemActivity.class);
					myIntent.putExtra("from", fromDate);
					myIntent.putExtra("to", toDate);
					myIntent.putExtra("itemcode", itemCode);
					myIntent.putExtra("itemdesc", article.getDescription());
					// Same supplier rule as in the summary branch: spinner offset by one for up to
					// five suppliers, the lookup selection otherwise.
					if (!suppliers.isEmpty()) {
						if (suppliers.size()<=5) {
							int selection = supplierSpinner.getSelectedItemPosition();
							if (selection>0) {
								Partner partner = suppliers.get(selection-1);
								myIntent.putExtra("partner", partner.getId());
							}
						} else {
							if (selectedPartner!=null) {
								myIntent.putExtra("partner", selectedPartner.getId());
							}
						}
					}
					startActivity(myIntent);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_daily_issue);
		fromDateField = (EditText) findViewById(R.id.from_date);
		toDateField = (EditText) findViewById(R.id.to_date);
		itemCodeField = (EditText) findViewById(R.id.item_code);
		itemDescField = (EditText) findViewById(R.id.item_desc);
		supplierField = (EditText) findViewById(R.id.supplier);
		supplierSpinner = (Spinner) findViewById(R.id.spinner_supplier);
		supplierLayout = (LinearLayout) findViewById(R.id.layout_supplier);
		supplierLabel = (TextView) findViewById(R.id.text_supplier);
		
		// All five buttons share this activity as listener; onClick tells them apart by id.
		findViewById(R.id.button_choose_supplier).setOnClickListener(this);
		findViewById(R.id.button_from_date).setOnClickListener(this);
		findViewById(R.id.button_to_date).setOnClickListener(this);
		findViewById(R.id.button_view_report).setOnClickListener(this);
		findViewById(R.id.button_choose).setOnClickListener(this);
		
		// Both dates start at today, giving a one-day range until the user changes one.
		Date now = new Date();
		toDateField.setText(dateFormat.format(now));
		fromDateField.setText(dateFormat.format(now));
		
		this.app = (iReapApplication) getApplication();
		// dataManager must be set here, before the supplier query below and before any click
		// reaches the database.
		this.dataManager = AppDatabase.getInstance(this);
		suppliers = dataManager.partnerDao.getPartnersByType("SUPPLIER");
		// Three layouts: nothing shown for zero suppliers, a spinner for one to five, and the
		// lookup field for six or more.
		if (suppliers.isEmpty()) {
			supplierLabel.setVisibility(View.GONE);
			supplierSpinner.setVisibility(View.GONE);
			supplierLayout.setVisibility(View.GONE);
		} else {
			if (suppliers.size()<=5) {
				supplierLabel.setVisibility(View.VISIBLE);
				supplierSpinner.setVisibility(View.VISIBLE);
				supplierLayout.setVisibility(View.GONE);
				
				List<String> partners = new ArrayList<String>();
				// This leading "all suppliers" entry shifts every supplier one place down, which
				// onClick undoes with selection - 1.
				partners.add(getResources().getString(R.string.report_text_all_supplier));
				
				for (Partner partner: suppliers) {
					partners.add(partner.getName());
				}
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, partners);
				dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				supplierSpinner.setAdapter(dataAdapter);
			} else {
				supplierLabel.setVisibility(View.VISIBLE);
				supplierSpinner.setVisibility(View.GONE);
				supplierLayout.setVisibility(View.VISIBLE);
				supplierField.setText("");
			}
		}
	}

	@Override
	public void onDateSelected(Date date, String tag) {
		// The tags are the ones given to the fragments in onClick; any other tag is ignored.
		if ("fromDate".equals(tag)) {
			fromDateField.setText(dateFormat.format(date));
		}

		if ("toDate".equals(tag)) {
			toDateField.setText(dateFormat.format(date));
		}
	}

}
