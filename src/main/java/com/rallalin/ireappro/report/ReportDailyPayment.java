/*
 * Lets the user pick a date range and a cashier, then opens the daily payment result screen with
 * those choices as extras. Both date fields hold yyyy-MM-dd text and start at today. Each picker
 * button seeds a date picker dialog from its field's current text, and onDateSelected writes the
 * chosen date back by dialog tag. The class also acts as a report-list entry through ReportEntry:
 * an instance built with a name and description supplies those values, a fixed report id and an
 * intent that opens this activity.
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
import com.rallalin.ireappro.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;

import app.ui.DatePickerFragment;

import app.report.adapter.ReportEntry;

public class ReportDailyPayment extends Activity implements ReportEntry, DatePickerFragment.DateSelectedListener {

    EditText fromDateEdit;
    EditText toDateEdit;
    ImageButton fromDateButton;
    ImageButton toDateButton;
    Button viewReportButton;
    AppDatabase repository;
    Spinner cashierSpinner;
    private List<User> users;

    /**
     * Fixed id returned by getReportId.
     */
    int typeId = 714;
    /**
     * Used both to fill and to parse the two date fields, so text typed in another form fails to
     * parse.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_dailypayment);

        repository = AppDatabase.getInstance(this);
        fromDateEdit = findViewById(R.id.form_dailypay_from_date);
        toDateEdit = findViewById(R.id.form_dailypay_to_date);
        fromDateButton = findViewById(R.id.button_dailypay_choose_from_date);
        toDateButton = findViewById(R.id.button_dailypay_choose_to_date);
        viewReportButton = findViewById(R.id.button_dailypay_view_report);
        cashierSpinner = findViewById(R.id.report_dailypayment_user);

        Date today = new Date();
        toDateEdit.setText(dateFormat.format(today));
        fromDateEdit.setText(dateFormat.format(today));

        // The spinner gets an extra all-users entry at position 0 ahead of the names, so spinner
        // position p maps to users.get(p - 1).
        users = repository.userDao.getAllUsers(false);
        List<String> userNames = getUserNames(users);
        userNames.add(0,getString(R.string.report_dailypayment_text_alluser));

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
               userNames);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // The drop down view
        cashierSpinner.setAdapter(spinnerArrayAdapter);


        fromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts at today; if the field text doesn't parse, the field is reset to today's
                // date and the picker opens on it.
                Date date = new Date();
                try {
                    date = dateFormat.parse(fromDateEdit.getText().toString());
                } catch (Exception ex) {
                    //supress, default will be today's date
                    Log.e(this.getClass().getName(), "failed parsing from date: " + fromDateEdit.getText().toString());
                    fromDateEdit.setText(dateFormat.format(date));
                }
                DatePickerFragment newFragment = new DatePickerFragment(date);
                // The fromDate tag is the value onDateSelected compares to decide which field to
                // update.
                newFragment.show(getFragmentManager(), "fromDate");

            }
        });

        // Same as the from-date button, but for the end field and the toDate tag.
        toDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date date = new Date();
                try {
                    date = dateFormat.parse(toDateEdit.getText().toString());
                } catch (Exception ex) {
                    //supress, default will be today's date
                    Log.e(this.getClass().getName(), "failed parsing from date: " + toDateEdit.getText().toString());
                    toDateEdit.setText(dateFormat.format(date));
                }
                DatePickerFragment newFragment = new DatePickerFragment(date);
                newFragment.show(getFragmentManager(), "toDate");

            }
        });

        viewReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either date failing to parse shows a toast, marks that field with an error and
                // stops, so this listener starts the result screen only with both dates set.
                Date from, to;
                try {
                    from = dateFormat.parse(fromDateEdit.getText().toString());
                } catch (Exception ex) {
                    Toast.makeText(ReportDailyPayment.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    fromDateEdit.setError("Invalid date format");
                    return;
                }

                try {
                    to = dateFormat.parse(toDateEdit.getText().toString());
                } catch (Exception ex) {
                    Toast.makeText(ReportDailyPayment.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    toDateEdit.setError("Invalid date format");
                    return;
                }

                Intent salesReportIntent = new Intent(ReportDailyPayment.this, ReportDailyPaymentResult.class);
                salesReportIntent.putExtra("from", from);
                salesReportIntent.putExtra("to", to);
                // Position 0 sends cashier 0 for all users; position 2, for example, sends the id
                // of users.get(1).
                int cashierSelectedPosition = cashierSpinner.getSelectedItemPosition();
                if(cashierSelectedPosition == 0){
                    salesReportIntent.putExtra("cashier", 0);
                }else{
                    String userLog = cashierSpinner.getSelectedItem() + " selected";
                    salesReportIntent.putExtra("cashier", users.get(cashierSelectedPosition - 1).getId());
                }
                startActivity(salesReportIntent);
            }
        });
    }

    /**
     * Names keep the order of the users list, which the spinner's one-place offset depends on.
     */
    private List<String> getUserNames(List<User> users) {
        List<String> usernamesList = new ArrayList<>();
        for (User user : users) {
            usernamesList.add(user.getFullName());
        }
        return usernamesList;
    }

    @Override
    public void onDateSelected(Date date, String tag) {

        // A tag matching neither value leaves both fields unchanged.
        if ("fromDate".equals(tag)) {
            fromDateEdit.setText(dateFormat.format(date));
        }

        if ("toDate".equals(tag)) {
            toDateEdit.setText(dateFormat.format(date));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set only by the two-argument constructor, used when the class serves as a report-list entry;
     * the no-argument constructor leaves both null.
     */
    private String name;
    private String description;

    public ReportDailyPayment() {
    }

    public ReportDailyPayment(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public Intent createIntent(Context context) {
        // Uses the runtime class of this object, so the intent opens this activity from whichever
        // context is given.
        return new Intent(context, getClass());
    }

    @Override
    public int getReportId() {
        return typeId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }
}
