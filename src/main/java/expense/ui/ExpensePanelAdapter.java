/*
 * Binds a list of expense transactions to rows from the expense_panel layout. Each row shows the
 * doc number, the currency code, the formatted total, the creation time, and a check icon when the
 * record has a sync time. The caller's list is kept by reference, so size and items track it.
 * Recycled rows are refilled completely on each getView call.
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

public class ExpensePanelAdapter extends BaseAdapter {

	private iReapApplication app;
	private final List <ExpenseTransaction> transactions;
	private LayoutInflater inflater;
	private Context context;
	
	/**
	 * One yyyy-MM-dd HH:mm:ss formatter per adapter, shared by all rows.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public ExpensePanelAdapter(Context context, iReapApplication app, List <ExpenseTransaction> transactions) {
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
		// Ids equal positions, so they shift whenever the list is reordered or items are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExpenseTransaction transaction = transactions.get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.expense_panel, null);
		}
		TextView docNum = convertView.findViewById(R.id.form_salespanel_docnum);
		TextView currency = convertView.findViewById(R.id.form_salespanel_currency);
		TextView total = convertView.findViewById(R.id.form_salespanel_total);
		TextView createTime = convertView.findViewById(R.id.form_salespanel_createtime);
		ImageView imgView = convertView.findViewById(R.id.img_check);
		docNum.setText(transaction.getDocNum());
		currency.setText(app.getCurrencyCode());
		total.setText(app.getAmountFormat().format(transaction.getTotalAmount()));
		// A missing creation time sets empty text instead of leaving a recycled row's old value in
		// place.
		if (transaction.getCreateTime() != null) {
			createTime.setText(dateTimeFormat.format(transaction.getCreateTime()));
		} else {
			createTime.setText("");
		}
		// The check image appears only for records with a sync time; otherwise GONE hides it and
		// frees its space.
		if (transaction.getSyncTime() != null)
			imgView.setVisibility(View.VISIBLE);
		else
			imgView.setVisibility(View.GONE);
		
		// Striping by position parity: even rows broken_white, odd rows alt_row, so row 3 is
		// alt_row.
		if (position % 2 != 0) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
		}
		
		return convertView;
	}

}
