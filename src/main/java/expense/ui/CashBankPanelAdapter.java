/*
 * Binds a list of expense transactions to rows built from the cash_bank_panel layout. Each row
 * shows the doc number, the currency code, the formatted total, the creation time, and a check
 * icon for synced records. The adapter keeps the caller's list reference, so counts and items
 * follow that list. getView recycles rows and sets every field on each call, so a reused row never
 * keeps values from an earlier position.
 */
package expense.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ExpenseTransaction;

import java.text.SimpleDateFormat;
import java.util.List;

public class CashBankPanelAdapter extends BaseAdapter {

	private iReapApplication app;
	private final List <ExpenseTransaction> transactions;
	private LayoutInflater inflater;
	private Context context;
	
	/**
	 * Creation times appear as yyyy-MM-dd HH:mm:ss; this one formatter serves every row of the
	 * adapter.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public CashBankPanelAdapter(Context context, iReapApplication app, List <ExpenseTransaction> transactions) {
		super();
		this.transactions = transactions;
		inflater = LayoutInflater.from(context);
		this.app = app;
		this.context = context;
	}

	@Override
	public int getCount() {
		return transactions.size();
	}

	@Override
	public Object getItem(int position) {
		return transactions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id points to a different transaction once the list
		// changes order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExpenseTransaction transaction = transactions.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cash_bank_panel, null);
		}
		TextView docNum = convertView.findViewById(R.id.form_salespanel_docnum);
		TextView currency = convertView.findViewById(R.id.form_salespanel_currency);
		TextView total = convertView.findViewById(R.id.form_salespanel_total);
		TextView createTime = convertView.findViewById(R.id.form_salespanel_createtime);
        ImageView imgView = convertView.findViewById(R.id.img_check);

		docNum.setText(transaction.getDocNum());
		currency.setText(app.getCurrencyCode());
		total.setText(app.getAmountFormat().format(transaction.getTotalAmount()));
		// Both branches set the text, so a recycled row never shows the previous row's time when
		// this transaction has none.
		if (transaction.getCreateTime() != null) {
			createTime.setText(dateTimeFormat.format(transaction.getCreateTime()));
		} else {
			createTime.setText("");
		}
		
		// A non-null sync time shows the check image; GONE rather than INVISIBLE also removes the
		// space it takes.
		if (transaction.getSyncTime() != null) {
            imgView.setVisibility(View.VISIBLE);
        } else {
            imgView.setVisibility(View.GONE);
        }

		// Rows alternate colors: position 0 gets broken_white, 1 gets alt_row, 2 gets broken_white
		// again, and so on.
		if (position % 2 != 0) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
		}
		
		return convertView;
	}

}
