/*
 * Shows the sales of one day as a list, headed by the day and a total handed in by the calling
 * screen, and lets the user open a sale or email that day's payments as a CSV attachment. onCreate
 * reads the "date" and "total" extras and loads the day's sales into salesList. Both the item
 * click and the email menu read salesList. If either extra is absent, salesList stays null: a
 * click then does nothing and the email action reports no data. The CSV goes to the external cache
 * dir and is shared through a FileProvider URI.
 */
package com.rallalin.ireappro.report;

import app.discount.SalesAdapter;
import app.ui.AppDatabase;
import app.ui.AppUtils;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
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

/**
 * Report daily payment result per day activity
 *
 */
public class ReportDailyPaymentResultPerDay extends ListActivity {
		
	/**
	 * Application-wide state used here for the currency code, the amount and date formats, and for
	 * handing the chosen sale to the view screen.
	 */
	private iReapApplication app;
	
	private AppDatabase db;
	
	/**
	 * Used only for the date header; the CSV rows and the email subject use the application's date
	 * format instead.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private TextView dateText;
	private TextView totalText;
	
	/**
	 * Set only when both extras are present; it is read again for the email subject.
	 */
	private Date reportDate;
	
	/**
	 * Taken as given from the caller rather than summed from salesList, so the header shows
	 * whatever total was passed.
	 */
	private double total;
	
	/**
	 * Stays null until onCreate finds both extras.
	 */
	private List<Sales> salesList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {        
	    super.onCreate(savedInstanceState);
	    
	    db = AppDatabase.getInstance(this);
	    app = (iReapApplication) getApplication();
	    
	    
        setContentView(R.layout.activity_report_daily_payment_result_per_day);
        
        dateText = (TextView) findViewById(R.id.form_dailypayperday_date);
        totalText = (TextView) findViewById(R.id.form_dailypayperday_total);
        
        // view sales
        ListView salesListView = getListView();
        salesListView.setItemsCanFocus(false);
        salesListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE); 
        
        
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Both keys are required; with only one of them the screen stays empty and salesList
			// stays null.
			if (extras.containsKey("date") && extras.containsKey("total")) {
				reportDate = (Date) extras.get("date");
				total = extras.getDouble("total");
				
				dateText.setText(dateFormat.format(reportDate));
				// The currency code and the formatted amount are joined by one space, e.g. a code
				// "USD" with total 1234.5 gives "USD " followed by the amount format's rendering
				// of 1234.5.
				totalText.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(total));
				
				// get list of sales date per date
				salesList = db.salesDao.getSalesByDate(reportDate,true);
				
				// A null result and an empty result are treated the same way: the adapter is
				// cleared.
				if (salesList != null && !salesList.isEmpty()) {
					
					setListAdapter(new SalesAdapter(this,app,salesList));
					
				
				} else {

					// show empty list
					setListAdapter(null);
					
				}  
				
				
   				
    	     
			}
		}
	   
    }
    
    @Override
    protected void onListItemClick (ListView av, View v, int position, long id) {
   			
  		//pass the Sales item data to view screen
  		//active sales
  	    if (salesList != null && salesList.size() > position) {
  	    		// The sale is reloaded by id instead of reusing the list element, so the view
  	    		// screen gets the stored record; it is handed over through app.setSales before the
  	    		// screen starts.
  	    		Sales sales = db.salesDao.findSalesById(salesList.get(position).getId());
  	    	  	app.setSales(sales);
			    Intent i = new Intent (this, SalesViewActivity.class);
			    //pass date selection
			    i.putExtra("date", sales.getDocDate());
			    // Marks the caller as "REPORT" for SalesViewActivity.
			    i.putExtra("origin","REPORT");
		 	    startActivity(i); 
  	    }
		
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item)  
    {
 		int id = item.getItemId();
    	
         if (id == R.id.action_report_dailypayperday_email) 
        {
  	     //prepare the detail csv and email it
        File cache = new File(getExternalCacheDir(), "paymentreportperday.csv");
	   	// The File object is built even when there is nothing to export, but it is written only
	   	// when the list has entries.
	   	if (salesList != null && !salesList.isEmpty()) {
	   		//create csv file content	      		   		
	   		PrintWriter out = null;
					FileOutputStream stream = null;
					try {
						  // Passing false for ownerOnly makes the file readable by everyone, not
						  // only by the owning app.
						  cache.setReadable(true, false);
						  
						 // create file
						  stream = new FileOutputStream(cache);
					      out = new PrintWriter(stream);
					      
					      // header
					      out.write("Date,DocNum,Type,Total\n");
					      
					      // detail
					      for (Sales sales : salesList) {
					    	  // One row per sale: the formatted document date, the document
					    	  // number, the payment type escaped through AppUtils.csvField, and
					    	  // the payment amount printed as a raw double.
					    	  out.write(app.getDateFormat().format(sales.getDocDate()) + ","
								     + sales.getDocNum() + ","
								     + AppUtils.csvField(sales.getPayment().getType()) + ","
								     + sales.getPayment().getAmount() + "\n");
					      }
	
					      out.flush();
					} catch (Exception ex) {
						// On any write error the user sees the message and the method returns
						// before an email intent is built; the finally block still runs first.
						Toast.makeText(this, "Failed preparing payment report " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						return super.onOptionsItemSelected(item);
					} finally {
						if (out != null) {
							try {
								// Both writer and stream are closed, and any error while closing
								// is ignored.
								out.close();
							} catch (Exception ex) {	
							}
						}
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException ex) {
							}
						}
					}
					
					// here, we send content to email
																 
					try {
						 //retrieve attachment file for sending									 
						  Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", cache);
		
						  Intent emailIntent = new Intent(Intent.ACTION_SEND);
						  emailIntent.setType("text/plain");
						  
						  // A single empty address leaves the recipient for the user to fill in.
						  emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
						  emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Daily Payment Report (" + app.getDateFormat().format(reportDate) + ")");
						  emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
						  emailIntent.putExtra(Intent.EXTRA_TEXT, "");
						  // Without this grant the receiving app could not open the content URI of
						  // the attachment.
						  emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											 					 
						  startActivityForResult(Intent.createChooser(emailIntent, "Sending report"),103);
					} catch (Exception ex) {
						// Any exception in this block, including a failure to build the
						// FileProvider URI, produces this same message.
						Toast.makeText(this, "Cannot send report, no email apps installed",Toast.LENGTH_LONG).show();
						Log.e(getClass().getName(), ex.getLocalizedMessage());
					}
	   		
		} else {
			Toast.makeText(this, getResources().getString(R.string.text_nodata), Toast.LENGTH_LONG).show();
		}
		      	   		  		  
    	  
         } 
   
	   
	   // Reached for every menu item, including after a report has been sent.
	   return super.onOptionsItemSelected(item);

    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_daily_payment_result_per_day, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
    

}
