/*
 * List adapter for per-category sales detail rows, each showing item description, bracketed code,
 * currency, amount and quantity on alternating backgrounds. It reads the caller's list directly on
 * every getView and formats numbers with the application's amount and quantity formatters.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesCategoryDetail;

import java.text.SimpleDateFormat;
import java.util.List;

public class SalesCategoryDetailAdapter extends BaseAdapter {
    private Context context;
    private iReapApplication app;
    /**
     * Kept as the passed reference, so changes only show after an outside notifyDataSetChanged.
     */
    private final List<SalesCategoryDetail> details;
    private LayoutInflater inflater;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public SalesCategoryDetailAdapter(Context context, iReapApplication app, List<SalesCategoryDetail> details) {
        this.details = details;
        inflater = LayoutInflater.from(context);
        this.app =  app;
        this.context = context;
    }

    @Override
    public int getCount() {
        return details.size();
    }

    @Override
    public Object getItem(int position) {
        return details.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view,
                        ViewGroup parent) {
        // Rows are recycled, so each field and the background are rewritten below on every call.
        if (view == null) {
            view = inflater.inflate(R.layout.salesbycategorydetailpanel, null);
        }

        SalesCategoryDetail item = details.get(position);

        TextView itemDesc = (TextView)view.findViewById(R.id.salesbycategorydetail_item);
        TextView itemCode = (TextView) view.findViewById(R.id.salesbycategorydetail_code);
        TextView currency = (TextView) view.findViewById(R.id.salesbycategorydetail_currency);
        TextView amount = (TextView) view.findViewById(R.id.salesbycategorydetail_amount);
        TextView qty = (TextView) view.findViewById(R.id.salesbycategorydetail_quantity);


        itemDesc.setText(item.getItemDescription());
        // The code is shown in brackets, so A12 becomes [A12].
        itemCode.setText("[" + item.getItemCode() +"]");
        currency.setText(app.getCurrencyCode());
        amount.setText(app.getAmountFormat().format(item.getAmount()));
        qty.setText(app.getQuantityFormat().format(item.getQuantity()));

        // Odd positions take the alternate color and even ones the base color, which overwrites a
        // recycled row's shade.
        if (position%2==1) {
            view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));

        }

        return view;
    }
}
