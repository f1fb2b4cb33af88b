/*
 * One planned salesman visit to a partner on a date, with remarks, a status and a deleted flag.
 * getValue maps it to a row for TABLE_NAME, storing only the date part of scheduleTime. status has
 * no @Expose, so of all the fields only it is left out when just exposed fields are serialized.
 */
package com.rallalin.ireappro.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SalesmanSchedule {
	//TABLE
	public static final String TABLE_NAME = "SALESMAN_SCHEDULE";
	private @Expose long id;
	private @Expose Date scheduleTime;
	private @Expose Partner partner;
	private @Expose String remarks;
	/**
	 * Set to STATUS_NEW or STATUS_USED by callers that follow these constants; the setter itself
	 * accepts any string.
	 */
	private String status;
	private @Expose boolean deleted;
	
	public static final String STATUS_NEW = "NEW";
	public static final String STATUS_USED = "USED";
	/**
	 * Keeps only the date part, so the time of day in scheduleTime is dropped from schedule_date.
	 */
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public ContentValues getValue() {
		ContentValues values = new ContentValues();
		values.put("id", getId());
		// Puts the flag as a Boolean, unlike SalesmanDevice, which converts its flag to 1 or 0.
		values.put("deleted", isDeleted());
		// partner and scheduleTime must be set before calling, because both are used without a
		// null check.
		values.put("partner_id", getPartner().getId());
		values.put("schedule_date", dateFormat.format(getScheduleTime()));
		values.put("remarks", getRemarks());
		values.put("status", getStatus());
		return values;
	}
	
	//Method
	public long getId() {
		return id;
	}
	public Partner getPartner() {
		return partner;
	}

	public String getRemarks() {
		return remarks;
	}

	public Date getScheduleTime() {
		return scheduleTime;
	}
	public String getStatus() {
		return status;
	}
	public boolean isDeleted() {
		return deleted;
	}
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setPartner(Partner partner) {
		this.partner = partner;
	}
	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}
	public void setScheduleTime(Date scheduleTime) {
		this.scheduleTime = scheduleTime;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
