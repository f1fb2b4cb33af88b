/*
 * Lets the user pick a date range and either one cashier or all cashiers, then opens the matching
 * report screen. The same class also acts as a ReportEntry that describes itself in a report list.
 * onCreate fills the spinner with an "all" entry followed by each user's name, sets both date
 * fields to today and wires three buttons. The date buttons open a DatePickerFragment tagged
 * fromDate or toDate, and onDateSelected writes the picked date back into the field matching that
 * tag. The view button parses both fields and starts ReportCashierSalesDetail for one cashier or
 * ReportCashierSalesResult for all cashiers.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.CashierSalesSummary;
import com.rallalin.ireappro.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.DatePickerFragment;

/**
 * Has two roles. The no-argument constructor is used when the system launches this class as a
 * screen. The two-argument constructor builds a report-list entry whose createIntent opens this
 * screen.
 */
public class ReportCashierSales extends Activity implements ReportEntry, DatePickerFragment.DateSelectedListener{

    EditText fromDateInput;
    EditText toDateInput;
    ImageButton fromDateButton;
    ImageButton toDateButton;
    Button viewReportButton;


    AppDatabase dataStore;
    Spinner customerSpinner;

    private int iconResId=715;
    /**
     * One pattern serves both display and parsing, so text written at setup or by onDateSelected
     * always parses back.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public ReportCashierSales() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_cashier_sales);
        this.dataStore = AppDatabase.getInstance(this);
        fromDateInput = (EditText)this.findViewById(R.id.form_customersales_from_date);
        toDateInput = (EditText)this.findViewById(R.id.form_customersales_to_date);
        fromDateButton = (ImageButton)this.findViewById(R.id.button_customersales_choose_from_date);
        toDateButton = (ImageButton)this.findViewById(R.id.button_customersales_choose_to_date);
        viewReportButton = (Button)this.findViewById(R.id.button_customersales_view_report);
        customerSpinner = (Spinner)this.findViewById(R.id.filter_customer);
        Date today = new Date();
        final iReapApplication application = (iReapApplication)this.getApplication();
        // The list is final because the view-button listener indexes it by spinner position.
        final List<User> users = this.dataStore.userDao.getAllUsers(true);
        List<String> userNames = new ArrayList<String>();
        // Index 0 is the all-cashiers choice, so user i sits at spinner position i + 1.
        userNames.add(this.getResources().getString(R.string.report_text_filter_all_cashier));
        for(User user:users){
            userNames.add(user.getFullName());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, userNames);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        customerSpinner.setAdapter(dataAdapter);
        toDateInput.setText(dateFormat.format(today));
        fromDateInput.setText(dateFormat.format(today));
        fromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Falls back to the current time when the field text does not parse, and rewrites
                // the field with that date so it is valid again.
                Date today = new Date();
                try {
                    today = dateFormat.parse(fromDateInput.getText().toString());
                } catch (Exception e) {
                    // Here this refers to the anonymous listener, so the log tag is that
                    // listener's class name.
                    Log.e(this.getClass().getName(), "failed parsing from date: " + fromDateInput.getText().toString());
                    fromDateInput.setText(dateFormat.format(today));
                }
                // The tag given to show comes back as the tag argument of onDateSelected.
                DatePickerFragment datePicker = new DatePickerFragment(today);
                datePicker.show(getFragmentManager(), "fromDate");
            }
        });
        toDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date today = new Date();
                try {
                    today = dateFormat.parse(toDateInput.getText().toString());
                } catch (Exception e) {
                    Log.e(this.getClass().getName(), "failed parsing from date: " + toDateInput.getText().toString());
                    toDateInput.setText(dateFormat.format(today));
                }
                DatePickerFragment datePicker = new DatePickerFragment(today);
                datePicker.show(getFragmentManager(), "toDate");
            }
        });
        viewReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 means all cashiers, and any higher position maps to
                // users.get(selected - 1); for example, position 2 picks the second user.
                int selected = customerSpinner.getSelectedItemPosition();
                Date from;
                try{
                    // A field that does not parse stops the click with a toast and an inline
                    // error, so no report opens with a half-parsed range.
                    from = dateFormat.parse(fromDateInput.getText().toString());
                }catch (Exception e){
                    Toast.makeText(ReportCashierSales.this,"Invalid date format",Toast.LENGTH_SHORT).show();
                    fromDateInput.setError("Invalid date format");
                    return;
                }
                Date to;
                try{
                    to = dateFormat.parse(toDateInput.getText().toString());
                }catch (Exception e){
                    Toast.makeText(ReportCashierSales.this,"Invalid date format",Toast.LENGTH_SHORT).show();
                    toDateInput.setError("Invalid date format");
                    return;
                }
                if(selected > 0){
                    // The summary is looked up by the cashier's email over the parsed range.
                    CashierSalesSummary customerSales = dataStore.userDao.getCashierSalesSummary(from,to,users.get(selected-1).getEmail());
                    Intent detail = new Intent(ReportCashierSales.this,ReportCashierSalesDetail.class);
                    if(customerSales!=null){
                        detail.putExtra("name", customerSales.getName());
                        detail.putExtra("total", customerSales.getAmount());
                        detail.putExtra("email", customerSales.getEmail());
                        detail.putExtra("start", customerSales.getStartDate());
                        detail.putExtra("end", customerSales.getEndDate());
                    }else{
                        // With no summary row, the detail screen still gets a full set of extras,
                        // built from the selected user with a zero total and the entered dates.
                        detail.putExtra("name", users.get(selected-1).getFullName());
                        detail.putExtra("total", 0);
                        detail.putExtra("email", users.get(selected-1).getEmail());
                        detail.putExtra("start", from);
                        detail.putExtra("end", to);
                    }
                    startActivity(detail);
                }else{
                    // For all cashiers only the range is passed, and the result screen runs its
                    // own query.
                    Intent result = new Intent(ReportCashierSales.this,ReportCashierSalesResult.class);
                    result.putExtra("from", from);
                    result.putExtra("to", to);
                    startActivity(result);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_cashier_sales, menu);
        return true;
    }

    @Override
    public void onDateSelected(Date date, String tag) {
        // Tags other than fromDate and toDate are ignored.
        if("fromDate".equals(tag)){
            fromDateInput.setText(dateFormat.format(date));
        }
        if("toDate".equals(tag)){
            toDateInput.setText(dateFormat.format(date));
        }
    }

    /**
     * Set only by the two-argument constructor; an instance the system creates through the
     * no-argument constructor leaves both null.
     */
    private String name;
    private String description;

    public ReportCashierSales(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public Intent createIntent(Context context) {
        // Uses the runtime class, so the intent opens this activity.
        return new Intent(context,this.getClass());
    }

    @Override
    public int getReportId() {
        // Returns the fixed iconResId value as the report id.
        return this.iconResId;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getName() {
        return this.name;
    }
}
