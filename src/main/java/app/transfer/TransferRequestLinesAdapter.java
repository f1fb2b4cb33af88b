/*
 * Feeds the lines of one transfer request to a ListView as one panel per line, showing the item
 * code, the formatted quantity and the description. It keeps the request itself and calls
 * getLines() on every call. So getCount, getItem and getView follow whatever that list holds at
 * the time.
 */
package app.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.TransferRequest;
import com.rallalin.ireappro.model.TransferRequestLine;

public class TransferRequestLinesAdapter extends BaseAdapter {
	
	private final TransferRequest request;
	private LayoutInflater inflater;
	private iReapApplication app = null;
	private Context context = null;
	
	public TransferRequestLinesAdapter(Context context, iReapApplication app, TransferRequest request) {
		this.request = request;
		inflater = LayoutInflater.from(context);			
		this.app = app;
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		final TransferRequestLine line = request.getLines().get(position);

		// A panel is inflated only when none is passed in; otherwise the recycled panel is filled
		// again.
		if (view == null)
			view = inflater.inflate(R.layout.transfer_request_details_panel, null);
		TextView itemCodeText = (TextView) view.findViewById(R.id.form_grline_itemcode);
		TextView quantityText = (TextView) view.findViewById(R.id.form_grline_qty);
		TextView descriptionText = (TextView) view.findViewById(R.id.form_grline_description);

		// Each line must have an article, because the item code and the description are read from
		// it.
		Article article = line.getArticle();
		itemCodeText.setText(article.getItemCode());
		quantityText.setText(app.getQuantityFormat().format(line.getQuantity()));
		descriptionText.setText(article.getDescription());
		
		// akl is the row parity: 0 for even positions, which get alt_row, and 1 for odd ones,
		// which get white. For example, position 3 gives 1 and a white row.
		int akl = position % 2;
		new StringBuilder().append("akl: ").append(akl);
		new StringBuilder().append("pos: ").append(position);

		if (akl == 0)
			view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
		else
			view.setBackgroundColor(context.getResources().getColor(R.color.white));		
		return view;
	}

	@Override
	public int getCount() {
		return request.getLines().size();
	}

	@Override
	public Object getItem(int position) {
		return request.getLines().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
