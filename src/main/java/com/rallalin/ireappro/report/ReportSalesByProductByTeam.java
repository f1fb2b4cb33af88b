/*
 * Collects a date range, a user choice and a team count, then starts
 * ReportSalesByProductByTeamResult with them. onCreate loads users from the user DAO, keeps those
 * not deleted and linked to the device's store, and builds the team spinner from their full names
 * behind two fixed labels. onClick maps the spinner position back into that filtered list, so the
 * list and the spinner must be built from the same users in the same order. Dates are entered
 * through DatePickerFragment tags, and the ReportEntry methods expose a name, a description and an
 * id for report listings.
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
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.DatePickerFragment;

public class ReportSalesByProductByTeam extends Activity implements
		ReportEntry, DatePickerFragment.DateSelectedListener, View.OnClickListener {

	EditText fromDateInput;
	EditText toDateInput;

	ImageButton chooseFromDateButton;
	ImageButton chooseToDateButton;
	Button viewReportButton;
	/**
	 * Its zero-based position plus one is sent as num_of_team.
	 */
	Spinner numOfTeamSpinner;

	/**
	 * Returned by getReportId as this report's identifier.
	 */
	int requestCode = 714;

	Spinner teamSpinner;

	private iReapApplication app;

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	AppDatabase dataManager;

	/**
	 * Filtered users, in the same order as the spinner entries from position 2 onward.
	 */
	private List<User> users = new ArrayList<User>();

	/**
	 * Returns a new list in the order of the given users, so inserting labels into it later leaves
	 * the user list unchanged.
	 */
	private List<String> getFullNames(final List<User> users) {

		final List<String> names = new ArrayList<String>();
		for (final User user : users) {
			names.add(user.getFullName());
		}
		return names;
	}

	void bindViews() {
		fromDateInput = (EditText) findViewById(R.id.from_date);
		toDateInput = (EditText) findViewById(R.id.to_date);

		chooseFromDateButton = (ImageButton) findViewById(R.id.choose_from_date);
		chooseToDateButton = (ImageButton) findViewById(R.id.choose_to_date);
		viewReportButton = (Button) findViewById(R.id.view_report);

		teamSpinner = (Spinner) findViewById(R.id.team);
		numOfTeamSpinner = (Spinner) findViewById(R.id.num_of_team);
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.choose_from_date :
				// Defaults to now; if the field does not parse, the field is rewritten to today's
				// date so it matches the date the picker opens on.
				Date initFromDate = new Date();
				try {
					initFromDate = dateFormat.parse(fromDateInput.getText()
							.toString());
				} catch (Exception e) {
					Log.e(getClass().getName(), "failed parsing from date: "
							+ fromDateInput.getText().toString());
					fromDateInput.setText(dateFormat.format(initFromDate));
				}

				final DatePickerFragment fragment = new DatePickerFragment(
						initFromDate);
				// The tag tells onDateSelected which field receives the picked date.
				fragment.show(getFragmentManager(), "fromDate");
				break;

			case R.id.choose_to_date :
				Date initToDate = new Date();
				try {
					initToDate = dateFormat.parse(toDateInput.getText()
							.toString());
				} catch (Exception e) {
					Log.e(getClass().getName(), "failed parsing from date: "
							+ toDateInput.getText().toString());
					toDateInput.setText(dateFormat.format(initToDate));
				}

				final DatePickerFragment fragment2 = new DatePickerFragment(
						initToDate);
				fragment2.show(getFragmentManager(), "toDate");
				break;

			case R.id.view_report :
				Date fromDate;
				Date toDate;
				// Each date is parsed separately; the first bad one gets an error marker and a
				// toast, and nothing is launched.
				try {
					fromDate = dateFormat.parse(fromDateInput.getText()
							.toString());
				} catch (Exception e) {
					Toast.makeText(this, "Invalid date format",
							Toast.LENGTH_SHORT).show();
					fromDateInput.setError("Invalid date format");
					return;
				}
				try {
					toDate = dateFormat.parse(toDateInput.getText().toString());
				} catch (Exception e) {
					Toast.makeText(this, "Invalid date format",
							Toast.LENGTH_SHORT).show();
					toDateInput.setError("Invalid date format");
					return;
				}

				// Positions 0 and 1 hold the two fixed labels inserted in onCreate; real users
				// start at position 2.
				final int selecteduser = teamSpinner
						.getSelectedItemPosition();
				// Position 0, the all-users label, sends team_id as -1.
				if (selecteduser == 0) {
					final Intent intent = new Intent(this,
							ReportSalesByProductByTeamResult.class);
					intent.putExtra("from", fromDate);
					intent.putExtra("to", toDate);
					intent.putExtra("team_id", (long) -1);
					// For example, the first entry of the count spinner, position 0, sends
					// num_of_team as 1.
					intent.putExtra("num_of_team",
							numOfTeamSpinner.getSelectedItemPosition() + 1);
					startActivity(intent);
				} else if (selecteduser == 1) {
					final Intent intent = new Intent(this,
							ReportSalesByProductByTeamResult.class);
					intent.putExtra("from", fromDate);
					intent.putExtra("to", toDate);
					intent.putExtra("num_of_team",
							numOfTeamSpinner.getSelectedItemPosition() + 1);
					startActivity(intent);
				} else {
					// Shifts past the two labels, so for example position 4 selects users.get(2).
					final int userPos = selecteduser - 2;
					final Intent intent = new Intent(this,
							ReportSalesByProductByTeamResult.class);
					intent.putExtra("from", fromDate);
					intent.putExtra("to", toDate);
					intent.putExtra("team_id", users.get(userPos).getId());
					intent.putExtra("num_of_team",
							numOfTeamSpinner.getSelectedItemPosition() + 1);
					startActivity(intent);
				}

				break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_report_sales_by_product_by_team);
		dataManager = AppDatabase.getInstance(this);
		app = (iReapApplication)getApplication();
		
		bindViews();

		final Date date = new Date();

		toDateInput.setText(dateFormat.format(date));
		fromDateInput.setText(dateFormat.format(date));

		users = new ArrayList<User>();
		// The true argument is passed straight to getAllUsers; the loop then keeps only users that
		// are not deleted and belong to the device's store.
		final List<User> userList = dataManager.userDao.getAllUsers(true);
		for (final User user : userList) {
			if (!user.isDeleted()
					&& user.isStoreExist(app.getDevice().getStore())) {
				users.add(user);
			}
		}
		final List<String> values = getFullNames(users);
		// Both labels are inserted at index 0, so the all-users label, added second, ends up first
		// and the empty-user label second.
		values.add(0, getResources().getString(R.string.text_empty_user));
		values.add(
				0,
				getResources().getString(
						R.string.report_sales_by_product_by_team_text_alluser));
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Only a fresh start forces the first team count here; on recreation this line is skipped.
		if (savedInstanceState == null) {
			numOfTeamSpinner.setSelection(0);
		}

		// The adapter is attached after the values list is complete, so its positions match the
		// mapping in onClick.
		teamSpinner.setAdapter(adapter);

		chooseFromDateButton.setOnClickListener(this);
		chooseToDateButton.setOnClickListener(this);
		// The spinners get no listener; their positions are read only when the report is launched.
		viewReportButton.setOnClickListener(this);

	}

	@Override
	public void onDateSelected(final Date date, final String tag) {
		if ("fromDate".equals(tag)) {
			fromDateInput.setText(dateFormat.format(date));
		}
		if ("toDate".equals(tag)) {
			toDateInput.setText(dateFormat.format(date));
		}
	}
 
	private String reportName;

	private String reportDescription;

	/**
	 * Used when the system creates the activity; reportName and reportDescription stay null in
	 * that case.
	 */
	public ReportSalesByProductByTeam() {

	}

	/**
	 * Builds an instance that carries the report's name and description for ReportEntry callers.
	 */
	public ReportSalesByProductByTeam(final String name,
			final String description) {
		super();
		reportName = name;
		reportDescription = description;
	}

	@Override
	public Intent createIntent(final Context context) {
		// getClass is the runtime class, so the intent opens whichever activity this object is.
		return new Intent(context, getClass());
	}

	@Override
	public int getReportId() {
		return requestCode;
	}

	@Override
	public String getDescription() {
		return reportDescription;
	}
 

	@Override
	public String getName() {
		return reportName;
	}

}
