/*
 * Records one check-in and check-out pair for a user: times, coordinates, picture URLs and
 * addresses, plus local picture file names and sync timestamps. Gson-exposed fields travel as
 * JSON, with the key id mapped to idServer. Under a Gson instance that requires @Expose, the local
 * id, sync times, file names and create and update times stay out of JSON. getValue turns the
 * record into ContentValues for the ATTENDANCE table and formats dates as text with dateFormat.
 */
package com.rallalin.ireappro.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Attendance {
	public static final String TABLE_NAME = "ATTENDANCE";
	public static final String TYPE_CHECK_IN = "In";
	public static final String TYPE_CHECK_OUT = "Out";
	
	@Expose
	private Date checkInTime;
	@Expose
	private Date checkOutTime;
	@Expose
	private double checkInLat;
	@Expose
	private double checkInLong;
	@Expose
	private double checkOutLat;
	@Expose
	private double checkOutLong;
	@Expose
	private String checkInPictUrl;
	@Expose
	private String checkOutPictUrl;
	@Expose
	private String checkInAddress;
	@Expose
	private String checkOutAddress;
	@Expose
	private User user;
	/**
	 * The JSON key id fills idServer, which keeps the server id apart from the local id field
	 * below.
	 */
	@Expose
	@SerializedName("id")
	private int idServer;
	
	/**
	 * Local row id. getValue does not write it.
	 */
	private int id;
	
	private Date syncTimePictUrlCheckIn;	
	private String fileNamePictCheckIn;
	private Date syncTimePictUrlCheckOut;	
	private String fileNamePictCheckOut;
	private Date syncTimeCheckIn;
	private Date syncTimeCheckOut;
	private Date createTime;
	private Date updateTime;
	
	/**
	 * The pattern gives 24-hour time to the second in the device's default time zone. Each
	 * instance holds its own formatter, and SimpleDateFormat keeps internal state, so one
	 * formatter should not be used by several threads at once.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * The optional columns (create and update time, check-out time, picture URL, address and file
	 * name) are put only when non-null, so an update leaves those stored columns unchanged instead
	 * of nulling them. Check-in time and user are used without null checks, so both must be set.
	 * Check-out coordinates are primitives and are always written, as 0.0 before check-out. id,
	 * idServer and the sync times are not written.
	 */
	public ContentValues getValue(){
		ContentValues cv = new ContentValues();
		if (getCreateTime() != null) cv.put("create_time", dateFormat.format(getCreateTime()));
		if (getUpdateTime() != null) cv.put("update_time", dateFormat.format(getUpdateTime()));							
		
		cv.put("check_in_time", dateFormat.format(getCheckInTime()));
		if (getCheckOutTime() != null) cv.put("check_out_time", dateFormat.format(getCheckOutTime()));
		
		cv.put("check_in_lat", getCheckInLat());
		cv.put("check_in_long", getCheckInLong());					
		cv.put("check_out_lat", getCheckOutLat());
		cv.put("check_out_long", getCheckOutLong());
		
		// The check-in picture URL, address and file name are put even when null, which stores SQL
		// NULL in those columns.
		cv.put("check_in_pict_url", getCheckInPictUrl());
		if (getCheckOutPictUrl() != null) cv.put("check_out_pict_url", getCheckOutPictUrl());
		
		cv.put("check_in_address", getCheckInAddress());
		if(getCheckOutAddress() != null) cv.put("check_out_address", getCheckOutAddress());
		cv.put("user_id", getUser().getId());
		
		cv.put("file_name_pict_check_in", getFileNamePictCheckIn());
		if (getFileNamePictCheckOut() != null) cv.put("file_name_pict_check_out", getFileNamePictCheckOut());
		return cv;
	}
	
	public String getCheckInAddress() {
		return checkInAddress;
	}
	public double getCheckInLat() {
		return checkInLat;
	}
	public double getCheckInLong() {
		return checkInLong;
	}
	public String getCheckInPictUrl() {
		return checkInPictUrl;
	}
	public Date getCheckInTime() {
		return checkInTime;
	}
	public String getCheckOutAddress() {
		return checkOutAddress;
	}
	public double getCheckOutLat() {
		return checkOutLat;
	}
	public double getCheckOutLong() {
		return checkOutLong;
	}
	public String getCheckOutPictUrl() {
		return checkOutPictUrl;
	}
	public Date getCheckOutTime() {
		return checkOutTime;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public String getFileNamePictCheckIn() {
		return fileNamePictCheckIn;
	}
	public String getFileNamePictCheckOut() {
		return fileNamePictCheckOut;
	}
	public int getId() {
		return id;
	}
	public int getIdServer() {
		return idServer;
	}
	public Date getSyncTimeCheckIn() {
		return syncTimeCheckIn;
	}
	public Date getSyncTimeCheckOut() {
		return syncTimeCheckOut;
	}
	public Date getSyncTimePictUrlCheckIn() {
		return syncTimePictUrlCheckIn;
	}
	public Date getSyncTimePictUrlCheckOut() {
		return syncTimePictUrlCheckOut;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	public User getUser() {
		return user;
	}
	public void setCheckInAddress(String checkInAddress) {
		this.checkInAddress = checkInAddress;
	}
	public void setCheckInLat(double checkInLat) {
		this.checkInLat = checkInLat;
	}
	public void setCheckInLong(double checkInLong) {
		this.checkInLong = checkInLong;
	}
	public void setCheckInPictUrl(String checkInPictUrl) {
		this.checkInPictUrl = checkInPictUrl;
	}
	public void setCheckInTime(Date checkInTime) {
		this.checkInTime = checkInTime;
	}
	public void setCheckOutAddress(String checkOutAddress) {
		this.checkOutAddress = checkOutAddress;
	}
	public void setCheckOutLat(double checkOutLat) {
		this.checkOutLat = checkOutLat;
	}
	public void setCheckOutLong(double checkOutLong) {
		this.checkOutLong = checkOutLong;
	}
	public void setCheckOutPictUrl(String checkOutPictUrl) {
		this.checkOutPictUrl = checkOutPictUrl;
	}
	public void setCheckOutTime(Date checkOutTime) {
		this.checkOutTime = checkOutTime;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	public void setFileNamePictCheckIn(String fileNamePictCheckIn) {
		this.fileNamePictCheckIn = fileNamePictCheckIn;
	}
	public void setFileNamePictCheckOut(String fileNamePictCheckOut) {
		this.fileNamePictCheckOut = fileNamePictCheckOut;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setIdServer(int idServer) {
		this.idServer = idServer;
	}
	public void setSyncTimeCheckIn(Date syncTimeCheckIn) {
		this.syncTimeCheckIn = syncTimeCheckIn;
	}
	public void setSyncTimeCheckOut(Date syncTimeCheckOut) {
		this.syncTimeCheckOut = syncTimeCheckOut;
	}
	public void setSyncTimePictUrlCheckIn(Date syncTimePictUrlCheckIn) {
		this.syncTimePictUrlCheckIn = syncTimePictUrlCheckIn;
	}
	public void setSyncTimePictUrlCheckOut(Date syncTimePictUrlCheckOut) {
		this.syncTimePictUrlCheckOut = syncTimePictUrlCheckOut;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
	public void setUser(User user) {
		this.user = user;
	}	
	
}
