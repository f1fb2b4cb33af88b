/*
 * Shows per-component consumption detail for one article over a date range, with the data fetched
 * by a ComponentConsumptionDetailLoader fragment kept in the fragment manager under a tag.
 * onCreate builds the progress dialog, adds the fragment if it is not already there, and reads the
 * "from", "to" and "articleId" extras. onStart asks the fragment to load and clears the header.
 * The loader reports back through onLoading, which shows the dialog, and
 * onConsumptionDetailsLoaded, which dismisses it and fills the list and the item code and
 * description header. onDestroy dismisses a dialog that is still showing.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ReportComponentConsumptionDetail;
import app.report.adapter.ReportComponentConsumptionDetailAdapter;
import app.ui.AppDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportComponentConsumptionDetailActivity
        extends ListActivity
        implements ComponentConsumptionDetailLoader.ComponentConsumptionDetailCallback {

    private TextView itemCodeText;
    private TextView itemDescText;
    private AppDatabase dataAccess;
    private iReapApplication app;
    private ProgressDialog progressDialog;
    private Date fromDate;
    private Date toDate;
    /**
     * Stays 0 unless all three extras are present.
     */
    private int articleId;

    /**
     * Used both to look the loader up and to add it, so a recreated activity finds the existing
     * fragment instead of adding a second one.
     */
    private final String loaderTag = "loader_fragment";
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    public ReportComponentConsumptionDetailActivity() {

    }

    private void bindViews() {
        itemCodeText = (TextView) findViewById(R.id.item_code);
        itemDescText = (TextView) findViewById(R.id.item_desc);
    }

    @Override
    public void onConsumptionDetailsLoaded(List<ReportComponentConsumptionDetail> summaryList) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // The article is looked up again on every callback and used both by the adapter and for
        // the header labels.
        Article article = dataAccess.articleDao.findById(articleId);

        // A null and an empty list are treated the same: the list is cleared, but the header is
        // still filled.
        if (summaryList == null) {
            setListAdapter(null);
        } else if (summaryList.isEmpty()) {
            setListAdapter(null);
        } else {
            setListAdapter(new ReportComponentConsumptionDetailAdapter(summaryList, app, this, article));
        }

        itemCodeText.setText(article.getItemCode());
        itemDescText.setText(article.getDescription());
    }

    @Override
    public void onLoading() {
        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Must run before onStart and any loader callback, because they only show or dismiss an
     * existing dialog and never create one.
     */
    public void createProgressDialog(){
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.msg_progress_waiting));
        // Not cancelable, so it stays up until a load result or onDestroy dismisses it.
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_component_consumption_detail);

        bindViews();

        createProgressDialog();

        // Defaults to today for a launch without the extras.
        fromDate = new Date();
        toDate = new Date();
        dataAccess = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        ComponentConsumptionDetailLoader loaderFragment = (ComponentConsumptionDetailLoader)
                getFragmentManager().findFragmentByTag(loaderTag);

        if (loaderFragment == null) {
            loaderFragment = new ComponentConsumptionDetailLoader();
            // Added only when the lookup finds nothing.
            getFragmentManager().beginTransaction().add(loaderFragment, loaderTag).commit();
        }

        ListView list = getListView();
        list.setItemsCanFocus(false);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            if (args.containsKey("from") && args.containsKey("to") && args.containsKey("articleId")) {
                fromDate = (Date) args.get("from");
                toDate = (Date) args.get("to");
                // The extra is cast to Integer and unboxed; the three extras are read only when
                // all are present.
                articleId = (Integer) args.get("articleId");
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        ComponentConsumptionDetailLoader loaderFragment = (ComponentConsumptionDetailLoader)
                getFragmentManager().findFragmentByTag(loaderTag);

        if (loaderFragment != null) {
            // Called on every start, including a return from another screen; the new dates and
            // article id are passed each time.
            loaderFragment.load(dataAccess, app, fromDate, toDate, articleId);
        }

        // Shows the dialog whenever the loader reports it is still busy at start, whether or not
        // onLoading fires for this instance.
        if (progressDialog != null && !progressDialog.isShowing() && loaderFragment != null && loaderFragment.isLoading())
            progressDialog.show();

        // The header is blanked on each start and filled again by onConsumptionDetailsLoaded.
        itemCodeText.setText("");
        itemDescText.setText("");
    }
}
