/*
 * Collects a date range for the profit report and opens ReportProfitSummaryResult with it; the
 * activity also serves as a ReportEntry. Both date fields start at today and hold yyyy-MM-dd text.
 * Each calendar button parses its field and opens a DatePickerFragment tagged fromDate or toDate,
 * and onDateSelected uses that tag to write the picked date back into the matching field. The view
 * button validates both fields before starting the result screen.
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

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportProfit extends Activity implements ReportEntry, DatePickerFragment.DateSelectedListener {

    /**
     * Fixed identifier returned through getReportId.
     */
    int reportId = 716;
    private String name;
    private String description;

    EditText fromDateInput;
    EditText toDateInput;
    ImageButton fromDateButton, toDateButton;
    Button viewButton;
    AppDatabase dataManager;
    /**
     * Shared by both fields for display and parsing, so text typed in another pattern fails to
     * parse.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * No-argument constructor, which Android uses when creating the activity; name and description
     * stay null on that path.
     */
    public ReportProfit() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_profit);

        dataManager = AppDatabase.getInstance(this);

        fromDateInput = (EditText) findViewById(R.id.form_profit_from_date);
        toDateInput = (EditText)findViewById(R.id.form_profit_to_date);
        fromDateButton = (ImageButton) findViewById(R.id.button_profit_choose_from_date);
        toDateButton = (ImageButton) findViewById(R.id.button_profit_choose_to_date);
        viewButton = (Button) findViewById(R.id.button_profit_view_report);

        // Both fields start at today, giving a one-day range if left unchanged.
        Date d = new Date();
        toDateInput.setText(dateFormat.format(d));
        fromDateInput.setText(dateFormat.format(d));

        fromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date selectedDate = new Date();
                try {
                    // If the field holds unparseable text, selectedDate stays at now and the field
                    // is rewritten with it, so the picker opens on today.
                    selectedDate = dateFormat.parse(fromDateInput.getText().toString());
                } catch (Exception ex) {
                    Log.e(getClass().getName(), "failed parsing from date: " + fromDateInput.getText().toString());
                    //set current date
                    fromDateInput.setText(dateFormat.format(selectedDate));
                }

                // The tag passed to show is the one onDateSelected later matches.
                DatePickerFragment newFragment = new DatePickerFragment(selectedDate);
                newFragment.show(getFragmentManager(), "fromDate");
            }
        });

        toDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date selectedDate = new Date();
                try {
                    selectedDate = dateFormat.parse(toDateInput.getText().toString());
                } catch (Exception ex) {
                    Log.e(getClass().getName(), "failed parsing from date: " + toDateInput.getText().toString());
                    //set current date
                    toDateInput.setText(dateFormat.format(selectedDate));
                }

                DatePickerFragment newFragment = new DatePickerFragment(selectedDate);
                newFragment.show(getFragmentManager(), "toDate");
            }
        });

        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date fromDate, toDate;

                // Each date is checked separately; the first that fails to parse flags its field
                // and stops, so no report opens from unreadable input.
                try {
                    fromDate = dateFormat.parse(fromDateInput.getText().toString());
                } catch (Exception ex) {
                    Toast.makeText(ReportProfit.this,"Invalid date format",Toast.LENGTH_SHORT).show();
                    fromDateInput.setError("Invalid date format");
                    return;
                }

                try {
                    toDate = dateFormat.parse(toDateInput.getText().toString());
                } catch (Exception ex) {
                    Toast.makeText(ReportProfit.this,"Invalid date format",Toast.LENGTH_SHORT).show();
                    toDateInput.setError("Invalid date format");
                    return;
                }

                // The dates travel as Serializable extras under "from" and "to".
                Intent intent = new Intent(ReportProfit.this, ReportProfitSummaryResult.class);
                intent.putExtra("from", fromDate);
                intent.putExtra("to", toDate);
                startActivity(intent);
            }
        });


    }

    @Override
    public void onDateSelected(Date date, String tag) {
        // Tags other than fromDate and toDate are ignored.
        if ("fromDate".equals(tag)) {
            fromDateInput.setText(dateFormat.format(date));

        }
        if ("toDate".equals(tag)) {
            toDateInput.setText(dateFormat.format(date));
        }
    }

    /**
     * Sets the name and description reported through ReportEntry.
     */
    public ReportProfit(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public Intent createIntent(Context context) {
        // getClass() makes the intent target this activity class from the given context.
        return new Intent(context,getClass());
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
    protected void onResume() {
        super.onResume();


    }
}
