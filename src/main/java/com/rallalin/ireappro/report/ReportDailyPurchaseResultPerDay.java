/*
 * Lists the goods receipts of a single day, showing the total cost and quantity handed in by the
 * summary screen rather than recomputing them. When an int "partner" extra is present, the day's
 * receipts are filtered in place to that supplier. Tapping a row places the chosen receipt on the
 * application object and opens the receipt viewer. The email menu action writes one CSV row per
 * receipt line and shares the file the same way the summary screen does.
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
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.receipt.GoodReceiptViewActivity;

import app.ui.AppDatabase;
import app.ui.lists.GoodReceiptAdapter;
import app.ui.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReportDailyPurchaseResultPerDay extends ListActivity {

	/**
	 * Used only for the on-screen date. The CSV rows and the email subject use the application's
	 * date format instead.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private TextView dateText;
	private TextView totalText;
	private TextView totalQtyText;
	private LinearLayout totalCostLayout;
	
	private iReapApplication app;
	private AppDatabase db;
	
	private Date date;
	private List<GoodReceipt> receipts;
	/**
	 * Taken from the intent extras as given. These are never summed from receipts, so the filter
	 * below does not change them.
	 */
	private double total;
	private double totalQty;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		db = AppDatabase.getInstance(this);
		app = (iReapApplication)getApplication();
		
		setContentView(R.layout.activity_report_daily_purchase_result_per_day);
		
		dateText = (TextView)findViewById(R.id.form_dailypurchaseperday_date);
		totalText = (TextView)findViewById(R.id.form_dailypurchaseperday_total);
		totalQtyText = (TextView)findViewById(R.id.form_dailypurchaseperday_totalqty);
		totalCostLayout = (LinearLayout)findViewById(R.id.totalcost_layout);
		
		
		ListView lv = getListView();
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		Bundle extras = getIntent().getExtras();
		// All three extras are required, and "partner" is optional. If any required extra is
		// missing, receipts stays null, the list stays empty, and the export shows the no-data
		// toast.
		if (extras != null && extras.containsKey("date") && extras.containsKey("total") && extras.containsKey("totalqty")) {
			date = (Date)extras.get("date");
			total = extras.getDouble("total");
			totalQty = extras.getDouble("totalqty");
			
			dateText.setText(dateFormat.format(date));
			totalText.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(total));
			totalQtyText.setText(app.getQuantityFormat().format(totalQty));
			
			// All receipts of that day, or only the supplier's when a "partner" id is passed in.
			receipts = db.grDao.getReceiptsByDate(date);
			if (extras.containsKey("partner")) {
				// The iterator's remove is needed because removing inside a for-each loop would
				// throw ConcurrentModificationException. Receipts with no partner are dropped as
				// well. For example, with partner 7, a receipt for partner 3 and one with no
				// partner are both removed.
				for (Iterator<GoodReceipt> it = receipts.iterator(); it.hasNext(); ) {
					GoodReceipt receipt = it.next();
					if (receipt.getPartner() == null || receipt.getPartner().getId() != extras.getInt("partner")) it.remove();
				}
			}
			if (receipts!=null && !receipts.isEmpty()) {
				setListAdapter(new GoodReceiptAdapter(this, app, receipts));
			}
			else {
				setListAdapter(null);
			}
			
			// GONE hides the cost block and also collapses its space.
			if (db.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) 
				totalCostLayout.setVisibility(View.VISIBLE);
			else
				totalCostLayout.setVisibility(View.GONE);
			
		}
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Guards against a click on a position that is not in receipts.
		if (receipts == null || receipts.size() <= position) {
			return;
		}
		
		GoodReceipt sales = receipts.get(position);
		// The whole receipt is handed over through the application object. Only the document date
		// and an origin tag go in the intent.
		app.setGoodReceipt(sales);
        
		Intent i = new Intent(this, GoodReceiptViewActivity.class);
		i.putExtra("date", sales.getDocDate());
		i.putExtra("origin", "REPORT");
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_daily_purchase_result_per_day, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		final int itemId = item.getItemId();
		if (itemId == R.id.action_report_dailypurchaseperday_email) {
			File root = getExternalCacheDir();
			File reportFile = new File(root,"purchasereportperday.csv");
			
			if (receipts == null || receipts.isEmpty()) {
				Toast.makeText(this, getResources().getString(R.string.text_nodata), Toast.LENGTH_LONG).show();
			} else {
				PrintWriter pw = null;
				FileOutputStream fos = null;
				try {
					reportFile.getAbsolutePath();
					reportFile.setReadable(true, false);
					fos = new FileOutputStream(reportFile);
					pw = new PrintWriter(fos);
					// There is one row per receipt line, so a receipt with three lines gives three
					// rows that share its date and DocNum.
					pw.write("Date,DocNum,No,ItemCode,Description,Quantity,SellingPrice,PurchasePrice\n");
					// costs are exported only with access right 801
					boolean showCost = db.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801);
					for (GoodReceipt sales : receipts) {
						for (GoodReceipt.Line line : sales.getLines()) {
							// Item code and description pass through AppUtils.csvField. DocNum and
							// the numbers are written raw. The PurchasePrice column is empty
							// without right 801.
							pw.write(app.getDateFormat().format(sales.getDocDate()) + ","+sales.getDocNum()+"," + line.getLineNo() + "," + AppUtils.csvField(line.getArticle().getItemCode()) + "," + AppUtils.csvField(line.getArticle().getDescription()) + "," + line.getQuantity() + "," + line.getPrice() + "," + (showCost ? String.valueOf(line.getCost()) : "") +"\n"); 
						}
					}
					pw.flush();
					
				} catch (Exception e1) {
					Toast.makeText(this, "Failed preparing sales report " + e1.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					// report could not be written, so nothing is sent
					return super.onOptionsItemSelected(item);
				}
				finally {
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
					// This uses the same provider authority rule as the summary screen.
					Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", reportFile);
					
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
				    emailIntent.setType("text/plain");
				    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
				    // The subject shows the day in the application's date format, not the
				    // on-screen format.
				    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Daily Receive/Purchase Report ("+app.getDateFormat().format(date)+")");
				    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				    
				    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				    
				    startActivityForResult(Intent.createChooser(emailIntent, "Sending report"), 103);
				    
				} catch (Exception e) {
					Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
					Log.e(getClass().getName(), e.getLocalizedMessage());
				}
				
				
				
				
			}
		}
		
		// Always delegates to super, whether or not the export ran.
		return super.onOptionsItemSelected(item);
	}

}
