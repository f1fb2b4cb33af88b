/*
 * Shows one location on a Google map with its address, opened from the attendance report. onCreate
 * reads the coordinates, an optional address, the report date range and an optional user id from
 * the intent extras, then requests the map asynchronously. When the map is ready, a given address
 * is shown as a titled marker; otherwise the coordinates are reverse-geocoded into an address
 * text. The date range and user id are kept only so that navigating up can reopen the report with
 * the same filter.
 */
package com.rallalin.ireappro.attendance;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.report.ReportAttendanceViewActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MapPreviewActivity extends FragmentActivity implements OnMapReadyCallback {

	/**
	 * Null until onMapReady runs; showMarker and showAddress use it without a check, so they must
	 * only be called after the map is ready.
	 */
	private GoogleMap map;
	private final LatLng defaultLocation = new LatLng(-6.5853059,106.3809484);
	/**
	 * Stays at (0,0) unless the intent carries both "lat" and "lon".
	 */
	private LatLng location = new LatLng(0,0);
	private String address;
	private TextView addressView;
	private Date fromDate = new Date();
	private Date toDate = new Date();
	private long userId = 0;

	/**
	 * Turns off both the my-location layer and its button; it is a no-op before the map exists.
	 */
	private void disableMyLocation() {
		if (map==null)
		{
			return;
		}
		map.setMyLocationEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
	}

	@Override
	public Intent getParentActivityIntent() {
		Intent i = new Intent(this, ReportAttendanceViewActivity.class);
		i.putExtra("from", fromDate);
		i.putExtra("to", toDate);
		// The user id is only passed back when it is positive, so the report opens without a user
		// filter when none was given.
		if (userId>0)
			i.putExtra("user_id", userId);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_preview);

		addressView = (TextView) findViewById(R.id.result_address);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.containsKey("lat") && bundle.containsKey("lon")) {
			location = new LatLng(bundle.getDouble("lat", 0), bundle.getDouble("lon", 0));
		}
		if (bundle != null && bundle.containsKey("address")) {
			address = bundle.getString("address", "");
		}
		// The dates are replaced only when both "from" and "to" are present; otherwise both keep
		// the current time set at construction.
		if (bundle != null && bundle.containsKey("from") && bundle.containsKey("to")) {
			fromDate = (Date) bundle.get("from");
			toDate = (Date) bundle.get("to");
		}
		if (bundle != null && bundle.containsKey("user_id")) {
			userId = bundle.getLong("user_id");
		}

		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		supportMapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;

		disableMyLocation();

		// A non-empty address from the intent is trusted as is; only when it is missing or empty
		// is the geocoder queried.
		if (address != null && !address.isEmpty())
			showMarker(address, location);
		else
			showAddress(location);

		// Zoom level 20 centres the camera closely on the point, whichever branch ran above.
		map.moveCamera(CameraUpdateFactory
				.newLatLngZoom(new LatLng(location.latitude, location.longitude), 20));
	}

	void showMarker(String address,LatLng location) {
		map.clear();
		map.addMarker(new MarkerOptions()
			.position(location)
			.title(address));
		addressView.setText(address);
	}
	/**
	 * Asks the geocoder for at most one address. An IOException is only printed and leaves the
	 * list empty, so the view then shows the "unknown" text. No marker is added on this path.
	 */
	void showAddress(LatLng location) {

		List<Address> addresses = new ArrayList<>();
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());

		try {
			addresses = geocoder.getFromLocation(location.latitude,
					location.longitude, 1);
		} catch (IOException e1) {

			e1.printStackTrace();
		}

		map.clear();
		if (addresses != null && addresses.size() > 0) {

			// Parts that are null are skipped. Example: thoroughfare "Main St", sub-thoroughfare
			// "5", locality "Town", country "Land" gives "Main St, 5" on the first line and "Town,
			// Land" on the second.
			StringBuilder sBuilder = new StringBuilder();

			if (addresses.get(0).getThoroughfare() != null) {
				sBuilder.append(addresses.get(0).getThoroughfare()).append(", ");
			}

			if (addresses.get(0).getSubThoroughfare() != null) {
				sBuilder.append(addresses.get(0).getSubThoroughfare()).append("\n");
			}

			if (addresses.get(0).getSubLocality() != null) {
				sBuilder.append(addresses.get(0).getSubLocality()).append(", ");
			}

			if (addresses.get(0).getLocality() != null) {
				sBuilder.append(addresses.get(0).getLocality()).append(", ");
			}

			if (addresses.get(0).getSubAdminArea() != null) {
				sBuilder.append(addresses.get(0).getSubAdminArea()).append(", ");
			}

			if (addresses.get(0).getAdminArea() != null) {
				sBuilder.append(addresses.get(0).getAdminArea()).append(", ");
			}

			if (addresses.get(0).getPostalCode() != null) {
				sBuilder.append(addresses.get(0).getPostalCode()).append("\n");
			}

			if (addresses.get(0).getCountryName() != null) {
				sBuilder.append(addresses.get(0).getCountryName());
			}

			addressView.setText(sBuilder.toString());
			this.location = location;
		} else {
			addressView.setText(getResources().getString(R.string.maps_search_unknow));
		}
	}
}
