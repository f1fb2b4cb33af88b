/*
 * List adapter for an inventory screen, with one row per article showing item code, description,
 * quantity, unit cost and total cost on backgrounds that alternate by position. The caller's list
 * is kept as given and read on each getView. The showCost flag is fixed at construction and
 * decides whether the cost block appears.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;

import java.util.List;

public class InventoryAdapter extends BaseAdapter {
    private Context context;
    private iReapApplication app;


    /**
     * The reference passed to the constructor; the adapter never calls notifyDataSetChanged
     * itself.
     */
    private final List<Article> articles;
    private LayoutInflater inflater;
    private boolean showCost;

    public InventoryAdapter(Context context, iReapApplication app, List<Article> articles, boolean showCost) {
        this.articles = articles;
        inflater = LayoutInflater.from(context);
        this.app =  app;
        this.context = context;
        this.showCost = showCost;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view,
                        ViewGroup parent) {

        Article item = articles.get(position);

        // Recycled rows are reused, so every field, the background and the visibility below must
        // be set on each call.
        if (view == null) {
            view = inflater.inflate(R.layout.inventorypanel, null);
        }



        TextView itemcode = (TextView)view.findViewById(R.id.form_invpanel_itemcode);
        TextView qty = (TextView)view.findViewById(R.id.form_invpanel_qty);
        TextView desc = (TextView)view.findViewById(R.id.form_invpanel_desc);
        TextView cost = (TextView)view.findViewById(R.id.form_invpanel_cost);
        TextView totalCost = (TextView)view.findViewById(R.id.form_invpanel_totcost);


        itemcode.setText(item.getItemCode());
        desc.setText(item.getDescription());
        qty.setText(app.getQuantityFormat().format(item.getQuantity()));
        cost.setText("@ " + app.getCurrencyCode() + " " + app.getAmountFormat().format(item.getCost()) );
        // Total is quantity times cost, so 3 at 2.50 gives 7.50 before formatting.
        totalCost.setText(app.getCurrencyCode()+ " " + app.getAmountFormat().format(item.getQuantity() * item.getCost()));

        // Odd positions get the alternate color and even ones the base color, so rows 0, 2 and 4
        // share a shade.
        if (position%2==1) {
            view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));

        }

        LinearLayout costLayout = (LinearLayout) view.findViewById(R.id.invpanel_cost_layout);
        // Set in both branches so a recycled row never keeps the other state.
        if (this.showCost == true) {
            costLayout.setVisibility(View.VISIBLE);
        } else {
            costLayout.setVisibility(View.GONE);
        }

        return view;
    }

}
