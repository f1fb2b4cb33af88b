/*
 * Loads and lists daily payment summaries for the date range and optional cashier passed by the
 * launching screen, shows their combined total with the currency code, and can export them as CSV
 * for sending. onCreate resolves the cashier id to a user and uses that user's email as the query
 * filter, leaving the filter null to include everyone. The loaded list is kept so that the email
 * menu action writes the same rows to a file in the external cache and shares it through a
 * FileProvider URI.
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
import com.rallalin.ireappro.model.DailyPaymentSummary;
import com.rallalin.ireappro.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;

import app.report.adapter.DailyPaymentSummaryAdapter;

public class ReportDailyPaymentResult extends ListActivity {

    /**
     * Set only in onCreate when both date extras are present; the export treats null or empty as
     * no data.
     */
    private List<DailyPaymentSummary> summaries;
    private AppDatabase repository;

    private TextView periodView;
    private TextView totalView;
    private TextView cashierView;

    private iReapApplication app;

    private Date fromDate;
    private Date toDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        repository = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        setContentView(R.layout.activity_report_daily_payment_result);

        ListView listView = getListView();
        listView.setItemsCanFocus( false );
        listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );


        periodView = findViewById( R.id.period );
        totalView = findViewById( R.id.total );
        cashierView = findViewById( R.id.cashier );
        // Hidden until a cashier is resolved, so a report for all users shows no name.
        cashierView.setVisibility( View.GONE );

        Bundle bundle = getIntent().getExtras();
        // Without both date extras nothing is loaded, the list has no adapter and the total keeps
        // its layout default.
        if (bundle != null && bundle.containsKey("from") && bundle.containsKey("to") ) {
            fromDate = (Date) bundle.get("from");
            toDate = (Date) bundle.get("to");

            // A null username is the all-cashiers filter passed to the query; a cashier id with no
            // matching user also leaves it null.
            String username = null; //select all
            if( bundle.containsKey("cashier") ){
                // The cashier is looked up by id, but its email, not its id, becomes the query
                // filter, while its full name is shown on screen.
                long cashierId = bundle.getLong("cashier");
                User cashier = repository.userDao.getUserById(cashierId, false);
                if( cashier != null ){
                    username = cashier.getEmail();
                    cashierView.setText( cashier.getFullName() );
                    cashierView.setVisibility( View.VISIBLE );
                }
            }

            periodView.setText( app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format( toDate) );
            summaries = repository.paymentSummaryDao.loadPaymentSummaries(fromDate, toDate, username );
            // The total sums each row's total amount, e.g. 150.0 and 75.5 give 225.5, shown after
            // the currency code in the amount format; an empty result shows the currency code
            // followed by a literal 0.
            if ( summaries != null && !summaries.isEmpty() ){
                setListAdapter(new DailyPaymentSummaryAdapter(this, app, summaries));
                double total = 0d;
                for( DailyPaymentSummary summary : summaries ){
                    total += summary.getTotalAmount();
                }
                totalView.setText( app.getCurrencyCode() + " " + app.getAmountFormat().format(total) );

            }else{
                setListAdapter( null );
                totalView.setText( app.getCurrencyCode() + " 0" );
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_report_dailypayment_email) {
            // Fixed name, so each export replaces the previous file in the external cache
            // directory.
            File file = new File(getExternalCacheDir(), "paymentreport.csv");
            if (this.summaries != null && !this.summaries.isEmpty()) {

                PrintWriter writer = null;
                FileOutputStream outputStream = null;
                try {
                    String reportFile = file.getAbsolutePath();
                    file.setReadable(true, false);
                    outputStream = new FileOutputStream(file);
                    writer = new PrintWriter(outputStream);
                    // Only the date goes through the app's date format; the amount and count
                    // columns are joined by plain string concatenation, not the on-screen amount
                    // format.
                    writer.write("Date,CashAmount,CardAmount,TotalAmount,NumOfTransaction\n");

                    for (DailyPaymentSummary summary : this.summaries) {
                        writer.write(app.getDateFormat().format(summary.getDate()) + "," +
                                summary.getCashAmount() + "," +
                                summary.getCardAmount() + "," +
                                summary.getTotalAmount() + "," +
                                summary.getNumOfTrans() + "\n");
                    }

                    writer.flush();

                } catch (Exception e) {
                    // A write failure shows the message and returns before any share intent is
                    // built; the finally block still closes the writer and stream.
                    Toast.makeText(this, "Failed preparing payment report " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    Log.e("agal", String.valueOf(e));
                    return super.onOptionsItemSelected(item);
                } finally {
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
                    // The authority is the package name plus .provider, and the read-URI flag
                    // added below lets the receiving app open the file.
                    Uri path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    // The subject carries the report period, formatted the same way as the
                    // on-screen period.
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Payment Summary Report (" + app.getDateFormat().format(this.fromDate) + " - " + app.getDateFormat().format(toDate) + ")");
                    emailIntent.putExtra(Intent.EXTRA_STREAM, path);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    this.startActivityForResult(Intent.createChooser(emailIntent, "Sending report"), 103);
                } catch (Exception e) {
                    // Any exception while building or sending the intent is reported as no email
                    // app being installed.
                    Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(this.getClass().getName(), e.getLocalizedMessage());
                }
            } else {
                Toast.makeText(this, getResources().getString( R.string.text_nodata ), Toast.LENGTH_LONG).show();
            }
        }

        // Every path ends in the superclass handler, whose result is what this method returns.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_daily_payment_result, menu);
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
