/*
 * Holds a role's id and name, and a list of actions that is neither exposed to Gson nor written to
 * the row. getValue puts only the name, leaving id to the table. dump logs id and name at verbose
 * level.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Role {
	public static final String TABLE_NAME = "ROLE";
	
	/**
	 * Carries no Expose and is not in getValue. It stays null until setActions is called.
	 */
	private List<Action> actions;

	@Expose
	private int id;

	@Expose
	private String name;

	public void dump() {
		Log.v(this.getClass().getName(), "role id: " + id);
		Log.v(this.getClass().getName(), "role name: " + name);
	}

	public ContentValues getValue() {
		ContentValues cv = new ContentValues();
		cv.put("name", getName());
		return cv;
	}

	public List<Action> getActions() {
		return actions;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

}
