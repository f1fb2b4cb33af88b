/*
 * Feeds a list of goods receipts to a list view, one row per receipt showing document number,
 * total quantity, total amount and creation time, with a check icon for receipts that have a sync
 * time. Whether cost totals are shown is decided once in the constructor from the logged-in user's
 * permission for the device's store, so a permission change takes a new adapter to show. Rows
 * alternate two background colours by position.
 */
package app.ui.lists;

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
import com.rallalin.ireappro.model.GoodReceipt;

import java.text.SimpleDateFormat;
import java.util.List;

import app.ui.AppDatabase;

public class GoodReceiptAdapter extends BaseAdapter {
    private final List<GoodReceipt> receipts;

    private LayoutInflater inflater;

    private iReapApplication app;

    private Context context;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private boolean showCost = true;

    public GoodReceiptAdapter(Context context, iReapApplication app, List<GoodReceipt> receipts) {
        super();
        this.receipts = receipts;
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
        AppDatabase db = AppDatabase.getInstance(context);
        // 801 is the access code that allows viewing receipt costs
        if(db.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)){
            showCost = true;
        }else{
            showCost = false;
        }
    }

    @Override
    public int getCount() {
        return receipts.size();
    }

    @Override
    public Object getItem(int position) {
        return receipts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so a receipt's id shifts when receipts before it are inserted
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list view offers one; every field below is set again, so
        // no values from the previous receipt linger.
        if(convertView == null) {
            // Inflated with no parent, so layout parameters from the row's XML root are not
            // applied against the list.
            convertView = inflater.inflate(R.layout.goodreceiptpanel, null);
        }

        GoodReceipt receipt = receipts.get(position);

        TextView txtv_doc_num = (TextView) convertView.findViewById(R.id.form_grpanel_docnum);
        TextView txtv_quantity = (TextView) convertView.findViewById(R.id.form_grpanel_quantity);
        TextView txtv_currency = (TextView) convertView.findViewById(R.id.form_grpanel_currency);
        TextView txtv_total = (TextView) convertView.findViewById(R.id.form_grpanel_total);
        TextView txtv_createtime = (TextView) convertView.findViewById(R.id.form_grpanel_createtime);
        ImageView img_check = (ImageView) convertView.findViewById(R.id.img_check);

        txtv_doc_num.setText(receipt.getDocNum());
        txtv_quantity.setText("("+app.getQuantityFormat().format(receipt.getTotalQuantity())+")");
        txtv_currency.setText(app.getCurrencyCode());
        txtv_total.setText(app.getAmountFormat().format(receipt.getTotalAmount()));

        LinearLayout layout_cost = convertView.findViewById(R.id.form_grpanel_layout_cost);
        TextView txtv_cost_currency = (TextView) convertView.findViewById(R.id.form_grpanel_cost_currency);
        TextView txtv_cost_total = (TextView) convertView.findViewById(R.id.form_grpanel_cost);

        // Cost texts are filled whether or not the cost layout is shown; showCost only controls
        // visibility.
        txtv_cost_currency.setText(app.getCurrencyCode());
        txtv_cost_total.setText(app.getAmountFormat().format(receipt.getTotalCost()));

        if(showCost){
            layout_cost.setVisibility(View.VISIBLE);
        }else{
            layout_cost.setVisibility(View.GONE);
        }

        // A missing creation time yields an empty field rather than leaving the text from a
        // recycled row.
        if (receipt.getCreateTime() != null) {
            txtv_createtime.setText(dateFormat.format(receipt.getCreateTime()));
        } else {
            txtv_createtime.setText("");
        }
        if(receipt.getSyncTime() != null){
            img_check.setVisibility(View.VISIBLE);
        }else{
            img_check.setVisibility(View.GONE);
        }
        // Odd positions get the alternate colour, e.g. rows 1 and 3, while rows 0 and 2 get
        // broken_white.
        if (position % 2 != 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }
        return convertView;
    }
}
