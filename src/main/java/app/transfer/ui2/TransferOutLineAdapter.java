/*
 * Supplies editable-screen list rows for the lines of one transfer-out document, each with item
 * code, formatted quantity and description on alternating backgrounds. Unless the application's
 * negative-stock policy is "Allow", the quantity is colored by comparing the article's stock with
 * the amount transferred, setting apart lines that would take stock below zero. Count and rows are
 * read straight from the document's current line list, so they follow that list.
 */
package app.transfer.ui2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import java.math.BigDecimal;

public class TransferOutLineAdapter extends BaseAdapter {

    private final TransferOut transferOut;
    private LayoutInflater inflater;
    private iReapApplication app;

    private Context context;

    public TransferOutLineAdapter(Context context, iReapApplication app, TransferOut transferOut){

        this.transferOut = transferOut;
        this.inflater = LayoutInflater.from(context);
        this.app = app;

        this.context = context ;

    }

    @Override
    public int getCount() {
        return this.transferOut.getLines().size();
    }

    @Override
    public Object getItem(int i) {
        return transferOut.getLines().get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are only stable while the line list keeps its
        // order.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        final TransferOutLine line = transferOut.getLines().get(position);

        // A recycled row is reused as is; every field below is set again so it shows the new line.
        if(row == null){
            row = inflater.inflate(R.layout.transfer_out_add_item,  null);
        }


        TextView tv_sku = row.findViewById(R.id.form_grline_itemcode);
        TextView tv_qty = row.findViewById(R.id.form_grline_qty);
        TextView tv_desc = row.findViewById(R.id.form_grline_description);

        Article article = line.getArticle();


        tv_sku.setText(article.getItemCode());
        tv_qty.setText(app.getQuantityFormat().format(line.getQuantity()));
        tv_desc.setText(article.getDescription());

        // Even positions get the alt_row color and odd ones white: position 0 is alt_row, position
        // 1 is white.
        int akl = position % 2;

        new StringBuilder().append("akl: ").append(akl);
        new StringBuilder().append("pos: ").append(position);
        if(akl != 0) {
            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        else{
            row.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        }

        // The stock check runs for any policy value other than "Allow", including null.
        if (!"Allow".equals(app.getNegativeStockPolicy())) {
            BigDecimal stockQty = BigDecimal.valueOf(article.getQuantity());
            BigDecimal transferQty = BigDecimal.valueOf(line.getQuantity());
            // Stock minus transfer: stock 8 and transfer 8 gives 0, which keeps the first color;
            // stock 5 and transfer 8 gives -3, which switches to the second color.
            BigDecimal diffQty = stockQty.subtract(transferQty);

            if (diffQty.compareTo(BigDecimal.valueOf(0)) >= 0){
                tv_qty.setTextColor(Color.parseColor("#000000"));
            } else {
                tv_qty.setTextColor(Color.parseColor("#cd2021"));
            }
        }

        return row;
    }
}
