/*
 * Shows per-product sales totals with an optional team column. Whether that column appears is
 * fixed when the adapter is built. The showTeam flag decides, for every row, whether the team
 * field is visible and filled. Row data comes straight from the caller's list, and amounts and
 * quantities use the application's currency code and formats.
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

public class SalesByProductByTeamAdapter extends BaseAdapter {

    private final List<ReportSalesByProductByTeamDTO> items;
    private iReapApplication app;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Set only by the constructor, so switching the team column on or off needs a new adapter.
     */
    private boolean showTeam = false;

    public SalesByProductByTeamAdapter(List<ReportSalesByProductByTeamDTO> items, iReapApplication app, Context context, boolean showTeam){
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.app = app;
        this.context = context;
        this.showTeam = showTeam;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.report_sales_by_product_by_team_result_panel, null);
        }
        TextView item_code = (TextView) convertView.findViewById(R.id.item_code);
        TextView item_desc = (TextView) convertView.findViewById(R.id.item_desc);
        TextView total_transaction = (TextView) convertView.findViewById(R.id.total_transaction);
        TextView total_qty = (TextView) convertView.findViewById(R.id.total_qty);
        TextView total_amount = (TextView) convertView.findViewById(R.id.total_amount);
        TextView total_profit = (TextView) convertView.findViewById(R.id.total_profit);
        TextView teamtxt = (TextView) convertView.findViewById(R.id.team);

        ReportSalesByProductByTeamDTO item = items.get(i);

        item_code.setText(item.getArticle().getItemCode());
        item_desc.setText(item.getArticle().getDescription());
        // The transaction count is printed as a plain integer, while the quantity goes through the
        // shared quantity format.
        total_transaction.setText(String.valueOf(item.getTotalSalesTeam()));
        total_qty.setText(app.getQuantityFormat().format(item.getTotalQtyTeam()));
        total_amount.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(item.getTotalAmount())));
        total_profit.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(item.getTotalProfit())));

        // Visibility is set in both branches because a recycled row keeps whatever state its last
        // binding left. A row with no team shows the text_empty_user string instead of a blank
        // field.
        if(showTeam)
        {
            teamtxt.setVisibility(View.VISIBLE);
            if(item.getTeam()!=null){
                teamtxt.setText(item.getTeam().getFullName());
            } else {
                teamtxt.setText(context.getResources().getString(R.string.text_empty_user));
            }

        } else {
            teamtxt.setVisibility(View.GONE);
        }


        // Rows alternate colors: odd indices use alt_row and even indices use broken_white.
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
