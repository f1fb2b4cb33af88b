/*
 * Holds one pay method parsed by Gson from its @Expose fields and maps it to ContentValues for the
 * PAYMETHOD table. updateFrom lets an existing instance take on the values of a newer one while
 * keeping its own id. The deleted flag is written along with the other columns, so a deleted pay
 * method is still stored with its flag set.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

/**
 * Row of the PAYMETHOD table. getValue leaves out id.
 */
public class PayMethod {
    public final static String TABLE_NAME = "PAYMETHOD";

    @Expose
    private int id;
    @Expose
    private String name;
    @Expose
    private String type;
    @Expose
    private String description;
    @Expose
    private boolean deleted;

    public PayMethod() {
    }

    /**
     * Logs every field except id at verbose level.
     */
    public void dump() {
        Log.v(getClass().getName(), "name: " + getName());
        Log.v(getClass().getName(), "type: " + getType());
        Log.v(getClass().getName(), "description: " + getDescription());
        Log.v(getClass().getName(), "deleted: " + isDeleted());
    }

    public ContentValues getValue() {
        ContentValues values = new ContentValues();
        values.put("name", getName());
        values.put("type", getType());
        values.put("description", getDescription());
        // SQLite has no boolean type, so true is written as 1 and false as 0.
        values.put("deleted", isDeleted() ? 1 : 0);
        return values;
    }

    /**
     * Copies the persisted columns; id keeps its value.
     */
    public void updateFrom(PayMethod payMethod) {
        // Values are taken as they stand, so a null name, type or description in the source clears
        // the field here too.
        this.setName(payMethod.getName());
        this.setType(payMethod.getType());
        this.setDescription(payMethod.getDescription());
        this.setDeleted(payMethod.isDeleted());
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
