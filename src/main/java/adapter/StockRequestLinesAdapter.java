/*
 * Binds each line of one stock request to a row view, reading the request's line list on every
 * call so the count, items and rows follow its current contents. getView reuses a recycled view
 * when one is passed, and then sets all three texts and the background each time, since a reused
 * row still holds the previous line's values.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

/**
 * Lists the lines of one stock request: item code, description and requested quantity.
 */
public class StockRequestLinesAdapter extends BaseAdapter {
    private final StockRequest request;
    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;

    public StockRequestLinesAdapter(Context context, iReapApplication app, StockRequest request) {
        this.request = request;
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
    }

    @Override
    public int getCount() {
        return request.getLines().size();
    }

    @Override
    public Object getItem(int position) {
        return request.getLines().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not a key of the line, so a line's id changes when lines before
        // it are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StockRequest.Line line = request.getLines().get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.srlinepanel, null);
        }
        ((TextView) convertView.findViewById(R.id.form_srline_itemcode)).setText(line.getArticle().getItemCode());
        ((TextView) convertView.findViewById(R.id.form_srline_description)).setText(line.getArticle().getDescription());
        ((TextView) convertView.findViewById(R.id.form_srline_qty)).setText(app.getQuantityFormat().format(line.getQuantity()));
        // Odd positions get alt_row and even ones broken_white, so positions 0, 1, 2 take
        // broken_white, alt_row, broken_white.
        convertView.setBackgroundColor(context.getResources().getColor(position % 2 != 0 ? R.color.alt_row : R.color.broken_white));
        return convertView;
    }
}
