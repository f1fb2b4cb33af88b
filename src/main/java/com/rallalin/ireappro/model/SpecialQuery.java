/*
 * Holds one query record parsed by Gson from its @Expose fields and maps it to ContentValues for
 * the SPECIALQUERY table. The query text goes into the spquery column, and note and status are
 * stored beside it as received.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Row of the SPECIALQUERY table: an SQL statement sent by the server to be run once on the device.
 * getValue leaves out id and syncTime.
 */
public class SpecialQuery {
    public final static String TABLE_NAME = "SPECIALQUERY";

    @Expose
    private int id;
    @Expose
    private String query;
    @Expose
    private String note;
    @Expose
    private String status;
    @Expose
    private Date updateTime;

    public ContentValues getValue() {
        ContentValues values = new ContentValues();
        values.put("spquery", getQuery());
        values.put("note", getNote());
        values.put("status", getStatus());
        // updateTime is optional here: a null time leaves the column out of the values instead of
        // failing in format.
        if (getUpdateTime() != null) {
            // A new formatter is made on each call, so none is shared between calls. It writes
            // yyyy-MM-dd HH:mm:ss in the device's default time zone.
            values.put("updateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(getUpdateTime()));
        }
        return values;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
