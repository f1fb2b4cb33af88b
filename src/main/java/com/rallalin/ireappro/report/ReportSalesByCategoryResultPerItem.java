/*
 * Shows, for one category and date range passed in the launching Intent, the per-item sales rows
 * read from the sales DAO, and lets the user export them as a CSV attachment through a send
 * chooser. onCreate reads the "name", "from" and "to" extras, fills the title and the period
 * label, and stores the query result in salesDetails. onOptionsItemSelected later reads that same
 * list, plus categoryName and the two dates, to write the file and build the subject line. The
 * file is written into the external cache directory first, and FileProvider is asked for a content
 * URI only after writing finished without an exception.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesCategoryDetail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;
import app.ui.SalesCategoryDetailAdapter;
import app.ui.AppUtils;

public class ReportSalesByCategoryResultPerItem extends ListActivity {

	private String categoryName;

	private Date fromDate;
	private Date toDate;

	/**
	 * Holds the DAO result from onCreate; it stays null when the launching Intent lacks any of the
	 * three extras, a case the export path checks before writing.
	 */
	private List<SalesCategoryDetail> salesDetails;
	
	/**
	 * Formats only the on-screen period label; the email subject uses the application's own date
	 * format instead.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private AppDatabase dataManager;

	private iReapApplication app;

 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataManager = AppDatabase.getInstance(this);
		app = (iReapApplication)getApplication();
		
		setContentView(R.layout.activity_report_sales_by_category_result_per_item);
 
		TextView reportPeriod = (TextView) findViewById(R.id.report_period);

		ListView listview = getListView();
		// Rows are not focusable, so taps go to the list itself, and at most one row can be
		// checked at a time.
		listview.setItemsCanFocus(false);
		listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// All three extras are required; if any is missing, the screen keeps its default
			// title, an empty period label and no adapter.
			if (extras.containsKey("name") && extras.containsKey("from")
					&& extras.containsKey("to")) {
 
				// The dates arrive as Serializable extras, so they are cast back to Date here.
				fromDate = (Date) extras.get("from");
				toDate = (Date) extras.get("to");
				
				categoryName = (String) extras.get("name");
				setTitle("Category " + categoryName);
				reportPeriod.setText(dateFormat.format(fromDate) + " - "
						+ dateFormat.format(toDate));
			 

				salesDetails = dataManager.salesDao.getSalesByCategoryDetail(fromDate,
						toDate, categoryName);

				new StringBuilder("list size: ").append(salesDetails.size());

				// An empty result clears the adapter rather than attaching one with no rows.
				if (salesDetails == null || salesDetails.isEmpty()) {
					this.setListAdapter(null);
				} else {
					this.setListAdapter(new SalesCategoryDetailAdapter(this, app,
							salesDetails));
				}

			}
		}
 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_report_catperitem_email) {

			// The file name is fixed, so each export overwrites the previous one in the cache
			// directory.
			File file = new File(getExternalCacheDir(), "salesreportbycatdetail.csv");

			if (salesDetails == null || salesDetails.isEmpty()) {
				Toast.makeText(this,
						getResources().getString(R.string.text_nodata), Toast.LENGTH_LONG).show();
			} else {

				PrintWriter printWriter = null;
				FileOutputStream fos = null;
				try {
					file.getAbsolutePath();
					// ownerOnly false marks the file readable by everyone before it is opened for
					// writing.
					file.setReadable(true, false);
					fos = new FileOutputStream(file);

					printWriter = new PrintWriter(fos);

					// Header row; every data row below follows the same five columns in this
					// order.
					printWriter.write("CategoryName,ItemCode,Description,Quantity,Amount\n");

					for (SalesCategoryDetail detail : salesDetails) {
						// Only the three text fields pass through AppUtils.csvField; quantity and
						// amount are concatenated with Java's default string conversion.
						printWriter.write(AppUtils.csvField(detail.getCategoryName()) + "," + AppUtils.csvField(detail.getItemCode()) + ","
								+ AppUtils.csvField(detail.getItemDescription()) + "," + detail.getQuantity() + ","
								+ detail.getAmount() + "\n");
					}

					// Pushes the buffered text to the stream before the finally block closes both.
					printWriter.flush();

				} catch (Exception e) {
						Toast.makeText(this, "Failed preparing sales by category peritem report " + e.getLocalizedMessage(), Toast.LENGTH_LONG)
							.show();
						// Returning here skips the send step, so a partly written file is never
						// attached; the finally block still closes the writer and stream.
						return super.onOptionsItemSelected(item);
				} finally {
					// Writer and stream are closed separately, and close failures are swallowed so
					// they do not replace the outcome already reached.
					if (printWriter != null) {
						try {
							printWriter.close();
						} catch (Exception e) {
							// ignore exception
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							// ignore exception
						}
					}
				}

				try {
					
					// The authority is the package name plus ".provider"; it must match a
					// FileProvider declared for the app, otherwise getUriForFile throws into the
					// catch below.
					Uri attachmentUri = FileProvider
							.getUriForFile(
									this,
									getApplicationContext().getPackageName()
											+ ".provider", file);
					
					Intent emailIntent = new Intent(
							Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					// A single empty recipient leaves the address for the user to fill in within
					// the chosen app.
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { "" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"Category " + categoryName + " Report (" + app.getDateFormat().format(fromDate)
									+ " - " + app.getDateFormat().format(toDate) + ")");
					emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
					// Gives the receiving app read access to the content URI, without which it
					// cannot open the attachment.
					emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivityForResult(Intent.createChooser(emailIntent,
							"Sending report"), 103);
				} catch (Exception e) {
						// Any failure while building the URI or starting the chooser gets this
						// same message, and the exception text is logged.
						Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG)
							.show();
					Log.e(getClass().getName(),e.getLocalizedMessage());
				}

			}
		}
		// The no-data path, the send path and unrelated menu items all end by deferring to the
		// superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_sales_by_category_result_per_item, menu);
		return true;
	}

}
