/*
 * Adapts a list of incoming transfers to list rows, one row per transfer, in list order. getView
 * reuses a recycled row when one is passed in and rebinds every field. That is why each branch
 * sets visibility or text both ways, clearing state left by the transfer shown there before.
 */
package app.transfer.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;

import java.text.SimpleDateFormat;
import java.util.List;

public class TransferInAdapter extends BaseAdapter {
	private Context context;
	private iReapApplication app;
	private LayoutInflater inflater;
	private final List<TransferIn> transfers;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public TransferInAdapter(Context context, iReapApplication app, List<TransferIn> transfers) {
		super();
		this.transfers = transfers;

		inflater = LayoutInflater.from(context);
		this.app = app;
		this.context = context;
	}

	@Override
	public int getCount() {
		return transfers.size();
	}

	@Override
	public Object getItem(int position) {
		return transfers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id refers to a different transfer once the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (null == convertView) {
			convertView = inflater.inflate(R.layout.transfer_in_item, null);
		}

		final TransferIn transfer = transfers.get(position);

		TextView quantityView = (TextView) convertView
				.findViewById(R.id.form_salespanel_docnum);
		TextView docTotalView = (TextView) convertView
				.findViewById(R.id.form_salespanel_quantity);
		TextView docDateView = (TextView) convertView
				.findViewById(R.id.form_salespanel_createtime);

		ImageView syncImage = (ImageView) convertView
				.findViewById(R.id.img_check);

		TextView storeName = (TextView) convertView
				.findViewById(R.id.text_store_source);
		TextView referenceItem = (TextView) convertView
				.findViewById(R.id.text_reference);
		TextView remarksItem = (TextView) convertView
				.findViewById(R.id.text_remarks);
		LinearLayout remarksRow = (LinearLayout) convertView
				.findViewById(R.id.layout_remarks);

		// The docnum view shows the document number, and the quantity view shows the formatted
		// total quantity wrapped in parentheses.
		quantityView.setText(transfer.getDocNum());

		docTotalView.setText("("
				+ app.getQuantityFormat().format(transfer.getTotalQuantity())
				+ ")");

		// A missing create time clears the text rather than leaving the recycled row's old date.
		if (transfer.getCreateTime() != null) {
			docDateView.setText(dateFormat.format(transfer.getCreateTime()));
		} else {
			docDateView.setText("");
		}

		// The check image shows only once the transfer has a sync time.
		if (transfer.getSyncTime() != null) {
			syncImage.setVisibility(View.VISIBLE);
		} else {
			syncImage.setVisibility(View.GONE);
		}

		// Null or empty remarks hide the whole remarks row.
		if (transfer.getRemarks() == null || transfer.getRemarks().isEmpty()) {
			remarksRow.setVisibility(View.GONE);
			remarksItem.setText(transfer.getRemarks());
		} else {
			remarksRow.setVisibility(View.VISIBLE);
			remarksItem.setText(transfer.getRemarks());
		}

		referenceItem.setText(transfer.getReference());
		// Each transfer needs a source store here, otherwise this line throws.
		storeName.setText(transfer.getSourceStore().getName());

		// Rows alternate shading: positions 0, 2 and 4 get alt_row, while 1, 3 and 5 get plain
		// white.
		if ((position % 2) == 0) {
			convertView
					.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
		} else {
			convertView
					.setBackgroundColor(context.getResources().getColor(R.color.white));
		}

		return convertView;
	}

}
