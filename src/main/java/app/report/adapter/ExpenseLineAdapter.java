/*
 * Binds a caller-supplied list of expense line transactions to list rows, showing the document
 * number, account name, optional note and a signed, colored amount. The field holds the list that
 * was passed in, so a caller that changes it must call notifyDataSetChanged. The currency code and
 * amount format come from the application object, so every row formats amounts the same way.
 */
package app.report.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ExpenseLineTransaction;

import java.util.List;

public class ExpenseLineAdapter extends BaseAdapter {

    private final List<ExpenseLineTransaction> transactions;
    private iReapApplication app;
    private LayoutInflater inflater;
    private Context context;

    public ExpenseLineAdapter(List<ExpenseLineTransaction> transactions, iReapApplication app, Context context){
        this.inflater = LayoutInflater.from(context);
        this.transactions = transactions;
        this.app = app;
        this.context = context;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.report_expense_view_panel, null);
        }
        TextView form_code = (TextView) convertView.findViewById(R.id.form_code);
        TextView form_category = (TextView) convertView.findViewById(R.id.form_category);
        TextView form_note = (TextView) convertView.findViewById(R.id.form_note);
        TextView amount = (TextView) convertView.findViewById(R.id.form_amount);
        ExpenseLineTransaction transaction = transactions.get(i);

        // A null or empty note hides the note field. The text is still reset to "-" so a recycled
        // row never keeps the previous line's note.
        if(transaction.getNote()!=null){
            if(transaction.getNote().isEmpty()){
                form_note.setVisibility(View.GONE);
                form_note.setText("-");
            } else {
                form_note.setVisibility(View.VISIBLE);
                form_note.setText(transaction.getNote());
            }
        } else {
            form_note.setVisibility(View.GONE);
            form_note.setText("-");
        }
        form_category.setText(transaction.getAcct().getName());
        form_code.setText(transaction.getHeader().getDocNum());

        // The sign and color depend on the header type and on whether the header notes are blank
        // after trimming. For type "EX", non-blank notes give a "- " prefix with positif_value,
        // and blank notes give no sign with red_actionbar; any other type reverses that pairing.
        // Math.abs removes the debit's own sign, so the shown sign comes only from this choice;
        // for example, a debit of -50 under "EX" with blank notes shows with no minus.
        amount.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(transaction.getDebit())));
        if(transaction.getHeader().getType().equals("EX")){
            if(!transaction.getHeader().getNotes().trim().equalsIgnoreCase("")){
                amount.setText(String.format("- %s %s", app.getCurrencyCode(), app.getAmountFormat().format(Math.abs(transaction.getDebit()))));
                amount.setTextColor(context.getResources().getColor(R.color.positif_value));
            } else {
                amount.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(Math.abs(transaction.getDebit()))));
                amount.setTextColor(context.getResources().getColor(R.color.red_actionbar));
            }
        } else {
            if(!transaction.getHeader().getNotes().trim().equalsIgnoreCase("")){
                amount.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(Math.abs(transaction.getDebit()))));
                amount.setTextColor(context.getResources().getColor(R.color.red_actionbar));
            } else {
                amount.setText(String.format("- %s %s", app.getCurrencyCode(), app.getAmountFormat().format(Math.abs(transaction.getDebit()))));
                amount.setTextColor(context.getResources().getColor(R.color.positif_value));
            }
        }

        // Rows alternate colors: odd indices use alt_row and even indices use broken_white.
        if(i%2!=0)
            convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        else
            convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));

        return convertView;
    }

    @Override
    public int getCount() {
        return this.transactions.size();
    }

    @Override
    public Object getItem(int i) {
        return this.transactions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
