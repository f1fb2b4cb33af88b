/*
 * Shows the input form for the sales-by-category report: two yyyy-MM-dd date fields that default
 * to today, picker buttons, and a quantity-or-amount choice. Each picker button parses its field
 * to open a DatePickerFragment on that date. The chosen date comes back through onDateSelected,
 * matched by the picker's tag. The view button parses both fields and starts
 * ReportSalesByCategoryResult with the "from", "to" and "sumby" extras. The class also serves as a
 * ReportEntry; that constructor only stores a name and description for listing, and createIntent
 * launches this activity.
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

public class ReportSalesByCategory extends Activity implements ReportEntry, DatePickerFragment.DateSelectedListener {

    EditText fromDateInput;
    EditText toDateInput;
    ImageButton fromDateButton;
    ImageButton toDateButton;
    RadioButton sumQuantityRadio;
    RadioButton sumAmountRadio;
    Button viewReportButton;

    AppDatabase dataManager;
    /**
     * Returned by getReportId as this report's identifier.
     */
    int requestCode = 712;
    /**
     * The same pattern is used to fill the fields, to seed the pickers and to parse the dates for
     * the report, so all three must agree; SimpleDateFormat parses leniently by default.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Android uses this constructor when starting the activity; itemName and itemDescription stay
     * null here.
     */
    public ReportSalesByCategory() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_salesbycategory);
        dataManager = AppDatabase.getInstance(this);
        fromDateInput = (EditText) findViewById(R.id.form_salesbycategory_from_date);
        toDateInput = (EditText) findViewById(R.id.form_salesbycategory_to_date);
        fromDateButton = (ImageButton) findViewById(R.id.button_salesbycategory_choose_from_date);
        toDateButton = (ImageButton) findViewById(R.id.button_salesbycategory_choose_to_date);
        viewReportButton = (Button) findViewById(R.id.button_salesbycategory_view_report);
        sumQuantityRadio = (RadioButton) findViewById(R.id.report_salesbycategory_sum_quantity);
        sumAmountRadio = (RadioButton) findViewById(R.id.report_salesbycategory_sum_amount);

        // set default from and to date
        Date dateNow = new Date();
        toDateInput.setText(dateFormat.format(dateNow));
        fromDateInput.setText(dateFormat.format(dateNow));

        // Seeds the picker with the date currently typed; if the text does not parse, it logs,
        // resets the field to today and opens the picker on today.
        fromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date now = new Date();
                try {
                    now = dateFormat.parse(fromDateInput.getText().toString());

                } catch (Exception e) {
                    Log.e(getClass().getName(), "failed parsing from date: "+fromDateInput.getText().toString());
                    fromDateInput.setText(dateFormat.format(now));
                }
                DatePickerFragment dialog = new DatePickerFragment(now);
                // The "fromDate" tag is what onDateSelected matches to write the result back into
                // the from field.
                dialog.show(getFragmentManager(), "fromDate");
            }
        });

        toDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date now = new Date();
                try {
                    now = dateFormat.parse(toDateInput.getText().toString());
                } catch (Exception e) {
                    Log.e(getClass().getName(), "failed parsing from date: "+toDateInput.getText().toString());
                    toDateInput.setText(dateFormat.format(now));
                }

                DatePickerFragment dialog = new DatePickerFragment(now);
                // The "toDate" tag routes the picked date to the to field in onDateSelected.
                dialog.show(getFragmentManager(), "toDate");
            }
        });

        viewReportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Date from;
                Date to;
                // Amount is the default; only a checked quantity radio changes it, so the amount
                // radio's own state is never read.
                int sumBy = ReportSalesByCategoryResult.SUM_BY_AMOUNT;

                // Each field is parsed separately so the error mark lands on the field that
                // failed; any failure stops before the result screen is started.
                try {
                    from = dateFormat.parse(fromDateInput.getText().toString());
                } catch (Exception e) {
                    Toast.makeText(ReportSalesByCategory.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    fromDateInput.setError("Invalid date format");
                    return;
                }

                try {
                    to = dateFormat.parse(toDateInput.getText().toString());
                } catch (Exception e) {
                    Toast.makeText(ReportSalesByCategory.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    toDateInput.setError("Invalid date format");
                    return;
                }

                if (sumQuantityRadio.isChecked()) {
                    sumBy = ReportSalesByCategoryResult.SUM_BY_QUANTITY;
                }

                Intent intent = new Intent(ReportSalesByCategory.this, ReportSalesByCategoryResult.class);
                // Dates travel as Serializable extras; the result screen reads them back with
                // bundle.get and a cast.
                intent.putExtra("from", from);
                intent.putExtra("to", to);
                intent.putExtra("sumby", sumBy);
                ReportSalesByCategory.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onDateSelected(Date date, String tag) {
        // Picked dates are written back with the same pattern, so the view button can parse them
        // again; an unknown tag is ignored.
        if ("fromDate".equals(tag)) {
            fromDateInput.setText(dateFormat.format(date));
        }
        if ("toDate".equals(tag)) {
            toDateInput.setText(dateFormat.format(date));
        }
    }

    /**
     * Builds a ReportEntry for listing reports; these fields are not set on the instance Android
     * creates to show the form.
     */
    public ReportSalesByCategory(String name, String description) {
        this.itemName = name;
        this.itemDescription = description;
    }

    @Override
    public Intent createIntent(Context context) {
        // Uses getClass so the intent opens this activity.
        return new Intent(context, this.getClass());
    }

    @Override
    public int getReportId() {
        return requestCode;
    }

    private String itemName;
    private String itemDescription;

    @Override
    public String getDescription() {
        return itemDescription;
    }

    @Override
    public String getName() {
        return itemName;
    }
}
