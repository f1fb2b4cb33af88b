/*
 * Collects a date range and an optional article for the sales-by-product report, then starts
 * ReportSalesByProductResult with them. One onClick handler serves all five buttons, keyed on view
 * id: the two date buttons open a DatePickerFragment tagged "fromDate" or "toDate", and
 * onDateSelected routes the picked date back by that tag. Choosing an article goes through
 * ArticleListDialog, which calls back onArticleSelected; selectedArticle is the only selection
 * state read when the report is launched. The two-argument constructor and the ReportEntry methods
 * let an instance describe the report by name and description, apart from its role as the running
 * activity.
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
import android.widget.ImageView;
import android.widget.Toast;

import com.rallalin.ireappro.ArticleListDialog;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.ArticleSelectionListener;
import app.ui.DatePickerFragment;

public class ReportSalesByProduct extends Activity
		implements
			ReportEntry,
			DatePickerFragment.DateSelectedListener,
			View.OnClickListener,
			ArticleSelectionListener {

	EditText fromDateInput;
	EditText toDateInput;

	ImageButton chooseFromDateButton;
	ImageButton chooseToDateButton;
	Button viewReportButton;
	Button chooseItemButton;
	EditText itemCodeInput;
	EditText itemDescInput;
	ImageView clearItemButton;

	/**
	 * Returned by getReportId as this report's identifier.
	 */
	int requestCode = 714;

	/**
	 * Text in both date fields must follow this pattern to parse, and the picker results are
	 * written back in the same pattern.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private iReapApplication app;
	/**
	 * Null means no article is chosen; only onArticleSelected sets it and only the clear button
	 * resets it.
	 */
	Article selectedArticle;

	AppDatabase dataManager;

	/**
	 * Must run after setContentView, since every lookup searches the inflated layout.
	 */
	void bindViews() {
		fromDateInput = (EditText) findViewById(R.id.from_date);
		toDateInput = (EditText) findViewById(R.id.to_date);

		chooseFromDateButton = (ImageButton) findViewById(R.id.choose_from_date);
		chooseToDateButton = (ImageButton) findViewById(R.id.choose_to_date);
		viewReportButton = (Button) findViewById(R.id.view_report);
		
		itemCodeInput = (EditText) findViewById(R.id.item_code);
		itemDescInput = (EditText) findViewById(R.id.item_desc);

		chooseItemButton = (Button) findViewById(R.id.button_choose);
		
		clearItemButton = (ImageView) findViewById(R.id.button_clear);
 
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.choose_from_date :
				// Defaults to now; if the field does not parse, the field is also rewritten to
				// today's date so it matches the date the picker opens on.
				Date initFromDate = new Date();
				try {
					initFromDate = dateFormat.parse(fromDateInput.getText()
							.toString());
				} catch (Exception e) {
					Log.e(getClass().getName(),"failed parsing from date: "
							+ fromDateInput.getText().toString());
					fromDateInput.setText(dateFormat.format(initFromDate));
				}

				DatePickerFragment fragment = new DatePickerFragment(
						initFromDate);
				// This tag is what onDateSelected uses to decide which field receives the picked
				// date.
				fragment.show(getFragmentManager(), "fromDate");
				break;

			case R.id.choose_to_date :
				Date initToDate = new Date();
				try {
					initToDate = dateFormat.parse(toDateInput.getText()
							.toString());
				} catch (Exception e) {
					Log.e(getClass().getName(),"failed parsing from date: "
							+ toDateInput.getText().toString());
					toDateInput.setText(dateFormat.format(initToDate));
				}

				DatePickerFragment fragment2 = new DatePickerFragment(
						initToDate);
				fragment2.show(getFragmentManager(), "toDate");
				break;

			case R.id.view_report :
				// Each field is parsed separately; the first bad one gets an error marker and a
				// toast, and the report is not launched.
				Date fromDate;
				Date toDate;
				try {
					fromDate = dateFormat.parse(fromDateInput.getText()
							.toString());
				} catch (Exception e) {
					Toast.makeText(this, "Invalid date format",
							Toast.LENGTH_SHORT).show();
					fromDateInput.setError("Invalid date format");
					return;
				}

				try {
					toDate = dateFormat.parse(toDateInput.getText().toString());
				} catch (Exception e) {
					Toast.makeText(this, "Invalid date format",
							Toast.LENGTH_SHORT).show();
					toDateInput.setError("Invalid date format");
					return;
				}

				Intent intent = new Intent(this, ReportSalesByProductResult.class);
				
				intent.putExtra("from", fromDate);
				intent.putExtra("to", toDate);
				// article_id is added only when an article has been chosen.
				if(selectedArticle!=null) {
					intent.putExtra("article_id", selectedArticle.getId());
				}
				startActivity(intent);

				break;
			case R.id.button_choose :
				// The dialog reports its choice back through this activity's
				// ArticleSelectionListener methods.
				ArticleListDialog adf = new ArticleListDialog(
						ReportSalesByProduct.this, app, true, true,
						this);
				adf.show();
				break;
			case R.id.button_clear :
				// Drops the article, clears both item fields and any error, and hides the clear
				// button until another article is chosen.
				selectedArticle = null;
				itemCodeInput.setError(null);
				itemCodeInput.setText("");
				itemDescInput.setText("");
				clearItemButton.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	public void onArticleSelected(Article article) {
		// A null article leaves the current selection and fields untouched.
		if(article!=null) {
			selectedArticle = article;
			itemCodeInput.setError(null);
			itemCodeInput.setText(article.getItemCode());
			itemDescInput.setText(article.getDescription());
			clearItemButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPartnerSelected(ArticlePartner partner) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_report_sales_by_product);
		dataManager = AppDatabase.getInstance(this);
		app = (iReapApplication)getApplication();

		bindViews();

		// Both fields start at today's date, giving a one-day range by default.
		Date date = new Date();

		toDateInput.setText(dateFormat.format(date));
		fromDateInput.setText(dateFormat.format(date));

		chooseFromDateButton.setOnClickListener(this);
		chooseToDateButton.setOnClickListener(this);
		viewReportButton.setOnClickListener(this);
		chooseItemButton.setOnClickListener(this);
		
		clearItemButton.setOnClickListener(this);

	}

	@Override
	public void onDateSelected(Date date, String tag) {
		if ("fromDate".equals(tag)) {
			fromDateInput.setText(dateFormat.format(date));
		}
		if ("toDate".equals(tag)) {
			toDateInput.setText(dateFormat.format(date));
		}
	}
 
	private String reportName;

	private String reportDescription;

	/**
	 * Used when the system creates the activity; reportName and reportDescription stay null in
	 * that case.
	 */
	public ReportSalesByProduct() {

	}

	/**
	 * Builds an instance that carries the report's name and description for ReportEntry callers.
	 */
	public ReportSalesByProduct(String name, String description) {
		super();
		this.reportName = name;
		this.reportDescription = description;
	}

	@Override
	public Intent createIntent(Context context) {
		// getClass is the runtime class, so the intent opens whichever activity this object is.
		return new Intent(context, getClass());
	}

	@Override
	public int getReportId() {
		return requestCode;
	}

	@Override
	public String getDescription() {
		return reportDescription;
	}
 
	@Override
	public String getName() {
		return reportName;
	}

}
