/*
 * A modal picker that lists outgoing transfers and hands the chosen one to a
 * TransferOutSelectListener. A row click only records the selection in the adapter. The
 * button_recall_close button confirms it after checking the date and that the transfer's lines are
 * complete, while the close image button dismisses the dialog without calling the listener.
 */
package app.transfer.ui;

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
import com.rallalin.ireappro.model.TransferOut;

import java.util.List;

public class TransferOutPickerDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener{

	private Context context;
	private TransferOutSelectListener listener;
	private iReapApplication app;
	private List<TransferOut> transfers;
	private ListView listView;
	private TransferOutAdapter adapter;

	public TransferOutPickerDialog(Context context, iReapApplication app,
			List<TransferOut> transfers,
			TransferOutSelectListener listener) {
		super(context);
		// This is to hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = context;
		this.listener = listener;
		this.app = app;
		this.transfers = transfers;

		// requestWindowFeature is called above, before setContentView, because Android rejects
		// window features once content is set.
		this.setContentView(R.layout.transfer_in_add_dialog);
		this.setTitle(this.context.getResources().getString(
				R.string.transfer_in_add_dialog_list));

		((TextView) findViewById(com.google.firebase.R.id.title))
				.setText(this.context.getResources().getString(
						R.string.transfer_in_add_dialog_list));
		
		TextView empty = (TextView) findViewById(R.id.empty);
		Button backButton = (Button) findViewById(R.id.button_recall_close);
		ImageButton closeButton = (ImageButton) findViewById(R.id.close);
		
		backButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.listView);
		// With no transfers, the empty text view is shown instead of the list.
		listView.setEmptyView(empty);
		
		adapter = new TransferOutAdapter(context, app, this.transfers);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_recall_close) {
			// Confirming requires a selection, a doc date before the issue date, and a loaded line
			// count equal to totalLine. Each failure shows its own toast and keeps the dialog
			// open.
			int indexSelected = adapter.getSelectedIndex();
			if(adapter.getSelectedIndex() != -1){
				if(transfers.get(indexSelected).getDocDate().before(app.getIssueDate())){
					// A transfer whose lines list is shorter or longer than its totalLine is
					// refused as broken.
					if(transfers.get(indexSelected).getTotalLine() == transfers.get(indexSelected).getLines().size()){
						listener.accept(transfers.get(indexSelected));
						this.dismiss();
					}else{
						Toast.makeText(
								context,
								context.getResources().getString(
										R.string.transfer_in_add_dialog_error_broken),
								Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.transfer_in_add_dialog_msg_date),
									Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(
						context,
						context.getResources().getString(R.string.error_stock_list_dialog_please_seleted_item),
						Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.close) {
			this.dismiss();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter != null) {
			// Refreshing makes the adapter redraw, so only the clicked row's radio button is
			// checked.
			adapter.setSelectedIndex(position);
			adapter.notifyDataSetChanged();
		}
	}
	
}
