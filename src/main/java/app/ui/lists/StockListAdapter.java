/*
 * Shows stock lists as single-choice rows with description, quantity, creation date and a radio
 * button. The selection is just an index held here: setSelectedPosition stores it and the owning
 * dialog calls notifyDataSetChanged, so a row's radio button is checked only when its position
 * matches. A value of -1 means nothing is selected.
 */
package app.ui.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockList;

import java.text.SimpleDateFormat;
import java.util.List;

public class StockListAdapter extends BaseAdapter {
    private List<StockList> stockLists;
    private LayoutInflater inflater;
    private iReapApplication app;
    /**
     * -1 until a row is picked; the index refers into stockLists and is not adjusted if that list
     * changes.
     */
    private int selectedPosition = -1;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public StockListAdapter(Context context, iReapApplication app, List<StockList> stockLists) {
        super();
        this.stockLists = stockLists;
        this.inflater = LayoutInflater.from(context);
        this.app = app;
    }

    @Override
    public int getCount() {
        return stockLists.size();
    }

    @Override
    public Object getItem(int position) {
        return stockLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so no state from
        // another row carries over.
        convertView = inflater.inflate(R.layout.stocklistpanel, null);

        StockList stockList = stockLists.get(position);


        TextView txtv_description = (TextView) convertView.findViewById(R.id.form_stocklist_desc);
        TextView txtv_qty = (TextView) convertView.findViewById(R.id.form_stocklist_qty);
        TextView txtv_date = (TextView) convertView.findViewById(R.id.form_stocklist_date);
        RadioButton rbtn_selected = convertView.findViewById(R.id.radio_option);

        txtv_description.setText(stockList.getDescription());
        txtv_qty.setText(app.getQuantityFormat().format(stockList.getQty()));
        // Formats to day precision only; getCreateTime must be non-null, as it is passed straight
        // to format.
        txtv_date.setText(dateFormat.format(stockList.getCreateTime()));

        if (selectedPosition == position) {
            rbtn_selected.setChecked(true);
        } else {
            rbtn_selected.setChecked(false);
        }

        return convertView;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
