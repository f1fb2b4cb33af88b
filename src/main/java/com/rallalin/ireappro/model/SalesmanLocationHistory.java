/*
 * Another form of a salesman location fix for the same table as SalesmanLocation, with the same
 * four columns. It carries a long id instead of company, store and user, and that id is neither
 * exposed nor written by getValue.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

public class SalesmanLocationHistory {
	//TABLE
	public static final String TABLE_NAME = "SALESMAN_LOCATION_HISTORY";
	
	private @Expose String mobileId;
	private @Expose double lat;
	private @Expose double lon;
	private @Expose long localTime;
	/**
	 * Not written by getValue, so inserting the row leaves the id column to the database.
	 */
	private long id;

	//Methods
	public ContentValues getValue() {
		ContentValues values = new ContentValues();
		values.put("mobile_id", getMobileId());
		values.put("lat", getLat());
		values.put("lon", getLon());
		values.put("local_time", getLocalTime());
		return values;
	}

	public long getId() {
		return id;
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

	public void setId(long id) {
		this.id = id;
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
}
