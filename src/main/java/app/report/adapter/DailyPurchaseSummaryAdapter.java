/*
 * Renders DailyPurchaseSummary records as daily purchase rows: date, transaction count, purchase
 * amount, quantity and, when allowed, cost, each money value beside the app's currency code. The
 * costVisible flag given to the constructor controls the cost block on every row. getView reuses a
 * recycled row, overwrites every text field and alternates the background by position. Dates use a
 * fixed year-month-day pattern rather than the app's date format.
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

public class DailyPurchaseSummaryAdapter extends BaseAdapter {
    /**
     * Read on each getCount and getView call, so row count and positions follow the list's current
     * contents.
     */
    private final List<DailyPurchaseSummary> items;

    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;

    /**
     * Fixed hyphenated year-month-day pattern in the default locale, independent of the app's date
     * setting.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private boolean costVisible = true;

    public DailyPurchaseSummaryAdapter(Context context, iReapApplication app, List<DailyPurchaseSummary> items, boolean costVisible) {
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
        // Position serves as the id, so ids are not tied to records.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.dailypurchasesummarypanel, null);
        }

        final DailyPurchaseSummary daily = items.get(position);

        TextView date = (TextView) view.findViewById(R.id.form_dailypurchasepanel_date);
        TextView trans = (TextView) view.findViewById(R.id.form_dailypurchasepanel_trans);
        TextView amount = (TextView) view.findViewById(R.id.form_dailypurchasepanel_amount);
        TextView currency = (TextView) view.findViewById(R.id.form_dailypurchasepanel_currency);
        TextView quantity = (TextView) view.findViewById(R.id.form_dailypurchasepanel_quantity);
        LinearLayout cost = (LinearLayout) view.findViewById(R.id.layout_cost);
        TextView costCurrency = (TextView) view.findViewById(R.id.form_dailypurchasepanel_cost_currency);
        TextView costAmount = (TextView) view.findViewById(R.id.form_dailypurchasepanel_cost);


        int width = parent.getWidth();
        int base = (int) Math.round(width * 0.8);

        date.setText(dateFormat.format(daily.getDate()));
        String transactionString = context.getResources().getString(R.string.report_salesdaily_transaction);
        // Shows the count with the localized word in parentheses, e.g. 4 transactions gives "(4 "
        // + that string + ")".
        trans.setText("(" + daily.getNumOfTrans() + " " + transactionString + ")");

        currency.setText(app.getCurrencyCode());
        amount.setText(app.getAmountFormat().format(daily.getAmount()));
        quantity.setText(app.getQuantityFormat().format(daily.getQuantity()));

        // Cost currency and amount are filled on every row, even when the block will be hidden, so
        // a shown block always holds this record's values.
        costCurrency.setText(app.getCurrencyCode());
        costAmount.setText(app.getAmountFormat().format(daily.getCost()));

        // GONE removes the cost block from layout, so rows shrink when cost is hidden, unlike the
        // INVISIBLE used by the per-item purchase adapter; both states are set because views are
        // recycled.
        if (costVisible)
            cost.setVisibility(LinearLayout.VISIBLE);
        else
            cost.setVisibility(LinearLayout.GONE);

        // Odd positions get alt_row and even ones broken_white, reset on every call.
        if (position % 2 != 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        return view;
    }
}
