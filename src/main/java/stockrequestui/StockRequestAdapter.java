/*
 * Binds a list of stock requests to stockrequestpanel rows with the document number, the total
 * quantity in the application's quantity format and the creation time of day, plus alternating row
 * backgrounds. Row views are reused, so every field and the background are set again on each bind.
 * A missing creation time is written as empty text so a reused row does not keep the old time.
 */
package stockrequestui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Lists stock requests of one day: number, total quantity and creation time.
 */
public class StockRequestAdapter extends BaseAdapter {
    private final List<StockRequest> requests;
    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;
    /**
     * Hours, minutes and seconds on a 24-hour clock, with no date.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public StockRequestAdapter(Context context, iReapApplication app, List<StockRequest> requests) {
        this.requests = requests;
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
    }

    @Override
    public int getCount() {
        return requests.size();
    }

    @Override
    public Object getItem(int position) {
        return requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The request's own id, not its position, so the id stays with the request when the list
        // order changes.
        return requests.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StockRequest request = requests.get(position);
        if (convertView == null) {
            // Inflated with no parent, so the row's root layout parameters from the XML are not
            // applied.
            convertView = inflater.inflate(R.layout.stockrequestpanel, null);
        }
        ((TextView) convertView.findViewById(R.id.form_srpanel_docnum)).setText(request.getDocNum());
        ((TextView) convertView.findViewById(R.id.form_srpanel_quantity)).setText(app.getQuantityFormat().format(request.getTotalQuantity()));
        ((TextView) convertView.findViewById(R.id.form_srpanel_createtime)).setText(request.getCreateTime() == null ? "" : timeFormat.format(request.getCreateTime()));
        // Odd positions get alt_row and even ones broken_white: position 0 is broken_white and
        // position 1 is alt_row. Setting it every time replaces the colour a reused row had.
        convertView.setBackgroundColor(context.getResources().getColor(position % 2 != 0 ? R.color.alt_row : R.color.broken_white));
        return convertView;
    }
}
