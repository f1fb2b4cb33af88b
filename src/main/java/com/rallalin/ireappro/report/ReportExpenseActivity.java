/*
 * Filter form for the expense report, with from/to date fields and category and cash/bank
 * spinners. View parses both dates and opens ReportExpenseViewActivity with the range and any
 * chosen filters. Each spinner's position 0 is an "all" entry, so a later position maps to index
 * minus one in categories or cashbanks, both loaded in onCreate. The date buttons open a
 * DatePickerFragment whose choice returns through onDateSelected, matched by tag. The class also
 * serves as a ReportEntry: the two-argument constructor sets the name and description that its
 * getters return.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.ExpenseMaster;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.DatePickerFragment;

public class ReportExpenseActivity extends Activity implements DatePickerFragment.DateSelectedListener
											                           , View.OnClickListener
											                           , ReportEntry {

	private AppDatabase dataManager;

	private Spinner categorySpinner;
	private Spinner cashbankSpinner;

	private ImageButton fromDateButton;
	private ImageButton toDateButton;
	private Button viewButton;

	private EditText fromDateField;
	private EditText toDateField;

	/**
	 * Returned by getReportId as this report's id.
	 */
	private int pickerId = 719;

	private List<ExpenseMaster> categories = new ArrayList<>();
	private List<ExpenseMaster> cashbanks = new ArrayList<>();

	/**
	 * Both parsing and display use this fixed pattern, so text written into the fields parses
	 * back.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Must run after setContentView, or every lookup returns null.
	 */
	void bindViews() {
		fromDateField = findViewById(R.id.form_from_date);
		toDateField = findViewById(R.id.form_to_date);
		fromDateButton = findViewById(R.id.button_choose_from_date);
		toDateButton = findViewById(R.id.button_choose_to_date);
		viewButton = findViewById(R.id.button_view);

		categorySpinner = findViewById(R.id.category);
		cashbankSpinner = findViewById(R.id.cashbank);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_choose_from_date :
				// Falls back to now when the field does not parse; the field is then reset to that
				// value so it matches the picker's start.
				Date fromDate = new Date();
				try {
					fromDate = dateFormat.parse(fromDateField.getText().toString());
				}
				catch (Exception ex) {
					Log.e(ReportExpenseActivity.this.getClass().getName(), "failed parsing from date: " + fromDateField.getText().toString());
					fromDateField.setText(dateFormat.format(fromDate));
				}

				// The "fromDate" tag is what onDateSelected checks to know which field to fill.
				DatePickerFragment datePicker = new DatePickerFragment(fromDate);
				datePicker.show(getFragmentManager(), "fromDate");
				break;
			case R.id.button_choose_to_date :
				Date toDate = new Date();
				try {
					toDate = dateFormat.parse(toDateField.getText().toString());
				}
				catch (Exception ex) {
					Log.e(ReportExpenseActivity.this.getClass().getName(), "failed parsing from date: " + toDateField.getText().toString());
					toDateField.setText(dateFormat.format(toDate));
				}

				// Reuses the datePicker variable declared in the from-date case, since all cases
				// share the switch scope.
				datePicker = new DatePickerFragment(toDate);
				datePicker.show(getFragmentManager(), "toDate");
				break;
			case R.id.button_view :
				// Spinner positions are read first; the dates are parsed next, into variables
				// declared in the earlier cases.
				int selCategoryIndex = categorySpinner.getSelectedItemPosition();
				int selCashbankIndex = cashbankSpinner.getSelectedItemPosition();
				try {
					fromDate = dateFormat.parse(fromDateField.getText().toString());
				}
				catch (Exception ex) {
					// An unparseable date stops here with a toast and a field error, and no report
					// is opened.
					Toast.makeText(this, "Invalid date format", Toast.LENGTH_SHORT).show();
					fromDateField.setError("Invalid date format");
					return;
				}
				try {
					toDate = dateFormat.parse(toDateField.getText().toString());
				}
				catch (Exception ex) {
					Toast.makeText(this, "Invalid date format", Toast.LENGTH_SHORT).show();
					toDateField.setError("Invalid date format");
					return;
				}

				Intent intent = new Intent(this, ReportExpenseViewActivity.class);
				intent.putExtra("from", fromDate);
				intent.putExtra("to", toDate);
				// Position 0 means all categories, so no category_id extra is added; position 3
				// maps to categories.get(2).
				if (selCategoryIndex > 0) {
					selCategoryIndex--;
					intent.putExtra("category_id", categories.get(selCategoryIndex).getId());
				}
				// For a chosen cash/bank, its name is passed as well as its id.
				if (selCashbankIndex > 0) {
					selCashbankIndex--;
					intent.putExtra("cashbank_id", cashbanks.get(selCashbankIndex).getId());
					intent.putExtra("cashbank", cashbanks.get(selCashbankIndex).getName());
				}

				startActivity(intent);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_expense);

		bindViews();

		// Both fields start at today, so the initial range is a single day.
		Date now = new Date();
		dataManager = AppDatabase.getInstance(this);

		// Categories are master entries of type "E" that are not deleted; cash/bank entries use
		// type "C".
		categories = dataManager.expenseMasterDao.findByTypeAndDeleted("E", false);
		List<String> spinnerArray =  new ArrayList<>();
		// The "all" label is inserted first, which the index shift in onClick relies on.
		spinnerArray.add(getResources().getString(R.string.report_text_filter_allcategory));
		for (ExpenseMaster expense : categories) {
			spinnerArray.add(expense.getName());
		}
		ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(
				this,
				android.R.layout.simple_spinner_item,
				spinnerArray
		);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(categoryAdapter);

		cashbanks = dataManager.expenseMasterDao.findByTypeAndDeleted("C", false);
		spinnerArray =  new ArrayList<>();
		spinnerArray.add(getResources().getString(R.string.report_text_filter_allcashbank));
		for (ExpenseMaster expense : cashbanks) {
			spinnerArray.add(expense.getName());
		}
		ArrayAdapter<String> cashbankAdapter = new ArrayAdapter<>(
				this,
				android.R.layout.simple_spinner_item,
				spinnerArray
		);
		cashbankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cashbankSpinner.setAdapter(cashbankAdapter);

		toDateField.setText(dateFormat.format(now));
		fromDateField.setText(dateFormat.format(now));
		// Listeners are attached only after the fields and spinners are filled.
		fromDateButton.setOnClickListener(this);
		toDateButton.setOnClickListener(this);
		viewButton.setOnClickListener(this);
	}

	@Override
	public void onDateSelected(Date date, String tag) {
		if ("fromDate".equals(tag)) {
			fromDateField.setText(dateFormat.format(date));
		}
		if ("toDate".equals(tag)) {
			toDateField.setText(dateFormat.format(date));
		}
	}

	/**
	 * Set only by the two-argument constructor; an activity created through the no-argument
	 * constructor leaves both null.
	 */
	private String name;
	private String description;

	public ReportExpenseActivity() { }

	public ReportExpenseActivity(String name, String description) {
		this.name = name;
		this.description = description;
	}

	@Override
	public Intent createIntent(Context context) {
		// Targets the runtime class of this instance.
		return new Intent(context, getClass());
	}

	@Override
	public int getReportId() {
		return pickerId;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getName() {
		return name;
	}
}
