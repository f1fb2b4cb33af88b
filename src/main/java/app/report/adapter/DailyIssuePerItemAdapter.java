/*
 * Binds a list of DailyIssueSummary records to list rows, one row per record, showing its date,
 * info text and quantity. The list view asks getCount for the number of rows and calls getView for
 * each visible position, reusing a row view when it passes one in. Dates and quantities go through
 * the application's shared formatters, so these rows follow whatever date and quantity formats the
 * app holds.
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
import com.rallalin.ireappro.model.DailyIssueSummary;

import java.util.List;

public class DailyIssuePerItemAdapter extends BaseAdapter {
    /**
     * Held by reference as passed in; getCount and getView read it on every call, so positions
     * always index into its current contents.
     */
    private final List<DailyIssueSummary> items;

    private final LayoutInflater inflater;
    private final iReapApplication app;
    private final Context context;

    public DailyIssuePerItemAdapter(Context context, iReapApplication app, List<DailyIssueSummary> items) {
        this.items = items;

        inflater = (LayoutInflater.from(context));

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
        // The position doubles as the row id, so an id names a slot, not a record, and changes
        // meaning if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A new row is inflated only when no recycled view is offered; a recycled row keeps its
        // old texts and colour until the lines below overwrite them.
        if (view == null) {
            view = inflater.inflate(R.layout.report_daily_issue_view_per_item_card, null);
        }

        final DailyIssueSummary issue = items.get(position);

        TextView date = (TextView) view.findViewById(R.id.docdate);
        TextView notes = (TextView) view.findViewById(R.id.docnum);
        TextView quantity = (TextView) view.findViewById(R.id.quantity);

        date.setText(app.getDateFormat().format(issue.getDate()));
        notes.setText(issue.getInfo());
        quantity.setText(app.getQuantityFormat().format(issue.getQuantity()));

        // Both branches set a colour so a recycled row never keeps the shade of its earlier
        // position: positions 1, 3, 5 get alt_row and 0, 2, 4 get broken_white.
        if (position % 2 != 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        return view;
    }
}
