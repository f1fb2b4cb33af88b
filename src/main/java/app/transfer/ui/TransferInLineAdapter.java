/*
 * Shows the lines of one incoming transfer as list rows. The lines are read from the transfer on
 * each call, so the count and items follow its current line list. The constructor's boolean
 * decides once whether every row shows its cost line.
 */
package app.transfer.ui;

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
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;

public class TransferInLineAdapter extends BaseAdapter {
	private Context context;
	private iReapApplication app;
	private LayoutInflater inflater;
	private final TransferIn transfer;
	private boolean showCost = true;

	public TransferInLineAdapter(Context context, iReapApplication app,
			TransferIn transfer,boolean type) {
		super();
		this.transfer = transfer;

		inflater = LayoutInflater.from(context);
		this.app = app;
		this.context = context;
		this.showCost = type;
	}

	@Override
	public int getCount() {
		return transfer.getLines().size();
	}

	@Override
	public Object getItem(int position) {
		return transfer.getLines().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TransferInLine line = transfer.getLines().get(position);
		if (null == convertView) {
			convertView = inflater.inflate(R.layout.transfer_in_add_item, null);
		}

		TextView itemcodeView = (TextView) convertView
				.findViewById(R.id.itemcode);
		TextView qtyView = (TextView) convertView.findViewById(R.id.qty);
		TextView descriptionView = (TextView) convertView
				.findViewById(R.id.description);
		TextView costView = (TextView) convertView.findViewById(R.id.cost);
		LinearLayout costLayout = (LinearLayout) convertView.findViewById(R.id.layout_cost);
		// Visibility is set in both branches because a recycled row may carry the other state.
		if(showCost){
			costLayout.setVisibility(View.VISIBLE);
		}else{
			costLayout.setVisibility(View.GONE);
		}
		
		// Each line needs an article, which supplies the item code and description shown in the
		// row.
		final Article article = line.getArticle();
		itemcodeView.setText(article.getItemCode());
		qtyView.setText(app.getQuantityFormat().format(line.getQuantity()));
		// The cost text combines quantity, currency code and unit cost. For example, 3 units at
		// cost 2 read as the formatted 3, then x, the currency code and the formatted 2.
		costView.setText(app.getQuantityFormat().format(line.getQuantity()) + " x "
				+ app.getCurrencyCode() + " "
				+ app.getAmountFormat().format(line.getCost()));
		descriptionView.setText(article.getDescription());

		// Uses the same shading as the transfer list: even positions get alt_row and odd ones
		// white.
		int akl = position % 2;

		if (akl != 0) {
			convertView.setBackgroundColor(context.getResources().getColor(
					R.color.white));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(
					R.color.alt_row));
		}

		return convertView;
	}

}
