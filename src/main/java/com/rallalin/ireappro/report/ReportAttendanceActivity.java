/*
 * Collects the filter for the attendance report, which is a from and to date plus an optional
 * user, and opens ReportAttendanceViewActivity with it. The date fields hold yyyy-MM-dd text. The
 * calendar buttons open a DatePickerFragment tagged "fromDate" or "toDate", and onDateSelected
 * uses that tag to write the picked date back into the matching field. The view button parses both
 * fields, stops at the first invalid one, and sends the dates as "from" and "to" extras. It adds
 * "user_id" only when a specific user was chosen. The class also acts as a ReportEntry in the
 * reports menu, with report id 612.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.app.DialogFragment;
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

import java.text.SimpleDateFormat;
import java.util.Date;

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.DatePickerFragment;

public class ReportAttendanceActivity extends Activity implements ReportEntry,
    DatePickerFragment.DateSelectedListener, View.OnClickListener , UserPickerDialog.UserPickedListener {
  private AppDatabase dataManager;
  private iReapApplication app;
  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private int reportId = 612;
  private String name;
  private String description;
  private Button viewButton;
  private ImageButton fromDateButton;
  private ImageButton toDateButton;
  private EditText fromDateField;
  private EditText toDateField;
  private ImageButton userButton;
  private EditText emailField;
  /**
   * Null means all users, and in that case no user id is sent to the view screen.
   */
  private User selectedUser;

  /**
   * Android creates the started activity through this no-argument constructor when the Intent from
   * createIntent is launched. In that instance, name and description stay null.
   */
  public ReportAttendanceActivity() {
  }

  void initViews() {
    fromDateField = (EditText) findViewById(R.id.form_from_date);
    toDateField = (EditText) findViewById(R.id.form_to_date);
    fromDateButton = (ImageButton) findViewById(R.id.button_choose_from_date);
    toDateButton = (ImageButton) findViewById(R.id.button_choose_to_date);
    viewButton = (Button) findViewById(R.id.button_view);
    userButton = (ImageButton) findViewById(R.id.user);
    emailField = (EditText) findViewById(R.id.email);

  }

  @Override
  public void onUserPicked(User user) {
    // The picker is opened with the all-users choice included, and that choice arrives here with
    // id 0. It clears the selection and shows the all-users label where an email would go.
    if (user.getId() == 0){
      //no user
      emailField.setText(getResources().getString(R.string.report_dailypayment_text_alluser));
      selectedUser = null;
    } else {
      emailField.setText(user.getEmail());
      selectedUser = user;
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()){
      case  R.id.button_choose_from_date:
        Date fromDate = new Date();
        // If the field text cannot be parsed, the picker opens at the current time and the field
        // is reset to today's date.
        try {
          fromDate = dateFormat.parse(fromDateField.getText().toString());
        } catch (Exception ex) {
          Log.e(getClass().getName(),
              "failed parsing from date: " + fromDateField.getText().toString());
          fromDateField.setText(dateFormat.format(fromDate));
        }
        DialogFragment dialog = new DatePickerFragment(fromDate);
        dialog.show(getFragmentManager(), "fromDate");
        break;
      case R.id.button_choose_to_date:
        Date toDate = new Date();
        try {
          toDate = dateFormat.parse(toDateField.getText().toString());
        } catch (Exception ex) {
          Log.e(getClass().getName(),
              "failed parsing from date: " + toDateField.getText().toString());
          toDateField.setText(dateFormat.format(toDate));
        }
        dialog = new DatePickerFragment(toDate);
        dialog.show(getFragmentManager(), "toDate");
        break;
      case R.id.user:

        UserPickerDialog userPickerDialog = new UserPickerDialog(this, app, this);
        userPickerDialog.setIncludeAllUsers(true);
        userPickerDialog.show();
        break;
      case R.id.button_view:
        // Both dates must parse before anything is sent. A bad field gets an error mark, and the
        // method returns without opening the report.
        Date dateFrom = new Date();
        try {
          dateFrom = dateFormat.parse(fromDateField.getText().toString());
        } catch (Exception e){
          Toast.makeText(this, "Invalid date format", Toast.LENGTH_SHORT).show();
          fromDateField.setError("Invalid date format");
          return;
        }
        Date dateTo = new Date();
        try {
          dateTo = dateFormat.parse(toDateField.getText().toString());
        } catch (Exception e){
          Toast.makeText(this, "Invalid date format", Toast.LENGTH_SHORT).show();
          toDateField.setError("Invalid date format");
          return;
        }
        Intent filterIntent = new Intent(this, ReportAttendanceViewActivity.class);
        // Date is Serializable, so the parsed values travel as serializable extras and are read
        // back in the view screen under these same keys.
        filterIntent.putExtra("from", dateFrom);
        filterIntent.putExtra("to", dateTo);
        if (selectedUser != null) {
          filterIntent.putExtra("user_id", selectedUser.getId());
        }
        startActivity(filterIntent);
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_report_attendance);
    initViews();
    Date date = new Date();
    dataManager = AppDatabase.getInstance(this);
    app = (iReapApplication) getApplication();
    // Both fields start at today, so the default range is a single day.
    toDateField.setText(dateFormat.format(date));
    fromDateField.setText(dateFormat.format(date));
    userButton.setOnClickListener(this);
    fromDateButton.setOnClickListener(this);
    toDateButton.setOnClickListener(this);
    viewButton.setOnClickListener(this);
  }

	// The listener for the date picker dialog
	@Override
	public void onDateSelected(Date newDate, String which) {
		// The tag passed to show() when the picker opened decides which field receives the date;
		// any other tag changes nothing.
		if ("fromDate".equals(which)) {
			fromDateField.setText(dateFormat.format(newDate));
		}
		if ("toDate".equals(which)) {
			toDateField.setText(dateFormat.format(newDate));
		}
	}

	/**
	 * Used by the reports menu to build its entry; this instance only carries the id, name and
	 * description and builds the Intent.
	 */
	public ReportAttendanceActivity(String name, String description) {
		super();
		this.name = name;
		this.description = description;
	}

	@Override
	public int getReportId() {
		return reportId;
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
	public Intent createIntent(Context context) {
		// The Intent names this class, so the screen that opens is a new instance built through
		// the no-argument constructor.
		return new Intent(context, getClass());
  }
}
