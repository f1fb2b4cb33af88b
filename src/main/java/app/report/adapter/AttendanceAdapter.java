/*
 * Lists salesman visits, one row per visit, showing the partner name, check-in timestamp, elapsed
 * time or an in-progress label, the note and a sync marker. The visits live in an internal list
 * that changes only through addVisits and clearVisits, and each of those calls
 * notifyDataSetChanged so the list view redraws. formatDuration turns a check-in/check-out pair
 * into text built from string resources.
 */
package app.report.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesmanVisit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttendanceAdapter extends BaseAdapter {

    /**
     * Check-in times are shown as year-month-day with 24-hour time to the second.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final List<SalesmanVisit> visits = new ArrayList<SalesmanVisit>();
    private final LayoutInflater inflater;
    private final Context context;
    private final iReapApplication app;

    /**
     * Splits the millisecond difference into days, hours, minutes and seconds, each wrapped by the
     * next larger unit, and appends only the non-zero parts with their resource labels. For
     * 3,723,000 ms it yields "1 <hour>, 2 <minute>, 3 <second> ". Days wrap at 365. A zero or
     * negative difference makes every part non-positive, so the result is an empty string.
     */
    private String formatDuration(Date start, Date end) {
        long diff = end.getTime() - start.getTime();

        long ds = diff / 1000 % 60;
        long dm = diff / (60 * 1000 ) % 60L;
        long dh = diff / (60 * 60 * 1000) % 24;
        long dy = diff / (365L * 24 * 60 * 60 * 1000);
        long dd = diff / (24 * 60 * 60 * 1000) % 365;

        StringBuilder sb = new StringBuilder();
        if(dd > 0)
            sb.append(String.format("%s %s, ",dd, this.context.getResources().getString(R.string.report_attendance_view_panel_day)));

        if(dh > 0)
            sb.append(String.format("%s %s, ",dh, this.context.getResources().getString(R.string.report_attendance_view_panel_hour)));

        if(dm > 0)
            sb.append(String.format("%s %s, ",dm, this.context.getResources().getString(R.string.report_attendance_view_panel_minute)));

        if(ds > 0)
            sb.append(String.format("%s %s ",ds, this.context.getResources().getString(R.string.report_attendance_view_panel_second)));

        return sb.toString();
    }

    public AttendanceAdapter(Context context, iReapApplication app) {
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
    }

    /**
     * Appends after any existing rows and keeps duplicates, so call clearVisits first to replace
     * the list.
     */
    public void addVisits(List<SalesmanVisit> items){
        visits.addAll(items);
        this.notifyDataSetChanged();
    }

    public void clearVisits(){
        visits.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final SalesmanVisit visit = visits.get(i);
        if (view == null) {
            view = inflater.inflate(R.layout.report_attendance_view_adapter, null);
        }
        TextView inv_name = (TextView) view.findViewById(R.id.partner);
        TextView cin = (TextView) view.findViewById(R.id.check_in);


        TextView pre = (TextView) view.findViewById(R.id.duration);
        TextView visitNote = (TextView) view.findViewById(R.id.note);
        ImageView img_check = (ImageView) view.findViewById(R.id.img_check);

        inv_name.setText(visit.getPartner().getName());
        cin.setText(this.timestampFormat.format(visit.getCheckIn()));
        // A visit without a check-out is still open, so a progress label replaces the duration.
        if(visit.getCheckOut()!=null)
            pre.setText(formatDuration(visit.getCheckIn(), visit.getCheckOut()));
        else
            pre.setText(context.getResources().getString(R.string.visit_list_progress));
        visitNote.setText(visit.getNote());

        LinearLayout lay = (LinearLayout) view.findViewById(R.id.card_layout);

        // The check image shows only for visits with a sync time. Both branches set visibility
        // because a recycled row may still carry the previous visit's state.
        if(visit.getSyncTime()!=null) {
            img_check.setVisibility(View.VISIBLE);
        } else {
            img_check.setVisibility(View.GONE);
        }

        // Odd rows use alt_row and even rows use broken_white, so the stripes start with
        // broken_white at row 0.
        if(i%2!=0)
            view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        else
           view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));

        return view;
    }

    @Override
    public int getCount() {
        return visits.size();
    }

    @Override
    public Object getItem(int i) {
        return visits.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
