/*
 * Lists ExpenseLineTransaction rows for an expense report, each with a document number, an account
 * name, an optional note, a signed amount and an optional reference line. The sign and colour of
 * the amount come from the header's type combined with whether the header's notes are blank, never
 * from the sign of the debit, which is always shown as an absolute value. When the header's notes
 * are not blank they appear in the reference line after the localized cancel-for text. getView
 * reuses recycled rows and alternates the background by position.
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

public class ExpenseLineTransactionAdapter extends BaseAdapter {
    private final List<ExpenseLineTransaction> items;

    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;

    public ExpenseLineTransactionAdapter(List<ExpenseLineTransaction> items, iReapApplication app, Context context) {
        super();

        inflater = (LayoutInflater.from(context));
        this.items = items;
        this.app = app;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        // Reuses the offered view when there is one; every field below is rewritten, so no earlier
        // row's content remains.
        if (convertView == null)
            view = inflater.inflate(R.layout.report_expense_view_panel, null);
        else
            view = convertView;

        TextView docNum = (TextView) view.findViewById(R.id.form_code);
        TextView categoryItem = (TextView) view.findViewById(R.id.form_category);
        TextView itemNote = (TextView) view.findViewById(R.id.form_note);
        TextView amount = (TextView) view.findViewById(R.id.form_amount);
        TextView reference = (TextView) view.findViewById(R.id.form_reference);

        ExpenseLineTransaction item = items.get(position);

        // A null or empty note hides the note view; "-" is still set so the hidden view never
        // keeps a recycled row's note.
        if (item.getNote() != null && !item.getNote().isEmpty()) {
            itemNote.setVisibility(TextView.VISIBLE);
            itemNote.setText(item.getNote());
        } else {
            itemNote.setVisibility(TextView.GONE);
            itemNote.setText("-");
        }

        // getAcct and getHeader are dereferenced without checks, so every line needs both set.
        categoryItem.setText(item.getAcct().getName());

        docNum.setText(item.getHeader().getDocNum());

        // Four cases: type "EX" with blank notes shows "- " plus code and amount in red with no
        // reference; "EX" with notes shows a positive green amount plus a reference; any other
        // type reverses both. Blank means empty after trim, and getNotes must not be null.
        // Example: debit -50, type "EX", blank notes gives "- " + code + " 50" in red.
        if (item.getHeader().getType().equals("EX")) {
            if (item.getHeader().getNotes().trim().equalsIgnoreCase("")) {
                amount.setText(String.format("- %s %s", app.getCurrencyCode(), app.getAmountFormat().format(Math.abs(item.getDebit()))));
                amount.setTextColor(context.getResources().getColor(R.color.red_actionbar));
                // Cleared so a recycled row does not keep an earlier row's reference text.
                reference.setText("");
            } else {
                amount.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(Math.abs(item.getDebit()))));
                amount.setTextColor(context.getResources().getColor(R.color.positif_value));
                // Produces "(" + cancel-for text + " " + trimmed notes + ")".
                reference.setText(String.format("(%s %s)", context.getString(R.string.message_cancel_for), item.getHeader().getNotes().trim()));
            }
        } else {
            if (item.getHeader().getNotes().trim().equalsIgnoreCase("")) {
                amount.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(Math.abs(item.getDebit()))));
                amount.setTextColor(context.getResources().getColor(R.color.positif_value));
                reference.setText("");
            } else {
                amount.setText(String.format("- %s %s", app.getCurrencyCode(), app.getAmountFormat().format(Math.abs(item.getDebit()))));
                amount.setTextColor(context.getResources().getColor(R.color.red_actionbar));
                reference.setText(String.format("(%s %s)", context.getString(R.string.message_cancel_for), item.getHeader().getNotes().trim()));
            }
        }

        // Odd positions get alt_row and even ones broken_white; both are set because the amount
        // and background colours persist on recycled views.
        if (position % 2 != 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        return view;
    }
}
