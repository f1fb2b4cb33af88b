/*
 * Carries one log entry with a level from the TYPE_ constants, its text, its date and its
 * mobileId, and all four fields are marked @Expose for Gson. It shares its simple name with
 * android.util.Log, so code in this package must qualify the Android class.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class Log {

	public static final String TYPE_DEBUG = "DEBUG";
	public static final String TYPE_INFO = "INFO";
	public static final String TYPE_ERROR = "ERROR";
	
	@Expose
	private String type;
	@Expose
	private String log;
	@Expose
	private Date logDate;
	@Expose
	private String mobileId;

	public String getLog() {
		return log;
	}
	public Date getLogDate() {
		return logDate;
	}
	public String getMobileId() {
		return mobileId;
	}
	public String getType() {
		return type;
	}
	
	public void setLog(String log) {
		this.log = log;
	}
	public void setLogDate(Date logDate) {
		this.logDate = logDate;
	}
	
	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}
	public void setType(String type) {
		this.type = type;
	}
}
