/*
 * Shows sales orders as cards in a ListView and reports a tapped card to the OnOrderClickListener
 * given at construction. Orders accumulate through addOrders, which appends a page and refreshes
 * the list, until clearOrders empties it; the picker dialog drives both for paging and filtering.
 * Each row shows the document number, total quantity and amount in the app's formats, the date,
 * salesman, partner and a check mark for synced orders.
 */
package app.discount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;

import java.util.ArrayList;
import java.util.List;

public class SalesOrderListAdapter extends BaseAdapter {

    
    public interface OnOrderClickListener {
        void onOrderClick(SalesOrder item);
    }
    /**
     * Backing list for all loaded pages in display order; positions index into it directly.
     */
    private List<SalesOrder> orders = new ArrayList<>();;
    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;
    private OnOrderClickListener listener;


    public SalesOrderListAdapter(Context context, iReapApplication application, OnOrderClickListener listener) {

        this.inflater = LayoutInflater.from(context);
        this.app = application;
        this.context = context;
        this.listener = listener;

        // The row formatting in getView needs the app's amount and quantity formats, so
        // preferences are loaded when either is missing.
        if (app.getAmountFormat() == null || app.getQuantityFormat() == null) {
            app.loadPreferences();
            if (app.getAmountFormat() != null) {
                app.getQuantityFormat();
            }
        }

    }

    public void addOrders(List<SalesOrder> orderList) {
        orders.addAll(orderList);
        notifyDataSetChanged();
    }

    public void clearOrders() {
        orders.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when the list supplies one, so every field, the click listener, the
        // check mark and the background are set on each call, not only on inflation.
        final SalesOrder order = orders.get(position);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sales_order_list_panel, null);
        }

        TextView docnum = convertView.findViewById(R.id.docnum);
        TextView quantity = convertView.findViewById(R.id.quantity);
        TextView currency = convertView.findViewById(R.id.currency);
        TextView total_amount = convertView.findViewById(R.id.total_amount);
        TextView docdate = convertView.findViewById(R.id.doc_date);
        TextView salesman = convertView.findViewById(R.id.salesman);
        TextView partner = convertView.findViewById(R.id.partner);
        ImageView img_check = convertView.findViewById(R.id.img_check);

        docnum.setText(order.getDocNum());
        quantity.setText(String.format("(%s)", app.getQuantityFormat().format(order.getTotalQuantity())));
        currency.setText(app.getCurrencyCode());
        total_amount.setText(app.getAmountFormat().format(order.getTotalAmount()));
        docdate.setText(app.getDateFormat().format(order.getDocDate()));
        salesman.setText(order.getSalesman().getFullName());

        // An order without a partner shows a dash.
        if (order.getPartner() != null) {
            partner.setText(order.getPartner().getName());
        } else {
            partner.setText("-");
        }


        LinearLayout card = convertView.findViewById(R.id.card_layout);
        // The listener captures this call's order, replacing any listener set for another order on
        // a recycled view.
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onOrderClick(order);
            }
        });

        // A non-null sync time marks the order as synced and shows the check icon.
        if (order.getSyncTime() != null) {
            img_check.setVisibility(View.VISIBLE);
        } else {
            img_check.setVisibility(View.GONE);
        }

        // Same striping as the sales lines list: odd positions use the alternate colour.
        if (position % 2 != 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        return convertView;
    }


    @Override
    public int getCount() {
        return orders.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id does not follow an order across clearOrders and reloads.
        return position;
    }
}
