/*
 * Displays per-product sales totals, one row per ReportSalesByProductByTeamDTO, with item code,
 * description, transaction count, quantity, amount and profit. Quantities and money use the
 * application's shared formats, and money values are prefixed with the currency code. The list
 * belongs to the caller and is read on every getView and getCount call.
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
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.List;

public class SalesByProductAdapter extends BaseAdapter {

    private final List<ReportSalesByProductByTeamDTO> items;
    private iReapApplication app;
    private LayoutInflater inflater;
    private Context context;

    public SalesByProductAdapter(List<ReportSalesByProductByTeamDTO> items, iReapApplication app, Context context){
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.app = app;
        this.context = context;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.report_sales_by_product_result_panel, null);
        }
        TextView item_code = (TextView) convertView.findViewById(R.id.item_code);
        TextView item_desc = (TextView) convertView.findViewById(R.id.item_desc);
        TextView total_transaction = (TextView) convertView.findViewById(R.id.total_transaction);
        TextView total_qty = (TextView) convertView.findViewById(R.id.total_qty);
        TextView total_amount = (TextView) convertView.findViewById(R.id.total_amount);
        TextView total_profit = (TextView) convertView.findViewById(R.id.total_profit);

        ReportSalesByProductByTeamDTO item = items.get(i);

        item_code.setText(item.getArticle().getItemCode());
        item_desc.setText(item.getArticle().getDescription());
        // The transaction count is printed raw with String.valueOf, not through the quantity
        // format used for total_qty.
        total_transaction.setText(String.valueOf(item.getTotalSalesTeam()));
        total_qty.setText(app.getQuantityFormat().format(item.getTotalQtyTeam()));
        // Amount and profit render as the currency code, a space and the formatted number; for
        // example, an amount format that groups thousands with two decimals turns 1500 into
        // "<code> 1,500.00".
        total_amount.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(item.getTotalAmount())));
        total_profit.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(item.getTotalProfit())));

        // Odd indices get alt_row and even indices get broken_white, giving a striped list.
        if(i%2!=0)
            convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        else
            convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));

        return convertView;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
