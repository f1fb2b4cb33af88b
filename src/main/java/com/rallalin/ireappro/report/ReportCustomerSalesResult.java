/*
 * Lists per-customer sales summaries for the range given in the "from" and "to" extras, shows
 * their summed amount, and can re-sort, export as CSV and open one customer's detail. `summaries`
 * is the shared state: onCreate loads it, the sort spinner and the sort icon reload it, and the
 * export and onListItemClick read it. List positions therefore index it directly. Every load
 * passes the store id, the spinner position as the sort key, and the ascending flag to
 * getCustomerSalesSummaries. The load-and-total steps are written out three times, so a change to
 * one copy needs the same change in the others.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.CustomerSalesSummary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;
import app.ui.AppUtils;

import app.report.adapter.CustomerSalesAdapter;

public class ReportCustomerSalesResult extends ListActivity {
	private Date startDate,endDate;
	private AppDatabase dataManager;
	private TextView periodView,totalView;
	private Spinner sortSpinner;
	private ImageView sortIcon;
	private iReapApplication app;
	private List<CustomerSalesSummary> summaries;
	/**
	 * Sort direction; starts ascending and is flipped by the sort icon.
	 */
	private boolean ascending=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_customer_sales_result);
		dataManager=AppDatabase.getInstance(this);
		app=(iReapApplication)getApplication();
		
		periodView=(TextView)findViewById(R.id.period);
		totalView=(TextView)findViewById(R.id.total);
		sortSpinner=(Spinner)findViewById(R.id.spinner1);
		sortIcon=(ImageView)findViewById(R.id.orderby);
		ListView lv=getListView();
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// The listener is attached after this call. A Spinner still reports its first selection
		// once laid out, and the counter skips that callback because onCreate has already loaded
		// the list.
		sortSpinner.setSelection(0);
		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// the first callback is the initial selection, which is skipped
			int selectionCount=0;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
				if(selectionCount>=1){
					// Reloads with the newly chosen sort position and the current direction.
					summaries=dataManager.partnerDao.getCustomerSalesSummaries(startDate, endDate, app.getDeviceStore().getId(),sortSpinner.getSelectedItemPosition(), ascending);
					if(summaries!=null && !summaries.isEmpty()){
						CustomerSalesAdapter adapter=new CustomerSalesAdapter(ReportCustomerSalesResult.this,app,summaries);
						setListAdapter(adapter);
						// Example: amounts 10.5 and 4.5 give a sum of 15.0, which the
						// application's amount format renders after the currency code and a space.
						double sum=0;
						for(CustomerSalesSummary data:summaries){
							sum=sum+data.getAmount();
						}
						totalView.setText(app.getCurrencyCode()+" "+app.getAmountFormat().format(sum));
					}else{
						setListAdapter(null);
						// The empty case shows the currency code followed by a plain "0", not
						// passed through the amount format.
						totalView.setText(app.getCurrencyCode()+" 0");
					}
				}
				selectionCount++;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// Starts the icon at the direction the flag holds.
		if(this.ascending){
			sortIcon.setImageResource(R.drawable.ic_sort_asc);
		}else{
			sortIcon.setImageResource(R.drawable.ic_sort_desc);
		}
		sortIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The flag and icon change before the query. If the query throws, only a toast
				// with the exception message is shown and the previous list remains.
				if(ascending){
					ascending=false;
					sortIcon.setImageResource(R.drawable.ic_sort_desc);
				}else{
					ascending=true;
					sortIcon.setImageResource(R.drawable.ic_sort_asc);
				}
				try{
					summaries=dataManager.partnerDao.getCustomerSalesSummaries(startDate, endDate, app.getDeviceStore().getId(),sortSpinner.getSelectedItemPosition(), ascending);
					if(summaries!=null && !summaries.isEmpty()){
						CustomerSalesAdapter adapter=new CustomerSalesAdapter(ReportCustomerSalesResult.this,app,summaries);
						setListAdapter(adapter);
						double sum=0;
						for(CustomerSalesSummary data:summaries){
							sum=sum+data.getAmount();
						}
						totalView.setText(app.getCurrencyCode()+" "+app.getAmountFormat().format(sum));
					}else{
						setListAdapter(null);
						totalView.setText(app.getCurrencyCode()+" 0");
					}
				}catch(Exception e){
					Toast.makeText(ReportCustomerSalesResult.this, ""+e.getMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
				
			}
		});
		
		// Read after the listeners are set up. startDate and endDate stay null until this point,
		// and stay null with nothing loaded if either extra is missing.
		Bundle extras=getIntent().getExtras();
		if(extras!=null && extras.containsKey("from") && extras.containsKey("to")){
			startDate=(Date)extras.get("from");
			endDate=(Date)extras.get("to");
			periodView.setText(app.getDateFormat().format(startDate)+" - "+app.getDateFormat().format(endDate));
			// First load, using spinner position 0 and the ascending order.
			summaries=dataManager.partnerDao.getCustomerSalesSummaries(startDate, endDate, app.getDeviceStore().getId(),sortSpinner.getSelectedItemPosition(), ascending);
			if(summaries!=null && !summaries.isEmpty()){
				CustomerSalesAdapter adapter=new CustomerSalesAdapter(ReportCustomerSalesResult.this,app,summaries);
				setListAdapter(adapter);
				double sum=0;
				for(CustomerSalesSummary data:summaries){
					sum=sum+data.getAmount();
				}
				totalView.setText(app.getCurrencyCode()+" "+app.getAmountFormat().format(sum));
			}else{
				setListAdapter(null);
				totalView.setText(app.getCurrencyCode()+" 0");
			}
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_customer_sales_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_report_email) {
			// Fixed file name in the external cache directory, so each export overwrites the
			// previous file.
			File exportDir=new File(getExternalCacheDir(), "customersales.csv");
			File f=null;
			if(summaries!=null && !summaries.isEmpty()){
				FileOutputStream fout=null;
				PrintWriter writer=null;
				try{
					f=exportDir;
					f.getAbsolutePath();
					// Makes the file readable by everyone, not just its owner.
					f.setReadable(true, false);
					fout=new FileOutputStream(f);
					writer=new PrintWriter(fout);
					// Four columns per summary. Only the name goes through csvField; numbers are
					// written as Java prints them.
					writer.write("Customer,Quantity,Amount,Transaction\n");
					//write sales data rows
					for(CustomerSalesSummary data:summaries){
						writer.write(AppUtils.csvField(data.getName())+","+data.getQuantity()+","+data.getAmount()+","+data.getNumOfTrans()+"\n");
					}
					writer.flush();
				}catch(Exception e){
					Toast.makeText(this, "Failed preparing customer sales report "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					// Clearing f stops the sharing step below after a write failure.
					f=null;
				}finally{
					if(writer!=null){
						try{
							writer.close();
						}catch(Exception e){}
					}
					if(fout!=null){
						try{
							fout.close();
						}catch(IOException e){}
					}
				}
			}else{
				f=null;
				Toast.makeText(this,getResources().getString(R.string.text_nodata), Toast.LENGTH_LONG).show();
			}
			if(f!=null){
				try {
					// The authority is the package name plus ".provider" and must match a
					// FileProvider declared with that authority.
					Uri fileUri=FileProvider.getUriForFile(this,getApplicationContext().getPackageName() + ".provider", f);
					Intent sendIntent=new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sales by Customer Report ("+app.getDateFormat().format(startDate)+" - "+app.getDateFormat().format(endDate)+")");
					sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					sendIntent.putExtra(Intent.EXTRA_TEXT, "");
					// Lets the receiving app read the content URI.
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					
					// Request code 103 goes with the chooser; this class does not read the result.
					startActivityForResult(Intent.createChooser(sendIntent,"Sending report"), 103);
				} catch (Exception e) {
					Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
					Log.e(getClass().getName(),e.getLocalizedMessage());
				}
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows exist only when an adapter was built from this same list, so the position indexes
		// summaries directly.
		CustomerSalesSummary summary=summaries.get(position);
		Intent toDetail=new Intent(ReportCustomerSalesResult.this,ReportCustomerSalesDetail.class);
		toDetail.putExtra("name", summary.getName());
		toDetail.putExtra("total", summary.getAmount());
		toDetail.putExtra("partner_id", summary.getPartner_id());
		// The start and end dates come from the summary, not from this activity's own fields.
		toDetail.putExtra("start", summary.getStartDate());
		toDetail.putExtra("end", summary.getEndDate());
		startActivity(toDetail);
	}
}
