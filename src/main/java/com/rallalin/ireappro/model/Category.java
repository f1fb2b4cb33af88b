/*
 * Holds one category parsed by Gson from its @Expose fields and turns it into ContentValues for
 * its table. A caller reads JSON into it, optionally logs it with dump, then stores it through
 * getValue. Only the name reaches the database.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * Row of the CATEGORY table; updateTime comes from the server and is not stored.
 */
public class Category {
    public final static String TABLE_NAME = "CATEGORY";

    @Expose
    private int id;
    @Expose
    private String name;
    @Expose
    private Date updateTime;

    /**
     * The no-argument constructor leaves id at 0 and name and updateTime null until the setters or
     * Gson fill them.
     */
    public Category() {
    }

    public void dump() {
        Log.v(getClass().getName(), "id: " + getId());
        Log.v(getClass().getName(), "name: " + getName());
    }

    /**
     * Only name is put, so an insert with these values does not carry this object's id.
     */
    public ContentValues getValue() {
        ContentValues values = new ContentValues();
        values.put("name", getName());
        return values;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // Returns name alone, so any text built from the object shows just the name, or null when
        // name is unset.
        return name;
    }
}
