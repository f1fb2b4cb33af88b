/*
 * Shows a list of ReportEntry items as menu rows, each with the entry's name and description; an
 * entry's id and Intent are not used here. getItem returns the entry itself, so a click handler
 * can cast it back to ReportEntry.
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

import java.util.List;

public class ReportMenuAdapter extends BaseAdapter {
    private final Context context;
    private final List<ReportEntry> entries;
    private LayoutInflater inflater;
    private iReapApplication app;

    public ReportMenuAdapter(Context context, iReapApplication app, List<ReportEntry> entries) {
        this.context = context;
        this.app = app;
        inflater = LayoutInflater.from(context);
        this.entries = entries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReportEntry entry = entries.get(position);
        // A new row is inflated on every call and convertView is ignored, so each row starts from
        // the layout's defaults.
        convertView = inflater.inflate(R.layout.reportmenupanel, null);
        TextView name = (TextView) convertView.findViewById(R.id.report_name);
        TextView desc = (TextView) convertView.findViewById(R.id.report_description);
        name.setText(entry.getName());
        desc.setText(entry.getDescription());
        return convertView;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are list positions, so an entry's id changes if the entries are reordered.
        return position;
    }
}
