/*
 * Feeds a ListView with salesman visits, one row per SalesmanVisit. Each row shows the document
 * number, partner name, check-in time, duration, note and a check mark. The adapter owns its list:
 * addVisits appends to it and clearVisits empties it, and each calls notifyDataSetChanged so the
 * ListView redraws. A tap on a row's card sends that visit's id to OnVisitClickListener.
 */
package com.rallalin.ireappro.salesman.visit;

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

public class VisitAdapter extends BaseAdapter{

    private iReapApplication app;
    private List<SalesmanVisit> visits = new ArrayList<SalesmanVisit>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Check-in times are shown in this fixed pattern with seconds, not in the app's own date
     * format.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private OnVisitClickListener listener;

    public VisitAdapter(Context context, iReapApplication app, OnVisitClickListener listener){
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Splits the gap between check-in and check-out into days, hours, minutes and seconds using
     * integer division and remainders, then joins the parts above zero with localized unit words.
     * For example, 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second. A gap under one
     * second, or a check-out before check-in, gives an empty string.
     */
    private String formatDuration(Date checkIn, Date checkOut){
        long duration  = checkOut.getTime() - checkIn.getTime();

        long diffSeconds = duration / 1000 % 60;
        long diffMinutes = duration / (60 * 1000) % 60;
        long diffHours = duration / (60 * 60 * 1000) % 24;
        long diffYears = duration / (365L * 24 * 60 * 60 * 1000);
        long diffDays = duration / (24 * 60 * 60 * 1000) % 365;

        StringBuilder sb = new StringBuilder();
        // Each part is added only when it is above zero, so a gap of exactly two hours shows just
        // the hour part.
        if (diffDays > 0) {
            sb.append(String.format("%s %s, " , diffDays, context.getResources().getString(R.string.report_attendance_view_panel_day)));
        }
        if (diffHours > 0) {
            sb.append(String.format("%s %s, " , diffHours, context.getResources().getString(R.string.report_attendance_view_panel_hour)));
        }
        if (diffMinutes > 0) {
            sb.append(String.format("%s %s, " , diffMinutes, context.getResources().getString(R.string.report_attendance_view_panel_minute)));
        }
        if (diffSeconds > 0) {
            sb.append(String.format("%s %s " ,diffSeconds, context.getResources().getString(R.string.report_attendance_view_panel_second)));
        }
        return sb.toString();
    }

    /**
     * Appends rather than replaces, so callers clear first when reloading.
     */
    public void addVisits(List<SalesmanVisit> visits) {
        this.visits.addAll(visits);
        notifyDataSetChanged();
    }

    public void clearVisits() {
        this.visits.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SalesmanVisit visit = visits.get(position);
        // A recycled row is reused as is, so every view below is set on each call; otherwise a row
        // could show a previous visit's values.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.visit_list_adapter, null);
        }
        TextView docNumText = (TextView)convertView.findViewById(R.id.docnum);
        TextView partnerText = (TextView)convertView.findViewById(R.id.partner);
        TextView checkInText = (TextView)convertView.findViewById(R.id.check_in);
        TextView durationText = (TextView)convertView.findViewById(R.id.duration);
        TextView noteText = (TextView)convertView.findViewById(R.id.note);
        ImageView imgCheck = (ImageView) convertView.findViewById(R.id.img_check);
        docNumText.setText(visit.getDocNum());
        // Each visit must have a partner, because getPartner() is dereferenced directly.
        partnerText.setText(visit.getPartner().getName());
        checkInText.setText(dateFormat.format(visit.getCheckIn()));
        // A visit without a check-out is still in progress and shows the visit_list_progress text
        // instead of a duration.
        if(visit.getCheckOut() != null)
            durationText.setText(formatDuration(visit.getCheckIn(), visit.getCheckOut()));
        else
            durationText.setText(context.getResources().getString(R.string.visit_list_progress));
        noteText.setText(visit.getNote());

        LinearLayout cardLayout = (LinearLayout) convertView.findViewById(R.id.card_layout);
        cardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVisitClick(visit.getId());
            }
        });

        // A non-null sync time shows the check icon; otherwise the icon is hidden.
        if (visit.getSyncTime() != null) {
            imgCheck.setVisibility(View.VISIBLE);
        } else {
            imgCheck.setVisibility(View.GONE);
        }
        // Odd positions use alt_row and even ones broken_white, giving alternating row colors.
        if (position%2 != 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        return convertView;
    }

    interface OnVisitClickListener{
        void onVisitClick(long visitId);
    }

    @Override
    public int getCount() {
        return visits.size();
    }

    @Override
    public Object getItem(int position) {
        return visits.get(position);
    }

    /**
     * The id is the row position, not the visit id; the click listener sends visit.getId()
     * instead.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
