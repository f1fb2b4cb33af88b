/*
 * Shows the stock movements of one article between two dates, with the balance before and after
 * the period, and opens the document behind a tapped movement. onCreate reads the from, to and
 * barcode extras and looks up the article. It then computes a beginning balance, lists the
 * movements in the period and adds them up to get the ending balance. onListItemClick maps the
 * tapped row back to its movement and, by transaction type, loads the sales, receipt or issue
 * document. It stores that document on the application object and starts the matching view
 * activity with the report's parameters.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.issue.GoodIssueViewActivity;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.InvTrans;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.receipt.GoodReceiptViewActivity;
import com.rallalin.ireappro.sales.SalesViewActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.report.adapter.TransactionAdapter;
import app.ui.AppDatabase;

public class ReportTransactionResult extends ListActivity {

    private iReapApplication app;
    private AppDatabase dataManager;

    private TextView barcodeText;
    private TextView descriptionText;
    private TextView periodText;
    private TextView beginningBalanceText;
    private TextView endingBalanceText;

    private String barcode;
    private Date from, to;

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    private List<InvTrans> transactions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_transaction_result);

        dataManager = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        beginningBalanceText = (TextView) findViewById(R.id.beginning_balance);
        endingBalanceText = (TextView) findViewById(R.id.ending_balance);
        barcodeText = (TextView) findViewById(R.id.transaction_result_barcode);
        periodText = (TextView) findViewById(R.id.transaction_result_periode);
        descriptionText = (TextView) findViewById(R.id.transaction_result_itemdescription);

        ListView listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // All three extras are required; if any one is missing, the screen stays empty with no
            // adapter.
            if (bundle.containsKey("from") && bundle.containsKey("to") && bundle.containsKey("barcode")) {

                from = (Date) bundle.get("from");
                to = (Date) bundle.get("to");
                barcode = bundle.getString("barcode");

                Article article = dataManager.articleDao.findByItemCode(barcode);
                // An unknown barcode shows a toast and stops here, leaving transactions null so
                // list clicks do nothing.
                if (article == null) {
                    Toast.makeText(this, "Article " + barcode + " not found!", Toast.LENGTH_SHORT).show();
                    return;
                }

                periodText.setText("(" + app.getDateFormat().format(from) + " - " + app.getDateFormat().format(to) + ")");
                barcodeText.setText(barcode);
                descriptionText.setText(article.getDescription());

                // s starts as the quantity that invBalDao reports for the article up to from,
                // before the movements below are added.
                double s = dataManager.invBalDao.totalQuantityUpTo(article, from);

                // Add the movements from the first of the month up to the day before the period starts
                Calendar fromDateCal = Calendar.getInstance();
                // fromDateCal becomes the day before "from" and is the end of the lookup range.
                // monthStartCal becomes the 1st of the month of "from" and is the start. For a period
                // starting on the 15th, the range is the 1st to the 14th. When "from" is the 1st,
                // the end date falls before the start date.
                fromDateCal.setTime(from);
                fromDateCal.add(Calendar.DATE, -1);
                Calendar monthStartCal = Calendar.getInstance();
                monthStartCal.setTime(from);
                monthStartCal.set(Calendar.DATE, 1);
                double b = 0;
                List<InvTrans> historyTransactions = dataManager.invTransDao.findByArticleDateRange(article, monthStartCal.getTime(), fromDateCal.getTime());
                // Quantities are summed as stored, so the sign of each movement decides whether it
                // raises or lowers the balance.
                for (InvTrans l : historyTransactions) {
                    b += l.getQuantity();
                }
                s = s + b;

                beginningBalanceText.setText(app.getQuantityFormat().format(s));

                // Kept in the field so that onListItemClick can look up rows by position.
                transactions = dataManager.invTransDao.findByArticleDateRange(article, from, to);
                double m = 0;
                // A null or empty result clears the adapter, and the ending balance then equals
                // the beginning balance.
                if (transactions != null && !transactions.isEmpty()) {
                    setListAdapter(new TransactionAdapter(this, app, transactions));
                    for (InvTrans trx : transactions) {
                        m = m + trx.getQuantity();
                    }
                } else {
                    setListAdapter(null);
                }

                // The ending balance is the beginning balance plus the period's movements: a
                // beginning of 10 with movements of +5 and -3 gives 12.
                s = s + m;
                endingBalanceText.setText(app.getQuantityFormat().format(s));
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        if (transactions != null && !transactions.isEmpty()) {
            // The position indexes the same list that was given to TransactionAdapter.
            InvTrans transaction = transactions.get(position);

            // Sales and returns both open the sales view; types other than the four handled here
            // do nothing.
            if ("SALES".equals(transaction.getTransType()) || "RETURN".equals(transaction.getTransType())) {
                Sales sales = dataManager.salesDao.findSalesByDocNum(transaction.getDocNum());
                if (sales != null) {
                    // The document is placed on the application object before the activity starts.
                    // The extras carry the document date plus this report's range and barcode,
                    // with origin TRXREPORT.
                    app.setSales(sales);
                    Intent intent = new Intent(this, SalesViewActivity.class);
                    intent.putExtra("date", transaction.getDocDate());
                    intent.putExtra("origin", "TRXREPORT");
                    intent.putExtra("from", from);
                    intent.putExtra("to", to);
                    intent.putExtra("barcode", barcode);
                    startActivity(intent);
                }
            } else if ("RECEIPT".equals(transaction.getTransType())) {
                // Same pattern as for sales: nothing opens if no receipt has this document number.
                GoodReceipt reception = dataManager.grDao.getReceiptByDocNum(transaction.getDocNum());
                if (reception != null) {
                    app.setGoodReceipt(reception);
                    Intent intent = new Intent(this, GoodReceiptViewActivity.class);
                    intent.putExtra("date", transaction.getDocDate());
                    intent.putExtra("origin", "TRXREPORT");
                    intent.putExtra("from", from);
                    intent.putExtra("to", to);
                    intent.putExtra("barcode", barcode);
                    startActivity(intent);
                }
            } else if ("ISSUE".equals(transaction.getTransType())) {
                // Likewise, nothing opens if no issue matches.
                GoodIssue issue = dataManager.giDao.getIssueByDocNum(transaction.getDocNum());
                if (issue != null) {
                    app.setGoodIssue(issue);
                    Intent intent = new Intent(this, GoodIssueViewActivity.class);
                    intent.putExtra("date", transaction.getDocDate());
                    intent.putExtra("origin", "TRXREPORT");
                    intent.putExtra("from", from);
                    intent.putExtra("to", to);
                    intent.putExtra("barcode", barcode);
                    startActivity(intent);
                }
            }

        }

        // The base handler runs after any navigation, whatever the type.
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_transaction_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
