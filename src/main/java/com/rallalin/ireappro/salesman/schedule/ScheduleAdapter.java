/*
 * List adapter for SalesmanSchedule rows, each showing the partner name, a composed address,
 * remarks, a done marker and an estimated distance. addSchedules appends a page and clearSchedules
 * empties the list. setUserLocation stores the device position and redraws, so distances fill in
 * once a location arrives. Visit and navigate taps are passed back through ScheduleActionListener
 * with the row's schedule. A coordinate equal to zero is treated as unknown, for both the partner
 * and the user.
 */
package com.rallalin.ireappro.salesman.schedule;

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
import com.rallalin.ireappro.model.SalesmanSchedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import app.ui.AppUtils;

public class ScheduleAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * addSchedules appends rather than replaces, so callers must clear before reloading the first
     * page.
     */
    private final List<SalesmanSchedule> schedules = new ArrayList<>();
    private final ScheduleActionListener actionListener;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final iReapApplication app;
    private final Context context;
    /**
     * Zero means no fix yet; getView then shows "- km" instead of a distance.
     */
    private double userLatitude = 0;
    private double userLongitude = 0;

    public ScheduleAdapter(Context context, iReapApplication app, ScheduleActionListener actionListener) {
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
        this.actionListener = actionListener;
    }

    public void addSchedules(List<SalesmanSchedule> schedules) {
        this.schedules.addAll(schedules);
        notifyDataSetChanged();
    }

    public void clearSchedules() {
        this.schedules.clear();
        notifyDataSetChanged();
    }

    public void setUserLocation(double lat, double lng) {
        this.userLatitude = lat;
        this.userLongitude = lng;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SalesmanSchedule sch = schedules.get(position);
        View v = convertView;
        // Recycled rows are reused, so each field below is set for the current position rather
        // than only when the row is inflated.
        if (v == null) v = inflater.inflate(R.layout.schedule_list_adapter, null);
        TextView name = (TextView) v.findViewById(R.id.partner_name);
        TextView address = (TextView) v.findViewById(R.id.address);
        TextView note = (TextView) v.findViewById(R.id.note);
        ImageView visit = (ImageView) v.findViewById(R.id.visit);
        ImageView navigation = (ImageView) v.findViewById(R.id.navigation);
        LinearLayout layout_done = (LinearLayout) v.findViewById(R.id.layout_done);
        TextView estimated = (TextView) v.findViewById(R.id.estimated);
        LinearLayout layout_route = (LinearLayout) v.findViewById(R.id.layout_route);

        name.setText(sch.getPartner().getName());
        String addr = sch.getPartner().getAddress();
        // Puts the street on its own line, then city, state, country and postal code, each
        // followed by ", ". Null or empty parts are skipped. For example, address "Main St", city
        // "Springfield" and postal "12345" give "Main St\nSpringfield, 12345, ".
        StringBuffer buff = new StringBuffer();
        if (addr != null && !addr.isEmpty()) {
            buff.append(addr);
            buff.append("\n");
        }
        if (sch.getPartner().getCity() != null && !sch.getPartner().getCity().isEmpty()) {
            buff.append(sch.getPartner().getCity());
            buff.append(", ");
        }
        if (sch.getPartner().getState() != null && !sch.getPartner().getState().isEmpty()) {
            buff.append(sch.getPartner().getState());
            buff.append(", ");
        }

        if (sch.getPartner().getCountry() != null && !sch.getPartner().getCountry().isEmpty()) {
            buff.append(sch.getPartner().getCountry());
            buff.append(", ");
        }
        if (sch.getPartner().getPostal() != null && !sch.getPartner().getPostal().isEmpty()) {
            buff.append(sch.getPartner().getPostal());
            buff.append(", ");
        }
        address.setText(buff.toString());
        // Remarks get a leading space; null or empty remarks show " -".
        note.setText(sch.getRemarks() != null && !sch.getRemarks().isEmpty() ? " " + sch.getRemarks() : " -");
        // The listener is created on every bind and captures the final sch, so a recycled row
        // reports the schedule it currently shows.
        visit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onVisitClicked(sch);

            }
        });

        // If either partner coordinate is exactly 0, the navigate icon, route and estimate are
        // hidden. A partner on the equator or the prime meridian is treated the same way.
        if (sch.getPartner().getLat()==0 || sch.getPartner().getLon() ==0){
            navigation.setVisibility(View.GONE);
            layout_route.setVisibility(View.GONE);
            estimated.setText(String.format("%s - km",context.getString(R.string.schedule_list_estimated)));
            estimated.setVisibility(View.GONE);
        }else {
            navigation.setVisibility(View.VISIBLE);
            layout_route.setVisibility(View.VISIBLE);
            estimated.setVisibility(View.VISIBLE);
            // A distance is computed only when both user coordinates are non-zero. For example, a
            // distanceInKm result of 3.456 is shown as "<label> 3.46 km" by %.2f.
            if (this.userLatitude != 0 && this.userLongitude != 0){
                double distance = AppUtils.distanceInKm(this.userLatitude
                        ,this.userLongitude
                        ,sch.getPartner().getLat(),
                        sch.getPartner().getLon());

                estimated.setText(String.format("%s %.2f km",context.getString(R.string.schedule_list_estimated),distance));
            }else {
                estimated.setText(String.format("%s - km",context.getString(R.string.schedule_list_estimated)));
            }

        }



        // Status is compared ignoring case. NEW hides the done marker and USED shows it.
        if (sch.getStatus().equalsIgnoreCase("NEW")){
            layout_done.setVisibility(View.GONE);
        }else if (sch.getStatus().equalsIgnoreCase("USED") ) {
            layout_done.setVisibility(View.VISIBLE);
        }

        navigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onNavigateClicked(sch);
            }
        });


        return v;
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public Object getItem(int position) {
        return schedules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when the list is cleared and reloaded.
        return position;
    }

    /**
     * Implemented by the hosting activity, which receives row taps through these two methods.
     */
    interface ScheduleActionListener {
        void onVisitClicked(SalesmanSchedule sch);
        void onNavigateClicked(SalesmanSchedule sch);
    }
}
