/*
 * Binds a list of order lines to rows showing the item code, description, stock on hand and
 * quantity required, for display in a list view. Rows are recycled when the list passes a used
 * view back in.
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
import com.rallalin.ireappro.model.LineAdapter;

import java.util.List;

public class NegativeStockAdapter extends BaseAdapter {

	private Context context;
	private List<LineAdapter> items;
	private LayoutInflater inflater;
	private iReapApplication app;
	
	public NegativeStockAdapter(Context context, iReapApplication app, List<LineAdapter> items) {
		this.context = context;
		this.app = app;
		this.items = items;
		this.inflater = LayoutInflater.from(context); 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LineAdapter item = items.get(position);

		if(convertView == null) {
			// Inflated without a parent; recycled views skip inflation and are just rebound.
			convertView = inflater.inflate(R.layout.negativestockiteminfo, null);
		}
		TextView itemCode = (TextView)convertView.findViewById(R.id.negativestock_itemcode);
		TextView itemDesc = (TextView)convertView.findViewById(R.id.negativestock_itemdesc);
		TextView available = (TextView)convertView.findViewById(R.id.negativestock_available);
		TextView required = (TextView)convertView.findViewById(R.id.negativestock_required);

		itemCode.setText(item.getArticle().getItemCode());
		itemDesc.setText(item.getArticle().getDescription());

		// When the required quantity and the article's stock differ by less than one, the stock is
		// shown unformatted. E.g. required 3 and stock 2.4 differ by 0.6 and show the raw value,
		// while stock -4 differs by 7 and goes through the app's quantity format.
		if(Math.abs(item.getQuantity()-item.getArticle().getQuantity()) < 1) {
			available.setText(String.valueOf(item.getArticle().getQuantity()));
		} else {
			available.setText(app.getQuantityFormat().format(item.getArticle().getQuantity()));
		}

		required.setText(app.getQuantityFormat().format(item.getQuantity()));

		return convertView;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row ID, so IDs are not stable across list changes.
		return position;
	}

}
