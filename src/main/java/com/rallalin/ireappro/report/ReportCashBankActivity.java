/*
 * Collects the filter for the cash and bank report, which is a from and to date plus an optional
 * cash/bank account, and opens ReportCashBankViewActivity with it. The accounts are the
 * non-deleted expense master records of type "C", listed in a spinner after an all-accounts label.
 * Dates are edited as yyyy-MM-dd text through the fields and through DatePickerFragment dialogs.
 * Their "fromDate" and "toDate" tags route the picked date back to the matching field in
 * onDateSelected. The class also serves as a ReportEntry in the reports menu, with report id 718.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.app.DialogFragment;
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
import com.rallalin.ireappro.model.ExpenseMaster;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.DatePickerFragment;

public class ReportCashBankActivity extends Activity implements ReportEntry,
    DatePickerFragment.DateSelectedListener, View.OnClickListener {
  private AppDatabase dataManager;
  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  private int reportId = 718;
  private String name;
  private String description;
  private Button viewButton;
  private ImageButton fromDateButton;
  private ImageButton toDateButton;
  private EditText fromDateField;
  private EditText toDateField;
  private Spinner cashBankSpinner;
  /**
   * Empty until onCreate loads the accounts; its order matches the spinner's entries from position
   * 1 onwards.
   */
  private List<ExpenseMaster> cashBanks = new ArrayList<ExpenseMaster>();

  /**
   * Android uses this constructor when the Intent from createIntent starts the screen, so name and
   * description stay null in that instance.
   */
  public ReportCashBankActivity() {
  }

  void initViews() {
    fromDateField = (EditText) findViewById(R.id.form_from_date);
    toDateField = (EditText) findViewById(R.id.form_to_date);
    fromDateButton = (ImageButton) findViewById(R.id.button_choose_from_date);
    toDateButton = (ImageButton) findViewById(R.id.button_choose_to_date);
    viewButton = (Button) findViewById(R.id.button_view);
    cashBankSpinner = (Spinner) findViewById(R.id.cashbank);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()){
      case  R.id.button_choose_from_date:
        Date fromDate = new Date();
        // An unreadable field makes the picker open at the current time and resets the field to
        // today's date.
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

      case R.id.button_view:
        // Position 0 is the all-accounts label, so any later position p maps to cashBanks index p
        // - 1.
        int cashbankPosition = cashBankSpinner.getSelectedItemPosition();

        Date dateFrom = new Date();
        try {
          // Each date must parse. A bad one gets an error mark, and nothing is opened.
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
        Intent filterIntent = new Intent(this, ReportCashBankViewActivity.class);
        filterIntent.putExtra("from", dateFrom);
        filterIntent.putExtra("to", dateTo);

        // With accounts A and B, the spinner shows the all-accounts label, then A, then B;
        // choosing B gives position 2 and cashBanks.get(1). At position 0, neither the id extra
        // nor the name extra is added.
        if (cashbankPosition > 0){
          filterIntent.putExtra("cashbank_id", cashBanks.get(cashbankPosition-1).getId());
          filterIntent.putExtra("cashbank", cashBanks.get(cashbankPosition-1).getName());
        }
        startActivity(filterIntent);
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_report_cash_bank);
    initViews();
    Date date = new Date();
    dataManager = AppDatabase.getInstance(this);
    cashBanks = dataManager.expenseMasterDao.findByTypeAndDeleted("C", false);

    List<String> cashBankNames = new ArrayList<>();
    // The all-accounts label goes in first, which shifts every account down one position in the
    // spinner.
    cashBankNames.add(getResources().getString(R.string.report_text_filter_allcashbank));
    for (ExpenseMaster expenseMaster : cashBanks) {
      cashBankNames.add(expenseMaster.getName());
    }
    ArrayAdapter<String> arrayAdapter
        = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,cashBankNames);
    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    cashBankSpinner.setAdapter(arrayAdapter);

    // Both fields start at today's date.
    toDateField.setText(dateFormat.format(date));
    fromDateField.setText(dateFormat.format(date));

    fromDateButton.setOnClickListener(this);
    toDateButton.setOnClickListener(this);
    viewButton.setOnClickListener(this);
  }

	// The listener for the date picker dialog
	@Override
	public void onDateSelected(Date newDate, String which) {
		// The tag passed to show() decides which field receives the date.
		if ("fromDate".equals(which)) {
			fromDateField.setText(dateFormat.format(newDate));
		}
		if ("toDate".equals(which)) {
			toDateField.setText(dateFormat.format(newDate));
		}
	}

	/**
	 * Builds the menu entry with its title and description. ReportActivity reads its report id
	 * from it and asks it for an Intent.
	 */
	public ReportCashBankActivity(String name, String description) {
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
		// Targets this class, so the opened screen is a fresh instance created through the
		// no-argument constructor.
		return new Intent(context, getClass());
  }
}
