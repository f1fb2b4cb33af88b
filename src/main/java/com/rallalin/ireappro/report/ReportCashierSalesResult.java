/*
 * Shows per-cashier sales summaries for the date range passed in the launching intent as "from"
 * and "to", with a grand total in the app's currency. The same sequence (query the DAO, set or
 * clear the adapter, sum the amounts into the total label) runs in three places: the initial load
 * in onCreate, a change of grouping in the spinner, and a tap on the sort icon that flips the
 * order. Each run overwrites the shared summaries field. Row clicks read that field to open
 * ReportCashierSalesDetail, and the email menu action exports it as a CSV file shared through a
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.CashierSalesSummary;
import app.report.adapter.CashierSalesAdapter;
import app.ui.AppDatabase;
import app.ui.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

public class ReportCashierSalesResult extends ListActivity {

    private AppDatabase dataAccess;
    private iReapApplication app;
    /**
     * Both dates stay null when the intent lacks either extra; they are then passed to the DAO and
     * to the email subject formatter as they are.
     */
    private Date fromDate;
    private Date toDate;

    private TextView periodText;
    private TextView totalText;
    private Spinner groupSpinner;
    private ImageView sortIcon;

    /**
     * Sort direction handed to every query; it starts ascending and only the sort icon's click
     * handler changes it.
     */
    private boolean ascending = true;

    /**
     * The most recently loaded list; row positions index straight into it, so it has to stay the
     * list the current adapter was built from.
     */
    private List<CashierSalesSummary> summaries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_cashier_sales_result);

        dataAccess = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        periodText = (TextView) findViewById(R.id.period);
        totalText = (TextView) findViewById(R.id.total);
        groupSpinner = (Spinner) findViewById(R.id.spinner1);
        sortIcon = (ImageView) findViewById(R.id.orderby);

        ListView list = getListView();
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        groupSpinner.setSelection(0);
        groupSpinner.setOnItemSelectedListener(
                new Spinner.OnItemSelectedListener() {
                    // Per-listener call counter; the check below returns only while it is still 0.
                    int onCreate = 0;

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int selected, long arg3) {
                        // Spinner reports its initial selection once after the listener is
                        // attached, and onCreate has already loaded that data, so only the first
                        // callback is swallowed and later user changes reload.
                        if (onCreate++ < 1) {
                            return;
                        }

                        // The spinner's position index is passed to the DAO unchanged as the
                        // grouping choice, together with the current sort direction.
                        summaries = dataAccess.userDao.listCashierSalesSummaries(fromDate, toDate,
                                groupSpinner.getSelectedItemPosition(), ascending);

                        // A null or empty result clears the list and writes the currency code
                        // followed by a literal " 0", bypassing the amount format.
                        if (summaries == null || summaries.isEmpty()) {
                            setListAdapter(null);
                            totalText.setText(app.getCurrencyCode() + " 0");
                        } else {
                            setListAdapter(new CashierSalesAdapter(ReportCashierSalesResult.this, app, summaries));

                            // Amounts are summed as doubles in list order; for example, amounts
                            // 10.5 and 4.5 give 15.0, which is then rendered through the app's
                            // amount format.
                            double total = 0;
                            for (CashierSalesSummary summary : summaries) {
                                total += summary.getAmount();
                            }

                            totalText.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(total));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                }
        );

        // Keeps the icon in step with the initial ascending value.
        if (ascending) {
            sortIcon.setImageResource(R.drawable.ic_sort_asc);
        } else {
            sortIcon.setImageResource(R.drawable.ic_sort_desc);
        }

        sortIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag flips before the reload so the query below already uses the new
                // direction.
                if (ascending) {
                    ascending = false;
                    sortIcon.setImageResource(R.drawable.ic_sort_desc);
                } else {
                    ascending = true;
                    sortIcon.setImageResource(R.drawable.ic_sort_asc);
                }

                // Unlike the spinner path, this reload is guarded: any exception shows its message
                // in a short toast, and String.valueOf turns a null message into text.
                try {
                    summaries = dataAccess.userDao.listCashierSalesSummaries(fromDate, toDate,
                            groupSpinner.getSelectedItemPosition(), ascending);

                    if (summaries == null || summaries.isEmpty()) {
                        setListAdapter(null);
                        totalText.setText(app.getCurrencyCode() + " 0");
                    } else {
                        setListAdapter(new CashierSalesAdapter(ReportCashierSalesResult.this, app, summaries));

                        double total = 0;
                        for (CashierSalesSummary summary : summaries) {
                            total += summary.getAmount();
                        }

                        totalText.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(total));
                    }
                } catch (Exception e) {
                    Toast.makeText(ReportCashierSalesResult.this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Dates are read after both listeners are attached; both keys must be present, otherwise
        // no query runs and the period and total labels are left untouched.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            if (args.containsKey("from") && args.containsKey("to")) {

                fromDate = (Date) args.get("from");
                toDate = (Date) args.get("to");
                periodText.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));

                // The initial load uses spinner position 0, set above.
                summaries = dataAccess.userDao.listCashierSalesSummaries(fromDate, toDate,
                        groupSpinner.getSelectedItemPosition(), ascending);

                if (summaries == null || summaries.isEmpty()) {
                    setListAdapter(null);
                    totalText.setText(app.getCurrencyCode() + " 0");
                } else {
                    setListAdapter(new CashierSalesAdapter(this, app, summaries));

                    double total = 0;
                    for (CashierSalesSummary summary : summaries) {
                        total += summary.getAmount();
                    }

                    totalText.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(total));
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int pos, long id) {
        // Relies on the adapter having been built from this same list, so position and index
        // agree.
        CashierSalesSummary summary = summaries.get(pos);

        Intent intent = new Intent(this, ReportCashierSalesDetail.class);
        // Fields travel by these keys to the detail screen; the start and end values come from the
        // summary itself, not from this screen's range.
        intent.putExtra("name", summary.getName());
        intent.putExtra("total", summary.getAmount());
        intent.putExtra("email", summary.getEmail());
        intent.putExtra("start", summary.getStartDate());
        intent.putExtra("end", summary.getEndDate());
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_customer_sales_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The export runs only for the email action; every other item goes straight to the
        // superclass.
        if (item.getItemId() == R.id.action_report_email) {
            // The file has a fixed name in the external cache directory, so each export overwrites
            // the previous one.
            File report = new File(getExternalCacheDir(), "cashiersales.csv");
            if(summaries != null && !summaries.isEmpty()) {
                PrintWriter pw = null;
                FileOutputStream fos = null;

                try {
                    report.getAbsolutePath();
                    report.setReadable(true, false);
                    fos = new FileOutputStream(report);
                    pw = new PrintWriter(fos);
                    StringBuilder sb = new StringBuilder();

                    // Header row; its four columns match the order of the per-row appends below.
                    sb.append("Cashier");
                    sb.append(",");
                    sb.append("Quantity");
                    sb.append(",");
                    sb.append("Amount");
                    sb.append(",");
                    sb.append("Transaction");
                    sb.append("\n");
                    pw.write(sb.toString());

                    for (CashierSalesSummary summary : summaries) {
                        sb = new StringBuilder();
                        // Only the name goes through AppUtils.csvField; quantity, amount and
                        // transaction count use Java's default string conversion, with no currency
                        // code or grouping.
                        sb.append(AppUtils.csvField(summary.getName()));
                        sb.append(",");
                        sb.append(summary.getQuantity());
                        sb.append(",");
                        sb.append(summary.getAmount());
                        sb.append(",");
                        sb.append(summary.getNumOfTrans());
                        sb.append("\n");

                        pw.write(sb.toString());
                    }

                    // Flushed before the finally block closes the streams.
                    pw.flush();

                } catch (Exception e) {
                    Toast.makeText(this, "Failed preparing cashier sales report " +
                            e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // On a write failure the method returns here, so no share intent is started
                    // for a partial file.
                    return super.onOptionsItemSelected(item);
                } finally {
                    // Closing the writer also closes the underlying stream, so the second close
                    // below finds it already closed; failures from either close are ignored.
                    if (pw != null)try {
                        pw.close();
                    } catch (Exception ex) {/*ignore*/}

                    if (fos != null) try {
                        fos.close();
                    } catch (IOException e) {/*ignore*/}
                }

                try {
                    // The authority is the package name plus ".provider" and must match the
                    // FileProvider declared for the app, or this call throws and lands in the
                    // catch below.
                    Uri file = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider", report);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Sales by Cashier Report (" +
                            app.getDateFormat().format(fromDate) + " - " +
                            app.getDateFormat().format(toDate) + ")");
                    intent.putExtra(Intent.EXTRA_STREAM, file);
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    // Lets the app chosen in the chooser read the content URI for the attached
                    // file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(Intent.createChooser(intent, "Sending report"), 103);
                } catch (Exception ex) {
                    // Every exception in this block gets the same message about email apps,
                    // whatever its cause.
                    Toast.makeText(this, "Cannot send report, no email apps installed",
                            Toast.LENGTH_LONG).show();
                    Log.e(this.getClass().getName(), ex.getLocalizedMessage());
                }

            }else{
                Toast.makeText(this, getResources().getString(R.string.text_nodata),
                        Toast.LENGTH_LONG).show();
            }
        }
        // Also reached after a successful export, so the superclass always sees the item.
        return super.onOptionsItemSelected(item);
    }
}
