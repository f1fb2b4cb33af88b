/*
 * Lets the user pick a location by panning a map: whenever the camera stops, its centre becomes
 * selectedLocation and is reverse-geocoded into the address line, and any camera movement blanks
 * that line again. The confirm button returns selectedLocation as "lat" and "lon" extras with
 * RESULT_OK, but only while the address line is not blank, so a point cannot be confirmed mid-pan.
 * An incoming "lat"/"lon" pair positions the map at start. Location permission is requested on
 * demand and, once granted, turns on the my-location layer.
 */
package com.rallalin.ireappro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends androidx.fragment.app.FragmentActivity
		implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveListener {

		private TextView addressText;
		private LinearLayout confirmButton;
		private ImageView searchButton;
		private EditText searchBar;
		private GoogleMap map;
		private boolean locationPermissionGranted;

		/**
		 * Camera target used when no usable starting coordinate was passed in.
		 */
		private final LatLng defaultLocation = new LatLng(-6.5853059, 106.3809484);
		/**
		 * Stays (0,0) unless the intent supplies both lat and lon; onMapReady treats a zero
		 * component as no location given.
		 */
		private LatLng selectedLocation = new LatLng(0,0);
		
		final int geocodeMaxResults = 2;


		/**
		 * Does nothing until onMapReady has stored the map. Without permission it hides the
		 * my-location layer and asks for permission again; the SecurityException catch covers
		 * enabling the layer when the permission is absent at runtime.
		 */
		private void updateMyLocationUi() {
			if (map == null) {
				return;
			}
			try {
				if (locationPermissionGranted) {
					map.setMyLocationEnabled(true);
					map.getUiSettings().setMyLocationButtonEnabled(true);
				} else {
					map.setMyLocationEnabled(false);
					map.getUiSettings().setMyLocationButtonEnabled(false);
					checkLocationPermission();
				}
			} catch (SecurityException e)  {
				Log.e("Exception: %s", e.getMessage());
			}
		}

		private void checkLocationPermission(){
			if (androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				locationPermissionGranted = true;
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			}
		}

		/**
		 * Asks the geocoder for at most one address; an IOException leaves the list empty so the
		 * fallback string is shown. Only a successful lookup also stores the coordinate as
		 * selectedLocation.
		 */
		void updateAddress(LatLng coordinate){

			List<Address> addresses = new ArrayList<>();

			Geocoder geocoder = new Geocoder(this, Locale.getDefault());
			try {
				addresses  = geocoder.getFromLocation(coordinate.latitude,coordinate.longitude , 1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Removes anything previously drawn on the map before the new address is shown.
			map.clear();

			if(addresses != null && addresses.size() > 0){
				// Joins whichever parts are present: thoroughfare "Main St", sub-thoroughfare
				// "12", locality "Springfield" and country "Utopia" give "Main St,
				// 12\nSpringfield, Utopia"; absent parts and their separators are skipped.
				StringBuilder stringBuilder = new StringBuilder();
				if (addresses.get(0).getThoroughfare() != null){
					stringBuilder.append(addresses.get(0).getThoroughfare());
					stringBuilder.append(", ");
				}
				if (addresses.get(0).getSubThoroughfare() != null){
					stringBuilder.append(addresses.get(0).getSubThoroughfare());
					stringBuilder.append("\n");
				}
				if (addresses.get(0).getSubLocality() != null){
					stringBuilder.append(addresses.get(0).getSubLocality());
					stringBuilder.append(", ");
				}
				if (addresses.get(0).getLocality() != null){
					stringBuilder.append(addresses.get(0).getLocality());
					stringBuilder.append(", ");
				}
				if (addresses.get(0).getSubAdminArea() != null){
					stringBuilder.append(addresses.get(0).getSubAdminArea());
					stringBuilder.append(", ");
				}
				if (addresses.get(0).getAdminArea() != null){
					stringBuilder.append(addresses.get(0).getAdminArea());
					stringBuilder.append(", ");
				}
				if (addresses.get(0).getPostalCode() != null){
					stringBuilder.append(addresses.get(0).getPostalCode());
					stringBuilder.append("\n");
				}
				if (addresses.get(0).getCountryName() != null){
					stringBuilder.append(addresses.get(0).getCountryName());
				}
				addressText.setText( stringBuilder.toString());
				selectedLocation = coordinate;
			} else {
				addressText.setText(getResources().getString(R.string.maps_search_unknow));
			}
		}

		@Override
		public void onCameraIdle() {
			// Set before geocoding so the confirmed point is the camera centre even when no
			// address is found.
			selectedLocation = map.getCameraPosition().target;
			updateAddress(map.getCameraPosition().target);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_maps);

			confirmButton = (LinearLayout) findViewById(R.id.confirm);
			addressText = (TextView) findViewById(R.id.result_address);
			searchBar = (EditText) findViewById(R.id.search_bar);
			searchButton = (ImageView) findViewById(R.id.search_button);
			Bundle extras = getIntent().getExtras();

			// Both keys must be present; a lone lat or lon is ignored.
			if(extras != null){
				if(extras.containsKey("lat") && extras.containsKey("lon")){
					selectedLocation = new LatLng(extras.getDouble("lat", 0),extras.getDouble("lon", 0));
				}
			}

			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

			// The map arrives later in onMapReady, so nothing in onCreate may touch map.
			mapFragment.getMapAsync(this);

			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Blank text means the camera is moving or no geocode has finished since, so
					// the tap is ignored.
					if((String.valueOf(addressText.getText())).trim().isEmpty() )
						return;

					Intent resultIntent = new Intent();
					resultIntent.putExtra("lat", selectedLocation.latitude);
					resultIntent.putExtra("lon", selectedLocation.longitude);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			});

			// Search controls are hidden; panning is the only way to select a place.
			searchBar.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
		}

		@Override
		public void onMapReady(GoogleMap googleMap) {
			map = googleMap;

			checkLocationPermission();

			updateMyLocationUi();

			map.setOnCameraIdleListener(this);

			map.setOnCameraMoveListener(this);

			// Either component exactly 0 counts as no location: (0, 106.4) falls back to the
			// default view at zoom 8, while a pair with both components non-zero is geocoded and
			// shown at zoom 20.
			if(selectedLocation.latitude == 0 || selectedLocation.longitude == 0){
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLocation.latitude, defaultLocation.longitude), 8));
			} else {
				updateAddress(selectedLocation);
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(selectedLocation.latitude, selectedLocation.longitude), 20));
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// Reset first so a denial or any other request code leaves the flag false; code 1 is
			// the one checkLocationPermission sends.
			locationPermissionGranted = false;
			switch (requestCode) {
				case 1: {
					if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
						locationPermissionGranted = true;
					}
				}
			}
			if (locationPermissionGranted) {
				updateMyLocationUi();
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void onCameraMove() {
			// Blanking the text keeps the confirm button inert until onCameraIdle geocodes the new
			// centre.
			addressText.setText("");
		}
	}
