/*
 * Binds DailyIssueSummary records to daily summary rows that show the date, the number of
 * transactions, the amount beside the app's currency code, and the quantity. getView reuses the
 * passed-in view when there is one, fills five text fields from the record at that position and
 * shades alternate rows. Amount and quantity go through the application's formatters, but the date
 * uses this adapter's own fixed pattern, so it does not follow the app's date setting.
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
import com.rallalin.ireappro.model.DailyIssueSummary;

import java.text.SimpleDateFormat;
import java.util.List;

public class DailyIssueSummaryAdapter extends BaseAdapter {
    private final List<DailyIssueSummary> items;

    private final LayoutInflater inflater;
    private final iReapApplication app;
    private final Context context;

    /**
     * Fixed pattern in the default locale: a date always shows as a four-digit year, two-digit
     * month and two-digit day joined by hyphens, whatever the app's date format is.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public DailyIssueSummaryAdapter(Context context, iReapApplication app, List<DailyIssueSummary> items) {
        this.items = items;

        this.inflater = (LayoutInflater.from(context));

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
        // Position is used as the id, so ids are not stable across changes to the list order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.report_daily_issue_card, null);
        }

        final DailyIssueSummary daily = items.get(position);

        TextView date = view.findViewById(R.id.form_date);
        TextView trans = view.findViewById(R.id.form_trans);
        TextView amount = view.findViewById(R.id.form_amount);
        TextView currency = view.findViewById(R.id.form_currency);
        TextView quantity = view.findViewById(R.id.form_quantity);

        date.setText(dateFormat.format(daily.getDate()));
        String transactionString = context.getResources().getString(R.string.report_salesdaily_transaction);
        // The count is wrapped in parentheses with the localized word after it: 3 transactions
        // shows "(3 " + that string + ")".
        trans.setText("(" + daily.getNumOfTrans() + " " + transactionString + ")");

        currency.setText(app.getCurrencyCode());
        amount.setText(app.getAmountFormat().format(daily.getAmount()));
        quantity.setText(app.getQuantityFormat().format(daily.getQuantity()));

        // Setting a colour in both branches keeps recycled rows from carrying the shade of another
        // position; odd positions get alt_row, even ones broken_white.
        if (position % 2 != 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        return view;
    }
}
