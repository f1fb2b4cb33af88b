/*
 * Shows a dialog listing transfer requests and hands the one the user picks to a
 * TransferRequestListener. Tapping a row stores its position in the adapter and refreshes the list
 * so that row's radio is checked. The recall button then checks the chosen request and, if it
 * passes, calls onRequestSelected and dismisses. The close button dismisses without calling the
 * listener. The requests come from the caller and the received date from the application object.
 */
package app.transfer.ui2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferRequest;

import java.util.List;

public class TransferRequestDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;

    private iReapApplication app;

    private ListView listView;

    private List<TransferRequest> requests;

    private TransferRequestListener listener;

    private TransferRequestAdapter adapter;

    public TransferRequestDialog(Context context, iReapApplication app, List<TransferRequest> requests, TransferRequestListener listener) {

        super(context);

        // Android only accepts window features before content is set, so this has to come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.context = context;
        this.listener = listener;
        this.app = app;

        this.requests = requests;

        setContentView(R.layout.transfer_out_add_dialog);
        setTitle(context.getResources().getString(R.string.transfer_request_list_text));

        TextView tv = this.findViewById(com.google.firebase.R.id.title);
        tv.setText(context.getResources().getString(R.string.transfer_request_list_text));


        TextView emptyView = this.findViewById(R.id.empty);

        Button recallButton = findViewById(R.id.button_recall_close);
        recallButton.setOnClickListener(this);

        ImageButton closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);

        // The adapter holds the dialog's request list, so positions from the adapter index the
        // same list as this.requests.
        this.adapter = new TransferRequestAdapter(context, app, this.requests);

        listView = findViewById(R.id.listView);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // With no requests there is nothing to recall, so the recall button is hidden and only
        // close remains.
        if (this.requests.size() == 0){
            recallButton.setVisibility(View.GONE);
        }
    }

        @Override
    public void onClick(View v) {

        if (v.getId() == R.id.button_recall_close){
            int pos = this.adapter.getSelectedPosition();
            if (this.adapter.getSelectedPosition() != -1){
                if (this.requests.get(pos).getDocDate().before(this.app.getReceivedDate())){
                    if (this.requests.get(pos).getTotalLine() == this.requests.get(pos).getLines().size()){
                        listener.onRequestSelected(this.requests.get(pos));
                        this.dismiss();
                    } else {
                        Toast.makeText(this.context,
                                this.context.getResources().getString(R.string.transfer_out_add_dialog_error_broken),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this.context,
                            this.context.getResources().getString(R.string.transfer_out_add_dialog_msg_date),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this.context, this.context.getResources().getString(R.string.error_stock_list_dialog_please_seleted_item), Toast.LENGTH_SHORT).show();
            }
        }
        // A separate test rather than an else, so each button id is handled on its own.
        if (v.getId() == R.id.close){
            this.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (this.adapter != null) {
            this.adapter.setSelectedPosition(position);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStart() {

        super.onStart();
        // Redraws on each show so the radio states match the stored selection.
        this.adapter.notifyDataSetChanged();
    }
}
