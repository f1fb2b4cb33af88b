/*
 * Records a device by its mobile id, together with the company and store it belongs to. All four
 * fields are exposed to Gson, but getValue writes only the mobile id to the database.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

public class Device {
	public final static String TABLE_NAME = "DEVICE";
	
	@Expose private long id;
	@Expose private Company company;
	@Expose private String mobileId;
	@Expose private Store store;
	
	/**
	 * A fixed tag, where other model classes log under getClass().getName().
	 */
	private static final String LOG_TAG = "Device"; 
		
	/**
	 * Produces a single mobileid column; id, company and store are not included.
	 */
	public ContentValues getValue(){
		ContentValues c = new ContentValues();		
		c.put("mobileid", getMobileId());				
		return c;
	}
	public void dump(){
		Log.v(LOG_TAG,"mobileid: " + getMobileId());
	}

	public Company getCompany() {
		return company;
	}

	public long getId() {
		return id;
	}

	public String getMobileId() {
		return mobileId;
	}

	public Store getStore() {
		return store;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}

	public void setStore(Store store) {
		this.store = store;
	}	
	
}
