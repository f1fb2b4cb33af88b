/*
 * Holds one identifier record: a type label, a mobile id and a random value, plus a numeric id.
 * getValue turns the first three into ContentValues columns for a database row and leaves id out.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

public class Identifier {

	private static final String LOG_TAG = "Identifier";
	
	public static final String TABLE_NAME = "IDENTIFIER";
	
	/**
	 * Fixed type labels; getValue writes whichever label is set to the type column as plain text.
	 */
	public static final String TYPE_SALES = "Sales";
	public static final String TYPE_GOODS_RECEIPT = "Receipt";
	public static final String TYPE_GOODS_ISSUE = "Issue";
	public static final String TYPE_SALES_ORDER = "Sales Order";
	public static final String TYPE_TRANSFER_IN = "Transfer In";
	public static final String TYPE_TRANSFER_OUT = "Transfer Out";
	public static final String TYPE_STOCK_REQUEST = "Stock Request";
	public static final String TYPE_EXPENSE = "Expense";
	public static final String TYPE_POINT_TRX = "Point Trx";

	@Expose
	private long id;

	@Expose
	private String type;

	@Expose
	private String mobileId;

	@Expose
	private String randomValue;

	public long getId() {
		return id;
	}

	public String getMobileId() {
		return mobileId;
	}

	public String getRandomValue() {
		return randomValue;
	}

	public String getType() {
		return type;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}

	public void setRandomValue(String randomValue) {
		this.randomValue = randomValue;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Writes only type, mobile_id and random_value; id is not among the columns, and unset fields
	 * are put as null.
	 */
	public ContentValues getValue(){
		ContentValues values = new ContentValues();
		values.put("type", this.getType());
		values.put("mobile_id", this.getMobileId());
		values.put("random_value", this.getRandomValue());
		
		return values;
	}
}
