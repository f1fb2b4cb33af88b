/*
 * Holds one key/value setting, such as KEY_REGISTERED, for the LOCALVAR table; getValue maps
 * localKey to the keyvar column and localValue to value. id is never written, and the class
 * carries no Gson annotations.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

public class LocalVar {
	
	public final static String TABLE_NAME = "LOCALVAR";
	public final static String KEY_REGISTERED = "REGISTERED";
	
	private int id;
	private String localKey;
	private String localValue;
	
	public ContentValues getValue() {
		ContentValues args = new ContentValues();
		args.put("keyvar", getLocalKey());
		args.put("value", getLocalValue());
		return args;
	}

	public int getId() {
		return id;
	}

	public String getLocalKey() {
		return localKey;
	}

	public String getLocalValue() {
		return localValue;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setLocalKey(String localKey) {
		this.localKey = localKey;
	}
	public void setLocalValue(String localValue) {
		this.localValue = localValue;
	}
}
