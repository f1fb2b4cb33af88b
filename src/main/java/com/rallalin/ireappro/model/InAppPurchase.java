/*
 * Records one code with its order id and its purchase, apply and active-until dates. getValue and
 * dump both format all three dates as yyyy-MM-dd, so each date must be set before either method is
 * called. id and syncTime are kept on the object but have no @Expose and are not written by
 * getValue.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InAppPurchase {

	public static final String TABLE_NAME = "INAPPPURCHASE";
	public static final String TRIAL = "TRIAL";
	
	/**
	 * A date-only pattern, so the time of day is dropped from every date that is logged or stored.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
    @Expose
    private String orderId = "";
    
    @Expose
    private String code;
    
    @Expose
    private Date purchaseDate;
    
    @Expose
    private Date applyDate;
    
    @Expose
    private Date activeUntil;
    
    private int id;
    
    private Date syncTime;
    
    /**
     * Logs the code, the order id and the three formatted dates at verbose level.
     */
    public void dump(){
    	Log.v(this.getClass().getName(), "code: " + this.getCode());
    	Log.v(this.getClass().getName(), "orderId: " + this.getOrderId());
    	Log.v(this.getClass().getName(), "purchaseDate: " + this.dateFormat.format(this.getPurchaseDate()));
    	Log.v(this.getClass().getName(), "applyDate: " + this.dateFormat.format(this.getApplyDate()));
    	Log.v(this.getClass().getName(), "activeUntil: " + this.dateFormat.format(this.getActiveUntil()));
    }
    
    /**
     * Writes five columns; id and syncTime are not included.
     */
    public ContentValues getValue(){
    	ContentValues values = new ContentValues();
    	values.put("code", this.getCode());
    	values.put("orderid", this.getOrderId());
    	values.put("purchaseDate", this.dateFormat.format(this.getPurchaseDate()));
    	values.put("applyDate", this.dateFormat.format(this.getApplyDate()));
    	values.put("activeUntil", this.dateFormat.format(this.getActiveUntil()));
    	
    	return values;
    }
    
    /**
     * orderId starts empty rather than null, so getValue writes an empty order id unless one is
     * set later.
     */
    public InAppPurchase(){
    	this.orderId = "";
    }
    
    /**
     * Sets the five persisted values; id and syncTime stay at their defaults.
     */
    public InAppPurchase(String code, String orderId, Date purchaseDate, Date applyDate, Date activeUntil){
    	this.code = code;
    	this.orderId = orderId;
    	this.purchaseDate = purchaseDate;
    	this.applyDate = applyDate;
    	this.activeUntil = activeUntil;
    }
    
	public Date getActiveUntil() {
		return activeUntil;
	}
	public Date getApplyDate() {
		return applyDate;
	}
	public String getCode() {
		return code;
	}
	public int getId() {
		return id;
	}
	public String getOrderId() {
		return orderId;
	}
	public Date getPurchaseDate() {
		return purchaseDate;
	}
	public Date getSyncTime() {
		return syncTime;
	}
	public void setActiveUntil(Date activeUntil) {
		this.activeUntil = activeUntil;
	}
	public void setApplyDate(Date applyDate) {
		this.applyDate = applyDate;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}
	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}
	
    
    
}
