/*
 * Entry screen for the component consumption report. It has two date fields in yyyy-MM-dd, both
 * prefilled with today, each with a button that opens a DatePickerFragment, plus a view button
 * that parses both fields and starts ReportComponentConsumptionResult with them as Date extras
 * "from" and "to". Picker results come back through onDateSelected, matched by the tag given when
 * the picker was shown. The class also implements ReportEntry, so an instance made with the
 * two-argument constructor can supply the report's name, description and id and build an intent
 * that opens this screen.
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
import android.widget.EditText;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import app.report.adapter.ReportEntry;
import app.ui.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportComponentConsumption
        extends Activity
        implements ReportEntry,
        DatePickerFragment.DateSelectedListener,
        View.OnClickListener {
    private EditText fromDateField;
    private EditText toDateField;

    /**
     * Report id returned by getReportId.
     */
    private final int reportCode = 717;

    /**
     * One pattern serves both display and parsing; SimpleDateFormat is lenient by default, so an
     * out-of-range day or month rolls over into a valid date instead of failing.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private String name;
    private String description;

    /**
     * Used when the system starts the activity; name and description then stay null.
     */
    public ReportComponentConsumption() {
    }

    /**
     * Builds a descriptor instance for report listings; such an instance is not the running
     * activity.
     */
    public ReportComponentConsumption(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public Intent createIntent(Context context) {
        // Targets the runtime class, so the intent opens this screen.
        return new Intent(context, this.getClass());
    }

    @Override
    public int getReportId() {
        return reportCode;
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_component_consumption);

        fromDateField = (EditText) findViewById(R.id.from_date);
        toDateField = (EditText) findViewById(R.id.to_date);

        findViewById(R.id.button_from_date).setOnClickListener(this);
        findViewById(R.id.button_to_date).setOnClickListener(this);
        findViewById(R.id.button_view_report).setOnClickListener(this);

        Date today = new Date();

        toDateField.setText(dateFormat.format(today));
        fromDateField.setText(dateFormat.format(today));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_component_consumption, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        // Unparsable text is logged and replaced with today's date, and the picker then opens at
        // today.
        if(view.getId() == R.id.button_from_date){
            Date fromDate = new Date();
            try{
                fromDate = dateFormat.parse(fromDateField.getText().toString());
            }catch(Exception e){
                Log.e(this.getClass().getName(), "failed parsing from date: "+fromDateField.getText().toString());
                fromDateField.setText(dateFormat.format(fromDate));
            }

            // The tag "fromDate" is what onDateSelected matches to pick the field to update.
            DatePickerFragment date = new DatePickerFragment(fromDate);
            date.show(getFragmentManager(), "fromDate");
        }

        if(view.getId() == R.id.button_to_date){
            Date toDate = new Date();
            try{
                toDate = dateFormat.parse(toDateField.getText().toString());
            }catch(Exception e){
                Log.e(this.getClass().getName(), "failed parsing from date: "+toDateField.getText().toString());
                toDateField.setText(dateFormat.format(toDate));
            }

            DatePickerFragment date = new DatePickerFragment(toDate);
            date.show(getFragmentManager(), "toDate");
        }

        // Both fields are validated in order; the first failure marks that field with an error and
        // returns without starting the result screen.
        if(view.getId() == R.id.button_view_report){

            Date fromDate;
            try{
                fromDate = dateFormat.parse(fromDateField.getText().toString());
            }catch(Exception e){
                Toast.makeText(this, "Invalid date format", Toast.LENGTH_SHORT).show();
                fromDateField.setError("Invalid date format");
                return;
            }

            Date toDate;
            try{
                toDate = dateFormat.parse(toDateField.getText().toString());
            }catch(Exception e){
                Toast.makeText(this, "Invalid date format", Toast.LENGTH_SHORT).show();
                toDateField.setError("Invalid date format");
                return;
            }

            Intent intent = new Intent(this, ReportComponentConsumptionResult.class);
            // Dates travel as Serializable extras, and the result screen reads them back with
            // these keys.
            intent.putExtra("from", fromDate);
            intent.putExtra("to", toDate);
            startActivity(intent);
        }
    }

    @Override
    public void onDateSelected(Date date, String tag) {
        // Tags other than the two set in onClick are ignored.
        if("fromDate".equals(tag)){
            fromDateField.setText(dateFormat.format(date));
        }

        if("toDate".equals(tag)){
            toDateField.setText(dateFormat.format(date));
        }
    }
}
