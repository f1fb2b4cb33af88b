/*
 * Feeds a list of transfer requests to a ListView as one panel per request. Each panel shows the
 * document number, the total quantity in parentheses, the creation date, the destination store
 * name and the remarks. A view is inflated only when the ListView passes none in. Every field and
 * the background are set again on each call, so a recycled view keeps no stale text. The list is
 * held by reference, so getCount and getItem follow its current contents.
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
import com.rallalin.ireappro.model.TransferRequest;

import java.text.SimpleDateFormat;
import java.util.List;

public class TransferRequestAdapter extends BaseAdapter {
	
	private final List<TransferRequest> requests;
	private LayoutInflater inflater;
	private iReapApplication app = null;
	private Context context = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public TransferRequestAdapter(Context context, iReapApplication app, List<TransferRequest> requests) {
		this.requests = requests;
		inflater = LayoutInflater.from(context);			
		this.app = app;
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		if (view == null)
			view = inflater.inflate(R.layout.transfer_request_panel, null);
		
		final TransferRequest request = requests.get(position);
		TextView docNumText = (TextView) view.findViewById(R.id.form_salespanel_docnum);
		TextView totalText = (TextView) view.findViewById(R.id.form_salespanel_quantity);
		TextView dateText = (TextView) view.findViewById(R.id.form_salespanel_createtime);
		TextView storeText = (TextView) view.findViewById(R.id.text_store_dest);
		TextView remarksText = (TextView) view.findViewById(R.id.text_remarks);
		docNumText.setText(request.getDocNum());

		totalText.setText("(" + app.getQuantityFormat().format(request.getTotalQuantity()) + ")");
		
		// A missing create time sets the date to an empty string rather than leaving a recycled
		// row's old date.
		if (request.getCreateTime() != null) {
			dateText.setText(dateFormat.format(request.getCreateTime()));
		} else {
			dateText.setText("");
		}
		
		// Null or empty remarks show "-". Remarks made only of spaces count as non-empty here and
		// are shown as they are.
		if (request.getRemarks() != null && !request.getRemarks().isEmpty())
			remarksText.setText(request.getRemarks());
		else
			remarksText.setText("-");
		
		storeText.setText(request.getDestinationStore().getName());
		
		// Even positions get alt_row and odd ones get white, so positions 0, 1 and 2 come out
		// shaded, plain, shaded.
		if (position % 2 == 0)
			view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
		else
			view.setBackgroundColor(context.getResources().getColor(R.color.white));		
		return view;
	}

	@Override
	public int getCount() {
		return requests.size();
	}

	@Override
	public Object getItem(int position) {
		return requests.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not stay with a request if the list is
		// reordered.
		return position;
	}
}
