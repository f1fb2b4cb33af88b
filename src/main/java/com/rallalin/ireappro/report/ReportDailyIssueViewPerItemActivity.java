/*
 * Shows the daily goods-issue summaries for one item over a date range taken from the launching
 * intent's extras, as a list with their summed quantity, optionally narrowed to one partner.
 * onCreate keeps these extras in fields. A tapped row can then open the matching issue document
 * with the same range and item forwarded. The email menu action exports the loaded summaries to a
 * CSV file in the external cache and hands it to a share chooser through a FileProvider URI. Both
 * the row tap and the export use the summaries list that onCreate loaded, and nothing reloads it
 * later.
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
import com.rallalin.ireappro.issue.GoodIssueViewActivity;
import com.rallalin.ireappro.model.DailyIssueSummary;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.model.Partner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;
import app.ui.AppUtils;

import app.report.adapter.DailyIssuePerItemAdapter;

/**
 * Extends the framework ListActivity, so the list view and its adapter are reached through
 * getListView and setListAdapter rather than a separately held view.
 */
public class ReportDailyIssueViewPerItemActivity extends ListActivity {

    /**
     * Loaded once in onCreate; list positions match its indices because the adapter is built from
     * this same list, which onListItemClick relies on.
     */
    private List<DailyIssueSummary> summaries;
    private AppDatabase repository;

    private TextView periodView;
    private TextView itemDescView;
    private TextView totalQtyView;
    private LinearLayout supplierLayout;
    private TextView supplierView;
    private iReapApplication app;

    /**
     * Range, item code and description from the extras, kept so they can be forwarded to the issue
     * view and reused in the CSV rows and email subject.
     */
    private Date fromDate;
    private Date toDate;
    private String itemCode;
    private String itemDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_daily_issue_view_per_item);

        repository = AppDatabase.getInstance( this );
        app = (iReapApplication) getApplication();

        periodView = findViewById(R.id.period);
        itemDescView = findViewById(R.id.itemdesc);
        totalQtyView = findViewById(R.id.totqty);
        supplierLayout = findViewById(R.id.supplier_layout);
        supplierView = findViewById(R.id.form_gr_view_supplier);

        ListView listView = getListView();
        listView.setItemsCanFocus( false );
        listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );

        Bundle bundle = getIntent().getExtras();
        // All four keys must be present; if any is missing, the screen keeps its layout defaults
        // and no adapter or total is set.
        if (bundle != null && bundle.containsKey("from") && bundle.containsKey("to") &&
                bundle.containsKey("itemcode") && bundle.containsKey("itemdesc") ) {
                fromDate = (Date) bundle.get("from");
                toDate = (Date) bundle.get("to");
                itemCode = bundle.getString("itemcode");
                itemDesc = bundle.getString("itemdesc");

                periodView.setText( app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate) );
                itemDescView.setText( itemDesc );

                // A partner extra switches to the partner-filtered query and shows the supplier
                // row with that partner's name; without it the supplier row is hidden.
                if( bundle.containsKey("partner") ){
                    summaries = repository.giDao.getDailyArticlePartnerSummary( fromDate, toDate, itemCode, bundle.getInt("partner"));
                    supplierLayout.setVisibility( View.VISIBLE );
                    Partner supplier = repository.partnerDao.findPartnerById( bundle.getInt("partner"));
                    supplierView.setText( supplier.getName() );
                }else{
                    summaries = repository.giDao.getDailyArticleSummary( fromDate, toDate, itemCode );
                    supplierLayout.setVisibility( View.GONE );
                }

                // The total is the plain sum of each row's quantity, e.g. rows of 2.5 and 4 give
                // 6.5 before the quantity format is applied; a null or empty result clears the
                // adapter and shows a formatted zero.
                if ( summaries != null && !summaries.isEmpty() ){
                    setListAdapter(new DailyIssuePerItemAdapter(this, app, summaries));
                    double total = 0d;
                    for( DailyIssueSummary summary : summaries ){
                        total += summary.getQuantity();
                    }
                    totalQtyView.setText( app.getQuantityFormat().format(total) );

                }else{
                    setListAdapter( null );
                    totalQtyView.setText( app.getQuantityFormat().format( 0L ));
                }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The summary's info value is used as the document number to look up the full issue; if no
        // issue is found, the tap does nothing.
        DailyIssueSummary summary = summaries.get( position );
        GoodIssue goodIssue = repository.giDao.getIssueByDocNum( summary.getInfo() );
        if (goodIssue != null ){
            // The issue itself travels through the application object, while the range, item
            // extras and the REPORTPERITEM origin tag go along with the intent.
            app.setGoodIssue( goodIssue );
            Intent intent = new Intent( this, GoodIssueViewActivity.class );
            intent.putExtra("from", fromDate);
            intent.putExtra("to", toDate );
            intent.putExtra("itemcode", itemCode );
            intent.putExtra("itemdesc", itemDesc );
            intent.putExtra("origin", "REPORTPERITEM");
            startActivity( intent );
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_email) {
            // The file name is fixed, so each export overwrites the previous one in the external
            // cache directory.
            File file = new File(getExternalCacheDir(), "report_daily_goods_issue_by_product.csv");
            // Missing or empty data shows the no-data message instead of writing a file.
            if (this.summaries != null && !this.summaries.isEmpty()) {
                PrintWriter writer = null;
                FileOutputStream outputStream = null;
                try {
                    String reportFile = file.getAbsolutePath();
                    // Marks the file readable by everyone before it is opened for writing.
                    file.setReadable(true, false);
                    outputStream = new FileOutputStream(file);
                    writer = new PrintWriter(outputStream);
                    // Header columns follow the same order as the fields written for each row
                    // below.
                    writer.write("DocNum,Date,ItemCode,Description,Quantity\n");

                    for (DailyIssueSummary summary : this.summaries) {
                        // Item code and description are the same on every row, taken from this
                        // screen's extras rather than from each summary. Fields holding a comma,
                        // quote or line break are quoted.
                        writer.write(AppUtils.csvField(summary.getInfo()) + "," +
                                AppUtils.csvField(app.getDateFormat().format(summary.getDate())) + "," +
                                AppUtils.csvField(itemCode) + "," +
                                AppUtils.csvField(itemDesc) + "," +
                                summary.getQuantity() + "\n");
                    }

                    writer.flush();

                } catch (Exception e) {
                    // A write failure returns here, so no share intent is started for a partial
                    // file; the finally block still runs first and closes what was opened.
                    Toast.makeText(this, "Failed preparing purchase report " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                } finally {
                    // Each close is guarded on its own and any error from closing is ignored, so
                    // one failing close does not skip the other.
                    if (writer != null)
                        try {
                            writer.close();
                        } catch (Exception e) {

                        }
                    if (outputStream != null)
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                }

                try {
                    // The authority is the package name plus .provider, which has to match a
                    // FileProvider authority of the app; the read-URI flag added below lets the
                    // chosen app open this content URI.
                    Uri path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Daily Goods Issue Report " + this.itemDesc + " (" + app.getDateFormat().format(this.fromDate) + " - " + app.getDateFormat().format(toDate) + ")");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    this.startActivityForResult(Intent.createChooser(emailIntent, "Sending report"), 103);
                } catch (Exception e) {
                    // Any exception in this block, from building the URI to starting the chooser,
                    // is reported as no email app being installed.
                    Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(this.getClass().getName(), e.getLocalizedMessage());
                }
            } else {
                Toast.makeText(this, getResources().getString( R.string.text_nodata ), Toast.LENGTH_LONG).show();
            }
        }

        // Every path ends in the superclass handler, so its return value, not true, is what this
        // method reports.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_daily_issue_result, menu);
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
