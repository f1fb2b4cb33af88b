/*
 * Renders each line of a sales order as a row in an Android list. getCount, getItem and getView
 * read the order's line list on every call, so rows always match the list's current contents.
 * getView fills a recycled or newly inflated row with the article, price type, quantity and price,
 * then shows or hides the discount, tax, note, team, total-discount and set-component sections.
 * Three flags, changed through setters, control the note, total-discount and set-component
 * sections on later getView calls.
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
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ComponentLine;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;

import java.util.List;

import app.ui.AppDatabase;

public class SalesOrderLineAdapter extends BaseAdapter {

    /**
     * Held by reference and never copied; each adapter call reads its lines afresh.
     */
    private final SalesOrder order;
    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;
	/**
	 * Off by default, so the note section stays hidden even for lines with a note until
	 * setShowNote(true) is called.
	 */
	private boolean showNote = false;
	/**
	 * On by default, but the total discount still shows only when the line has one and the order's
	 * document discount is inactive.
	 */
	private boolean showDiscTotal = true;
	/**
	 * Off by default; while off, getView skips the database lookup of set components.
	 */
	private boolean bomEnabled = false;

    public SalesOrderLineAdapter(Context context, iReapApplication app, SalesOrder order) {
        this.order = order;
        inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
    }

    @Override
    public int getCount() {
        return order.getLines().size();
    }

    @Override
    public Object getItem(int position) {
        return order.getLines().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when lines are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SalesOrderLine item = order.getLines().get(position);

        View v = convertView;

        // Rows are recycled, so every optional section below sets its visibility in both branches;
        // otherwise a reused row would keep the previous line's state.
        if (v == null) {
            v = inflater.inflate(R.layout.salesorder_line_panel, null);
        }

        TextView tvBarcode = (TextView) v.findViewById(R.id.salesline_panel_barcode);
        TextView tvQty = (TextView) v.findViewById(R.id.salesline_panel_qty);
        TextView tvCurrency = (TextView) v.findViewById(R.id.salesline_panel_currency);
        TextView tvPrice = (TextView) v.findViewById(R.id.salesline_panel_price);
        TextView tvDescription = (TextView) v.findViewById(R.id.salesline_panel_description);
        TextView tvDisc = (TextView) v.findViewById(R.id.salesline_panel_discount);
        TextView tvTax = (TextView) v.findViewById(R.id.salesline_panel_tax);
		TextView tvNote = (TextView) v.findViewById(R.id.salesline_panel_note);
		TextView tvPriceType = (TextView) v.findViewById(R.id.salesline_panel_pricetype);
		TextView tvDiscTotal = (TextView) v.findViewById(R.id.salesline_panel_discount_total);
		LinearLayout layoutDisc = (LinearLayout) v.findViewById(R.id.salesline_layout_discount);
		LinearLayout layoutTax = (LinearLayout) v.findViewById(R.id.salesline_layout_tax);
		LinearLayout layoutDiscTotal = (LinearLayout) v.findViewById(R.id.salesline_layout_discount_total);
		LinearLayout layoutTeam1 = (LinearLayout) v.findViewById(R.id.salesline_panel_layout_team1);
		LinearLayout layoutTeam2 = (LinearLayout) v.findViewById(R.id.salesline_panel_layout_team2);
		TextView tvTeam1 = (TextView) v.findViewById(R.id.salesline_team1);
		TextView tvTeam2 = (TextView) v.findViewById(R.id.salesline_team2);

        Article a = item.getArticle();

        tvBarcode.setText(a.getItemCode());
        tvDescription.setText(a.getDescription());


		// Price type 0 shows "R"; any other value, not just 1, shows "W".
		if (item.getPricetype() == 0) {
			tvPriceType.setText("R");
		} else {
			tvPriceType.setText("W");
		}

		// The quantity passes through the application's quantity format and gets a trailing " x",
		// giving text such as "2 x".
		tvQty.setText(app.getQuantityFormat().format(item.getQuantity()) + " x");
        tvCurrency.setText(app.getCurrencyCode());
		tvPrice.setText(app.getAmountFormat().format(item.getPrice()));
        // A nonzero discount is shown as a subtraction: " - ", the currency code, a space, then
        // the formatted amount.
        if (item.getDiscount() != 0) {
			layoutDisc.setVisibility(View.VISIBLE);
            tvDisc.setText(" - " + app.getCurrencyCode() + " " + app.getAmountFormat().format(item.getDiscount()));
        } else {
			layoutDisc.setVisibility(View.GONE);
			tvDisc.setText("");
		}

		if (item.getTax() != 0) {
			layoutTax.setVisibility(View.VISIBLE);
			tvTax.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(item.getTax()));
		} else {
			layoutTax.setVisibility(View.GONE);
		}

		if (item.getNote() != null && !item.getNote().isEmpty()) {
			tvNote.setText("*) " + item.getNote());
		} else {
			tvNote .setText("");
		}

		// Team members are shown by email address.
		if (item.getTeam1() != null) {
			layoutTeam1.setVisibility(View.VISIBLE);
			tvTeam1.setText(item.getTeam1().getEmail());
		} else {
			layoutTeam1.setVisibility(View.GONE);
			tvTeam1.setText("");
		}

		if (item.getTeam2() != null) {
			layoutTeam2.setVisibility(View.VISIBLE);
			tvTeam2.setText(item.getTeam2().getEmail());
		} else {
			layoutTeam2.setVisibility(View.GONE);
			tvTeam2.setText("");
		}

		LinearLayout layoutNote = (LinearLayout) v.findViewById(R.id.salesline_panel_layout_note);
		// Reads back the note text set above, so this must run after the note is filled; both the
		// flag and non-empty text are needed.
		if (showNote && !"".equals(tvNote.getText().toString())){
			layoutNote.setVisibility(View.VISIBLE);
		}else{
			layoutNote.setVisibility(View.GONE);
		}

		// An active document discount hides the per-line total discount, whatever showDiscTotal
		// says.
		if (item.getDiscTotal() != 0 && !order.isDocDiscountActive()) {
			if (showDiscTotal) {
				layoutDiscTotal.setVisibility(View.VISIBLE);
				tvDiscTotal.setText(" - " + app.getCurrencyCode() + " " + app.getAmountFormat().format(item.getDiscTotal()));
			} else {
				layoutDiscTotal.setVisibility(View.GONE);
			}
		} else {
			layoutDiscTotal.setVisibility(View.GONE);
		}
		// Rows alternate colours: odd positions get alt_row and even ones broken_white, so
		// position 3 is alt_row and 4 is broken_white.
		if (position % 2 != 0) {
            v.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            v.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

		TextView tvBom = (TextView) v.findViewById(R.id.sales_bom);
		LinearLayout bomLayout = (LinearLayout) v.findViewById(R.id.sales_bom_layout);
		// The component lookup runs only for set articles while the flag is on, and it queries the
		// database on the calling thread for each row drawn.
		if(isBomEnabled()){
			if(a.isSets()){
				List<ComponentLine> list = AppDatabase.getInstance(context).complineDao.findComponentLinesByParent(a);
				String sets = "";

				// Joins the descriptions of components that are not deleted with " + ". For
				// components A, deleted B and C the text is "A + C"; if none remain, the text is
				// empty but the section still shows.
				for (int j = 0; j < list.size(); j++) {
					if(list.get(j).isDeleted()){
						continue;
					}

					if (sets.isEmpty()) {
						sets = list.get(j).getComponent().getDescription();
					} else {
						sets += " + " + list.get(j).getComponent().getDescription();
					}
				}

				tvBom.setText("" + sets);
				bomLayout.setVisibility(View.VISIBLE);
			}else{
				bomLayout.setVisibility(View.GONE);
			}
		}else{
			bomLayout.setVisibility(View.GONE);
		}

        return v;
    }

	/**
	 * getView reads the flag through this getter.
	 */
	public boolean isBomEnabled() {
		return bomEnabled;
	}

	public void setBomEnabled(boolean bomEnabled) {
		this.bomEnabled = bomEnabled;
	}

	public void setShowDiscTotal(boolean showDiscTotal) {
		this.showDiscTotal = showDiscTotal;
	}

	public void setShowNote(boolean visible) {
		this.showNote = visible;
	}
}
