/*
 * Lists the lines of one goods receipt, showing item code, description and quantity for each
 * line's article. Cost visibility is passed in by the caller. Notes appear only after
 * setShowNote(true), and only for lines that have a note; a change to showNote shows on the next
 * getView call, so the list must be redrawn to see it. Rows alternate two background colours by
 * position.
 */
package app.ui.lists;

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
import com.rallalin.ireappro.model.GoodReceipt;

public class GoodReceiptLineAdapter extends BaseAdapter {
    private final GoodReceipt receipt;
    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;

    private boolean showNote = false;
    private boolean showCost = true;

    public GoodReceiptLineAdapter(Context context, iReapApplication app, GoodReceipt receipt, boolean showCost) {
        super();
        this.receipt = receipt;
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
        this.showCost = showCost;
    }

    @Override
    public int getCount() {
        return receipt.getLines().size();
    }

    public void setShowNote(boolean showNote) {
        this.showNote = showNote;
    }

    @Override
    public Object getItem(int position) {
        return receipt.getLines().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GoodReceipt.Line line = receipt.getLines().get(position);

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.grlinepanel, null);
        }

        TextView txtv_item_code = (TextView) convertView.findViewById(R.id.form_grline_itemcode);
        TextView txtv_qty = (TextView) convertView.findViewById(R.id.form_grline_qty);
        TextView txtv_desc = (TextView) convertView.findViewById(R.id.form_grline_description);
        TextView txtv_cost = convertView.findViewById(R.id.form_grline_cost);
        LinearLayout layout_cost = convertView.findViewById(R.id.form_grline_panel_cost);
        if(showCost){
            layout_cost.setVisibility(View.VISIBLE);
        }else{
            layout_cost.setVisibility(View.GONE);
        }
        // The cost text is set only if the inflated row contains that view; it reads as quantity x
        // currency code unit cost, e.g. 3 x USD 2.50.
        if(txtv_cost != null){
            txtv_cost.setText(app.getQuantityFormat().format(line.getQuantity()) + " x " + app.getCurrencyCode() + " " + app.getAmountFormat().format(line.getCost()));
        }
        LinearLayout layout_note = convertView.findViewById(R.id.form_grline_note_layout);
        TextView txt_note = convertView.findViewById(R.id.form_grline_note);
        // Null and empty notes both clear the text, and the note's emptiness is checked again
        // below through the view's text.
        if(line.getNote() != null && !line.getNote().isEmpty()){
            txt_note.setText("*) " + line.getNote());
        }else{
            txt_note.setText("");
        }
        // The note row shows only when notes are enabled and this line's text is non-empty; both
        // branches set visibility, so a recycled row never keeps an old note.
        if(showNote && !"".equals(txt_note.getText().toString())){
            layout_note.setVisibility(View.VISIBLE);
        }else{
            layout_note.setVisibility(View.GONE);
        }

        // getArticle must not return null here, since its item code and description are read
        // directly.
        Article article = line.getArticle();

        txtv_item_code.setText(article.getItemCode());
        txtv_qty.setText(app.getQuantityFormat().format(line.getQuantity()));
        txtv_desc.setText(article.getDescription());

        // Odd positions get the alternate colour and even ones broken_white, e.g. position 5 gives
        // akl 1.
        int akl = position % 2;
        new StringBuilder().append("akl: ").append(akl);
        new StringBuilder().append("pos: ").append(position);

        if (akl != 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }
        return convertView;
    }
}
