/*
 * Lists the lines of one expense transaction using the expense_add_line_panel layout, each row
 * showing the line's account name, debit amount and note. Count, items and rows are read from the
 * transaction's line list on every call, so changes to that list show once the list view
 * refreshes.
 */
package expense.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ExpenseLineTransaction;
import com.rallalin.ireappro.model.ExpenseTransaction;

public class ExpenseLinePanelAdapter extends BaseAdapter {

	private iReapApplication app;
	private final ExpenseTransaction expense;
	private LayoutInflater inflater;
	private Context context;
	
	public ExpenseLinePanelAdapter(Context context, iReapApplication app, ExpenseTransaction expense) {
		super();
		this.expense = expense;
		inflater = LayoutInflater.from(context);
		this.app = app;
		this.context = context;
	}

	@Override
	public int getCount() {
		return expense.getLines().size();
	}

	@Override
	public Object getItem(int position) {
		return expense.getLines().get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they are not tied to a particular line.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExpenseLineTransaction line = expense.getLines().get(position);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.expense_add_line_panel, null);
		}

		TextView category = convertView.findViewById(R.id.category);
		TextView amount = convertView.findViewById(R.id.amount);
		TextView note = convertView.findViewById(R.id.note);
		
		// A non-empty note is shown with the prefix "*) ". A null or empty note clears the text,
		// so a recycled row does not keep an older note.
		if (line.getNote() != null && !line.getNote().isEmpty()) 
			note.setText("*) " + line.getNote());
		else
			note.setText("");
		
		amount.setText(app.getAmountFormat().format(line.getDebit()));
		category.setText(line.getAcct().getName());
		
		// Odd positions use alt_row and even ones use broken_white, giving striped rows that start
		// with broken_white at position 0.
		if (position % 2 != 0) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
		}
		
		return convertView;
	}

}
