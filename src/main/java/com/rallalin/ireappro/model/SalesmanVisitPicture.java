/*
 * Holds one picture taken during a salesman visit: its server URL, local file path, kind and the
 * visit it belongs to. The kind is one of the TYPE_ constants. getValue maps four of the fields to
 * columns of SALESMAN_VISIT_PICTURE.
 */
package com.rallalin.ireappro.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

import java.util.Date;

public class SalesmanVisitPicture {
	
	private int id;
	@Expose
	private String pictureUrl;
	/**
	 * Local file path, not exposed to JSON; only pictureUrl and type are sent with the visit link.
	 */
	private String filePathName;
	@Expose
	private SalesmanVisit visit;
	@Expose
	private String type;
	private Date syncTime;
	private String createBy;
	private Date createTime;
	
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Values stored in type, telling apart the check-in photo, the check-out photo and other
	 * detail photos.
	 */
	public static final String TYPE_CHECK_IN = "Check In";
	public static final String TYPE_CHECK_OUT = "Check Out";
	public static final String TYPE_DETAIL = "Detail";
	
	public static final String TABLE_NAME = "SALESMAN_VISIT_PICTURE";

	public SalesmanVisitPicture() {
		
	}
	
	/**
	 * Writes only create_by, file_path_name, picture_url and type. The id, the visit link, sync
	 * time and create time are not included, so any link to the visit row is not stored by this
	 * method.
	 */
	public ContentValues getValue() {
		ContentValues v = new ContentValues();
		v.put("create_by", getCreateBy());
		v.put("file_path_name", getFilePathName());
		v.put("picture_url", getPictureUrl());
		v.put("type", getType());
		return v;
	}

	public String getCreateBy() {
		return createBy;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public String getFilePathName() {
		return filePathName;
	}

	public int getId() {
		return id;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public Date getSyncTime() {
		return syncTime;
	}

	public String getType() {
		return type;
	}
	public SalesmanVisit getVisit() {
		return visit;
	}
	
	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}


	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}


	public void setFilePathName(String filePathName) {
		this.filePathName = filePathName;
	}


	public void setId(int id) {
		this.id = id;
	}


	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}


	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}


	public void setType(String type) {
		this.type = type;
	}


	public void setVisit(SalesmanVisit visit) {
		this.visit = visit;
	}

}
