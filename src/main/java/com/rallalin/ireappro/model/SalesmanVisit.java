/*
 * Models one salesman visit to a partner: check-in and check-out times with their GPS coordinates,
 * a note, an optional schedule and the attached pictures. getValue flattens the visit into
 * ContentValues for a row of the SALESMAN_VISIT table, turning dates into text with the two
 * per-instance formatters. Fields marked @Expose are the ones a Gson instance limited to exposed
 * fields carries, and idServer travels under the JSON key "id". getNextNo and getSeq both read the
 * last three characters of docNum as a running number.
 */
package com.rallalin.ireappro.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SalesmanVisit {

	/**
	 * Local row id, kept apart from idServer, which holds the id used in JSON.
	 */
	private long id;
	@Expose
	private SalesmanSchedule schedule;
	private String docNum;
	private Date docDate;
	@Expose
	private Partner partner;
	@Expose
	private User user;
	@Expose
	private String note;
	@Expose
	private Date checkIn;
	@Expose
	private Date checkOut;
	@Expose
	private double checkInLat;
	@Expose
	private double checkInLong;
	@Expose
	private double checkOutLat;
	@Expose
	private double checkOutLong;
	private List<SalesmanVisitPicture> pictureList = new ArrayList<SalesmanVisitPicture>();
	/**
	 * Mapped to "id" in JSON, so the server id never collides with the local long id, which is not
	 * exposed.
	 */
	@Expose
	@SerializedName(value="id")
	private int idServer;
	
	private Date syncTime;
	private Date updateTime;
	private Date createTime;
	
	/**
	 * Date-only pattern, used only for doc_date; the date-time pattern below is used for the
	 * create, update and check times.
	 */
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Picture file names held only on the object; getValue does not write them.
	 */
	private String fileNamePictCheckIn;
	private String fileNamePictCheckOut;
	
	public static final String TABLE_NAME = "SALESMAN_VISIT";
	
	public SalesmanVisit() {
	}
	
	/**
	 * Derives the next three-digit suffix from docNum: a null or empty docNum gives "001", and
	 * "SV007" gives "007" → 8 → "008". It returns null when the last three characters are not an
	 * integer or the next number would pass 999. A docNum shorter than three characters makes
	 * substring throw.
	 */
	public String getNextNo(){
		String ret = "";
		if (docNum==null || "".equals(docNum)){
			ret = "001";
		}
		else {
			String lastNum = docNum.substring(docNum.length()-3, docNum.length());
			Log.v(this.getClass().getName(), "last num: "+lastNum);
			int seq = 0;
			try{
				seq = Integer.parseInt(lastNum);
			}
			catch(NumberFormatException nfe){
				Log.e(this.getClass().getName(), "failed parsing current docnum: "+docNum);
				return null;
			}
			seq++;
			if(seq > 999){
				return null;
			}

			// Minimum and maximum integer digits of 3 zero-pad the value, so 8 is formatted as
			// "008".
			NumberFormat f = NumberFormat.getIntegerInstance();
			f.setMaximumIntegerDigits(3);
			f.setMinimumIntegerDigits(3);
			ret = f.format(seq);
		}
		return ret;
	}
	
	/**
	 * Same suffix parse as getNextNo but returns the current number, so "SV007" gives 7; both a
	 * missing docNum and an unparsable suffix give 0.
	 */
	public int getSeq(){
		int ret = 0;
		if (docNum==null || "".equals(docNum)){
			ret = 0;
		}
		else {
			String lastNum = docNum.substring(docNum.length()-3, docNum.length());
			Log.v(this.getClass().getName(), "last num: "+lastNum);
			int seq = 0;
			try{
				seq = Integer.parseInt(lastNum);
				ret = seq;
			}
			catch(NumberFormatException nfe){
				Log.e(this.getClass().getName(), "failed parsing current docnum: "+docNum);
				return 0;
			}
		}
		return ret;
	}

	/**
	 * Does not null-check docDate, checkIn, user or partner, so a null in any of them throws.
	 * Create time, update time, check-out and schedule are written only when set. Coordinates are
	 * always written, as 0.0 if never set. The id, idServer, syncTime and pictures are not part of
	 * the row.
	 */
	@SuppressLint("SimpleDateFormat")
	public ContentValues getValue(){
		ContentValues v = new ContentValues();
		if (getCreateTime()!=null){
			v.put("create_time", dateTimeFormat.format(getCreateTime()));
		}
		if (getUpdateTime()!=null){
			v.put("update_time", dateTimeFormat.format(getUpdateTime()));
		}
		v.put("doc_num", getDocNum());
		v.put("doc_date", dateFormat.format(getDocDate()));
		v.put("check_in", dateTimeFormat.format(getCheckIn()));
		if (getCheckOut()!=null){
			v.put("check_out", dateTimeFormat.format(getCheckOut()));
		}
		v.put("check_in_lat", getCheckInLat());
		v.put("check_in_long", getCheckInLong());
		v.put("check_out_lat", getCheckOutLat());
		v.put("check_out_long", getCheckOutLong());
		v.put("user_id", getUser().getId());
		v.put("partner_id", getPartner().getId());
		if (getSchedule()!=null){
			v.put("schedule_id", getSchedule().getId());
		}
		v.put("note", getNote());
		return v;
	}
	
	public Date getCheckIn() {
		return checkIn;
	}

	public double getCheckInLat() {
		return checkInLat;
	}

	public double getCheckInLong() {
		return checkInLong;
	}

	public Date getCheckOut() {
		return checkOut;
	}

	public double getCheckOutLat() {
		return checkOutLat;
	}

	public double getCheckOutLong() {
		return checkOutLong;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public Date getDocDate() {
		return docDate;
	}

	public String getDocNum() {
		return docNum;
	}

	public String getFileNamePictCheckIn() {
		return fileNamePictCheckIn;
	}

	public String getFileNamePictCheckOut() {
		return fileNamePictCheckOut;
	}

	public long getId() {
		return id;
	}
	
	public int getIdServer() {
		return idServer;
	}

	public String getNote() {
		return note;
	}

	public Partner getPartner() {
		return partner;
	}

	public List<SalesmanVisitPicture> getPictureList() {
		return pictureList;
	}

	public SalesmanSchedule getSchedule() {
		return schedule;
	}

	public Date getSyncTime() {
		return syncTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public User getUser() {
		return user;
	}

	public void setCheckIn(Date checkIn) {
		this.checkIn = checkIn;
	}

	public void setCheckInLat(double checkInLat) {
		this.checkInLat = checkInLat;
	}

	public void setCheckInLong(double checkInLong) {
		this.checkInLong = checkInLong;
	}

	public void setCheckOut(Date checkOut) {
		this.checkOut = checkOut;
	}

	public void setCheckOutLat(double checkOutLat) {
		this.checkOutLat = checkOutLat;
	}

	public void setCheckOutLong(double checkOutLong) {
		this.checkOutLong = checkOutLong;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setDocDate(Date docDate) {
		this.docDate = docDate;
	}

	public void setDocNum(String docNum) {
		this.docNum = docNum;
	}

	public void setFileNamePictCheckIn(String fileNamePictCheckIn) {
		this.fileNamePictCheckIn = fileNamePictCheckIn;
	}

	public void setFileNamePictCheckOut(String fileNamePictCheckOut) {
		this.fileNamePictCheckOut = fileNamePictCheckOut;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public void setIdServer(int idServer) {
		this.idServer = idServer;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setPartner(Partner partner) {
		this.partner = partner;
	}

	public void setPictureList(List<SalesmanVisitPicture> pictureList) {
		this.pictureList = pictureList;
	}

	public void setSchedule(SalesmanSchedule schedule) {
		this.schedule = schedule;
	}

	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setUser(User user) {
		this.user = user;
	}

}
