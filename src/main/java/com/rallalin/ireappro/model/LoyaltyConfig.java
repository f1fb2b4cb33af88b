/*
 * Holds loyalty settings as two amount/point pairs, one for accumulating and one for redeeming,
 * plus a deleted flag and a version, and turns them into ContentValues for the LOYALTYCONFIG
 * table. Unlike the other table models here, id is both @Expose and written by getValue, so the
 * stored row keeps the same id as the object. updateTime is carried only for serialization and is
 * never written to the row.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class LoyaltyConfig {

	public final static String TABLE_NAME = "LOYALTYCONFIG";
	
	@Expose
	private int id;
	@Expose
	private double accumulatedAmount;
	@Expose
	private int accumulatedPoint;
	@Expose
	private double redeemAmount;
	@Expose
	private int redeemPoint;
	@Expose
	private Date updateTime;
	@Expose
	private boolean deleted;
	@Expose
	private long version;
	
	/**
	 * deleted is stored as the integer 1 or 0, so a query must compare the column against those
	 * numbers.
	 */
	public ContentValues getValue() {
		ContentValues args = new ContentValues();
		args.put("id", getId());
		args.put("accumulated_amount", getAccumulatedAmount());
		args.put("accumulated_point", getAccumulatedPoint());
		args.put("redeem_amount", getRedeemAmount());
		args.put("redeem_point", getRedeemPoint());
		args.put("deleted", (isDeleted()?1:0));
		args.put("version", getVersion());
		return args;
	}
	
	public double getAccumulatedAmount() {
		return accumulatedAmount;
	}
	public int getAccumulatedPoint() {
		return accumulatedPoint;
	}
	public int getId() {
		return id;
	}
	public double getRedeemAmount() {
		return redeemAmount;
	}
	public int getRedeemPoint() {
		return redeemPoint;
	}

	public Date getUpdateTime() {
		return updateTime;
	}
	
	public long getVersion() {
		return version;
	}

	public boolean isDeleted() {
		return deleted;
	}
	public void setAccumulatedAmount(double accumulatedAmount) {
		this.accumulatedAmount = accumulatedAmount;
	}
	public void setAccumulatedPoint(int accumulatedPoint) {
		this.accumulatedPoint = accumulatedPoint;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setRedeemAmount(double redeemAmount) {
		this.redeemAmount = redeemAmount;
	}

	public void setRedeemPoint(int redeemPoint) {
		this.redeemPoint = redeemPoint;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
	public void setVersion(long version) {
		this.version = version;
	}
}
