/*
 * Shows one row per DailySalesSummary in a profit report, with the date, profit, net amount, cost
 * and margin percentage. getView computes the profit as net amount minus cost rather than reading
 * it from the record, and the sign of that difference picks the profit's text colour. Money values
 * are prefixed with the app's currency code and formatted by the app's amount format. The margin
 * uses a local pattern with at most two decimals. Rows are recycled when the list view offers one,
 * and their background alternates by position.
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
import com.rallalin.ireappro.model.DailySalesSummary;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class DailyProfitSummaryAdapter extends BaseAdapter {
    private final List<DailySalesSummary> items;

    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private double netTotal = 0, costTotal = 0;
    /**
     * "##.##" keeps at most two fraction digits and drops trailing zeros, so a margin of 25.0
     * shows "25" and 33.333 shows "33.33".
     */
    private DecimalFormat amountFormat = new DecimalFormat("##.##");

    public DailyProfitSummaryAdapter(Context context, iReapApplication app, List<DailySalesSummary> items) {
        this.items = items;

        inflater = (LayoutInflater.from(context));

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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // Only inflated when no recycled row is passed in; every field below is overwritten,
            // so nothing from a previous record survives.
            view = inflater.inflate(R.layout.dailyprofitsummarypanel, null);
        }

        final DailySalesSummary daily = items.get(position);

        TextView date = (TextView) view.findViewById(R.id.form_profitsummary_date);
        TextView profit = (TextView) view.findViewById(R.id.form_profitsummary_profit);
        TextView amount = (TextView) view.findViewById(R.id.form_profitsummary_amount);
        TextView cost = (TextView) view.findViewById(R.id.form_profitsummary_cost);
        TextView percentage = (TextView) view.findViewById(R.id.form_profitsummary_percentage);


        // Margin is profit as a percentage of net amount: net 200 and cost 150 give (50 / 200) *
        // 100 = 25. A net amount of 0 shows a margin of 0.
        double percent = daily.getNetAmount() == 0 ? 0
                : ((daily.getNetAmount() - daily.getCost()) / daily.getNetAmount()) * 100;
        String percentStr = amountFormat.format(percent);

        date.setText(dateFormat.format(daily.getDate()));
        // Currency code, a space, then the formatted difference: net 200 and cost 150 give the
        // code followed by 50 in the app's amount format.
        profit.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(daily.getNetAmount() - daily.getCost()));
        amount.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(daily.getNetAmount()));
        cost.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(daily.getCost()));
        percentage.setText(percentStr + " %");

        // A profit of exactly zero counts as non-negative and gets the positive colour; only a
        // strictly negative difference turns red. Both branches set a colour because a recycled
        // row would otherwise keep its old one.
        if((daily.getNetAmount() - daily.getCost()) >= 0){

            profit.setTextColor(context.getResources().getColor(R.color.positif_value));

        }else{

            profit.setTextColor(context.getResources().getColor(R.color.red_actionbar));

        }

        // Alternates shading by position parity, odd rows alt_row and even rows broken_white, set
        // every time for recycled rows.
        if (position % 2 != 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        return view;
    }
}
