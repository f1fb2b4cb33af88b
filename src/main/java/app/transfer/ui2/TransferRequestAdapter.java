/*
 * Renders transfer requests for the selection dialog, each row with document number, total
 * quantity, document date, destination store and a radio button. The adapter holds one selected
 * position, set by the dialog, and checks only that row's radio. Each document date is compared
 * with the application's received date, and requests dated on or after it get a second text color,
 * in line with the dialog's rule that only earlier requests can be taken.
 */
package app.transfer.ui2;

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
import com.rallalin.ireappro.model.TransferRequest;

import java.text.SimpleDateFormat;
import java.util.List;

public class TransferRequestAdapter extends BaseAdapter {

    private List<TransferRequest> requests;
    private LayoutInflater inflater;
    private iReapApplication app;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * -1 means nothing is selected; the dialog tests for this value before accepting a choice.
     */
    private int selectedPosition = -1;

    public TransferRequestAdapter (Context context, iReapApplication app, List<TransferRequest> requests) {

        this.requests = requests;
        this.inflater = LayoutInflater.from(context);
        this.app = app;

    }

    @Override
    public int getCount() {
        return this.requests.size();
    }

    @Override
    public Object getItem(int position) {
        return this.requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so each row is built
        // from scratch.
        View row = inflater.inflate(R.layout.transfer_out_add_dialog_item, null);
        TransferRequest req = this.requests.get(position);

        TextView tvDoc = row.findViewById(R.id.form_stocklist_desc);
        TextView tvQty = row.findViewById(R.id.form_stocklist_qty);
        TextView tvDate = row.findViewById(R.id.form_stocklist_date);
        TextView tvDest = row.findViewById(R.id.text_dest);

        RadioButton radio = row.findViewById(R.id.radio_option);

        tvDoc.setText(req.getDocNum());
        tvQty.setText(app.getQuantityFormat().format(req.getTotalQuantity()));
        tvDate.setText(dateFormat.format(req.getDocDate()));
        tvDest.setText(req.getDestinationStore().getName());

        // before is strict: a request dated exactly at the received date is not before it and gets
        // the second color.
        if (req.getDocDate().before(this.app.getReceivedDate())){
            tvDate.setTextColor(Color.parseColor("#000000"));
        } else {
            tvDate.setTextColor(Color.parseColor("#cd2021"));
        }

        // The radio state is taken from selectedPosition on every bind, so after the selection
        // changes, notifying the adapter updates every visible radio.
        if (this.selectedPosition == position){
            radio.setChecked(true);
        } else {
            radio.setChecked(false);
        }

        return row;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
