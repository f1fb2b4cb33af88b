/*
 * Lists order lines short on stock and lets the user either cancel or, when allowed, continue. On
 * continue, the payment type is carried through to the callback.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.LineAdapter;

import java.util.List;

public class NegativeStockDialog extends Dialog implements View.OnClickListener{
	
	
	private ContinueListener listener;
	private String paymentType;

	public NegativeStockDialog(Context context, iReapApplication app, List<LineAdapter> items,
			int type, ContinueListener listener) {
		// Defaults the payment type to "CASH".
		this(context, app, items, type, "CASH", listener);
	}
	

	public NegativeStockDialog(Context context, iReapApplication app, List<LineAdapter> items,
			      int type, String paymentType, ContinueListener listener) {
		
		super(context);
		
		this.listener = listener;
		this.paymentType = paymentType;
		
		setContentView(R.layout.negativestockinfo);

		ListView list = (ListView)findViewById(R.id.listView1);
		// The adapter gets the same list, so rows appear in the order of items.
		NegativeStockAdapter adapter = new NegativeStockAdapter(context, app, items);
		list.setAdapter(adapter);
		
		Button btnContinue = (Button)findViewById(R.id.button_negativestock_continue);
		Button btnCancel = (Button)findViewById(R.id.button_negativestock_cancel);
		
		
		btnContinue.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		// Type 0 blocks the sale: Continue is hidden and the block title is shown; any other value
		// shows the warning title and keeps Continue.
		if(type == 0) { 
			btnContinue.setVisibility(View.GONE);
			setTitle(R.string.negativestock_block_title);
		} else {
			
			setTitle(R.string.negativestock_warning_title);
		}
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_negativestock_cancel:
			dismiss();
			break;
		case R.id.button_negativestock_continue:	
			// Dismisses first, then hands the stored payment type to the listener; Cancel only
			// dismisses and never calls it.
			dismiss();
			listener.proceed(paymentType);
			break;
		default:
			break;
		}       
	}
}
