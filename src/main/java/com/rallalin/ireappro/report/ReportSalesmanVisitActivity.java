/*
 * Sets up a salesman-visit report. The user picks a date range and, if wanted, one user, then
 * ReportSalesmanVisitViewActivity opens with those choices. The activity is the single click
 * listener for its four buttons, and onClick branches on the view id. Date pickers open with the
 * tags "fromDate" and "toDate", and onDateSelected writes the chosen date back into the field
 * whose tag matches. The user picker answers through onUserPicked, which sets selectedUser. The
 * view button then reads both date fields and selectedUser to build the intent.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.attendance.UserPickerDialog;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.User;

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportSalesmanVisitActivity extends Activity implements ReportEntry, DatePickerFragment.DateSelectedListener, View.OnClickListener, UserPickerDialog.UserPickedListener
{
	/**
	 * One pattern both fills the fields and parses them back, so text written by format always
	 * parses again; a field edited into another shape fails in parse.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private EditText fromDateField;
	private EditText toDateField;
	private ImageButton fromDateButton;
	private ImageButton toDateButton;
	private Button viewButton;
	private AppDatabase dataStore;
	private int reportId = 612;
	private String name, description;
	private iReapApplication app;
	private EditText userEmailField;
	private ImageButton userButton;
	private User selectedUser;

	/**
	 * Holds the name and description that getName and getDescription return. When Android starts
	 * the activity from an intent it uses the no-argument constructor, so both fields stay null in
	 * the running screen.
	 */
	public ReportSalesmanVisitActivity(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	public ReportSalesmanVisitActivity()
	{
		super();
	}

	@Override
	public Intent createIntent(Context context)
	{
		// Targets the runtime class of this object, so the intent opens whichever report activity
		// this entry is.
		return new Intent(context, this.getClass());
	}

	@Override
	public int getReportId()
	{
		return reportId;
	}

	@Override
	public String getDescription()
	{
		return description;
	}

	@Override
	public String getName()
	{
		return name;
	}

	void bindViews()
	{
		fromDateField = (EditText) findViewById(R.id.form_from_date);
		toDateField = (EditText) findViewById(R.id.form_to_date);
		fromDateButton = (ImageButton) findViewById(R.id.button_choose_from_date);
		toDateButton = (ImageButton) findViewById(R.id.button_choose_to_date);
		viewButton = (Button) findViewById(R.id.button_view);
		userButton = (ImageButton) findViewById(R.id.user);
		userEmailField = (EditText) findViewById(R.id.email);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_salesman_visit);

		// Views must be bound before the defaults and listeners below touch them, or those fields
		// are still null.
		bindViews();

		Date today = new Date();
		dataStore = AppDatabase.getInstance(this);
		app = (iReapApplication) getApplication();

		// Both fields start at today, giving a one-day range until the user changes one.
		toDateField.setText(dateFormat.format(today));
		fromDateField.setText(dateFormat.format(today));
		userButton.setOnClickListener(this);
		fromDateButton.setOnClickListener(this);
		toDateButton.setOnClickListener(this);
		viewButton.setOnClickListener(this);
	}

	@Override
	public void onDateSelected(Date date, String tag)
	{
		if ("fromDate".equals(tag))
			fromDateField.setText(dateFormat.format(date));

		if ("toDate".equals(tag))
			toDateField.setText(dateFormat.format(date));
	}

	@Override
	public void onUserPicked(User user)
	{
		// An id of 0 is the all-users choice that setIncludeAllUsers(true) adds. The field shows
		// the all-users label and selectedUser is cleared, so no user_id extra is sent later.
		if (user.getId() == 0)
		{
			userEmailField.setText(getResources().getString(R.string.report_dailypayment_text_alluser));
			selectedUser = null;
		}
		else
		{
			userEmailField.setText(user.getEmail());
			selectedUser = user;
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.user:
			{
				UserPickerDialog userPickerDialog = new UserPickerDialog(this, app, this);
				userPickerDialog.setIncludeAllUsers(true);
				userPickerDialog.show();
				break;
			}
			case R.id.button_choose_from_date:
			{
				Date date = new Date();

				try
				{
					// Opens the picker on the date already in the field. If the text can't be
					// parsed, the picker starts at today and the field is reset to today's text so
					// it can be parsed next time.
					date = dateFormat.parse(fromDateField.getText().toString());
				}
				catch (Exception e)
				{
					Log.e(getClass().getName(), "failed parsing from date: " + fromDateField.getText().toString());
					fromDateField.setText(dateFormat.format(date));
				}

				DatePickerFragment pickerFragment = new DatePickerFragment(date);
				pickerFragment.show(getFragmentManager(), "fromDate");

				break;
			}
			case R.id.button_choose_to_date:
			{
				Date date = new Date();

				try
				{
					date = dateFormat.parse(toDateField.getText().toString());
				}
				catch (Exception e)
				{
					Log.e(getClass().getName(), "failed parsing from date: " + toDateField.getText().toString());
					toDateField.setText(dateFormat.format(date));
				}

				DatePickerFragment pickerFragment = new DatePickerFragment(date);
				pickerFragment.show(getFragmentManager(), "toDate");

				break;
			}
			case R.id.button_view:
			{
				// Each parse failure marks its own field and breaks out of the switch, so the view
				// activity only starts when both dates parse.
				Date fromDate;
				Date toDate;

				try
				{
					fromDate = dateFormat.parse(fromDateField.getText().toString());
				}
				catch (Exception e)
				{
					Toast.makeText(this, "Invalid date format", Toast.LENGTH_SHORT).show();
					fromDateField.setError("Invalid date format");

					break;
				}

				try
				{
					toDate = dateFormat.parse(toDateField.getText().toString());
				}
				catch (Exception e)
				{
					Toast.makeText(this, "Invalid date format", Toast.LENGTH_SHORT).show();
					toDateField.setError("Invalid date format");

					break;
				}

				Intent intent = new Intent(this, ReportSalesmanVisitViewActivity.class);
				intent.putExtra("from", fromDate);
				intent.putExtra("to", toDate);

				// user_id is added only for a specific user. The view activity treats a missing
				// key as all users.
				if (selectedUser != null)
					intent.putExtra("user_id", selectedUser.getId());

				startActivity(intent);

				break;
			}
		}

	}
}
