/*
 * List adapter that shows expense master records as rows with name, description and balance in the
 * app's currency format. It reports a tap on a row's panel to an ExpenseMasterListener. The caller
 * fills it with addMasters and empties it with clearMasters, and each call refreshes the list.
 */
package com.rallalin.ireappro.expense;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ExpenseMaster;

import java.util.ArrayList;
import java.util.List;

public class ExpenseMasterAdapter extends BaseAdapter {
    private List<ExpenseMaster> masters = new ArrayList<>();
    private LayoutInflater inflater;
    private boolean highlightAlternate = false;
    private iReapApplication app;
    private ExpenseMasterListener listener;
    private Context context;

    public ExpenseMasterAdapter(Context context, iReapApplication app, ExpenseMasterListener listener) {
        inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Appends to the current rows rather than replacing them; call clearMasters first to reload.
     */
    public void addMasters(List<ExpenseMaster> masters) {
        this.masters.addAll(masters);
        this.notifyDataSetChanged();
    }

    public void clearMasters() {
        this.masters.clear();
        this.notifyDataSetChanged();
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a view is inflated only when the list has none to reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expense_master_panel, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView desc = (TextView) convertView.findViewById(R.id.desc);
        TextView balance = (TextView) convertView.findViewById(R.id.balance);

        LinearLayout partnerPanel = (LinearLayout) convertView.findViewById(R.id.partner_panel);

        final ExpenseMaster master = masters.get(position);
        name.setText(master.getName());
        desc.setText(master.getDescription());
        balance.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(master.getBalance()));

        // Odd positions get the alternate color and even ones the other. Both branches are needed
        // because a recycled view keeps whatever color it had before.
        if (position % 2 != 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        }
        else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        // The listener is set again on each bind, so a recycled row reports the master at its
        // current position.
        partnerPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMasterClick(master);
            }
        });
        return convertView;
    }

    @Override
    public int getCount() {
        return masters.size();
    }

    @Override
    public Object getItem(int position) {
        return masters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id belongs to a row slot, not to a master, and
        // changes when rows are cleared and added again.
        return position;
    }

    public interface ExpenseMasterListener {
        void onMasterClick(ExpenseMaster mst);
    }
}
