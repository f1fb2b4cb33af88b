/*
 * Lists purchase summaries for one item over a date range, optionally limited to one supplier, and
 * shows their cost and quantity totals. From the list the user can open the goods receipt behind a
 * row or email the rows as CSV. onCreate needs all four extras (from, to, itemcode and itemdesc);
 * an optional partner extra switches to the per-supplier query and shows the supplier name. The
 * loaded summaries list drives the adapter, the totals, the row click and the export. One
 * permission check decides whether costs appear in the list, in the cost total and in the CSV cost
 * column.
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
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.report.adapter.DailyPurchaseItemAdapter;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DailyPurchaseSummary;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.receipt.GoodReceiptViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/**
 * Report Daily Purchase per item screen
 *
 */
public class ReportDailyPurchasePerItemResult extends ListActivity
{
    private AppDatabase db;
    private iReapApplication app;
    
    private TextView periodText;
    private TextView totalText;
    private TextView itemDescText;
    private TextView totalQtyText;
    private LinearLayout totalCostLayout;
	private LinearLayout supplierLayout;
	private TextView supplierText;

    /**
     * Kept so they can be forwarded to the receipt view screen and used in the email subject.
     */
    private Date fromDate;
    private Date toDate;
    
    /**
     * Forwarded to the receipt view and written into every CSV row.
     */
    private String itemCode;
    private String itemDesc;
    
    /**
     * Null until onCreate finds all four extras; the row click indexes it by list position.
     */
    private List<DailyPurchaseSummary> summaries;
    
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        db = AppDatabase.getInstance(this);
        app = (iReapApplication) this.getApplication();
        
        setContentView(R.layout.activity_report_daily_purchase_peritem_result);
         
        periodText = (TextView) findViewById(R.id.period);
        totalText = (TextView) findViewById(R.id.total);
        itemDescText = (TextView) findViewById(R.id.itemdesc);
        totalQtyText = (TextView) findViewById(R.id.totqty);
        totalCostLayout = (LinearLayout) findViewById(R.id.totalcost_layout);
    	this.supplierLayout = (LinearLayout) findViewById(R.id.supplier_layout);
        this.supplierText = (TextView) findViewById(R.id.form_gr_view_supplier);
        
        ListView lv = getListView();
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If any of the four keys is absent, nothing is loaded and the screen stays unfilled.
			if (extras.containsKey("from") 
					&& extras.containsKey("to") 
					&& extras.containsKey("itemcode")
					&& extras.containsKey("itemdesc")) {
				fromDate = (Date) extras.get("from");
				toDate = (Date)extras.get("to");
				itemCode = extras.getString("itemcode");
				itemDesc = extras.getString("itemdesc");
				
				periodText.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));
				itemDescText.setText(itemDesc);
				// find purchase summaries, optionally for one supplier
				if (extras.containsKey("partner")) {
					// The partner extra is read as an int id; this query narrows the rows to that
					// supplier.
					summaries = db.grDao.getPurchaseSummaryByItemPartner(fromDate,toDate,itemCode,extras.getInt("partner"));
					
					this.supplierLayout.setVisibility(View.VISIBLE);
					// The supplier is looked up again only to show its name.
					Partner supplier = db.partnerDao.findPartnerById(extras.getInt("partner"));
					this.supplierText.setText(supplier.getName());
		        } else {
		        		summaries = db.grDao.getPurchaseSummaryByItem(fromDate,toDate,itemCode);
		        		
			        	this.supplierLayout.setVisibility(View.GONE);
		        }

				
				if (summaries != null && !summaries.isEmpty()) {
	   				// costs are shown only with access right 801
	   				if (db.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),801)) {
	   					// The last argument tells the adapter whether to show costs.
	   					setListAdapter(new DailyPurchaseItemAdapter(this,app,summaries,true));
	   				} else {
	   					setListAdapter(new DailyPurchaseItemAdapter(this,app,summaries,false));
	   				}
	   				
	   				// The totals are summed from the loaded rows; e.g. two rows with cost 10.0 and
	   				// 5.5 and quantities 2 and 3 give 15.5 and 5. The cost total is computed
	   				// whatever the permission and only hidden below.
	   				double total = 0;
	   				double totalQty = 0;
	   				for (DailyPurchaseSummary summary : summaries) {
	   					total = total + summary.getCost(); 
	   					totalQty += summary.getQuantity();
	   				}
	   				
	   				totalText.setText(app.getCurrencyCode()  + " " + app.getAmountFormat().format(total));
	   				totalQtyText.setText(app.getQuantityFormat().format(totalQty));
	   				
	   				// The permission is queried again, this time to show or hide the whole cost
	   				// total layout.
	   				if (db.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),801)) {
	   					this.totalCostLayout.setVisibility(View.VISIBLE);
	   				} else {
	   					this.totalCostLayout.setVisibility(View.GONE);
	   				}
	   				

			    } else {

			    	// show empty list
			    	setListAdapter(null);
			    	
			    	// An empty result shows zero for both totals.
			    	totalText.setText(app.getCurrencyCode() + " 0");
			    	totalQtyText.setText(app.getQuantityFormat().format(0));
			    }  
			}
		}        
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    		
  		    //show goods receipt
  		    DailyPurchaseSummary summary = summaries.get(position);
  		
  		    // The row's info value is used as the receipt document number, here for the lookup and
  		    // in the CSV as the DocNum column.
  		    GoodReceipt goods = db.grDao.getReceiptByDocNum(summary.getInfo());
			// If no receipt matches, the click does nothing.
			if (goods != null) {
				// The receipt is handed over through the application object. The report settings
				// travel as extras with origin "REPORTPERITEM".
				app.setGoodReceipt(goods);
			    Intent i = new Intent (this, GoodReceiptViewActivity.class);
				//pass date selection
			    i.putExtra("from", fromDate);
			    i.putExtra("to", toDate);
			    i.putExtra("itemcode", itemCode);
			    i.putExtra("itemdesc",itemDesc);
			    i.putExtra("origin","REPORTPERITEM");
			    startActivity(i); 
			}  		 		    			    		    		   		
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	 int id = item.getItemId();
	     
         if (id == R.id.action_report_dailypurchase_email) 
         {
  	     		//prepare the detail csv and email it
         	 File cache = new File(getExternalCacheDir(), "purchasereportperitem.csv");
	   	 	 
	   	 	 // The File object is built even when there is nothing to export, but it is written
	   	 	 // only when summaries has entries.
	   	 	 if (summaries != null && !summaries.isEmpty()) {
	   	 		//create csv file content	      		   		
	   	 		PrintWriter out = null;
	 			FileOutputStream stream = null;
	 			try {
	 				  // Passing false for ownerOnly makes the cache file readable by everyone, not
	 				  // only by the owning app.
	 				  cache.setReadable(true, false);
	 				  
	 				 // create file
	 				  stream = new FileOutputStream(cache);
	 			      out = new PrintWriter(stream);
	 			      
	 			      // header
	 			      out.write("DocNum,Date,ItemCode,Description,Quantity,Cost\n");
	 			      // costs are exported only with access right 801
	 			      boolean showCost = db.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(),801);
	 			      
	 			      // detail
	 			      for (DailyPurchaseSummary ds : summaries) {
	 			    	  // The item code and description are the same on every row and go through
	 			    	  // AppUtils.csvField; quantity and cost are printed as raw doubles.
	 			    	  out.write(ds.getInfo() + ","
	 			    		    + app.getDateFormat().format(ds.getDate()) + ","
	 						    + AppUtils.csvField(itemCode) + "," 
	 						    + AppUtils.csvField(itemDesc) + ","
	 						    + ds.getQuantity() + ","
	 						    + (showCost ? String.valueOf(ds.getCost()) : "") + "\n");
	 			      }

	 			      out.flush();
	 			} catch (Exception ex) {
	 				// A write failure shows the message and returns before the email step; the
	 				// finally block still closes the writer and stream.
	 				Toast.makeText(this, "Failed preparing purchase report " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	 				return super.onOptionsItemSelected(item);
	 			} finally {
	 				if (out != null) {
	 					try {
	 						out.close();
	 					} catch (Exception ex) {	
	 					}
	 				}
	 				if (stream != null) {
	 					try {
	 						// Errors while closing are ignored.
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
	 				  // The subject names the item description and the formatted date range.
	 				  emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Purchase Report " + itemDesc + " (" 
	 				  		+ app.getDateFormat().format(fromDate) 
	 				  		+ " - " 
	 				  		+ app.getDateFormat().format(toDate) + ")");
	 				  emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
	 				  emailIntent.putExtra(Intent.EXTRA_TEXT, "");
	 				  // Without this grant the receiving app could not read the attachment's
	 				  // content URI.
	 				  emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	 									 					 
	 				  startActivityForResult(Intent.createChooser(emailIntent, "Sending report"),103);
	 			} catch (Exception ex) {
	 				// Any exception in this block, including a failure to build the FileProvider
	 				// URI, produces this same message.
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
        getMenuInflater().inflate(R.menu.report_daily_purchase_result, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
    
    @Override
    protected void onResume() {
        	super.onResume();
    }
 

}
