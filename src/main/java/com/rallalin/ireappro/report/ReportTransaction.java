/*
 * Sets up an item transaction report. The user identifies an article by item code or barcode,
 * picks a date range, and ReportTransactionResult starts with the two dates and the code. The code
 * can be typed and then checked when the keyboard's done action fires or when the field loses
 * focus. It can also be chosen from ArticleListDialog, which calls back onArticleSelected. Each
 * check goes through the article DAO's findByItemCode and either fills the description or clears
 * both fields with an error. Dates use a fixed yyyy-MM-dd pattern and pickers tagged "fromDate"
 * and "toDate".
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.ArticleListDialog;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.ArticleSelectionListener;
import app.ui.DatePickerFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportTransaction extends Activity implements ReportEntry, DatePickerFragment.DateSelectedListener, ArticleSelectionListener
{
	EditText itemCodeField, descriptionField, fromDateField, toDateField;
	ImageButton fromDateButton, toDateButton;
	Button viewButton, chooseButton;
	AppDatabase dataStore;
	iReapApplication app;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	int reportId = 722;
	private String name, description;

	/**
	 * Keeps the name and description returned by getName and getDescription. When the system
	 * launches the activity it uses the no-argument constructor, so these stay null there.
	 */
	public ReportTransaction(String name, String description)
	{
		this.name = name;
		this.description = description;
	}

	public ReportTransaction()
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
	public void onPartnerSelected(ArticlePartner articlePartner)
	{

	}

	@Override
	public void onArticleSelected(Article article)
	{
		// A null selection leaves the fields as they are. Otherwise the error is cleared first,
		// and the field gets the article's own item code.
		if (article != null)
		{
			itemCodeField.setError(null);
			itemCodeField.setText(article.getItemCode());
			descriptionField.setText(article.getDescription());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_transaction);

		app = (iReapApplication) getApplication();
		dataStore = AppDatabase.getInstance(this);

		itemCodeField = (EditText) findViewById(R.id.form_invtrans_item);
		descriptionField = (EditText) findViewById(R.id.form_invtrans_desc);
		fromDateField = (EditText) findViewById(R.id.form_invtrans_from_date);
		toDateField = (EditText) findViewById(R.id.form_invtrans_to_date);
		fromDateButton = (ImageButton) findViewById(R.id.button_invtrans_choose_from_date);
		toDateButton = (ImageButton) findViewById(R.id.button_invtrans_choose_to_date);
		viewButton = (Button) findViewById(R.id.button_invtrans_view_report);
		chooseButton = (Button) findViewById(R.id.button_invtrans_choose);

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
					// Text that can't be parsed makes the picker start at today and resets the
					// field to today's text.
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

		chooseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// This activity is passed as the selection listener, so a picked article arrives
				// in onArticleSelected.
				ArticleListDialog articleListDialog = new ArticleListDialog(ReportTransaction.this, app, true, true, ReportTransaction.this);
				articleListDialog.show();
			}
		});

		itemCodeField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
			{
				// Only the done action triggers a lookup. The handler returns false, so the
				// editor's default handling of the action still runs.
				if (i == EditorInfo.IME_ACTION_DONE)
				{
					String barcode = textView.getText().toString();
					Article article = dataStore.articleDao.findByItemCode(barcode);

					if (article == null)
					{
						itemCodeField.setError("Item Code or Barcode not found!");
						// A failed lookup empties both fields, so no old description stays beside
						// an unknown code, and focus stays in the field for another try.
						itemCodeField.setText("");
						descriptionField.setText("");
						itemCodeField.requestFocus();
					}
					else
					{
						descriptionField.setText(article.getDescription());
						itemCodeField.setError(null);
						itemCodeField.requestFocus();
					}
				}

				return false;
			}
		});

		itemCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean b)
			{
				// Runs when focus leaves the field. An empty field goes through the same lookup,
				// and any code the DAO doesn't find is wiped and marked with an error.
				if (!b)
				{
					String barcode = ((EditText) view).getText().toString();
					Article article = dataStore.articleDao.findByItemCode(barcode);

					if (article == null)
					{
						itemCodeField.setError("Item Code or Barcode not found!");
						itemCodeField.setText("");
						descriptionField.setText("");
					}
					else
					{
						itemCodeField.setError(null);
						descriptionField.setText(article.getDescription());
					}
				}
			}
		});

		viewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Date fromDate;
				Date toDate;

				try
				{
					fromDate = dateFormat.parse(fromDateField.getText().toString());
				}
				catch (Exception e)
				{
					Toast.makeText(ReportTransaction.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					fromDateField.setError("Invalid date format");

					return;
				}

				try
				{
					toDate = dateFormat.parse(toDateField.getText().toString());
				}
				catch (Exception e)
				{
					Toast.makeText(ReportTransaction.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					toDateField.setError("Invalid date format");

					return;
				}

				// The code is looked up again because the field may have changed since the last
				// check; the report only starts for a code the DAO resolves.
				String barcode = itemCodeField.getText().toString();
				Article article = dataStore.articleDao.findByItemCode(barcode);

				if (article == null)
				{
					itemCodeField.setError("Item Code or Barcode not found!");
					itemCodeField.setText("");
					descriptionField.setText("");
					itemCodeField.requestFocus();

					return;
				}
				else
				{
					descriptionField.setText(article.getDescription());
				}

				Intent intent = new Intent(ReportTransaction.this, ReportTransactionResult.class);
				intent.putExtra("from",     fromDate);
				intent.putExtra("to",       toDate);
				// The text as typed is sent, not the article's stored item code, so a scanned
				// barcode goes on to the result screen unchanged.
				intent.putExtra("barcode",  barcode);

				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_transaction, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDateSelected(Date date, String tag)
	{
		// The tags match those given to show, so each picker result fills only the field it was
		// opened from.
		if ("fromDate".equals(tag))
			fromDateField.setText(dateFormat.format(date));

		if ("toDate".equals(tag))
			toDateField.setText(dateFormat.format(date));
	}
}
