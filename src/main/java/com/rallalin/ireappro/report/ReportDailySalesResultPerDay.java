/*
 * Lists the individual sales for one day, given by the "date" and "total" extras, and lets the
 * user open a sale or email its lines as CSV. The header total is the passed-in value and is not
 * recomputed from the loaded sales. onCreate loads the day's sales into the sales field. A click
 * reloads the chosen sale by id, places it on the application object and opens SalesViewActivity.
 * The email action writes one CSV row per sale line to salesreportperday.csv and shares it through
 * a FileProvider URI.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.sales.SalesViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.discount.SalesAdapter;
import app.ui.AppDatabase;
import app.ui.AppUtils;

public class ReportDailySalesResultPerDay extends ListActivity {

	private AppDatabase dataManager;
	private iReapApplication app;
	private List<Sales> sales;
	private TextView dateView;
	private TextView totalView;
	private Date date;
	private double total;

	/**
	 * Fixed yyyy-MM-dd format for the header date only; the CSV rows and the email subject use the
	 * application's date format.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataManager = AppDatabase.getInstance(this);
		app = (iReapApplication)getApplication();
		setContentView(R.layout.activity_report_daily_sales_result_per_day);
		dateView = findViewById(R.id.form_dailysalesperday_date);
		totalView = findViewById(R.id.form_dailysalesperday_total);

		ListView listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		Bundle extras = getIntent().getExtras();
		// Both extras are required; without them sales stays null, and clicks and export do
		// nothing beyond the no-data toast.
		if (extras != null && extras.containsKey("date") && extras.containsKey("total")) {
			date = (Date)extras.get("date");
			total = extras.getDouble("total");

			dateView.setText(dateFormat.format(date));
			totalView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(total));

			// The loaded list backs both the adapter and the click and export handlers, so
			// positions map straight to indexes.
			sales = dataManager.salesDao.getSalesByDate(date, true);
			if (sales != null && !sales.isEmpty()) {
				setListAdapter(new SalesAdapter(this, app, sales));
			}
			else {
				setListAdapter(null);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Guards against a null list or a position past its end.
		if (sales != null && sales.size() > position) {
			// The local variable shadows the list field, so this.sales is the list. The sale is
			// re-read by id to get the full stored record.
			Sales sales = dataManager.salesDao.findSalesById(this.sales.get(position).getId());

			// The sale is handed over on the application object; the intent carries only its doc
			// date and the origin "REPORT".
			app.setSales(sales);

			Intent intent = new Intent(this, SalesViewActivity.class);
			intent.putExtra("date", sales.getDocDate());
			intent.putExtra("origin", "REPORT");
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_daily_sales_result_per_day, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_report_dailysalesperday_email) {
			final File exportFile = new File(getExternalCacheDir(), "salesreportperday.csv");
			if (sales != null && !sales.isEmpty()) {
				PrintWriter pw = null;
				FileOutputStream stream = null;
				try {
					exportFile.getPath();
					exportFile.setReadable(true, false);

					stream = new FileOutputStream(exportFile);
					pw = new PrintWriter(stream);

					// Writes one row per line of every sale, so a sale with three lines gives
					// three rows repeating its date and doc number. Item code, description and
					// note pass through AppUtils.csvField; numeric fields are written as they are.
					pw.write("Date,DocNum,No,ItemCode,Description,Quantity,Price,Discount,Tax,Total,Notes\n");
					// The loop variable again shadows the list field inside this loop.
					for (Sales sales : sales) {
						for (Sales.Line line : sales.getLines()) {
							pw.write(app.getDateFormat().format(sales.getDocDate())
									+ "," + sales.getDocNum()
									+ "," + line.getLineNo()
									+ "," + AppUtils.csvField(line.getArticle().getItemCode())
									+ "," + AppUtils.csvField(line.getArticle().getDescription())
									+ "," + line.getQuantity()
									+ "," + line.getPrice()
									+ "," + line.getDiscount()
									+ "," + line.getTax()
									+ "," + line.getAmount()
									+ "," + AppUtils.csvField(line.getNote())
									+ "\n");
						}
					}
					pw.flush();
				}
				catch (Exception ex) {
					Toast.makeText(this,
							"Failed preparing sales report " + ex.getLocalizedMessage(),
							Toast.LENGTH_LONG)
					.show();
					return super.onOptionsItemSelected(item);
				}
				finally {
					if (pw != null) try {pw.close();} catch (Exception ignored) {}
					if (stream != null) try {stream.close();} catch (IOException ignored){}
				}

				// The sharing steps match the daily summary screen: a provider URI with the
				// package name plus ".provider", a read grant and a chooser.
				try {
					// create intent for sending email
					Uri uri = FileProvider.getUriForFile(
							this,
							getApplicationContext().getPackageName() + ".provider",
							exportFile
					);

					Intent sendEmail = new Intent(Intent.ACTION_SEND);
					sendEmail.setType("text/plain");
					sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					// The subject names the single day in the application's date format.
					sendEmail.putExtra(Intent.EXTRA_SUBJECT, "Daily Sales Report (" + app.getDateFormat().format(date) + ")");
					sendEmail.putExtra(Intent.EXTRA_STREAM, uri);
					sendEmail.putExtra(Intent.EXTRA_TEXT, "" );
					sendEmail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

					startActivityForResult(Intent.createChooser(sendEmail, "Sending report"), 103);
				}
				catch (Exception ex) {
					Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
					Log.e(getClass().getName(), ex.getLocalizedMessage());
				}
			}
			else {
				Toast.makeText(this, getResources().getString(R.string.text_nodata), Toast.LENGTH_LONG).show();
			}
		}
		// The superclass handler is always reached, whether or not the export ran.
		return super.onOptionsItemSelected(item);
	}
}
