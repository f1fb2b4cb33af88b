/*
 * Backs a list of held sales. Each row shows a hold's document number, its total quantity in
 * parentheses, the currency code and the total amount, plus a lock icon for locked holds. The
 * count and items come straight from the list passed in.
 */
package app.discount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;

import java.util.List;

public class HoldListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Kept by reference, so changes to the caller's list appear once the adapter is redrawn after
     * notifyDataSetChanged.
     */
    private final List<Hold> holds;
    private iReapApplication app;

    public HoldListAdapter(Context context, iReapApplication app, List<Hold> holds) {
        super();
        this.holds = holds;
        this.inflater = LayoutInflater.from(context);
        this.app = app;
    }

    @Override
    public View getView(int position, View spaceView, ViewGroup group) {
        // A new row is inflated on every call and spaceView is not reused, so every row is bound
        // from scratch.
        View view = inflater.inflate(R.layout.holdpanel,null);

        Hold hold = holds.get(position);

        ImageView lock = (ImageView)view.findViewById(R.id.lock);

        TextView docNum = (TextView)view.findViewById(R.id.form_holdpanel_docnum);
        TextView quantity = (TextView)view.findViewById(R.id.form_holdpanel_quantity);
        TextView currency = (TextView)view.findViewById(R.id.form_holdpanel_currency);
        TextView amount = (TextView)view.findViewById(R.id.form_holdpanel_total);

        docNum.setText(hold.getDocNum());
        quantity.setText("(" + app.getQuantityFormat().format(hold.getTotalQuantity()) + ")");
        currency.setText(app.getCurrencyCode());
        amount.setText(app.getAmountFormat().format(hold.getTotalAmount()));
        // Only a lock value of exactly 1 shows the icon; any other value hides it.
        if(hold.getLock()==1){
            lock.setVisibility(View.VISIBLE);
        }else{
            lock.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public int getCount() {
        return holds.size();
    }

    @Override
    public Object getItem(int position) {
        return holds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they shift whenever the list changes order.
        return position;
    }
}
