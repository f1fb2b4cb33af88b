/*
 * Collects a date range and an optional customer choice, then opens either one customer's detail
 * report or the all-customers result report. onCreate loads the store's customers once into the
 * final `partners` list. That list fills the spinner after a leading "all customers" entry and is
 * also indexed by the view-report handler, so the two must stay in the same order. Each date
 * button opens a DatePickerFragment tagged "fromDate" or "toDate", and onDateSelected uses that
 * tag to write the chosen date back into the matching field. Built through the two-argument
 * constructor, the class also serves as a ReportEntry whose intent launches this same activity.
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
import com.rallalin.ireappro.model.CustomerSalesSummary;
import com.rallalin.ireappro.model.Partner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;
import app.ui.DatePickerFragment;

import app.report.adapter.ReportEntry;

public class ReportCustomerSales extends Activity implements ReportEntry,DatePickerFragment.DateSelectedListener{
    /**
     * Fixed id returned by getReportId. name and description are set only by the two-argument
     * constructor, so they stay null in the instance Android creates with the no-argument one.
     */
    private int menuId=715;
	private String name;
	private String description;
	/**
	 * Used both to fill and to parse the date fields, so typed text must be a four-digit year,
	 * month and day separated by hyphens or parsing fails.
	 */
	SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
	EditText fromDateInput,toDateInput;
	ImageButton fromDateButton,toDateButton;
	Button viewReportButton;
	AppDatabase dataManager;
	Spinner customerSpinner;
	
	public ReportCustomerSales() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_customer_sales);
		dataManager=AppDatabase.getInstance(this);
		fromDateInput=(EditText)findViewById(R.id.form_customersales_from_date);
		toDateInput=(EditText)findViewById(R.id.form_customersales_to_date);
		fromDateButton=(ImageButton)findViewById(R.id.button_customersales_choose_from_date);
		toDateButton=(ImageButton)findViewById(R.id.button_customersales_choose_to_date);
		viewReportButton=(Button)findViewById(R.id.button_customersales_view_report);
		customerSpinner=(Spinner)findViewById(R.id.filter_customer);
		Date today=new Date();
		// Only partners of type "CUSTOMER" in the device's store are loaded. The list is final so
		// the click listener below can index it.
		final List<Partner> partners=dataManager.partnerDao.getPartnersByTypeAndStore("CUSTOMER",((iReapApplication)getApplication()).getDeviceStore().getId());
		List<String> list=new ArrayList<String>();
		// Position 0 is the "all customers" label, so spinner position p above 0 maps to
		// partners.get(p - 1).
		list.add(getResources().getString(R.string.report_text_filter_allcustomer));
		for(Partner p:partners){
			list.add(p.getName());
		}
		ArrayAdapter<String> dataAdapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		customerSpinner.setAdapter(dataAdapter);
		// Both fields start at the current day, so the default report covers a single day.
		toDateInput.setText(this.dateFormat.format(today));
		fromDateInput.setText(this.dateFormat.format(today));
		fromDateButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// If the field text cannot be parsed, the picker opens on the current time and the
				// field is rewritten to match it.
				Date date=new Date();
				try{
					date=dateFormat.parse(fromDateInput.getText().toString());
				}catch(Exception e){
					Log.e(getClass().getName(),"failed parsing from date: "+fromDateInput.getText().toString());
					fromDateInput.setText(dateFormat.format(date));
				}
				// The tag given to show() comes back as the second argument of onDateSelected.
				new DatePickerFragment(date).show(getFragmentManager(),"fromDate");
			}
		});
		
		toDateButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Date date=new Date();
				try{
					date=dateFormat.parse(toDateInput.getText().toString());
				}catch(Exception e){
					Log.e(getClass().getName(),"failed parsing from date: "+toDateInput.getText().toString());
					toDateInput.setText(dateFormat.format(date));
				}
				new DatePickerFragment(date).show(getFragmentManager(),"toDate");
			}
		});
		
		viewReportButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Read before parsing, so the choice is taken as shown when the button is pressed.
				int selected=customerSpinner.getSelectedItemPosition();
				Date fromDate=null,toDate=null;
				// Each date is parsed on its own. On failure a toast appears, the field is marked
				// with an error, and the handler returns without opening any screen.
				try{
					fromDate=dateFormat.parse(fromDateInput.getText().toString());
				}catch(Exception e){
					Toast.makeText(ReportCustomerSales.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					fromDateInput.setError("Invalid date format");
					return;
				}
				try{
					toDate=dateFormat.parse(toDateInput.getText().toString());
				}catch(Exception e){
					Toast.makeText(ReportCustomerSales.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					toDateInput.setError("Invalid date format");
					return;
				}
				// Example: spinner position 3 becomes partners index 2, the third customer.
				if(selected>0){
					selected=selected-1;
					//selected a specific customer
					CustomerSalesSummary summary=dataManager.partnerDao.getCustomerSalesSummary(fromDate, toDate, partners.get(selected).getId());
					Intent toDetail=new Intent(ReportCustomerSales.this,ReportCustomerSalesDetail.class);
					// When no summary comes back, the partner's own name and id, a total of 0 and
					// the entered dates are sent. The detail screen loads nothing unless all five
					// keys are present.
					if(summary!=null){
						toDetail.putExtra("name", summary.getName());
						toDetail.putExtra("total", summary.getAmount());
						toDetail.putExtra("partner_id", summary.getPartner_id());
						toDetail.putExtra("start", summary.getStartDate());
						toDetail.putExtra("end", summary.getEndDate());
					}else{
						toDetail.putExtra("name", partners.get(selected).getName());
						toDetail.putExtra("total", 0);
						toDetail.putExtra("partner_id", partners.get(selected).getId());
						toDetail.putExtra("start", fromDate);
						toDetail.putExtra("end", toDate);
					}
					startActivity(toDetail);
				}else{
					// "All customers" goes to the result screen, which needs only the "from" and
					// "to" extras.
					Intent toDetail=new Intent(ReportCustomerSales.this,ReportCustomerSalesResult.class);
					toDetail.putExtra("from",fromDate );
					toDetail.putExtra("to", toDate);
					startActivity(toDetail);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_customer_sales, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is reported as handled but does nothing else.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDateSelected(Date date, String from) {
		// Tags other than "fromDate" and "toDate" are ignored.
		if("fromDate".equals(from)){
			fromDateInput.setText(this.dateFormat.format(date));
		}
		if("toDate".equals(from)){
			toDateInput.setText(this.dateFormat.format(date));
		}
	}

	/**
	 * Constructor for use as a report entry. It is not used when the system starts the activity.
	 */
	public ReportCustomerSales(String name, String description) {
		this.name=name;
		this.description=description;
	}
	@Override
	public Intent createIntent(Context context) {
		// getClass() makes the intent target this activity type.
		return new Intent(context,this.getClass());
	}

	@Override
	public int getReportId() {
		return menuId;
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
