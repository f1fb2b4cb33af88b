/*
 * Holds a company's contact details, status and configuration for Gson and for the COMPANY table.
 * Phone and fax start as empty strings and status starts as STATUS_NEW, while name and the address
 * fields start null. getValue and dump cover the contact fields and status but not id or
 * configuration. phoneForSms derives a digits-only phone string.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

public class Company {
	public static final String TABLE_NAME = "COMPANY";
	public static final String STATUS_NEW = "NEW";
	public static final String STATUS_SUSPENDED = "SUSPENDED";
	
	@Expose
	private String address, city, state, country, postal;
	/**
	 * These initializers run for every new instance, but setPhone can still store null, which
	 * phoneForSms handles.
	 */
	@Expose
	private String phone = "", fax = "", name, status = STATUS_NEW;
	/**
	 * A long here, unlike the int ids of Action, Article and Attendance.
	 */
	@Expose
	private long id;
	@Expose
	private Configuration configuration;   
	
	public void dump(){
		Log.v(getClass().getName(), "name: "+getName());
		Log.v(getClass().getName(), "address: "+getAddress());
		Log.v(getClass().getName(), "city: "+getCity());
		Log.v(getClass().getName(), "state: "+getState());
		Log.v(getClass().getName(), "country: "+getCountry());
		Log.v(getClass().getName(), "postal: "+getPostal());
		Log.v(getClass().getName(), "phone: "+getPhone());
		Log.v(getClass().getName(), "fax: "+getFax());
		Log.v(getClass().getName(), "status: "+getStatus());
	}
	
	public ContentValues getValue() {
		ContentValues cv = new ContentValues();
		cv.put("name", getName());
		cv.put("address", getAddress());
		cv.put("city", getCity());
		cv.put("state", getState());
		cv.put("country", getCountry());
		cv.put("postal", getPostal());
		cv.put("phone", getPhone());
		cv.put("fax", getFax());
		cv.put("status", getStatus());
		return cv;
	}
	
	// remove all non numerical character
	public String phoneForSms(){
		// A null or empty phone gives an empty string. Otherwise every non-digit, spaces and plus
		// sign included, is dropped, so (021) 555-0100 becomes 0215550100.
		return (getPhone() != null && (!getPhone().isEmpty())) ? 
				getPhone().replaceAll("[\\D]", "") : "" ;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getCity() {
		return city;
	}
	
	public Configuration getConfiguration() {
		return configuration;
	}
	
	public String getCountry() {
		return country;
	}
	
	public String getFax() {
		return fax;
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public String getPostal() {
		return postal;
	}
	
	public String getState() {
		return state;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}
	
	public void setCountry(String country) {
		this.country = country;
	}
	
	public void setFax(String fax) {
		this.fax = fax;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public void setPostal(String postal) {
		this.postal = postal;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}	
	
	
}
