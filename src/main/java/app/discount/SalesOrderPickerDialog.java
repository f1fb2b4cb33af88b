/*
 * Dialog that lists stored sales orders page by page, lets the user filter them by text, and hands
 * the tapped order to a SalesRefreshListener before closing. Pages of 100 come from the local
 * database through loadOrders and are appended to the adapter; scrolling near the end requests the
 * next page. A filter edit posts reloadTask, which clears the list, resets paging and reloads from
 * page 0. The loading flag is set and cleared around each synchronous load, and reloadTask skips
 * its work while it is set.
 */
package app.discount;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.utils.EndlessScrollListener;

import app.ui.AppDatabase;

import java.util.ArrayList;
import java.util.List;

public class SalesOrderPickerDialog extends Dialog implements SalesOrderListAdapter.OnOrderClickListener {

    private ProgressBar progressBar;
    private SalesOrderListAdapter orderAdapter;
    private EditText filterEdit;
    private Button clearButton;
    private ListView listView;
    private EndlessScrollListener pageLoader;
    private iReapApplication app;
    private SalesRefreshListener orderSelectedListener;
    private AppDatabase dataRepository;
    /**
     * Created with the constructing thread's looper, so reloadTask runs on that thread, where the
     * views are touched.
     */
    Handler handler = new Handler();


    public SalesOrderPickerDialog(@NonNull Context context, iReapApplication application, String ref_order,  SalesRefreshListener orderSelectedListener) {
        super(context, R.style.AppBaseDialogTheme);
        setUp(context, application, ref_order, orderSelectedListener);
    }

    private boolean loading = false;
    /**
     * Delay in milliseconds before a posted reload runs.
     */
    private long reloadDelay = 100;

    /**
     * Time of the last filter edit, read by reloadTask.
     */
    private long lastChangeTime = 0;

    private Runnable reloadTask = new Runnable() {
        @Override
        public void run() {


            if (System.currentTimeMillis() > lastChangeTime + reloadDelay - 500) {
                // A reload resets paging and restarts from page 0 so the new filter applies to the
                // whole list.
                if (!loading) {
                    orderAdapter.clearOrders();
                    pageLoader.reset();
                    loadOrders(0);
                }
            }
        }
    };

    private void setUp(Context context, iReapApplication application, String ref_order, SalesRefreshListener orderSelectedListener) {

        this.app = application;
        this.orderSelectedListener = orderSelectedListener;
        setContentView(R.layout.sales_order_list_dialog);
        setTitle(context.getResources().getString(R.string.sales_dialog_choose_sales_order));

        bindViews();

        dataRepository = AppDatabase.getInstance(context);

        TextView emptyview = findViewById(R.id.empty);
        emptyview.setText(R.string.text_nodata);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setEmptyView(emptyview);
        pageLoader = new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // loadOrders takes a zero-based page and skips page * 100 rows, so the listener's
                // page number is lowered by one before the call.
                loadOrders(page - 1);
                return true;
            }
        };

        listView.setOnScrollListener(pageLoader);

        orderAdapter = new SalesOrderListAdapter(context, application, this);
        listView.setAdapter(orderAdapter);

        filterEdit.addTextChangedListener(new TextWatcher() {
            // Set by onTextChanged for each edit, which runs before afterTextChanged, so the
            // reload decision uses the current change.
            boolean ignoreFirstChange = true;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {

                lastChangeTime = System.currentTimeMillis();
                if (!ignoreFirstChange) {
                    handler.postDelayed(reloadTask, reloadDelay);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A change that removes and inserts no characters (before and count both 0) posts
                // no reload; any real insertion or deletion does, including the clear button
                // emptying the field.
                if ((count == 0 && before == 0)) {
                    ignoreFirstChange = true;
                } else {
                    ignoreFirstChange = false;
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterEdit.setText("");
            }
        });


        // Initial load with the empty filter; clearing and resetting first puts the adapter and
        // pager in the same state reloadTask starts from.
        orderAdapter.clearOrders();
        pageLoader.reset();
        loadOrders(0);

    }




    private void bindViews() {
        progressBar = findViewById(R.id.progressBar);
        listView = findViewById(android.R.id.list);
        filterEdit = findViewById(R.id.list_filter);
        clearButton = findViewById(R.id.button_clear);
    }

    private void loadOrders(int page) {

        showLoading();

        List<SalesOrder> level_list = new ArrayList<>();
        // Reads up to 100 orders at offset page * 100 that match the trimmed filter text (page 2
        // reads rows 200 to 299) and appends them. The query runs on the calling thread, so
        // loading is true only during this call.
        List<SalesOrder> orders = dataRepository.salesOrders.search(100, page * 100 , filterEdit.getText().toString().trim());

        orderAdapter.addOrders(orders);
        hideLoading();
    }


    
    private void hideLoading() {
        loading = false;
        progressBar.setVisibility(View.GONE);
    }

    private void showLoading() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
    }



    /**
     * Forwards the order from the adapter's card click and closes the dialog.
     */
    @Override
    public void onOrderClick(SalesOrder data) {
        orderSelectedListener.onOrderSelected(data);
        this.dismiss();
    }
}
