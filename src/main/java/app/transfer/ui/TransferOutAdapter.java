/*
 * Lists outgoing transfers as selectable rows, with a single radio choice held in selectedIndex,
 * where -1 means nothing is picked. Each call inflates a fresh row, so the radio state comes
 * entirely from selectedIndex and no old row state carries over.
 */
package app.transfer.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;

import java.text.SimpleDateFormat;
import java.util.List;

public class TransferOutAdapter extends BaseAdapter{

	private iReapApplication app;
	private LayoutInflater inflater;
	private List<TransferOut> transfers;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Set by the picker dialog when an item is clicked, and -1 until then.
	 */
	private int selectedIndex = -1;

	public TransferOutAdapter(Context context, iReapApplication app, List<TransferOut> transfers) {
		super();
		this.transfers = transfers;
		inflater = LayoutInflater.from(context);
		this.app = app;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(R.layout.transfer_in_add_dialog_item, null);
		
		final TransferOut transferOut = transfers.get(position);
		
		TextView item_desc = (TextView)convertView.findViewById(R.id.form_stocklist_desc);
        TextView item_qty = (TextView)convertView.findViewById(R.id.form_stocklist_qty);
        TextView item_date = (TextView)convertView.findViewById(R.id.form_stocklist_date);
        TextView item_source = (TextView)convertView.findViewById(R.id.text_source);
        RadioButton item_radio = (RadioButton)convertView.findViewById(R.id.radio_option);
        
        item_desc.setText(transferOut.getDocNum());
        item_qty.setText(app.getQuantityFormat().format(transferOut.getTotalQuantity()));
        // The doc date must be non-null here, since it is both formatted and compared.
        item_date.setText(dateFormat.format(transferOut.getDocDate()));
        item_source.setText(transferOut.getSourceStore().getName());
        // Dates before the application's issue date are drawn in black and the rest in the second
        // color. The picker dialog accepts only the black-dated transfers.
        if(transferOut.getDocDate().before(app.getIssueDate())){
        	item_date.setTextColor( Color.parseColor("#000000"));
        }else{
        	item_date.setTextColor( Color.parseColor("#cd2021"));
        }
		
		// Only the row at selectedIndex is checked. After a selection change the adapter must be
		// notified so the rows redraw.
		if (selectedIndex == position) {
			item_radio.setChecked(true);
		} else {
			item_radio.setChecked(false);
		}
		return convertView;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

}
