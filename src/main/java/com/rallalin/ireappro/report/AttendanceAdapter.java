/*
 * Binds attendance records to list rows, one row per record, showing the user, check-in and
 * check-out times, the time between them and sync markers. Records are appended through
 * addAttendances or removed through clear, and each call notifies the list to redraw. Each row's
 * buttons pass the record they were bound with to the ActionListener given at construction, so the
 * caller decides what photo and map clicks do.
 */
package com.rallalin.ireappro.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Attendance;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttendanceAdapter extends BaseAdapter {

    private List<Attendance> attendances = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * One formatter shared by every row, used to render check-in and check-out times down to the
     * second.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private iReapApplication app;
    private ActionListener listener;
    private Context context;

    public interface ActionListener {
        void onInPhotoClick(Attendance attendance);

        void onInMapsClick(Attendance attendance);

        void onOutPhotoClick(Attendance attendance);

        void onOutMapsClick(Attendance attendance);
    }

    public AttendanceAdapter(Context context, iReapApplication app, ActionListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Splits the span between the two dates into whole years, days, hours, minutes and seconds by
     * repeated division and remainder. It then prints only the day, hour, minute and second parts
     * above zero, each followed by its localized unit. For 3,725,000 ms, 3,600,000 fits once (1
     * hour, 125,000 left), 60,000 twice (2 minutes, 5,000 left) and 1,000 five times, giving "1
     * <hour>, 2 <minute>, 5 <second> ". A zero or negative span yields an empty string.
     */
    private String formatDuration(Date startDate, Date endDate) {
        long different = endDate.getTime() - startDate.getTime();

        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        long yearsInMilli = daysInMilli * 365;

        long elapsedYears = different / yearsInMilli;
        different = different % yearsInMilli;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        StringBuilder stringBuilder = new StringBuilder();
        if (elapsedDays > 0) {
            stringBuilder.append(String.format("%s %s, ", elapsedDays, context.getResources().getString(R.string.report_attendance_view_panel_day)));
        }

        if (elapsedHours > 0) {
            stringBuilder.append(String.format("%s %s, ", elapsedHours, context.getResources().getString(R.string.report_attendance_view_panel_hour)));
        }

        if (elapsedMinutes > 0) {
            stringBuilder.append(String.format("%s %s, ", elapsedMinutes, context.getResources().getString(R.string.report_attendance_view_panel_minute)));
        }

        if (elapsedSeconds > 0) {
            stringBuilder.append(String.format("%s %s ", elapsedSeconds, context.getResources().getString(R.string.report_attendance_view_panel_second)));
        }

        return stringBuilder.toString();
    }

    /**
     * Appends without checking for duplicates and keeps the order given.
     */
    public void addAttendances(List<Attendance> list) {
        this.attendances.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        this.attendances.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Attendance att = attendances.get(position);
        // Recycled rows keep their earlier state, so every view below is set in both branches
        // rather than only when it changes.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.report_attendance_view_panel, null);
        }

        TextView fullName = (TextView) convertView.findViewById(R.id.full_name);
        TextView checkInTime = (TextView) convertView.findViewById(R.id.check_in);
        TextView checkOutTime = (TextView) convertView.findViewById(R.id.check_out);
        TextView duration = (TextView) convertView.findViewById(R.id.duration);
        ImageButton inMaps = (ImageButton) convertView.findViewById(R.id.in_maps);
        ImageButton outMaps = (ImageButton) convertView.findViewById(R.id.out_maps);
        ImageButton inPhoto = (ImageButton) convertView.findViewById(R.id.in_photo);
        ImageButton outPhoto = (ImageButton) convertView.findViewById(R.id.out_photo);
        ImageView syncCheckIn = (ImageView) convertView.findViewById(R.id.sync_check_in);
        ImageView syncCheckOut = (ImageView) convertView.findViewById(R.id.sync_check_out);

        fullName.setText(att.getUser().getFullName());
        checkInTime.setText(dateTimeFormat.format(att.getCheckInTime()));

        // A record with no check-out shows dashes for the time and duration and hides both
        // check-out buttons, so they cannot be clicked.
        if (att.getCheckOutTime() != null) {
            checkOutTime.setText(dateTimeFormat.format(att.getCheckOutTime()));
            outMaps.setVisibility(View.VISIBLE);
            outPhoto.setVisibility(View.VISIBLE);
            duration.setText(formatDuration(att.getCheckInTime(), att.getCheckOutTime()));
        } else {
            checkOutTime.setText("-");
            outMaps.setVisibility(View.GONE);
            outPhoto.setVisibility(View.GONE);
            duration.setText("-");
        }

        // Each sync marker is shown only when its sync time is set.
        if (att.getSyncTimeCheckIn() != null) {
            syncCheckIn.setVisibility(View.VISIBLE);
        } else {
            syncCheckIn.setVisibility(View.GONE);
        }

        if (att.getSyncTimeCheckOut() != null) {
            syncCheckOut.setVisibility(View.VISIBLE);
        } else {
            syncCheckOut.setVisibility(View.GONE);
        }

        // Listeners are replaced on every bind, so a recycled row reports the record now at this
        // position, captured in the final att.
        inPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInPhotoClick(att);
            }
        });

        inMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onInMapsClick(att);
            }
        });

        outPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOutPhotoClick(att);
            }
        });

        outMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOutMapsClick(att);
            }
        });

        // Odd positions get the alternate colour and even ones the base colour, giving striped
        // rows.
        if (position % 2 != 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }
        return convertView;
    }

    @Override
    public int getCount() {
        return attendances.size();
    }

    @Override
    public Object getItem(int position) {
        return attendances.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id refers to a different record after clear and a
        // new add.
        return position;
    }

}
