/*
 * Binds DailySalesSummary records to daily sales rows showing date, transaction count, sales
 * amount, quantity and service charge, with each of the two money values beside the app's currency
 * code. The constructor also stores a quantity base and an amount base, which getView reads only
 * in its bar-width computation. getView reuses a passed-in row, fills the text fields from the
 * record at that position and alternates row shading.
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

import java.text.SimpleDateFormat;
import java.util.List;

public class DailySalesSummaryAdapter extends BaseAdapter {
    private final List<DailySalesSummary> items;

    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;

    /**
     * Fixed hyphenated year-month-day pattern in the default locale; it does not follow the app's
     * date format.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Both values come from the constructor, and the zero initializers are always replaced there.
     */
    private double quantityBase = 0, amountBase = 0;

    public DailySalesSummaryAdapter(Context context, iReapApplication app, List<DailySalesSummary> items, double quantityBase, double amountBase) {
        this.items = items;

        inflater = (LayoutInflater.from(context));

        this.app = app;
        this.quantityBase = quantityBase;
        this.amountBase = amountBase;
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
            // Inflated only when no recycled row is offered; every text field is then overwritten.
            view = inflater.inflate(R.layout.dailysalessummarypanel, null);
        }

        final DailySalesSummary daily = items.get(position);

        TextView date = (TextView) view.findViewById(R.id.form_dailysalespanel_date);
        TextView trans = (TextView) view.findViewById(R.id.form_dailysalespanel_trans);
        TextView amount = (TextView) view.findViewById(R.id.form_dailysalespanel_amount);
        TextView currency = (TextView) view.findViewById(R.id.form_dailysalespanel_currency);
        TextView quantity = (TextView) view.findViewById(R.id.form_dailysalespanel_quantity);

        TextView serviceAmount = (TextView) view.findViewById(R.id.form_dailysalespanel_service);
        TextView serviceCurrency = (TextView) view.findViewById(R.id.form_dailysalespanel_service_currency);

        int width = parent.getWidth();
        int base = (int) Math.round(width * 0.8);

        date.setText(dateFormat.format(daily.getDate()));
        String transactionString = context.getResources().getString(R.string.report_salesdaily_transaction);
        // The count appears in parentheses with the localized word, e.g. 2 transactions gives "(2
        // " + that string + ")".
        trans.setText("(" + daily.getNumOfTrans() + " " + transactionString + ")");

        currency.setText(app.getCurrencyCode());
        amount.setText(app.getAmountFormat().format(daily.getAmount()));
        // Amount and quantity use the app's shared formatters, so they match other report screens
        // that use them.
        quantity.setText(app.getQuantityFormat().format(daily.getQuantity()));


        serviceCurrency.setText(app.getCurrencyCode());
        // The service charge comes from getServiceCharge and is shown apart from the sales amount,
        // formatted with the same amount format.
        serviceAmount.setText(app.getAmountFormat().format(daily.getServiceCharge()));

        // proportional bar widths relative to the base; not applied to any view
        double qtyWeight = daily.getQuantity() / this.quantityBase;
        int qty2 = (int) Math.round(qtyWeight * base);
        int amountVS = (int) Math.round((daily.getAmount() / amountBase) * base);


        // Both branches set a colour so recycled rows are always recoloured: odd positions
        // alt_row, even broken_white.
        if (position % 2 != 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        return view;
    }
}
