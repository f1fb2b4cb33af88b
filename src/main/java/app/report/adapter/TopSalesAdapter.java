/*
 * Lists top-selling items with code, description and a headline value followed by that item's
 * percentage. Each TopSales picks, through its sum type, whether the value is an amount with
 * currency code or a quantity. Percentages use this adapter's own format, while amounts and
 * quantities use the application's shared formats.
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
import com.rallalin.ireappro.model.TopSales;

import java.text.DecimalFormat;
import java.util.List;

public class TopSalesAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private final List<TopSales> sales;
    private iReapApplication app;
    /**
     * The pattern prints at most two fraction digits and drops trailing zeros; for example, 12.5
     * shows as 12.5 and 33.333 shows as 33.33.
     */
    private DecimalFormat percentFormat = new DecimalFormat("##.##");
    private Context context;
    public TopSalesAdapter(Context context, iReapApplication _app, List<TopSales> _sales){
        this.sales = _sales;
        inflater = LayoutInflater.from(context);
        this.app = _app;
        this.context = context;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.topsalespanel, null);
        }

        TopSales thisSales = sales.get(i);

        TextView itemcode = (TextView) convertView.findViewById(R.id.form_topsales_itemcode);
        TextView name = (TextView) convertView.findViewById(R.id.form_topsales_description);
        TextView topval = (TextView) convertView.findViewById(R.id.form_topsales_topval);

        itemcode.setText(thisSales.getItemCode());
        name.setText(thisSales.getDescription());

        // Only SUM_BY_AMOUNT shows money. Any other sum type falls to the quantity form, such as
        // "<formatted quantity> (12.5 %)".
        if(thisSales.getSumtype()==TopSales.SUM_BY_AMOUNT){
            topval.setText(this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(thisSales.getAmount()) +" (" + percentFormat.format(thisSales.getPercentage()) + " %)");
        } else {
            topval.setText(this.app.getQuantityFormat().format(thisSales.getQuantity()) + " (" + percentFormat.format(thisSales.getPercentage()) + " %)");
        }

        // Odd indices get alt_row and even indices get broken_white.
        if(i%2!=0)
            convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        else
            convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));

        return convertView;
    }

    @Override
    public int getCount() {
        return this.sales.size();
    }

    @Override
    public Object getItem(int i) {
        return this.sales.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
