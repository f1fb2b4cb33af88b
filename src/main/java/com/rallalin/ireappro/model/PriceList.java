/*
 * Holds a named price list header with audit fields and a deleted flag, and maps it to PRICELIST
 * columns. Here the id is exposed and is written as a column, so a row keeps the id it was given.
 * updateFrom copies every field except id from another instance. That lets a loaded row be
 * refreshed in place while keeping its key.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PriceList {
	public static final String TABLE_NAME = "PRICELIST";

	@Expose
	private String createBy;

	@Expose
	private Date createTime;

	@Expose
	private boolean deleted;

	@Expose
	private long id;

	@Expose
	private String name;

	@Expose
	private String updateBy;

	@Expose
	private Date updateTime;

	/**
	 * A per-instance formatter that keeps the date and time down to seconds for both audit times.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * deleted is stored as the integer 1 or 0, not as a boolean. Both times are formatted with no
	 * null check, so createTime and updateTime must be set before calling this.
	 */
	public ContentValues getValue() {
		ContentValues cv = new ContentValues();
		cv.put("id", getId());
		cv.put("name", getName());
		cv.put("deleted", isDeleted() ? 1 : 0);
		cv.put("create_by", getCreateBy());
		cv.put("create_time", dateTimeFormat.format(getCreateTime()));
		cv.put("update_by", getUpdateBy());
		cv.put("update_time", dateTimeFormat.format(getUpdateTime()));
		return cv;
	}

	/**
	 * Keeps this object's own id and takes everything else from priceList, which must not be null.
	 * The Date objects are assigned by reference, so both instances then share them.
	 */
	public void updateFrom(PriceList priceList) {
		setName(priceList.getName());
		setDeleted(priceList.isDeleted());
		setCreateBy(priceList.getCreateBy());
		setCreateTime(priceList.getCreateTime());
		setUpdateBy(priceList.getUpdateBy());
		setUpdateTime(priceList.getUpdateTime());
	}

	public String getCreateBy() {
		return createBy;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUpdateBy() {
		return updateBy;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
