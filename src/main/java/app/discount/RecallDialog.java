package app.discount;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Hold;

import java.util.List;

/**
 * Dialog that lists held sales and hands the tapped one's document number to
 * HoldRecallListener.onRecall. The list is shown through HoldListAdapter over the same holds list
 * that onItemClick indexes. A close button dismisses the dialog without a callback.
 */
public class RecallDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Context context;
	private HoldRecallListener listener;
	private iReapApplication app;
	/**
	 * Same list given to the adapter; click positions index it directly, so it must not change
	 * while the dialog is open.
	 */
	private List<Hold> holds;
	private ListView listView;
	
	public RecallDialog(Context context, iReapApplication app, List<Hold> holds, HoldRecallListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		this.app = app;
		this.holds = holds;
		this.setContentView(R.layout.recalldialog);
		this.setTitle(R.string.button_text_recall);
		
		TextView emptyTtextView = (TextView) findViewById(R.id.empty);
		Button closeButton = (Button) findViewById(R.id.button_recall_close);
		closeButton.setOnClickListener(this);
		listView = (ListView) this.findViewById(R.id.listView);
		listView.setEmptyView(emptyTtextView);
		listView.setAdapter(new HoldListAdapter(context, app, holds));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_recall_close:
			this.dismiss();
			break;
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The listener gets only the document number, and the dialog closes after the callback
		// returns.
		listener.onRecall(holds.get(position).getDocNum());
		this.dismiss();
	}

}
