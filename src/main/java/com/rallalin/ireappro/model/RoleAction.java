/*
 * Links one Role to one Action and maps the pair to role_id and action_id columns for the
 * ROLEACTION table. getValue and dump both dereference role and action, so both must be set before
 * either is called.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

public class RoleAction {
	public static final String TABLE_NAME = "ROLEACTION";

	@Expose
	private Action action;

	@Expose
	private int id;

	@Expose
	private Role role;

	public void dump() {
		Log.v(this.getClass().getName(), "id: " + id);
		Log.v(this.getClass().getName(), "role: " + this.getRole().getName());
		Log.v(this.getClass().getName(), "action: " + this.getAction().getName());
	}

	/**
	 * Stores only the two foreign ids. The link's own id is logged by dump but not written here.
	 */
	public ContentValues getValue() {
		ContentValues cv = new ContentValues();
		cv.put("role_id", getRole().getId());
		cv.put("action_id", getAction().getId());
		return cv;
	}

	public Action getAction() {
		return action;
	}

	public int getId() {
		return id;
	}

	public Role getRole() {
		return role;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setRole(Role role) {
		this.role = role;
	}
}
