/*
 * Shows component consumption detail rows, one per ReportComponentConsumptionDetail, with the
 * sales document number and date, the transaction value, the quantity and the cost beside the
 * app's currency code. The document number and date come from the record's sales document, while
 * quantity and cost are read from the record itself. getView reuses recycled rows, overwrites all
 * six text fields and alternates the background by position.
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
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ReportComponentConsumptionDetail;

import java.text.SimpleDateFormat;
import java.util.List;

public class ReportComponentConsumptionDetailAdapter extends BaseAdapter {
    private final List<ReportComponentConsumptionDetail> items;
    /**
     * Slash-separated year/month/day pattern in the default locale, unlike the hyphenated pattern
     * in the daily adapters.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

    private final LayoutInflater inflater;
    private final iReapApplication app;
    private final Context context;

    private final Article article;

    public ReportComponentConsumptionDetailAdapter(List<ReportComponentConsumptionDetail> items, iReapApplication app, Context context, Article article) {
        super();

        this.inflater = (LayoutInflater.from(context));
        this.items = items;
        this.app = app;
        this.context = context;

        this.article = article;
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
        // The position is the id, so ids do not follow records when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Inflated only when no row is offered for reuse.
        if (convertView == null)
            view = inflater.inflate(R.layout.report_component_consumption_detail_panel, null);
        else
            view = convertView;

        TextView idDetailView = view.findViewById(R.id.docnum);
        TextView idDateView = view.findViewById(R.id.docdate);
        TextView transView = view.findViewById(R.id.transaction);
        TextView qtyView = view.findViewById(R.id.quantity);
        TextView currView = view.findViewById(R.id.currency);
        TextView costView = view.findViewById(R.id.cost);

        ReportComponentConsumptionDetail consump = items.get(position);

        // getSales is dereferenced for number and date, so each record needs a sales document.
        idDetailView.setText(consump.getSales().getDocNum());
        idDateView.setText(dateFormat.format(consump.getSales().getDocDate()));
        // String.valueOf makes the value text; an int passed straight to setText would be taken as
        // a string resource id.
        transView.setText(String.valueOf(consump.getTransaction()));

        double qty = 0;
        for (int i = 0; i < consump.getSales().getLines().size(); i++) {
            if (consump.getSales().getLines().get(i).getArticle() == this.article) {
                qty = consump.getSales().getLines().get(i).getQuantity();
            }
        }

        // The quantity shown is the record's own getQuantity, formatted with the app's quantity
        // format.
        qtyView.setText(app.getQuantityFormat().format(consump.getQuantity()));
        currView.setText(app.getCurrencyCode());
        costView.setText(app.getAmountFormat().format(consump.getCost()));

        // Both colours are set so recycled rows always match their position: odd alt_row, even
        // broken_white.
        if (position % 2 != 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        return view;
    }
}
