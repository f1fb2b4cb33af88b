/*
 * Pairs a code with the Store it belongs to. getValue writes the code and the store id as
 * ContentValues columns, and dump logs the id, the code and the store's name.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

public class Token {

    public static final String TABLE_NAME = "TOKEN";

    @Expose
    private int id;
    @Expose
    private String code;
    /**
     * Both getValue and dump read through store, so it must be set before either is called.
     */
    @Expose
    private Store store;

    public void dump() {
        Log.v(this.getClass().getName(), "id: " + getId());
        Log.v(this.getClass().getName(), "code: " + getCode());
        Log.v(this.getClass().getName(), "store: " + getStore().getName());
    }

    /**
     * id is not written, so only code and store_id end up in these values.
     */
    public ContentValues getValue() {
        ContentValues value = new ContentValues();
        value.put("code",getCode());
        value.put("store_id",getStore().getId());
        return value;
    }

    public String getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public Store getStore() {
        return store;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStore(Store store) {
        this.store = store;
    }

}
