/*
 * Models a customer or supplier with contact details, coordinates, an optional store and price
 * list, and a deleted flag. getValue flattens it into ContentValues for a database write,
 * replacing the store and price list objects with their ids. updateFrom copies another Partner's
 * editable fields onto this one, and dump writes the main fields to the Android verbose log.
 * Neither getValue nor updateFrom touches id, updateTime, point or lastUpdatePoint, so those keep
 * whatever values were set separately.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class Partner  {

	public final static String TABLE_NAME = "PARTNER";
	public final static String TYPE_CUSTOMER = "CUSTOMER";
	public final static String TYPE_SUPPLIER = "SUPPLIER";
	
	@Expose
	private int id;
	/**
	 * A new partner defaults to a customer with an empty email, not deleted, and with lat and lon
	 * at 0.0.
	 */
	@Expose
	private String type = TYPE_CUSTOMER;
	@Expose
	private String email = "";
	@Expose
	private String name;
	@Expose
	private String address;
	@Expose
	private String city;
	@Expose
	private String state;
	@Expose
	private String country;
	@Expose
	private String postal;
	@Expose
	private String phone;
	@Expose
	private String fax;
	@Expose
	private double lat;
	@Expose
	private double lon;
	@Expose
	private String idno;
	@Expose
	private Store store;
	@Expose
	private boolean deleted = false;
	@Expose
	private PriceList priceList;
	@Expose
	private Date updateTime;
	@Expose
	private Date lastUpdatePoint;
	@Expose
	private int point;
	public String getAddress() {
		return address;
	}
	public String getCity() {
		return city;
	}
	public String getCountry() {
		return country;
	}
	public String getEmail() {
		return email;
	}
	public String getFax() {
		return fax;
	}
	public int getId() {
		return id;
	}
	public String getIdno() {
		return idno;
	}
	public Date getLastUpdatePoint() {
		return lastUpdatePoint;
	}
	public double getLat() {
		return lat;
	}
	public double getLon() {
		return lon;
	}
	public String getName() {
		return name;
	}
	public String getPhone() {
		return phone;
	}
	public int getPoint() {
		return point;
	}
	public String getPostal() {
		return postal;
	}
	public PriceList getPriceList() {
		return priceList;
	}
	public String getState() {
		return state;
	}
	public Store getStore() {
		return store;
	}
	public String getType() {
		return type;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIdno(String idno) {
		this.idno = idno;
	}

	public void setLastUpdatePoint(Date lastUpdatePoint) {
		this.lastUpdatePoint = lastUpdatePoint;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void setPostal(String postal) {
		this.postal = postal;
	}

	public void setPriceList(PriceList priceList) {
		this.priceList = priceList;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
	/**
	 * Uses android.util.Log by its full name because the unqualified Log in this package is the
	 * model class. Each field goes out as a separate verbose entry tagged with the class name. The
	 * store is logged by id only when present, and the price list, deleted flag and points are not
	 * logged.
	 */
	public void dump() {
		android.util.Log.v(getClass().getName(),"id: "+ getId());
		android.util.Log.v(getClass().getName(),"type: "+ getType());
		android.util.Log.v(getClass().getName(),"email: " + getEmail());
		android.util.Log.v(getClass().getName(),"name: " + getName());
		android.util.Log.v(getClass().getName(),"address: " + getAddress());
		android.util.Log.v(getClass().getName(),"city: " + getCity());
		android.util.Log.v(getClass().getName(),"state: " + getState());
		android.util.Log.v(getClass().getName(),"country: " + getCountry());
		android.util.Log.v(getClass().getName(),"postal: " + getPostal());
		android.util.Log.v(getClass().getName(),"phone: " + getPhone());
		android.util.Log.v(getClass().getName(),"fax: " + getFax());;
		android.util.Log.v(getClass().getName(),"lat: " + getLat());
		android.util.Log.v(getClass().getName(),"lon: " + getLon());
		android.util.Log.v(getClass().getName(),"idno: " + getIdno());
		if(getStore()!=null)
			android.util.Log.v(getClass().getName(),"store_id: " + getStore().getId());
	}
	
	public ContentValues getValue() {
		ContentValues args = new ContentValues();
		args.put("email", getEmail());
		args.put("name", getName());
		args.put("type",getType());
		args.put("address", getAddress());
		args.put("city", getCity());
		args.put("state", getState());
		args.put("country", getCountry());
		args.put("postal", getPostal());
		args.put("phone", getPhone());
		args.put("fax", getFax());
		args.put("lat", getLat());
		args.put("lon", getLon());
		args.put("idno", getIdno());
		// A missing store is written as an explicit null, so an update clears store_id instead of
		// leaving the old id in place.
		if(getStore()!=null)
			args.put("store_id", getStore().getId());
		else
		    args.putNull("store_id");
		// deleted is stored as the integer 1 or 0.
		args.put("deleted", (isDeleted()?1:0));
		// Same rule as store_id: a missing price list nulls pricelist_id rather than keeping the
		// previous one.
		if(getPriceList()!=null)
			args.put("pricelist_id", getPriceList().getId());
		else
		    args.putNull("pricelist_id");
		return args;
	}
	/**
	 * Copies the contact fields, store, price list and deleted flag from p, sharing the store and
	 * price list objects rather than copying them. type, id, updateTime, point and lastUpdatePoint
	 * stay as they were, so this call never changes a partner from customer to supplier. p must
	 * not be null.
	 */
	public void updateFrom(Partner p) {
		email = p.getEmail();
		name = p.getName();;
		address = p.getAddress();
		city = p.getCity();
		state = p.getState();
		country = p.getCountry();
		postal = p.getPostal();
		phone = p.getPhone();
		fax = p.getFax();
		lat = p.getLat();
		lon = p.getLon();
		idno = p.getIdno();
		store = p.getStore();
		deleted = p.isDeleted();
		priceList = p.getPriceList();
	}
}
