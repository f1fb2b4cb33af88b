/*
 * Links one user to one store with a role and writes that link as user, store and role ids for the
 * USERLISTING table. dump logs the link's id and then each part, printing a marker line instead
 * when a part is null.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

public class UserListing {

    public static final String TABLE_NAME = "USERLISTING";

    private User header;
    @Expose
    private Store store;
    @Expose
    private Role role;
    private long id;

    /**
     * Needs header, store and role all set, since each id is read directly; the listing's own id
     * is not written.
     */
    public ContentValues getValue() {

        ContentValues values = new ContentValues();

        values.put("user_id", getHeader().getId());
        values.put("store_id", getStore().getId());
        values.put("role_id", getRole().getId());

        Log.v(this.getClass().getName(), "user_id: " + values.get("user_id"));
        Log.v(this.getClass().getName(), "store_id: " + values.get("store_id"));
        Log.v(this.getClass().getName(), "role_id: " + values.get("role_id"));

        return values;
    }

    public void dump () {

        Log.v(this.getClass().getName(), "id: " + getId());

        if(getHeader() != null) {
            getHeader().dump();
        } else {
            Log.v(this.getClass().getName(), "null user!");
        }

        if(getStore() != null) {
            getStore().dump();
        } else {
            Log.v(this.getClass().getName(), "null store!");
        }

        if(getRole() != null) {
            getRole().dump();
        } else {
            Log.v(this.getClass().getName(), "null role!");
        }
    }

    public UserListing() {

    }

    /**
     * Leaves role null, so setRole must run before getValue.
     */
    public UserListing(User header, Store store) {
        this.header = header;
        this.store = store;
    }

    public User getHeader() {
        return header;
    }

    public Store getStore() {
        return store;
    }

    public Role getRole() {
        return role;
    }

    public long getId() {
        return id;
    }

    public void setHeader(User header) {
        this.header = header;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public void setRole(Role role) {
        this.role = role;
    }
}
