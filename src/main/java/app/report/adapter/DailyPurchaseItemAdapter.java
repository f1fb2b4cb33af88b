/*
 * Lists DailyPurchaseSummary records as per-item purchase rows showing date, info text, quantity
 * and cost beside the app's currency code. A flag given to the constructor decides whether the
 * cost block is visible, and that choice applies to every row. getView reuses a passed-in view,
 * refills all fields from the record at that position and shades alternate rows. The date uses the
 * app's date format, not the local fixed pattern field.
 */
package app.report.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DailyPurchaseSummary;

import java.text.SimpleDateFormat;
import java.util.List;

public class DailyPurchaseItemAdapter extends BaseAdapter {
    private final List<DailyPurchaseSummary> items;

    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The default true is always replaced by the constructor argument; nothing else changes it
     * afterwards.
     */
    private boolean costVisible = true;

    public DailyPurchaseItemAdapter(Context context, iReapApplication app, List<DailyPurchaseSummary> items, boolean costVisible) {
        this.items = items;

        inflater = (LayoutInflater.from(context));

        this.app = app;
        this.context = context;

        this.costVisible = costVisible;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // Inflated only when the list view has no row to recycle.
            view = inflater.inflate(R.layout.purchaseperitem, null);
        }

        final DailyPurchaseSummary daily = items.get(position);

        TextView date = (TextView) view.findViewById(R.id.docdate);
        TextView notes = (TextView) view.findViewById(R.id.docnum);
        TextView amount = (TextView) view.findViewById(R.id.cost);
        TextView currency = (TextView) view.findViewById(R.id.currency);
        TextView quantity = (TextView) view.findViewById(R.id.quantity);
        LinearLayout cost = (LinearLayout) view.findViewById(R.id.cost_layout);

        date.setText(app.getDateFormat().format(daily.getDate()));
        notes.setText(daily.getInfo());
        currency.setText(app.getCurrencyCode());
        quantity.setText(app.getQuantityFormat().format(daily.getQuantity()));
        // The field with id cost shows getCost, the purchase cost for that record, in the app's
        // amount format.
        amount.setText(app.getAmountFormat().format(daily.getCost()));

        // INVISIBLE hides the cost block but keeps its space, so row layouts stay the same width
        // whether or not cost is shown; both states are set because recycled rows keep the
        // previous visibility.
        if (costVisible)
            cost.setVisibility(LinearLayout.VISIBLE);
        else
            cost.setVisibility(LinearLayout.INVISIBLE);

        // Odd positions get alt_row and even ones broken_white; both are set so recycled rows are
        // always recoloured.
        if (position % 2 != 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        return view;
    }
}
