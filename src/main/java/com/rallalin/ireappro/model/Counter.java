/*
 * Keeps the last document number issued for one transaction type on one document date. The TYPE_
 * constants are the values used for transType. getValue and dump format the date as day only.
 * syncTime and id are not exposed to Gson and not written by getValue.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Counter {
	public final static String TABLE_NAME = "COUNTER";
	public final static String TYPE_SALES ="SALES";
	public final static String TYPE_CASHBANK ="CASHBANK";
	public final static String TYPE_EXPENSE ="EXPENSE";
	public final static String TYPE_GI ="GI";
	public final static String TYPE_GR ="GR";
	public final static String TYPE_TO ="TO";
	public final static String TYPE_TI ="TI";
	public final static String TYPE_TR ="TR";
	public final static String TYPE_CASH_BALANCE ="CASH_BAL";
	public final static String TYPE_SALES_ORDER ="SO";	
	public final static String TYPE_SR="SR";
	
	/**
	 * Each instance has its own formatter, because SimpleDateFormat is not thread-safe. The
	 * pattern drops the time, so a docDate at 15:30 on a given day is stored as just that day, in
	 * the default time zone.
	 */
	private SimpleDateFormat dateFormat = 
			new SimpleDateFormat("yyyy-MM-dd");
	
	@Expose private Date docDate;
	@Expose private int lastNo;
	@Expose private String transType;
	private Date syncTime;
	private int id;
		
	/**
	 * Formatting fails with NullPointerException if docDate has not been set.
	 */
	public void dump(){
		Log.v(getClass().getName(),"transtype: " + getTransType());
		Log.v(getClass().getName(),"docdate: " + 
				dateFormat.format(getDocDate()));
		Log.v(getClass().getName(),"lastno: " + getLastNo());
	}
	
	/**
	 * Writes the type, the day-only date and the last number; docDate must be non-null here as
	 * well.
	 */
	public ContentValues getValue(){
		ContentValues c = new ContentValues();
		c.put("transtype", getTransType());
		c.put("docdate", dateFormat.format(getDocDate()));
		c.put("lastno", getLastNo());
		return c;
	}
	public Date getDocDate() {
		return docDate;
	}
	public int getId() {
		return id;
	}
	public int getLastNo() {
		return lastNo;
	}
	public Date getSyncTime() {
		return syncTime;
	}
	
	public String getTransType() {
		return transType;
	}

	public void setDocDate(Date docDate) {
		this.docDate = docDate;
	}
	public void setId(int id) {
		this.id = id;
	}

	public void setLastNo(int lastNo) {
		this.lastNo = lastNo;
	}
	
	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}
	public void setTransType(String transType) {
		this.transType = transType;
	}	

}
