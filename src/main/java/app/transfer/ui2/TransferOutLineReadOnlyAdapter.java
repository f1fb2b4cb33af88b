/*
 * Supplies read-only list rows for a transfer-out document's lines, used by the details fragment:
 * item code, quantity in the application's quantity format, and description. It inflates the same
 * row layout as the editable line adapter but applies no stock check and no quantity coloring.
 * Count and rows come straight from the document's current line list, and backgrounds alternate by
 * position.
 */
package app.transfer.ui2;

import android.content.Context;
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

public class TransferOutLineReadOnlyAdapter extends BaseAdapter {

    private final TransferOut transferOut;
    private LayoutInflater inflater;
    private iReapApplication app;

    private Context context;

    public TransferOutLineReadOnlyAdapter(Context context, iReapApplication app, TransferOut transferOut){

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
        // The position doubles as the id, so ids only hold while the line order is unchanged.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        final TransferOutLine line = transferOut.getLines().get(position);

        // A recycled row is reused; every field is written again below so nothing from a previous
        // line remains.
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

        // Parity picks the background: even positions get alt_row and odd ones white, so position
        // 2 is alt_row and position 3 white.
        int akl = position % 2;

        new StringBuilder().append("akl: ").append(akl);
        new StringBuilder().append("pos: ").append(position);
        if(akl != 0) {
            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        else{
            row.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        }

        return row;
    }
}
