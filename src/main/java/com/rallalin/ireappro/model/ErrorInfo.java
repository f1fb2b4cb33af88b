/*
 * Describes a failed request: the URL, a numeric code, the exception message, and an internal
 * message. All fields are @Expose.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

public class ErrorInfo {
	@Expose private int code;
	@Expose private String exceptionMessage;
	@Expose private String internalMessage;
	@Expose private String url;
	
	
	
	/**
	 * Keeps the internal message separate from the exception message.
	 */
	public ErrorInfo(String url, String exceptionMessage, int code,
			String internalMessage) {
		super();
		this.url = url;
		this.exceptionMessage = exceptionMessage;
		this.code = code;
		this.internalMessage = internalMessage;
	}

	/**
	 * Copies exceptionMessage into internalMessage, so both getters return the same text.
	 */
	public ErrorInfo(String url, String exceptionMessage, int code) {
		super();
		this.url = url;
		this.exceptionMessage = exceptionMessage;
		this.code = code;
		this.internalMessage = exceptionMessage;
	}
	
	/**
	 * Leaves the strings null and code 0; Gson can use this no-argument constructor when
	 * deserializing.
	 */
	public ErrorInfo() {
		
	}
	
	public int getCode() {
		return code;
	}
	public String getExceptionMessage() {
		return exceptionMessage;
	}
	public String getInternalMessage() {
		return internalMessage;
	}
	public String getUrl() {
		return url;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}
	public void setInternalMessage(String internalMessage) {
		this.internalMessage = internalMessage;
	}
	public void setUrl(String url) {
		this.url = url;
	};
}
