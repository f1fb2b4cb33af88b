/*
 * Lets the user pick a date range in two text fields, either by typing yyyy-MM-dd or through a
 * DatePickerFragment whose choice comes back through onDateSelected, keyed by the tag "fromDate"
 * or "toDate". The view button parses both fields and starts ReportProfitChartResult with the two
 * Date objects as the "from" and "to" extras, but only if they are at most 30 whole days apart.
 * The same class also serves as a report entry: the two-argument constructor stores a name and
 * description, and createIntent builds an intent that opens this class.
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
import android.widget.Toast;

import com.rallalin.ireappro.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.ui.DatePickerFragment;

import app.report.adapter.ReportEntry;

public class ReportProfitChart extends Activity implements ReportEntry, DatePickerFragment.DateSelectedListener{

    /**
     * Report id returned by getReportId, fixed at 717 for every instance.
     */
    private int  code = 717;
    private String name;
    private String description;
    EditText fromDateInput;
    EditText toDateInput;
    ImageButton fromDateButton;
    ImageButton toDateButton;
    Button viewReportButton;

    /**
     * One pattern both parses the field text and writes dates back into the fields, so typed dates
     * must follow yyyy-MM-dd exactly.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_profit_chart);
        fromDateInput = findViewById(R.id.from_date);
        toDateInput = findViewById(R.id.to_date);
        fromDateButton = findViewById(R.id.button_from_date);
        toDateButton = findViewById(R.id.button_to_date);
        viewReportButton = findViewById(R.id.button_view_report);

        Date now = new Date();
        toDateInput.setText(dateFormat.format(now));
        // Both fields start at today, so the first parse in any click handler succeeds.
        fromDateInput.setText(dateFormat.format(now));

        fromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dt starts as now, so if the field cannot be parsed the picker opens on today and
                // the bad text is replaced by today's date.
                Date dt = new Date();
                try {
                    dt = dateFormat.parse(fromDateInput.getText().toString());
                } catch (Exception e) {
                    Log.e(getClass().getName(), "failed parsing from date: " + fromDateInput.getText().toString());
                    fromDateInput.setText(dateFormat.format(dt));
                }
                DatePickerFragment picker = new DatePickerFragment(dt);
                // The tag given to show is what onDateSelected compares, so it must stay equal to
                // the string checked there.
                picker.show(getFragmentManager(), "fromDate");
            }
        });

        toDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date dt = new Date();
                try {
                    dt = dateFormat.parse(toDateInput.getText().toString());
                } catch (Exception e) {
                    Log.e(getClass().getName(), "failed parsing from date: " + toDateInput.getText().toString());
                    toDateInput.setText(dateFormat.format(dt));
                }
                DatePickerFragment picker = new DatePickerFragment(dt);
                // Same flow as the from button, but under the "toDate" tag, so the chosen date
                // lands in the to field.
                picker.show(getFragmentManager(), "toDate");
            }
        });

        viewReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If either field fails to parse, that field is marked with an error and the
                // handler returns, so the range check below only ever sees two parsed dates.
                Date fromDate = null;
                Date toDate = null;
                try {
                    fromDate = dateFormat.parse(fromDateInput.getText().toString());
                }catch (Exception e){
                    Toast.makeText(ReportProfitChart.this,"Invalid date format", Toast.LENGTH_SHORT).show();
                    fromDateInput.setError("Invalid date format");
                    return;
                }
                try {
                    toDate = dateFormat.parse(toDateInput.getText().toString());
                }catch (Exception e){
                    Toast.makeText(ReportProfitChart.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    toDateInput.setError("Invalid date format");
                    return;
                }
                // whole days between the two dates
                if((toDate.getTime() - fromDate.getTime()) / (24 * 60 * 60 * 1000) > 30.0){
                    // The millisecond gap is divided by a day in long arithmetic, which truncates:
                    // 31 days apart gives 2678400000 / 86400000 = 31 and lands here, while 30 days
                    // gives 30 and opens the result screen.
                    Toast.makeText(ReportProfitChart.this, R.string.profitchart_exceed_30days, Toast.LENGTH_LONG).show();
                }
                else {
                    // Date is Serializable, so the result activity reads these extras back with
                    // data.get and a cast to Date.
                    Intent it = new Intent(ReportProfitChart.this, ReportProfitChartResult.class);
                    it.putExtra("from", fromDate);
                    it.putExtra("to", toDate);
                    startActivity(it);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_profit_chart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDateSelected(Date date, String tag) {
        // The two checks are independent; any other tag leaves both fields unchanged.
        if ("fromDate".equals(tag)) {
            fromDateInput.setText(dateFormat.format(date));
        }
        if ("toDate".equals(tag)) {
            toDateInput.setText(dateFormat.format(date));
        }
    }
    /**
     * Android creates activities through this no-argument form; it leaves name and description
     * null.
     */
    public ReportProfitChart()
    {}
    /**
     * Builds an instance that only carries the listing name and description shown for this report
     * entry.
     */
    public ReportProfitChart(String n, String desc)
    {
        this.name = n;
        this.description = desc;
    }

    @Override
    public Intent createIntent(Context context) {
        // Uses the runtime class, so the intent opens whatever class this instance actually is.
        return new Intent(context, this.getClass());
    }


    /**
     * @return the code
     */
    @Override
    public int getReportId() {
        return code;
    }

    /**
     * @return the description
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }
}
