/*
 * Ties a mobile id to a store and a warehouse store, with a deleted flag. getValue converts it
 * into a row for TABLE_NAME.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

public class SalesmanDevice {
	
	/**
	 * The table name.
	 */
	public static final String TABLE_NAME = "SALESMANDEVICE";
	private @Expose int id;
	private @Expose String mobileId;
	private @Expose Store store;
	private @Expose boolean deleted;
	private @Expose Store whs;

	/**
	 * Stores the deleted flag as 1 or 0. Both store and whs must be non-null, because their ids
	 * are read without a check. whs goes to the warehouse_id column.
	 */
	public ContentValues getValue(){
		ContentValues values = new ContentValues();
		values.put("id", getId());
		values.put("mobile_id", getMobileId());
		values.put("deleted", isDeleted() ? 1 : 0);
		values.put("store_id", getStore().getId());
		values.put("warehouse_id", getWhs().getId());
		return values;
	}

	public int getId() {
		return id;
	}

	public String getMobileId() {
		return mobileId;
	}

	public Store getStore() {
		return store;
	}

	public Store getWhs() {
		return whs;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	public void setWhs(Store whs) {
		this.whs = whs;
	}
}
