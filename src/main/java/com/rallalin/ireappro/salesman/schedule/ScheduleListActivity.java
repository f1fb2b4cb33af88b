/*
 * Lists the salesman's schedules for a chosen date, loading them from the local database twenty at
 * a time as the list scrolls. From a row the user can start a visit or open navigation to the
 * partner. onResume is the central refresh: it clears the adapter, reloads page 0, re-registers a
 * local receiver for the refresh action, schedules a subscription expiry check and restarts the
 * location lookup. The date picker and the refresh broadcast both re-run onResume. Location goes
 * from a permission check to the last known position, falls back to one fresh high-accuracy
 * update, and ends in adapter.setUserLocation so rows can show distances.
 */
package com.rallalin.ireappro.salesman.schedule;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.model.SalesmanSchedule;
import com.rallalin.ireappro.model.SalesmanVisit;
import com.rallalin.ireappro.salesman.visit.SalesmanVisitActivity;
import com.rallalin.ireappro.utils.EndlessScrollListener;

import app.subscription.SubscriptionExpiryChecker;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DatePickerFragment;

import java.util.Date;
import java.util.List;

import androidx.core.content.ContextCompat;

public class ScheduleListActivity extends ListActivity implements View.OnClickListener, DatePickerFragment.DateSelectedListener, ScheduleAdapter.ScheduleActionListener {

    private TextView dateText;
    private ListView listView;
    private ProgressBar progressBar;
    private ScheduleAdapter adapter;
    private EndlessScrollListener scrollListener;
    private boolean loading = false;
    private AppDatabase database;
    /**
     * Every page query filters by this date; onDateSelected replaces it.
     */
    private Date selectedDate = new Date();
    private iReapApplication app;
    private BroadcastReceiver refreshReceiver;
    /**
     * Ensures the location settings screen is opened at most once per activity instance.
     */
    private boolean locationSettingsShown = false;
    /**
     * Ensures the permission request in checkLocationPermission is made at most once per activity
     * instance.
     */
    private boolean locationPermissionAsked = false;
    /**
     * Matched in onRequestPermissionsResult; results with any other code go to super.
     */
    private static int locationRequestCode = 1000;
    FusedLocationProviderClient locationClient;
    /**
     * Receives the single update requested in requestLocationUpdates. The adapter then redraws
     * every row's distance.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location location = locationResult.getLastLocation();
            adapter.setUserLocation(location.getLatitude(), location.getLongitude());
        }
    };

    private void requestLocation() {
        // The callers shown reach this method only with permission granted. This branch prompts
        // directly, without the rationale dialog, if it is ever reached otherwise.
        if (!hasLocationPermission()) {
            requestLocationPermission();
            return;
        }

        if (isLocationEnabled()) {
            locationClient = LocationServices.getFusedLocationProviderClient(this);
            // Tries the cached position first. A failed task is ignored. A null result, meaning no
            // cached fix, falls back to requestLocationUpdates for a fresh one.
            locationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            if (!task.isSuccessful()) return;
                            Location location = task.getResult();
                            if (location == null) {
                                requestLocationUpdates();
                            } else {
                                adapter.setUserLocation(location.getLatitude(), location.getLongitude());
                            }
                        }
                    });
        } else {
            // If neither GPS nor network is enabled, the user is sent to system settings once. On
            // return, onResume runs checkLocationPermission again, so the lookup is retried.
            if (!locationSettingsShown) {
                locationSettingsShown = true;
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        }
    }


    private void checkLocationPermission() {
        // A request is made only when neither fine nor coarse location is granted, and only once:
        // the prompt pauses the screen, so onResume would ask again. With either one granted, the
        // code goes straight to requestLocation, which accepts either one.
        if (ContextCompat.checkSelfPermission(ScheduleListActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ScheduleListActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (locationPermissionAsked) {
                return;
            }
            locationPermissionAsked = true;
            final String[] permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
            // If the user denied before, an explanation dialog comes first. Cancel does nothing,
            // and because locationPermissionAsked is already true, no further prompt appears while
            // this instance lives.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.regis_permission_location_title));
                builder.setMessage(getResources().getString(R.string.regis_permission_location_message));
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.regis_permission_location_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
                builder.setPositiveButton(R.string.regis_permission_location_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        ActivityCompat.requestPermissions(ScheduleListActivity.this, permissions, locationRequestCode);
                    }
                });
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(this, permissions, locationRequestCode);
            }
        } else {
            requestLocation();
        }
    }

    private void bindViews() {
        listView = (ListView) findViewById(android.R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        dateText = (TextView) findViewById(R.id.sales_list_date);
        findViewById(R.id.button_setDate).setOnClickListener(this);
    }

    private boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on counts as enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Either permission is enough here, matching checkLocationPermission.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs synchronously on the calling thread, so the progress bar is shown and hidden in the
     * same pass. The page is zero-based: page 2 asks for 20 rows at offset 40, which are rows 41
     * to 60.
     */
    private void loadSchedules(int page) {
        showLoading();
        List<SalesmanSchedule> schedules = database.salesmanScheduleDao.findPage(
                selectedDate,
                20,
                page * 20);
        adapter.addSchedules(schedules);
        hideLoading();
    }

    private void hideLoading() {
        loading = false;
        progressBar.setVisibility(View.GONE);
    }

    private void showLoading() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_setDate) {
            // The tag "salesOrderDate" is what onDateSelected checks before taking the date.
            new DatePickerFragment(selectedDate).show(getFragmentManager(), "salesOrderDate");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_list);
        bindViews();

        database = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();
        listView = getListView();
        LinearLayout emptyText = (LinearLayout)findViewById(R.id.salesEmpty);
        listView.setEmptyView(emptyText);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        scrollListener = new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int pageNumber, int totalItemsCount) {
                // With the minus one, pageNumber 2 loads offset 20. Offset 0 is already loaded by
                // onResume.
                loadSchedules(pageNumber - 1);
                return true;
            }
        };
        listView.setOnScrollListener(scrollListener);
        adapter = new ScheduleAdapter(this,app, this);
        listView.setAdapter(adapter);

        // Resets to today, overriding the field initializer, and shows the date in the app's
        // format.
        selectedDate = new Date();
        dateText.setText(app.getDateFormat().format(selectedDate));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Created here but registered only in onResume and removed in onPause, so refresh
        // broadcasts are handled only while the screen is in front.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Calls onResume directly to reuse its full reload without a lifecycle change.
                ScheduleListActivity.this.onResume();
            }
        };
    }

    private void requestLocationUpdates() {
        // Asks for a single high-accuracy update with no interval delay, delivered on the calling
        // thread's looper.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(0);
        locationRequest.setFastestInterval(0);
        locationRequest.setNumUpdates(1);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClient
                .requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

    }

    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
    }


    @Override
    protected void onPause() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == locationRequestCode) {
            // Continues only when two results came back and the first listed permission was
            // granted. The follow-up check accepts either permission.
            if (grantResults.length == 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // location permission allowed. check if GPS is enabled
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                        requestLocation();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    protected void onResume() {
        // Clearing the list and resetting the scroll state before loading page 0 keeps pages from
        // being appended twice when onResume runs again.
        adapter.clearSchedules();
        scrollListener.resetState();
        loadSchedules(0);
        // Unregistering before registering keeps a single registration when onResume is called
        // directly while the screen is already resumed.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,
                new IntentFilter("com.rallalin.ireappro.REFRESH"));
        // The latest purchase's active-until date is checked 100 ms later by
        // SubscriptionExpiryChecker on this thread's handler.
        InAppPurchase purchase = database.srDao.findLatest();
        new Handler().postDelayed(new SubscriptionExpiryChecker(purchase.getActiveUntil(), this),100);
        // Location is rechecked on every resume, so returning from the settings screen or a
        // permission prompt retries the lookup. Each of the two is shown only once.
        checkLocationPermission();
        super.onResume();
    }

    @Override
    public void onDateSelected(Date date, String fragmentId) {
        if ("salesOrderDate".equals(fragmentId)) {
            selectedDate = date;
            dateText.setText(app.getDateFormat().format(date));
        }
        // Any selection triggers a full reload through onResume, even one whose tag does not
        // match.
        onResume();
    }

    @Override
    public void onVisitClicked(SalesmanSchedule sch) {
        // A USED schedule has already been visited, so the tap does nothing.
        if(sch.getStatus().equalsIgnoreCase("USED")){
            return;
        }
        // Only one visit may be in progress at a time; if one exists, a warning is shown instead
        // of starting another.
        SalesmanVisit pendingVisit = database.salesmanVisitDao.findInProgress();
        if (pendingVisit != null){
            AppUtils.showMessage(this,this.getResources().getString(R.string.
                    text_warning_schedule_visit_on_progress));
        }else {
            Intent intent = new Intent(ScheduleListActivity.this, SalesmanVisitActivity.class);
            // Passing the schedule id ties the new visit to this schedule.
            intent.putExtra("salesman_schedule_id",sch.getId());
            startActivity(intent);
        }

    }

    @Override
    public void onNavigateClicked(SalesmanSchedule sch) {
        // Applies the same zero-coordinate rule as the adapter.
        if (sch.getPartner().getLat() == 0 || sch.getPartner().getLon() == 0) {
            return;
        }
        // Builds a navigation URI from the coordinates; for example, lat -6.9 and lon 107.6 give
        // "google.navigation:q=-6.9,107.6". The intent is limited to the set maps package and
        // started only if an activity resolves it, so nothing happens when that app is absent.
        Uri gmmIntentUri = Uri.parse("google.navigation:q="+sch.getPartner().getLat()+","+ sch.getPartner().getLon());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }
}
