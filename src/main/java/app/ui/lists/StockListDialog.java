/*
 * Dialog that lets the user pick one stock list and hands it to a StockListListener. Tapping a row
 * only records the choice in the adapter. The recall button then reports the stock list at that
 * index and dismisses, or shows a toast when nothing is picked, while the close icon dismisses
 * without calling the listener.
 */
package app.ui.lists;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockList;

import java.util.List;

public class StockListDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private StockListListener listener;
    private Context context;
    private StockListAdapter adapter;
    private iReapApplication app;

    private List<StockList> stockLists;

    public StockListDialog(Context context, iReapApplication app, List<StockList> stockLists, StockListListener listener) {
        super(context);
        // Must run before setContentView, since window features cannot be requested once content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.context = context;
        this.listener = listener;
        this.app = app;
        this.stockLists = stockLists;

        setContentView(R.layout.stocklistdialog);
        setTitle("Stock List");

        TextView title = (TextView) findViewById(com.google.firebase.R.id.title);
        title.setText("Stock List");

        TextView empty_list = (TextView) findViewById(R.id.empty);
        Button recall_close = (Button) findViewById(R.id.button_recall_close);
        recall_close.setOnClickListener(this);

        ImageButton btn_close = (ImageButton) findViewById(R.id.close);
        btn_close.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listView);
        listView.setEmptyView(empty_list);

        adapter = new StockListAdapter(context, app, this.stockLists);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // With no stock lists there is nothing to recall, so the recall button is hidden and the
        // empty view shows in place of the list.
        if(this.stockLists.size() == 0){
            recall_close.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_recall_close) {
            // -1 is the adapter's no-selection marker; any other value indexes the same list the
            // adapter displays.
            if (adapter.getSelectedPosition() != -1) {
                listener.onStockListSelected(stockLists.get(adapter.getSelectedPosition()));
                dismiss();
            } else {
                Toast.makeText(context, context.getResources().getString(R.string.error_stock_list_dialog_please_seleted_item), Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.close) {
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter != null) {
            // A redraw is needed because the adapter sets radio buttons only while building rows.
            adapter.setSelectedPosition(position);
            adapter.notifyDataSetChanged();
        }
    }

}
