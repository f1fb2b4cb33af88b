/*
 * Lists the sales documents for one day, passed in as the "date" extra together with the day's
 * "total", using SalesProfitAdapter. Tapping a row reloads that sale by id, stores it on the
 * application object and opens SalesViewActivity. The email menu item writes every line of every
 * listed sale to a CSV file in the external cache directory and offers it to a share chooser
 * through a FileProvider URI. The sales list loaded in onCreate is the state that both the click
 * handler and the export read.
 */
package com.rallalin.ireappro.report;

import app.discount.SalesProfitAdapter;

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

import app.ui.AppDatabase;
import app.ui.AppUtils;

public class ReportProfitResultPerDay extends ListActivity {

    private List<Sales> sales;
    private AppDatabase dataHelper;
    private iReapApplication app;

    private TextView dateView;
    private TextView totalView;

    private Date date;
    private double total;
    /**
     * Only formats the header date; the CSV rows and the mail subject use the application's date
     * format instead.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataHelper = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();
        setContentView(R.layout.activity_report_profit_result_per_day);
        dateView = findViewById(R.id.form_profitperday_date);
        totalView = findViewById(R.id.form_profitperday_total);
        ListView lv = getListView();
        // Rows are single-choice and their children are not focusable, so a tap is handled as a
        // row click.
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Bundle data = getIntent().getExtras();
        // Both extras are required; otherwise nothing is loaded and sales stays null, so row taps
        // do nothing and the export shows the no-data toast.
        if (data != null && data.containsKey("date") && data.containsKey("total")) {
            date = (Date) data.get("date");
            total = data.getDouble("total");
            dateView.setText(dateFormat.format(date));
            totalView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(total));
            sales = dataHelper.salesDao.getSalesByDate(date, true);
            if (sales != null && !sales.isEmpty()) {
                setListAdapter(new SalesProfitAdapter(this, app, sales));
            } else {
                // With no sales for the day, the list is left without an adapter and shows empty.
                setListAdapter(null);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View view, final int position, long id) {
        // Positions beyond the list loaded in onCreate are ignored.
        if (sales != null && sales.size() > position) {
            // The full sale is loaded again by id rather than taken from the list entry; the
            // intent also carries its document date and the origin marker "PROFITREPORT".
            Sales so = dataHelper.salesDao.findSalesById(sales.get(position).getId());
            app.setSales(so);
            Intent it = new Intent(this, SalesViewActivity.class);
            it.putExtra("date", so.getDocDate());
            it.putExtra("origin", "PROFITREPORT");
            startActivity(it);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_profit_result_per_day, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_report_profitperday_email) {
            // Uses a fixed file name, so each export overwrites the previous file.
            final File path = new File(getExternalCacheDir(), "profitreportperday.csv");
            if (sales != null && !sales.isEmpty()) {
                FileOutputStream outputStream = null;
                PrintWriter pw = null;
                try {
                    path.getAbsolutePath();
                    // Makes the file readable by everyone, not just its owner.
                    path.setReadable(true, false);
                    outputStream = new FileOutputStream(path);
                    pw = new PrintWriter(outputStream);
                    // Ten header columns match the row below; there is one row per sale line, so a
                    // sale with three lines gives three rows that repeat its date and document
                    // number, and only the item code and description go through AppUtils.csvField.
                    String csvHeader = "Date,DocNum,No,ItemCode,Description,Tax,Total,NetAmount,Cost,Profit\n";
                    pw.write(csvHeader);
                    for (Sales so : sales) {
                        for (Sales.Line line : so.getLines()) {
                            String csvRow = app.getDateFormat().format(so.getDocDate()) + "," + so.getDocNum() + "," + line.getLineNo() + "," + AppUtils.csvField(line.getArticle().getItemCode()) + "," + AppUtils.csvField(line.getArticle().getDescription()) + ","
                                    + line.getTax() + "," + line.getAmount() + "," + line.getNetAmount() + "," + line.getCost() + "," + line.getProfit() + "\n";
                            pw.write(csvRow);
                        }
                    }
                    pw.flush();
                } catch (Exception e) {
                    // If the file cannot be written, a toast reports the error and the method
                    // returns without sharing.
                    Toast.makeText(this, "Failed preparing profit report " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                } finally {
                    // Each close is wrapped on its own, so a failure while closing the writer
                    // still lets the stream close.
                    if (pw != null) try {
                        pw.close();
                    } catch (Exception e) {
                    }
                    if (outputStream != null)
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                }
                Uri contentUri = null;
                try {
                    // The authority is the package name plus ".provider", and the read-permission
                    // flag below lets the chosen app open the file through this URI.
                    contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", path);
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Daily Profit Report (" + app.getDateFormat().format(date) + ")");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(Intent.createChooser(shareIntent, "Sending report"), 103);
                } catch (Exception e) {
                    // Any failure here, including building the URI, is reported with the same
                    // toast and logged.
                    Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(getClass().getName(), e.getLocalizedMessage());
                }
            } else {
                // An empty or unloaded list produces no file, only the no-data message.
                Toast.makeText(this, getResources().getString(R.string.text_nodata), Toast.LENGTH_LONG).show();
            }
        }
        // After a completed export, and for any other item, the call falls through to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }
}
