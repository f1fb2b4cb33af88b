/*
 * Holds one action record with a Gson-exposed id and name. dump writes both to the verbose log,
 * and getValue builds a ContentValues row for the ACTION table that carries only the name, not the
 * id.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

public class Action {
	public static final String TABLE_NAME = "ACTION";
	@Expose
	private int id;
	@Expose
	private String name;
	
	public void dump(){
		Log.v(getClass().getName(), "action id: "+getId());
		Log.v(getClass().getName(), "action name: "+getName());		
	}
	
	public ContentValues getValue() {
		ContentValues cv = new ContentValues();
		cv.put("name", getName());		
		return cv;
	}
	
	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
		
}
