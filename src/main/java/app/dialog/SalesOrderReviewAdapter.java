/*
 * Renders sales order lines for a review list, using a line list held inside the adapter. That
 * list starts empty and only grows through addLines, which appends lines and asks the list to
 * redraw. getView fills a recycled or newly inflated row with the article code and description,
 * price type, quantity and price. It then shows or hides the set-component, discount,
 * total-discount, tax, team and note sections and alternates row colours.
 */
package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ComponentLine;
import com.rallalin.ireappro.model.SalesOrderLine;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppDatabase;

public class SalesOrderReviewAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Owned by the adapter and appended to, never cleared or replaced, so adding the same lines
     * twice shows them twice.
     */
    private final List<SalesOrderLine> lines = new ArrayList<>();
    private final iReapApplication app;
    private final Context context;

    public SalesOrderReviewAdapter(Context context, iReapApplication app) {
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    @Override
    public Object getItem(int position) {
        return lines.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift if lines are ever inserted earlier in the
        // list.
        return position;
    }

    /**
     * Appends in the given order and notifies even when the list is empty; a null argument makes
     * addAll throw NullPointerException.
     */
    public void addLines(List<SalesOrderLine> lines) {
        this.lines.addAll(lines);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SalesOrderLine item = lines.get(position);

        View v = convertView;
        // A recycled row keeps its old state, so each optional section below sets visibility in
        // both branches; text in hidden views is left unchanged.
        if (v == null) {
            v = inflater.inflate(R.layout.sales_order_review_adapter, null);
        }

        TextView tvBarcode = v.findViewById(R.id.barcode);
        TextView tvDescription = v.findViewById(R.id.description);
        TextView tvPriceType = v.findViewById(R.id.pricetype);
        TextView tvQty = v.findViewById(R.id.quantity);
        TextView tvCurrency = v.findViewById(R.id.currency);
        TextView tvPrice = v.findViewById(R.id.price);

        LinearLayout bomLayout = v.findViewById(R.id.sales_bom_layout);
        TextView tvBom = v.findViewById(R.id.sales_bom);

        LinearLayout layoutDisc1 = v.findViewById(R.id.layout_discount);
        TextView tvDisc1 = v.findViewById(R.id.discount);

        LinearLayout layoutDisc2 = v.findViewById(R.id.layout_discount_total);
        TextView tvDisc2 = v.findViewById(R.id.discount_total);

        LinearLayout layoutTax = v.findViewById(R.id.layout_tax);
        TextView tvTax = v.findViewById(R.id.tax);

        LinearLayout layoutTeam1 = v.findViewById(R.id.layout_team1);
        TextView tvTeam1 = v.findViewById(R.id.team1);

        LinearLayout layoutTeam2 = v.findViewById(R.id.layout_team2);
        TextView tvTeam2 = v.findViewById(R.id.team2);

        LinearLayout layoutNote = v.findViewById(R.id.layout_note);
        TextView tvNote = v.findViewById(R.id.note);

        tvBarcode.setText(item.getArticle().getItemCode());
        tvDescription.setText(item.getArticle().getDescription());

        // Price type 0 shows "R"; any other value shows "W".
        if (item.getPricetype() == 0) {
            tvPriceType.setText("R");
        } else {
            tvPriceType.setText("W");
        }

        // The formatted quantity is followed by " x", for example "2 x".
        tvQty.setText(String.format("%s x", app.getQuantityFormat().format(item.getQuantity())));
        tvCurrency.setText(app.getCurrencyCode());
        tvPrice.setText(app.getAmountFormat().format(item.getPrice()));

        // Set components are always looked up for set articles, with no flag to turn this off, and
        // each row drawn queries the database on the calling thread.
        if (item.getArticle().isSets()) {
            List<ComponentLine> list = AppDatabase.getInstance(context).complineDao.findComponentLinesByParent(item.getArticle());
            String comps = "";

            // Joins the descriptions of components that are not deleted with " + ". Components A,
            // deleted B and C give "A + C"; if none remain, an empty string is shown in a visible
            // section.
            for (int j = 0; j < list.size(); j++) {
                if (list.get(j).isDeleted()) {
                    continue;
                }

                if (comps.isEmpty()) {
                    comps = list.get(j).getComponent().getDescription();
                } else {
                    comps += " + " +list.get(j).getComponent().getDescription();
                }
            }

            tvBom.setText(comps);
            bomLayout.setVisibility(View.VISIBLE);
        } else {
            bomLayout.setVisibility(View.GONE);
        }

        if (item.getDiscount() != 0) {
            layoutDisc1.setVisibility(View.VISIBLE);
            tvDisc1.setText(String.format(" - %s %s", app.getCurrencyCode(), app.getAmountFormat().format(item.getDiscount())));
        } else {
            layoutDisc1.setVisibility(View.GONE);
        }

        // The total discount shows whenever it is nonzero; the order's document discount is not
        // consulted here.
        if (item.getDiscTotal() != 0) {
            layoutDisc2.setVisibility(View.VISIBLE);
            tvDisc2.setText(String.format(" - %s %s", app.getCurrencyCode(), app.getAmountFormat().format(item.getDiscTotal())));
        } else {
            layoutDisc2.setVisibility(View.GONE);
        }

        if (item.getTax() != 0) {
            layoutTax.setVisibility(View.VISIBLE);
            tvTax.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(item.getTax())));
        } else {
            layoutTax.setVisibility(View.GONE);
        }

        if (item.getTeam1() != null) {
            layoutTeam1.setVisibility(View.VISIBLE);
            // Team members are shown by full name.
            tvTeam1.setText(item.getTeam1().getFullName());
        } else {
            layoutTeam1.setVisibility(View.GONE);
        }

        if (item.getTeam2() != null) {
            layoutTeam2.setVisibility(View.VISIBLE);
            tvTeam2.setText(item.getTeam2().getFullName());
        } else {
            layoutTeam2.setVisibility(View.GONE);
        }

        // The note is tested after trimming, so a note of only spaces hides the section, while a
        // shown note keeps its original spacing after the "*) " prefix.
        if (item.getNote() == null || item.getNote().trim().isEmpty()) {
            layoutNote.setVisibility(View.GONE);
        } else {
            layoutNote.setVisibility(View.VISIBLE);
            tvNote.setText(String.format("*) %s", item.getNote()));
        }

        // Odd positions use alt_row and even ones broken_white, so position 1 is alt_row.
        if (position % 2 != 0) {
            v.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            v.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        return v;
    }
}
