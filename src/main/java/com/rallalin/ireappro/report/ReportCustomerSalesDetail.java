/*
 * Shows one customer's sales over a date range and can export them as a CSV file to share.
 * onCreate needs all five extras name, total, start, end and partner_id. Only then does it fill
 * the header, load the customer's sales into salesList and list them; otherwise the screen stays
 * empty. salesList backs both the list rows and the export. A tapped row is stored in the
 * application with setSales before SalesViewActivity is opened with the same report extras.
 */
package com.rallalin.ireappro.report;

import app.discount.SalesAdapter;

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

import app.ui.AppDatabase;
import app.ui.AppUtils;

public class ReportCustomerSalesDetail extends ListActivity {
	private AppDatabase dataManager;
	/**
	 * Used only for the header dates. The export and the mail subject use the application's date
	 * format instead.
	 */
	private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
	private iReapApplication app;
	private List<Sales> salesList;
	private TextView customerNameView,currencyView,totalView,startDateView,endDateView;
	/**
	 * These keep the incoming extras so they can be passed on when a sale is opened.
	 */
	private String customerName;
	private Date startDate,endDate;
	private double total;
	private int partnerId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataManager=AppDatabase.getInstance(this);
		app=(iReapApplication)getApplication();
		setContentView(R.layout.activity_report_customersales_detail);
		customerNameView=(TextView)findViewById(R.id.customersales_name);
		currencyView=(TextView)findViewById(R.id.customersales_currency);
		totalView=(TextView)findViewById(R.id.customersales_total);
		startDateView=(TextView)findViewById(R.id.customersales_start);
		endDateView=(TextView)findViewById(R.id.customersales_end);
		currencyView.setText(app.getCurrencyCode());
		ListView lv=getListView();
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		Bundle extras=getIntent().getExtras();
		// If any key is missing nothing is loaded, salesList stays null, and the export item then
		// shows the no-data toast.
		if(extras!=null && extras.containsKey("name") && extras.containsKey("total") && extras.containsKey("start") && extras.containsKey("end") && extras.containsKey("partner_id")){
			total=extras.getDouble("total");
			totalView.setText(app.getAmountFormat().format(total));
			customerName=extras.getString("name");
			customerNameView.setText(customerName);
			// The dates arrive as serializable extras, so they are fetched with get and cast.
			startDate=(Date)extras.get("start");
			endDate=(Date)extras.get("end");
			partnerId=extras.getInt("partner_id");
			startDateView.setText(dateFormat.format(startDate));
			endDateView.setText(dateFormat.format(endDate));
			salesList=dataManager.salesDao.getSalesByPartner(partnerId, startDate, endDate);
			if(salesList!=null && !salesList.isEmpty()){
				SalesAdapter adapter=new SalesAdapter(this, app, salesList);
				setListAdapter(adapter);
			}else{
				// A null adapter leaves the list empty when the customer has no sales in the
				// range.
				setListAdapter(null);
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Guards against a position outside the loaded list.
		if(salesList!=null && salesList.size()>position){
			Sales s=salesList.get(position);
			// The chosen sale is handed over through the application object, not through the
			// intent.
			app.setSales(s);
			Intent intent=new Intent(this,SalesViewActivity.class);
			intent.putExtra("total", total);
			intent.putExtra("name",customerName);
			intent.putExtra("start",startDate);
			intent.putExtra("end",endDate);
			intent.putExtra("partner_id",partnerId);
			// The origin marker is sent together with the report extras so the report context goes
			// with the sale.
			intent.putExtra("origin", "REPORT_CUSTOMER");
			startActivity(intent);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_customersales_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_report_email) {
			// Fixed file name in the external cache directory, so each export overwrites the
			// previous file.
			File exportDir=new File(getExternalCacheDir(), "customersalesdetail.csv");
			
			File f=null;
			if(salesList!=null && !salesList.isEmpty()){
				FileOutputStream fout=null;
				PrintWriter writer=null;
				try{
					f=exportDir;
					f.getAbsolutePath();
					// Makes the file readable by everyone, not just its owner.
					f.setReadable(true, false);
					fout=new FileOutputStream(f);
					writer=new PrintWriter(fout);
					// Eleven columns. Each sale expands to one row per line, text fields go
					// through csvField, and numbers are written as Java prints them.
					writer.write("Name,Date,DocNum,No,ItemCode,Description,Quantity,Price,Discount,Tax,Total\n");
					//write sales data rows
					for(Sales sd:salesList){
						for(Sales.Line line:sd.getLines()){
							writer.write(AppUtils.csvField(customerName)+","+app.getDateFormat().format(sd.getDocDate())+","+sd.getDocNum()+","+line.getLineNo()+","+AppUtils.csvField(line.getArticle().getItemCode())+","+AppUtils.csvField(line.getArticle().getDescription())+","+line.getQuantity()+","+line.getPrice()+","+line.getDiscount()+","+line.getTax()+","+line.getAmount()+"\n");
						}
					}
					writer.flush();
				}catch(Exception e){
					Toast.makeText(this, "Failed preparing customer sales report "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					// Clearing f stops the sharing step below after a write failure.
					f=null;
				}finally{
					// Closing the writer also closes fout. The separate close covers the case
					// where the writer was never created.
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
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sales by Customer Detail Report ("+app.getDateFormat().format(startDate)+" - "+app.getDateFormat().format(endDate)+")");
					sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
					sendIntent.putExtra(Intent.EXTRA_TEXT, "");
					// Lets the receiving app read the content URI without its own storage access.
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					
					// Request code 103 goes with the chooser; this class does not read the result.
					startActivityForResult(Intent.createChooser(sendIntent,"Sending report"), 103);
				} catch (Exception e) {
					// Any exception here, including a failed URI lookup, shows the same toast.
					Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
					Log.e(getClass().getName(),e.getLocalizedMessage());
				}
			}
			
		}
		// Super is called even after the export item is handled.
		return super.onOptionsItemSelected(item);
	}

}
