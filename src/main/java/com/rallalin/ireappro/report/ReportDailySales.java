/*
 * Collects a date range for the daily sales report and also serves as that report's ReportEntry in
 * a report catalog. Both date fields start at today in yyyy-MM-dd format. Each picker button opens
 * a DatePickerFragment seeded from its field, and the chosen date comes back through
 * onDateSelected, matched by the fragment tag. The view button parses both fields and opens either
 * the bar chart, limited to 30 days, or the list result, passing the dates as "from" and "to"
 * extras.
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
import android.widget.RadioButton;
import android.widget.Toast;

import com.rallalin.ireappro.R;

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportDailySales extends Activity implements  ReportEntry, DatePickerFragment.DateSelectedListener {

	EditText fromDateEdit;
	EditText toDateEdit;
	
	ImageButton fromDateButton;
	ImageButton toDateButton;
	
	Button viewReportButton;

	RadioButton barChartRadio;
	
	AppDatabase db;
	
	/**
	 * Returned by getReportId as this report's identifier.
	 */
	int code = 711;
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_report_dailysales);
		
		db = AppDatabase.getInstance(this);
		
		fromDateEdit = (EditText)findViewById(R.id.form_dailysales_from_date);
		toDateEdit = (EditText)findViewById(R.id.form_dailysales_to_date);
		
		fromDateButton = (ImageButton)findViewById(R.id.button_dailysales_choose_from_date);
		toDateButton = (ImageButton)findViewById(R.id.button_dailysales_choose_to_date);
		
		viewReportButton = (Button)findViewById(R.id.button_dailysales_view_report);
		
		barChartRadio = (RadioButton)findViewById(R.id.radio1);
		
		Date date = new Date();
		toDateEdit.setText(dateFormat.format(date));
		fromDateEdit.setText(dateFormat.format(date));
		
		
		fromDateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the field text does not parse, the picker starts at today and the field is
				// reset to today's date.
				Date date = new Date();
				try {
					date = dateFormat.parse(fromDateEdit.getText().toString());
				} catch (Exception e) {
					Log.e(getClass().getName(), "failed parsing from date: " + fromDateEdit.getText().toString());
					fromDateEdit.setText(dateFormat.format(date));
				}
				DatePickerFragment newFragment = new DatePickerFragment(date);
				// The tag "fromDate" must match the check in onDateSelected, or the picked date is
				// ignored.
				newFragment.show(getFragmentManager(), "fromDate");
				
			}
		});

		
		toDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Date date = new Date();
				try {
					date = dateFormat.parse(toDateEdit.getText().toString());
				} catch (Exception e) {
					Log.e(getClass().getName(), "failed parsing from date: " + toDateEdit.getText().toString());
					toDateEdit.setText(dateFormat.format(date));
				}
				DatePickerFragment newFragment = new DatePickerFragment(date);
				newFragment.show(getFragmentManager(), "toDate");
			}
		});
		
		viewReportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Date fromDate = null;
				try {
					fromDate = dateFormat.parse(fromDateEdit.getText().toString());
				} catch (Exception e) {
					Toast.makeText(ReportDailySales.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					fromDateEdit.setError("Invalid date format");
					// Returning here stops before any screen opens, leaving the error mark on the
					// bad field.
					return;
				}
				
				Date toDate = null;
				try {
					toDate = dateFormat.parse(toDateEdit.getText().toString());
				} catch (Exception e) {
					Toast.makeText(ReportDailySales.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					toDateEdit.setError("Invalid date format");
					return;
				}

				if (barChartRadio.isChecked()) {
				
					// Integer division of the millisecond gap counts whole days. Dates 30 days
					// apart pass this check, while 31 days apart show the error.
					long days = (toDate.getTime() - fromDate.getTime())/(1000*60*60*24);
					if (days > 30) {
						Toast.makeText(ReportDailySales.this, R.string.error_report_exceed30, Toast.LENGTH_LONG).show();
					}
					else {
						Intent i = new Intent(ReportDailySales.this, ReportDailySalesBarChart.class);
						i.putExtra("from", fromDate);
						i.putExtra("to", toDate);
						startActivity(i);
					}
				}
				else {
					// The list result has no day limit.
					Intent i = new Intent(ReportDailySales.this, ReportDailySalesResult.class);
					i.putExtra("from", fromDate);
					i.putExtra("to", toDate);
					startActivity(i);
				}
				
				
				
			}
		});
		
		
	}

	
	
	/**
	 * Set only by the two-argument constructor. They remain null in an activity instance created
	 * through the no-argument constructor.
	 */
	private String name;
	private String description;
	
	/**
	 * Android creates activities through a public no-argument constructor.
	 */
	public ReportDailySales(){}
	public ReportDailySales(String name, String description) {
		this.name=name;
		this.description=description;
	}
	
	@Override
	public Intent createIntent(Context context) {
		// getClass makes the intent target this activity class.
		return new Intent(context, getClass());
	}
	
	@Override
	public int getReportId() {
		return code;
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
	public void onDateSelected(Date date, String tag) {
		// Each tag matches the one given when the picker was shown. An unknown tag changes neither
		// field.
		if ("fromDate".equals(tag))
			fromDateEdit.setText(dateFormat.format(date));
		if ("toDate".equals(tag))
			toDateEdit.setText(dateFormat.format(date));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

}
