/*
 * Sets up a top-sales report. The user enters a date range, chooses whether to rank by quantity or
 * by amount, and types how many top entries to show. Dates are written and parsed with the
 * application-wide date format fetched in onCreate. The date buttons open pickers tagged
 * "fromDate" and "toDate", whose results come back through onDateSelected. The view button checks
 * all three inputs in turn and starts ReportTopSalesResult with them as extras only when every
 * check passes.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TopSales;

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportTopSales extends Activity implements ReportEntry, DatePickerFragment.DateSelectedListener
{
	private EditText fromDateField;
	private EditText toDateField;
	private ImageButton fromDateButton;
	private ImageButton toDateButton;
	private RadioButton sumByQuantityRadio;
	private RadioButton sumByAmountRadio;
	private EditText topCountField;
	private Button viewButton;

	private AppDatabase dataStore;
	private SimpleDateFormat dateFormat;
	private iReapApplication app;
	private int reportId = 713;
	private String name, description;

	/**
	 * Stores the name and description given back by getName and getDescription. An instance the
	 * system creates from an intent goes through the no-argument constructor instead, so both stay
	 * null there.
	 */
	public ReportTopSales(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_top_sales);

		app = (iReapApplication) getApplication();
		dataStore = AppDatabase.getInstance(this);
		// dateFormat must be set before the fields are filled below, because formatting today uses
		// it; onDateSelected and the click handlers rely on it too.
		dateFormat = app.getDateFormat();

		fromDateField = (EditText) findViewById(R.id.form_topsales_from_date);
		toDateField = (EditText) findViewById(R.id.form_topsales_to_date);
		fromDateButton = (ImageButton) findViewById(R.id.button_topsales_choose_from_date);
		toDateButton = (ImageButton) findViewById(R.id.button_topsales_choose_to_date);
		sumByQuantityRadio = (RadioButton) findViewById(R.id.report_topsales_sumby_quantity);
		sumByAmountRadio = (RadioButton) findViewById(R.id.report_topsales_sumby_amount);
		topCountField = (EditText) findViewById(R.id.report_topsales_top);
		viewButton = (Button) findViewById(R.id.button_topsales_view_report);

		Date today = new Date();
		toDateField.setText(dateFormat.format(today));
		fromDateField.setText(dateFormat.format(today));

		fromDateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Date date = new Date();

				try
				{
					// If the field can't be parsed, the picker opens on today and the field is
					// rewritten with today's text.
					date = dateFormat.parse(fromDateField.getText().toString());
				}
				catch (Exception e)
				{
					Log.e(getClass().getName(), "failed parsing from date: " + fromDateField.getText().toString());
					fromDateField.setText(dateFormat.format(date));
				}

				DatePickerFragment pickerFragment = new DatePickerFragment(date);
				pickerFragment.show(getFragmentManager(), "fromDate");
			}
		});

		toDateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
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
			}
		});

		viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Date fromDate;
				Date toDate;

				try
				{
					// The checks run in order (from date, to date, then count) and stop at the
					// first failure, so only that one field shows an error.
					fromDate = dateFormat.parse(fromDateField.getText().toString());
				}
				catch (Exception e)
				{
					Toast.makeText(ReportTopSales.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					fromDateField.setError("Invalid date format");

					return;
				}

				try
				{
					toDate = dateFormat.parse(toDateField.getText().toString());
				}
				catch (Exception e)
				{
					Toast.makeText(ReportTopSales.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					toDateField.setError("Invalid date format");

					return;
				}

				// Anything other than the quantity radio being checked, including neither radio
				// checked, selects summing by amount.
				int sumType = sumByQuantityRadio.isChecked() ? TopSales.SUM_BY_QUANTITY : TopSales.SUM_BY_AMOUNT;
				int count;

				try
				{
					// parseInt rejects an empty field or text such as "5a", but accepts zero and
					// negative numbers; "10" gives a count of 10.
					count = Integer.parseInt(topCountField.getText().toString());
				}
				catch (NumberFormatException e)
				{
					Toast.makeText(ReportTopSales.this, "Invalid number", Toast.LENGTH_SHORT).show();
					topCountField.setError("Invalid number");

					return;
				}

				// These extra keys must match the ones ReportTopSalesResult requires, since it
				// reads nothing unless all four are present.
				Intent intent = new Intent(ReportTopSales.this, ReportTopSalesResult.class);
				intent.putExtra("from",         fromDate);
				intent.putExtra("to",           toDate);
				intent.putExtra("sumtype",      sumType);
				intent.putExtra("topcount",     count);

				startActivity(intent);
			}
		});
	}


	public ReportTopSales()
	{
		super();
	}

	@Override
	public Intent createIntent(Context context)
	{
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_top_sales, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item counts as handled but does nothing; other items go to the default
			// handling.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDateSelected(Date date, String tag)
	{
		// The tags match those passed to show, so a picker result only updates the field it was
		// opened for.
		if ("fromDate".equals(tag))
			fromDateField.setText(dateFormat.format(date));

		if ("toDate".equals(tag))
			toDateField.setText(dateFormat.format(date));
	}
}
