/*
 * Shows purchase totals per day for a date range passed in as "from" and "to" Date extras,
 * optionally narrowed to one supplier by an int "partner" extra. onCreate loads the summaries
 * once, fills in the totals, and uses access right 801 to decide whether costs are shown. The
 * loaded summaries and partner fields are then reused by the other methods. Tapping a row opens
 * the per-day screen with that row's totals. The email menu action writes the same list to a CSV
 * file in the external cache and shares it through a FileProvider URI.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DailyPurchaseSummary;
import com.rallalin.ireappro.model.Partner;

import app.report.adapter.DailyPurchaseSummaryAdapter;
import app.ui.AppDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

public class ReportDailyPurchaseResult extends ListActivity {

	private TextView periodText;
	private TextView totalText;
	private TextView totalQtyText;
	private LinearLayout totalCostLayout;
	
	private Date fromDate;
	private Date toDate;
	/**
	 * Stays null unless onCreate received both dates. Its order matches the list rows because the
	 * adapter is built from this same list.
	 */
	private List<DailyPurchaseSummary> summaries;
	
	private AppDatabase db;
	private LinearLayout supplierLayout;
	private TextView supplierText;
	
	private iReapApplication app;
	/**
	 * Set only when a "partner" extra is given. Null means all suppliers, and onListItemClick
	 * checks this to decide whether to pass the filter on.
	 */
	private Partner partner;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		db = AppDatabase.getInstance(this);
		app = (iReapApplication)getApplication();
		
		setContentView(R.layout.activity_report_daily_purchase_result);
		
		periodText = (TextView)findViewById(R.id.period);
		totalText = (TextView)findViewById(R.id.total);
		totalQtyText = (TextView)findViewById(R.id.totalqty);
		totalCostLayout = (LinearLayout)findViewById(R.id.totalcost_layout);
		
		supplierLayout = (LinearLayout)findViewById(R.id.supplier_layout);
		supplierText = (TextView)findViewById(R.id.form_gr_view_supplier);
		
		ListView lv = getListView();
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		Bundle extras = getIntent().getExtras();
		// Both dates are required. Without them the screen stays empty and summaries stays null,
		// so the email action only shows the no-data toast.
		if (extras != null && extras.containsKey("from") && extras.containsKey("to")) {
			fromDate = (Date)extras.get("from");
			toDate = (Date)extras.get("to");
			
			periodText.setText( app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));
			
			if (extras.containsKey("partner")) {
				summaries = db.grDao.getDailyPurchaseSummaryByPartner(fromDate, toDate, extras.getInt("partner"));
				supplierLayout.setVisibility(View.VISIBLE);
				partner = db.partnerDao.findPartnerById(extras.getInt("partner"));
				supplierText.setText(partner.getName());
			}
			else {
				summaries = db.grDao.getDailyPurchaseSummary(fromDate, toDate);
				supplierLayout.setVisibility(View.GONE);
			}
			
			
			if (summaries != null && !summaries.isEmpty()) {
				
				// Right 801 controls three things: the adapter's cost flag, the visibility of the
				// total cost block, and the cost column in the CSV export.
				boolean viewCost = db.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801);
				
				if (viewCost) 
					setListAdapter(new DailyPurchaseSummaryAdapter(this, app, summaries, true));
				else
					setListAdapter(new DailyPurchaseSummaryAdapter(this, app, summaries, false));
				
				// Totals are summed from the loaded rows using getCost, not getAmount. For
				// example, costs of 10.5 and 4.5 give a shown total of 15.0.
				double sum=0.0;
				double qty=0.0;
				for (DailyPurchaseSummary dps : summaries) {
					sum+=dps.getCost();
					qty+=dps.getQuantity();
				}
				
				totalText.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(sum));
				totalQtyText.setText(app.getQuantityFormat().format(qty));
				
				// INVISIBLE hides the cost total but keeps its space in the layout.
				if (viewCost)
					totalCostLayout.setVisibility(View.VISIBLE);
				else
					totalCostLayout.setVisibility(View.INVISIBLE);
				
				
			}
			else {
				// With no rows, only the cost total is reset to "0". The quantity text keeps
				// whatever the layout holds.
				setListAdapter(null);
				totalText.setText(app.getCurrencyCode() + " 0");
			}
			
		}
		
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// The position indexes summaries directly. Rows exist only when an adapter was set, which
		// happens only for a non-empty list.
		DailyPurchaseSummary dmg = summaries.get(position);
		
		Intent i = new Intent(this, ReportDailyPurchaseResultPerDay.class);
		i.putExtra("date", dmg.getDate());
		// Cost and quantity are sent as doubles, which the per-day screen reads back with
		// getDouble and shows without recomputing.
		i.putExtra("total", dmg.getCost());
		i.putExtra("totalqty", dmg.getQuantity());
		// A supplier filter goes on, so the day lists only the receipts that these totals count.
		if (partner != null) {
			i.putExtra("partner", partner.getId());
		}
		startActivity(i);
		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		final int itemId = item.getItemId();
		if (itemId == R.id.action_report_dailypurchase_email) {
			// Each export writes to the same file name, so it overwrites the previous report.
			File root = getExternalCacheDir();
			File reportFile = new File(root,"purchasereport.csv");
			
			if (summaries == null || summaries.isEmpty()) {
				Toast.makeText(this, getResources().getString(R.string.text_nodata), Toast.LENGTH_LONG).show();
			} else {
				PrintWriter pw = null;
				FileOutputStream fos = null;
				try {
					reportFile.getAbsolutePath();
					reportFile.setReadable(true, false);
					fos = new FileOutputStream(reportFile);
					pw = new PrintWriter(fos);
					// The header has five columns. In each row the TotalPurchase position holds
					// the cost, or is left empty without right 801.
					pw.write("Date,TotalAmount,TotalPurchase,TotalQuantity,NumOfTransaction\n");
					// costs are exported only with access right 801
					boolean viewCost = db.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801);
					for (DailyPurchaseSummary rr : summaries) {
						// Numbers are written with Java's default conversion, so a cost of 15.0
						// appears as "15.0". The date uses the application's date format.
						pw.write(app.getDateFormat().format(rr.getDate()) + "," + rr.getAmount() + "," + (viewCost ? String.valueOf(rr.getCost()) : "") + "," + rr.getQuantity() + "," + rr.getNumOfTrans() + "\n");
					}
					
					
					// Flushing pushes the buffered rows into the stream before the finally block
					// closes it.
					pw.flush();
					
				} catch (Exception e1) {
					Toast.makeText(this, "Failed preparing purchase report " + e1.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					// report could not be written, so nothing is sent
					return super.onOptionsItemSelected(item);
				}
				finally {
					// Close errors are swallowed so that a written file still goes on to be
					// shared.
					if (pw != null)
						try {
							pw.close();
						} catch (Exception e2) {};
					
						if (fos != null)
							try {
								fos.close();
							} catch (IOException e2) {};
				}
				
				
				try {
					// The authority is the package name plus ".provider". getUriForFile throws if
					// no matching provider path covers the file, and the catch below handles that
					// with the generic toast.
					Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", reportFile);
					
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
				    emailIntent.setType("text/plain");
				    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
				    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Purchase Summary Report ("+app.getDateFormat().format(fromDate)+" - "+app.getDateFormat().format(toDate)+")");
				    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				    
				    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				    // Without this flag, the receiving app could not open the content URI.
				    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    
				    startActivityForResult(Intent.createChooser(emailIntent, "Sending report"), 103);
				    
				} catch (Exception e) {
					// Any failure in this block ends up here, including URI errors, even though
					// the message only mentions email apps.
					Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
					Log.e(getClass().getName(), e.getLocalizedMessage());
				}
				
				
				
				
			}
		}
		
		// Both branches end by delegating to super, so the return value is always super's.
		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_daily_purchase_result, menu);
		return true;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}



	
}
