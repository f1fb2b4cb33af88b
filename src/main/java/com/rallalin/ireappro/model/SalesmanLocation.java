/*
 * One location fix of a salesman, with the company, store and user it belongs to. getValue writes
 * only the mobile id, coordinates and local time, so the company, store and user reach serialized
 * output but not the row. TABLE_NAME and the columns written match SalesmanLocationHistory.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

public class SalesmanLocation {
	//TABLE
	public static final String TABLE_NAME = "SALESMAN_LOCATION_HISTORY";
	
	private @Expose String mobileId;
	private @Expose double lat;
	private @Expose double lon;
	private @Expose long localTime;
	private @Expose Company company;
	private @Expose Store store;
	private @Expose User user;

	/**
	 * Leaves company, store and user out of the row, so reading a row back cannot restore them.
	 */
	public ContentValues getValue() {
		ContentValues values = new ContentValues();
		values.put("mobile_id", getMobileId());
		values.put("lat", getLat());
		values.put("lon", getLon());
		values.put("local_time", getLocalTime());
		return values;
	}
	
	public Company getCompany() {
		return company;
	}

	public double getLat() {
		return lat;
	}

	public long getLocalTime() {
		return localTime;
	}

	public double getLon() {
		return lon;
	}

	public String getMobileId() {
		return mobileId;
	}

	public Store getStore() {
		return store;
	}

	public User getUser() {
		return user;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLocalTime(long localTime) {
		this.localTime = localTime;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
