/*
 * Lists ReportComponentConsumptionSummary records, one row per record, with the article's item
 * code and description, the transaction value, the quantity and the cost beside the app's currency
 * code. getView reuses a recycled row when given one, overwrites all six text fields from the
 * record at that position and shades alternate rows. getCount reads the held list's size on each
 * call, so the row count follows its current contents.
 */
package app.report.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportComponentConsumptionSummary;

import java.util.List;

public class ReportComponentConsumptionSummaryAdapter extends BaseAdapter {
    private final List<ReportComponentConsumptionSummary> items;

    private final LayoutInflater inflater;
    private final iReapApplication app;
    private final Context context;

    public ReportComponentConsumptionSummaryAdapter(List<ReportComponentConsumptionSummary> items, iReapApplication app, Context context) {
        super();

        this.inflater = (LayoutInflater.from(context));
        this.items = items;
        this.app = app;
        this.context = context;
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
        // Position doubles as the id, so ids are not stable if records move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A new row is inflated only when the list view offers none to recycle.
        if (convertView == null)
            view = inflater.inflate(R.layout.report_component_consumption_result_panel, null);
        else
            view = convertView;

        TextView idView = view.findViewById(R.id.item_code);
        TextView descView = view.findViewById(R.id.description);
        TextView transView = view.findViewById(R.id.transaction);
        TextView qtyView = view.findViewById(R.id.quantity);
        TextView currView = view.findViewById(R.id.currency);
        TextView costView = view.findViewById(R.id.cost);

        ReportComponentConsumptionSummary consump = items.get(position);

        // getArticle is dereferenced twice without a check, so each record needs an article.
        idView.setText(consump.getArticle().getItemCode());
        descView.setText(consump.getArticle().getDescription());
        // String.valueOf turns the value into text; an int given directly to setText would be read
        // as a resource id.
        transView.setText(String.valueOf(consump.getTransaction()));
        qtyView.setText(app.getQuantityFormat().format(consump.getQuantity()));
        currView.setText(app.getCurrencyCode());
        costView.setText(app.getAmountFormat().format(consump.getCost()));

        // Odd positions get alt_row and even ones broken_white, set on every call so recycled rows
        // are recoloured.
        if (position % 2 != 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        return view;
    }
}
