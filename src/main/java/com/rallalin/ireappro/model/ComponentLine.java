/*
 * Links a parent Article to a component Article with a quantity and a position in a list, and can
 * mark the link as deleted. getValue turns it into database column values, and dump writes the
 * same data to the verbose log. Both need parent and component to be set first. Fields marked
 * @Expose are the ones a Gson instance configured to require the annotation will read and write.
 * The id and update time travel through Gson but are not written by getValue.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class ComponentLine {	
	/**
	 * Name of the table for these rows; getValue supplies only the column values, not this name.
	 */
	public final static String TABLE_NAME = "COMPLINE";
	
	@Expose 
	private boolean deleted;
	
	@Expose 
	private Article parent;

	@Expose 
	private Article component;
	
	@Expose 
	private double quantity;
	
	@Expose 
	private int listindex;

	@Expose 
	private Date updateTime;
	
	@Expose 
	private int id; 
	
	/**
	 * Leaves parent and component null, so dump and getValue throw NullPointerException until both
	 * setters have been called.
	 */
	public ComponentLine() {		
		deleted = false;			
	}

	/**
	 * Logs at verbose level under the class name; it reads ids and descriptions through parent and
	 * component, so neither may be null.
	 */
	public void dump(){
		Log.v(getClass().getName(),"parent_id: " + getParent().getId());
		Log.v(getClass().getName(),"parent_description: " + getParent().getDescription());
		Log.v(getClass().getName(),"component_id: " + getComponent().getId());
		Log.v(getClass().getName(),"component_description: " + getComponent().getDescription());
		Log.v(getClass().getName(),"quantity: " + getQuantity());
		Log.v(getClass().getName(),"listindex: " + getListindex());
		Log.v(getClass().getName(),"deleted: " + isDeleted());
	}
	
	/**
	 * Writes parent and component by id only, and stores deleted as 1 or 0 (true gives 1). Id and
	 * updateTime are left out, so an update through these values keeps whatever the row already
	 * holds there.
	 */
	public ContentValues getValue(){
		ContentValues c = new ContentValues();
		
		c.put("parent_id", getParent().getId());
		c.put("component_id", getComponent().getId());
		c.put("quantity", getQuantity());
		c.put("listindex", getListindex());
		c.put("deleted", isDeleted() ? 1:0);
		
		return c;
	}	
	
	/**
	 * Id stays 0 and updateTime stays null until set.
	 */
	public ComponentLine(Article parent, Article component, double quantity,
			int listindex) {
		super();
		this.parent = parent;
		this.component = component;
		this.quantity = quantity;
		this.listindex = listindex;
		this.deleted = false;
	}

	public Article getComponent() {
		return component;
	}

	public int getId() {
		return id;
	}

	public int getListindex() {
		return listindex;
	}

	public Article getParent() {
		return parent;
	}

	public double getQuantity() {
		return quantity;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setComponent(Article component) {
		this.component = component;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setListindex(int listindex) {
		this.listindex = listindex;
	}

	public void setParent(Article parent) {
		this.parent = parent;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
