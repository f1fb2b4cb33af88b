/*
 * Shows one cashier's sales for a date range. onCreate takes the cashier name, email, total and
 * range from the intent extras, displays them, and queries that creator's sales to fill the list.
 * Tapping a row stores the chosen sale on the application object and opens SalesViewActivity with
 * the same report context. The email menu item writes every line of every listed sale to a CSV
 * file in the external cache and hands it to a chooser through a FileProvider URI.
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

public class ReportCashierSalesDetail extends ListActivity {

    private TextView nameText;
    private TextView totalText;
    private TextView currencyText;
    private TextView startText;
    private TextView endText;
    private AppDatabase dataStore;
    private iReapApplication application;
    private double total;
    private String name;
    private Date startDate;
    private Date endDate;
    private String email;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Stays null when the extras are incomplete; the click handler and the email export both check
     * for that.
     */
    private List<Sales> sales;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.dataStore = AppDatabase.getInstance(this);
        this.application = (iReapApplication)this.getApplication();
        setContentView(R.layout.activity_report_cashier_sales_detail);
        nameText = (TextView)this.findViewById(R.id.customersales_name);
        currencyText = (TextView)this.findViewById(R.id.customersales_currency);
        totalText = (TextView)this.findViewById(R.id.customersales_total);
        startText = (TextView)this.findViewById(R.id.customersales_start);
        endText = (TextView)this.findViewById(R.id.customersales_end);
        currencyText.setText(this.application.getCurrencyCode());
        ListView listView = this.getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Bundle bundle = this.getIntent().getExtras();
        if(bundle!=null){
            // All five keys are required. If any is missing, nothing is shown, the list gets no
            // adapter and sales stays null.
            if(bundle.containsKey("name") && bundle.containsKey("total") && bundle.containsKey("start")&& bundle.containsKey("end")&& bundle.containsKey("email")){
                // The total shown is the one passed in the extras; it is not recomputed from the
                // queried sales.
                this.total = bundle.getDouble("total");
                totalText.setText(this.application.getAmountFormat().format(this.total));
                this.name = bundle.getString("name");
                nameText.setText(this.name);
                this.startDate = (Date)bundle.get("start");
                this.endDate = (Date)bundle.get("end");
                this.email = bundle.getString("email");
                startText.setText(dateFormat.format(this.startDate));
                endText.setText(dateFormat.format(this.endDate));
                // Sales are looked up by creator email, not by name, between the start and end
                // dates.
                this.sales = this.dataStore.salesDao.getSalesByCreator(this.email,this.startDate,this.endDate);
                if(this.sales!=null && !this.sales.isEmpty()){
                    setListAdapter(new SalesAdapter(this,this.application,this.sales));
                }else{
                    setListAdapter(null);
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if(this.sales!=null){
            // Ignores a position past the end of the list.
            if(this.sales.size()>position){
                Sales sales = this.sales.get(position);
                // The sale is handed over through the application object rather than the intent,
                // and only the report context travels as extras.
                this.application.setSales(sales);
                Intent detail = new Intent(this,SalesViewActivity.class);
                detail.putExtra("total", this.total);
                detail.putExtra("name", this.name);
                detail.putExtra("start", this.startDate);
                detail.putExtra("end", this.endDate);
                detail.putExtra("email", this.email);
                // The origin marker tags the navigation as coming from this report, alongside the
                // same name, range, email and total.
                detail.putExtra("origin", "REPORT_CASHIER");
                startActivity(detail);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_customersales_detail,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_report_email){
            // The file name is fixed, so each export overwrites the previous one in the cache
            // directory.
            File file = new File(getExternalCacheDir(),"cashiersalesdetail.csv");
            // A missing or empty list produces a toast and no file, which covers the case where
            // the extras were incomplete.
            if(this.sales==null || this.sales.isEmpty()){
                Toast.makeText(this, this.getResources().getString(R.string.text_nodata), Toast.LENGTH_LONG).show();
            }else{
                FileOutputStream os = null;
                PrintWriter writer = null;
                try{
                    file.getAbsolutePath();
                    // Makes the file readable by everyone, not only the owner.
                    file.setReadable(true,false);
                    os = new FileOutputStream(file);
                    writer = new PrintWriter(os);
                    writer.write("Name,Date,DocNum,No,ItemCode,Description,Quantity,Price,Discount,Tax,Total\n");
                    // Writes one row per sale line. Text fields go through AppUtils.csvField,
                    // numbers and the document number are written as they are, and the date uses
                    // the application's date format. Example: a sale with three lines gives three
                    // rows, each starting with the cashier name.
                    for(Sales sale:this.sales){
                        for(Sales.Line line: sale.getLines()){
                            writer.write(AppUtils.csvField(this.name)+","
                                    +this.application.getDateFormat().format(sale.getDocDate())+","
                                    +sale.getDocNum()+","
                                    +line.getLineNo()+","
                                    +AppUtils.csvField(line.getArticle().getItemCode())+","
                                    +AppUtils.csvField(line.getArticle().getDescription())+","
                                    +line.getQuantity()+","
                                    +line.getPrice()+","
                                    +line.getDiscount()+","
                                    +line.getTax()+","
                                    +line.getAmount()+"\n");
                        }
                    }
                    // Flushes before the finally block closes the writer and then the stream.
                    writer.flush();
                }catch (Exception e){
                    Toast.makeText(this,"Failed preparing cashier sales report "+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // A write failure shows the error and returns without trying to send a partial
                    // file.
                    return super.onOptionsItemSelected(item);
                }finally {
                    if(writer!=null){
                        try{writer.close();}catch (Exception e){}
                    }
                    if(os!=null){
                        try{os.close();}catch (IOException e){}
                    }
                }
                try{
                    // The authority is the package name plus ".provider", which must match the
                    // FileProvider declared for the app for getUriForFile to resolve the cache
                    // file.
                    Uri reportContentUri = FileProvider.getUriForFile(this,this.getApplicationContext().getPackageName()+".provider",file);
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                            "" });
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            "Sales by Cashier Detail Report ("+this.application.getDateFormat().format(this.startDate)+" - "+this.application.getDateFormat().format(this.endDate)+")");
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,reportContentUri);
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,"");
                    // Grants the receiving app read access to the content URI for this send.
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Wrapped in a chooser so the user picks the app; any exception in this block
                    // is reported as no email app being installed.
                    startActivityForResult(Intent.createChooser(emailIntent,"Sending report"), 103);
                }catch (Exception e){
                    Toast.makeText(this,"Cannot send report, no email apps installed",Toast.LENGTH_LONG).show();
                    Log.e(this.getClass().getName(),e.getLocalizedMessage());
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
