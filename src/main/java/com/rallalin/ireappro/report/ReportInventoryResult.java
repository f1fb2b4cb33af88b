/*
 * Shows the inventory list matching the filters sent by the inventory filter screen, with totals
 * of cost and quantity, a text filter and a CSV export shared through the app chooser. onCreate
 * reads the extras and makes sure an ArticleListFragment exists under loaderFragmentTag. onStart
 * asks it to load articles, and results return through onArticlesLoaded, which stores them in
 * articles and recomputes the totals. The text filter and the export both work from the articles
 * field, so they see the most recently loaded list. Cost figures are shown or hidden by action
 * permission 801 for the logged-in user and the device's store.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;

import app.ui.AppDatabase;
import app.ui.InventoryAdapter;
import app.ui.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportInventoryResult extends ListActivity implements ArticleListFragment.Listener {

    private AppDatabase dataManager;
    private iReapApplication app;
    private String filterText = "";
    private String category;
    private boolean isChecked;
    /**
     * Defaults to true when the isShowDeleted extra is absent.
     */
    private boolean showDeleted = true;
    private double lessQty;
    private List<Article> articles;
    private String                    loaderFragmentTag = "LOADERFragment";
    /**
     * Totals of cost times quantity and of quantity, for either the full list or the filtered
     * subset, whichever was computed last.
     */
    private double                    totalCost         = 0d;
    private TextView totalCostText;
    private TextView totalQtyText;
    private EditText filterInput;
    private Button clearButton;
    private double totalQty = 0d;
    private ProgressDialog progressDialog;
    private LinearLayout costLayout;
    private TextView totalCurrencyText;

    private void initViews() {
        totalCurrencyText = (TextView) findViewById(R.id.report_inventory_total_currency);
        totalCostText = (TextView) findViewById(R.id.report_inventory_totalcost);
        totalQtyText = (TextView) findViewById(R.id.report_inventory_totalqty);
        clearButton = (Button) findViewById(R.id.button_clear);
        filterInput = (EditText) findViewById(R.id.list_filter);
        costLayout = (LinearLayout) findViewById(R.id.layout_inventory_cost);
    }

    @Override
    public void onArticlesLoaded(List<Article> list) {
        //hide progress dialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Reset before summing so a reload starts from zero.
        totalCost = 0d;
        totalQty = 0d;

        this.articles = list;

        if (this.articles != null && !this.articles.isEmpty()) {

            for (Article article : this.articles) {
                // Cost is weighted by quantity: articles with cost 2.5 x 4 and 1.0 x 3 give
                // totalCost 13.0 and totalQty 7.0.
                totalCost += article.getCost() * article.getQuantity();
                totalQty += article.getQuantity();
            }

            // The boolean handed to InventoryAdapter is the result of the permission 801 check.
            boolean showCost = dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801);
            if (showCost) {
                setListAdapter(new InventoryAdapter(this, app, this.articles, true));
            } else {
                setListAdapter(new InventoryAdapter(this, app, this.articles, false));
            }

        } else {
            // A null or empty result clears the list; the totals then show 0.
            setListAdapter(null);
        }

        totalCostText.setText(app.getAmountFormat().format(totalCost));
        totalQtyText.setText(app.getQuantityFormat().format(totalQty));

        boolean showCost = dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801);
        if (showCost) {
            costLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the row's space in the layout while hiding the cost
            // total.
            costLayout.setVisibility(View.INVISIBLE);
        }

        // Re-apply any filter text still in the box to the newly loaded list.
        String currentFilter = filterInput.getText().toString();
        if (!currentFilter.isEmpty()) {
            // Setting the same text fires the TextWatcher from onCreate, which re-filters the new
            // list and overwrites the totals computed above; the selection is then moved to the
            // end because setText resets the cursor.
            filterInput.setText(currentFilter);
            filterInput.setSelection(currentFilter.length());
        }

    }

    @Override
    public void onLoading() {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.msg_progress_waiting));
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();
        setContentView(R.layout.activity_report_inventory_result);
        initViews();

        createProgressDialog();

        // The fragment has no view and is found again by tag after recreation, so only a missing
        // one is added.
        ArticleListFragment loaderFragment = (ArticleListFragment) getFragmentManager().findFragmentByTag(loaderFragmentTag);
        if (loaderFragment == null) {
            loaderFragment = new ArticleListFragment();
            getFragmentManager().beginTransaction().add(loaderFragment, loaderFragmentTag).commit();
        }

        ListView listView = getListView();
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        totalCurrencyText.setText(app.getCurrencyCode());

        Bundle b = getIntent().getExtras();
        // The clear button and the text filter are wired only when extras are present.
        if (b != null) {

            if (b.containsKey("category")) {
                category = b.getString("category");
            }
            // Absent keys read as false and 0.0.
            isChecked = b.getBoolean("ischeck");
            lessQty = b.getDouble("lessqty");

            if(b.containsKey("isShowDeleted")) {
                showDeleted = b.getBoolean("isShowDeleted");
            }

            //filter action
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text triggers afterTextChanged with an empty string, which
                    // restores the full list and its totals.
                    filterInput.setText("");
                    filterText = "";
                }
            });

            filterInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    //filter articles
                    if (articles != null && !articles.isEmpty()) {

                        List<Article> invList = new ArrayList<>();

                        if (s.toString().isEmpty()) {
                            // An empty filter reuses the loaded list itself rather than a copy.
                            invList = articles;
                        } else {
                            for (Article inv : articles) {
                                // Case-insensitive substring match on item code or description;
                                // typing "ab" keeps an article whose code is "AB-01".
                                if (inv.getItemCode().toLowerCase().contains(s.toString().toLowerCase())
                                || inv.getDescription().toLowerCase().contains(s.toString().toLowerCase())) {
                                    invList.add(inv);
                                }
                            }
                        }

                        // Totals are recomputed from the filtered subset, so they track what the
                        // list shows.
                        totalCost = 0d;
                        totalQty = 0d;

                        if (invList != null && !invList.isEmpty()) {

                            for (Article article : invList) {
                                totalCost += article.getCost() * article.getQuantity();
                                totalQty += article.getQuantity();
                            }

                            boolean showCost = dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801);
                            if (showCost) {
                                setListAdapter(new InventoryAdapter(ReportInventoryResult.this, app, invList,true));
                            } else {
                                setListAdapter(new InventoryAdapter(ReportInventoryResult.this, app,invList,false));
                            }

                        } else {
                            setListAdapter(null);
                        }

                        totalCostText.setText(app.getAmountFormat().format(totalCost));
                        totalQtyText.setText(app.getQuantityFormat().format(totalQty));

                    }
                }
            });

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        if (item.getItemId() == R.id.action_report_inventory_email) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A fixed file name in the app's external cache, overwritten on each export.
            File f = new File(getExternalCacheDir(), "inventoryreport.csv");

            if (articles != null && !articles.isEmpty()) {
                FileOutputStream fo = null;
                PrintWriter writer = null;
                try {
                    String printedDate = sdf.format(new Date());

                    // Made readable by all before writing, while sharing itself goes through the
                    // FileProvider URI below.
                    f.setReadable(true, false);
                    fo = new FileOutputStream(f);
                    writer = new PrintWriter(fo);

                    // One header row followed by one row per loaded article, each starting with
                    // the same timestamp taken once above.
                    StringBuffer sb = new StringBuffer("PrintedDate,ItemCode,Description,Price,Cost,Quantity\n");
                    // costs are exported only with access right 801
                    boolean showCost = dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801);

                    for (Article article : articles) {
                        sb.append(printedDate).append(",");
                        // Code and description go through AppUtils.csvField; price, cost and
                        // quantity are appended as Java renders the numbers.
                        sb.append(AppUtils.csvField(article.getItemCode())).append(",");
                        sb.append(AppUtils.csvField(article.getDescription())).append(",");
                        sb.append(article.getEffectivePrice()).append(",");
                        // Without permission 801 the cost column is left empty but its separator
                        // stays, so every row keeps six columns.
                        sb.append(showCost ? String.valueOf(article.getCost()) : "").append(",");
                        sb.append(article.getQuantity()).append("\n");
                    }

                    writer.write(sb.toString());
                    writer.flush();

                } catch (Exception ex) {
                    // On a write failure the method returns after the toast, so no share is
                    // attempted; the finally block still closes the writer and the stream.
                    Toast.makeText(this, "Failed preparing sales by category report " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                } finally {
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception e) {

                        }
                    }
                    if (fo != null) {
                        try {
                            fo.close();
                        } catch (IOException e) {

                        }
                    }
                }

                try {
                    // The authority is the package name plus ".provider", which has to match the
                    // provider declared for the app.
                    Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f);
                    Intent sendintent = new Intent(Intent.ACTION_SEND);
                    sendintent.setType("text/plain");
                    sendintent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    String sub = "";
                    // The subject reflects the filters: with category "Drinks", the check on and
                    // lessQty 2.0 it reads "Inventory Report Drinks (quantity less than 2.0)"; a
                    // null or empty category leaves the name out.
                    if (category == null || "".equals(category)) {
                        if (isChecked) {
                            sub  += "Inventory Report (quantity less than "+lessQty+")";
                        } else {
                            sub += "Inventory Report";
                        }
                    } else {
                        if (isChecked) {
                            sub  += "Inventory Report "+category+" (quantity less than "+lessQty+")";
                        } else {
                            sub  += "Inventory Report "+category;
                        }
                    }
                    sendintent.putExtra(Intent.EXTRA_SUBJECT, sub);
                    sendintent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    sendintent.putExtra(Intent.EXTRA_TEXT, "");
                    // Lets the receiving app read the content URI of the file.
                    sendintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(Intent.createChooser(sendintent, "Sending report"), 103);
                } catch (Exception ex) {
                    // Any failure in this block, including a missing target app or an unresolvable
                    // file URI, ends in this toast and a log entry.
                    Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(getClass().getName(), ex.getLocalizedMessage());
                }

            } else {
                Toast.makeText(this, getResources().getString(R.string.text_nodata), Toast.LENGTH_LONG).show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ArticleListFragment loaderFragment = (ArticleListFragment) getFragmentManager().findFragmentByTag(loaderFragmentTag);

        if (loaderFragment != null) {
            // Loads on every start with the filters read in onCreate.
            loaderFragment.load(dataManager, app, category, isChecked, lessQty, showDeleted);
        }

        // Reopens the spinner when a load is still in progress, since the dialog created in
        // onCreate starts hidden.
        if (progressDialog != null && !progressDialog.isShowing() && loaderFragment != null && loaderFragment.isLoading()) {
            progressDialog.show();
        }

        // Shows whatever totals are stored, 0 before any result arrives.
        totalCostText.setText(app.getAmountFormat().format(totalCost));
        totalQtyText.setText(app.getQuantityFormat().format(totalQty));
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog is not left attached to a destroyed activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_inventory_result, menu);
        return true;
    }
}
