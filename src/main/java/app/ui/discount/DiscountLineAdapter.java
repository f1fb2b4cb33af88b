/*
 * Feeds a list of quantity-discount lines to a list view, one row per line. getView reuses a
 * recycled row when given one, fills the minimum-quantity and discount texts from string resources
 * using the application's formats, and colors the rows in alternating shades.
 */
package app.ui.discount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DiscountByQtyLine;

import java.text.DecimalFormat;
import java.util.List;

public class DiscountLineAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private final List<DiscountByQtyLine> items;
	private Context context;
	private iReapApplication app;
	
	public DiscountLineAdapter(Context context, iReapApplication app, List<DiscountByQtyLine> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.app = app;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return this.items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The item id is just the position, so it changes whenever lines are inserted or removed
		// ahead of it.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			view = this.inflater.inflate(R.layout.disc_by_qty_by_article_panel, null);
		}
		
		DiscountByQtyLine p = items.get(position);
		TextView qty = (TextView)view.findViewById(R.id.min_qty);
		TextView discount = (TextView)view.findViewById(R.id.discount);
		
		qty.setText(context.getResources().getString(R.string.disc_by_qty_by_article_adapter_qty, app.getQuantityFormat().format(p.getMinQty())));
		
		// A nonzero percentage takes precedence and is shown through a default DecimalFormat
		// followed by a percent sign; only a zero percentage falls back to the currency code plus
		// the formatted discount amount.
		if (p.getDiscountPercentage() != 0.0) {
			DecimalFormat df = new DecimalFormat();
			df.setDecimalSeparatorAlwaysShown(false);
			discount.setText(
					context.getResources().getString(R.string.disc_by_qty_by_article_adapter_discount, df.format(p.getDiscountPercentage()) + "%"));
		}
		else {
			discount.setText(
					context.getResources().getString(R.string.disc_by_qty_by_article_adapter_discount,
					app.getCurrencyCode() + " " + app.getAmountFormat().format(p.getDiscountAmount())));
		}
		
		// Odd positions get the alternate color and even ones the base color; both branches set a
		// color, so a recycled row never keeps the shade of its previous position.
		if (position % 2 != 0) {
			view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
		}
		else {
			view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
		}
		
		return view;
	}
}
