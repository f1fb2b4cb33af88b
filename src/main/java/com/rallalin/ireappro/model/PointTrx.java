/*
 * Holds a point transaction tagged EARN or REDEEM and turns it into column values for the POINTTRX
 * table. getValue formats trxDate and createTime without checking for null, so both must be set
 * before it is called. id and syncTime carry no Expose and are not written by getValue, so neither
 * reaches exposed JSON or the row built here.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PointTrx {
	public static final String TABLE_NAME = "POINTTRX";

	public static final String TRX_TYPE_EARN = "EARN";
	public static final String TRX_TYPE_REDEEM = "REDEEM";

	@Expose
	private String createBy;

	@Expose
	private Date createTime;

	@Expose
	private String docNum;
	private long id;
	
	@Expose
	private int point;

	private Date syncTime;
	
	@Expose
	private Date trxDate;

	@Expose
	private String trxType;

	/**
	 * The two formats give the two columns different precision. A time of 14:05:09 is kept in
	 * createTime but dropped from trxDate, which stores only the day.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Writes six columns and leaves id and syncTime to whatever fills them elsewhere. trxType is
	 * put as given, with no check against the two TRX_TYPE constants.
	 */
	public ContentValues getValue() {
		ContentValues cv = new ContentValues();
		cv.put("trxType", getTrxType());
		cv.put("trxDate", dateFormat.format(getTrxDate()));
		cv.put("docNum", getDocNum());
		cv.put("point", getPoint());
		cv.put("createBy", getCreateBy());
		cv.put("createTime", dateTimeFormat.format(getCreateTime()));

		return cv;
	}

	public String getCreateBy() {
		return createBy;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getDocNum() {
		return docNum;
	}

	public long getId() {
		return id;
	}

	public int getPoint() {
		return point;
	}

	public Date getSyncTime() {
		return syncTime;
	}

	public Date getTrxDate() {
		return trxDate;
	}

	public String getTrxType() {
		return trxType;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setDocNum(String docNum) {
		this.docNum = docNum;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}

	public void setTrxDate(Date trxDate) {
		this.trxDate = trxDate;
	}

	public void setTrxType(String trxType) {
		this.trxType = trxType;
	}
	
}
