/*
 * Builds one summary row per transfer-out document: number, total quantity in parentheses,
 * creation time, a sync check mark, a status label, reference, destination store name and optional
 * remarks. Every field is written on each bind, so a recycled row holds nothing from the document
 * it showed before. The adapter keeps the caller's list reference, so later changes to that list
 * show after the adapter is told its data changed.
 */
package app.transfer.ui2;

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
import com.rallalin.ireappro.model.TransferOut;

import java.text.SimpleDateFormat;
import java.util.List;

public class TransferOutListAdapter extends BaseAdapter {

    private final List<TransferOut> transfers;
    private LayoutInflater inflater;
    private iReapApplication app;

    private Context context;
    /**
     * Date plus 24-hour time down to seconds, separated by a space.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    public TransferOutListAdapter(Context context, iReapApplication app, List<TransferOut> transfers){

        this.transfers = transfers;
        this.inflater = LayoutInflater.from(context);
        this.app = app;

        this.context = context ;

    }

    @Override
    public int getCount() {
        return this.transfers.size();
    }

    @Override
    public Object getItem(int i) {
        return transfers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids only hold while the list keeps its order.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;

        // A recycled row is reused; the fields below are all set again for the current document.
        if(row == null){
            row = inflater.inflate(R.layout.transfer_out_item,  null);
        }

        TransferOut transfer = transfers.get(position);

        TextView form_salespanel_docnum = row.findViewById(R.id.form_salespanel_docnum);
        TextView form_salespanel_quantity = row.findViewById(R.id.form_salespanel_quantity);
        TextView form_salespanel_createtime = row.findViewById(R.id.form_salespanel_createtime);
        ImageView img_check = row.findViewById(R.id.img_check);

        TextView text_reference = row.findViewById(R.id.text_reference);
        TextView text_store_dest = row.findViewById(R.id.text_store_dest);
        TextView text_remarks = row.findViewById(R.id.text_remarks);
        LinearLayout layout_remarks = row.findViewById(R.id.layout_remarks);

        TextView text_status = row.findViewById(R.id.text_status);

        form_salespanel_docnum.setText(transfer.getDocNum());
        // The formatted total is wrapped in parentheses, so it reads as "(" followed by the
        // formatted total and ")".
        form_salespanel_quantity.setText("(" + app.getQuantityFormat().format(transfer.getTotalQuantity()) + ")");

        // A missing creation time shows as empty text rather than a formatted date.
        if (transfer.getCreateTime() != null) {
            form_salespanel_createtime.setText(dateTimeFormat.format(transfer.getCreateTime()));
        } else {
            form_salespanel_createtime.setText("");
        }

        // The check mark appears only when the document has a sync time.
        if (transfer.getSyncTime() != null) {
            img_check.setVisibility(View.VISIBLE);
        } else {
            img_check.setVisibility(View.GONE);
        }

        // Only the exact status "NEW" gets the new label; any other status value gets the complete
        // label.
        if (transfer.getStatus().equals("NEW")) {
            text_status.setText(context.getResources().getString(R.string.text_transfer_out_item_status_new));
        } else {
            text_status.setText(context.getResources().getString(R.string.text_transfer_out_item_status_complete));
        }

        // Unlike the details fragment, remarks made only of spaces count as present here and keep
        // the section visible.
        if (transfer.getRemarks() != null && !transfer.getRemarks().isEmpty()){
            layout_remarks.setVisibility(View.VISIBLE);
            text_remarks.setText(transfer.getRemarks());
        } else {
            layout_remarks.setVisibility(View.GONE);
            // The text is still written while the section is hidden, so a reused row carries this
            // document's value.
            text_remarks.setText(transfer.getRemarks());
        }


        text_reference.setText(transfer.getReference());
        text_store_dest.setText(transfer.getDestinationStore().getName());

        // Even positions get alt_row and odd ones white, the same order as the line adapters.
        if (position % 2 == 0) {
            row.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            row.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        return row;
    }

}
