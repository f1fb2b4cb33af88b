/*
 * Represents an app user with contact details, credentials, an admin flag, a status and a list of
 * listings that pair a store with a role. getValue flattens the scalar fields into a ContentValues
 * row, leaving out the id, update time and listings, while getRole and isStoreExist search those
 * listings by store id. updateFrom copies another user's fields over this one, and dump writes
 * them to the verbose log with the password masked.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.List;

public class User {

    public static final String TABLE_NAME = "USER";

    public static final String STATUS_NEW = "NEW";
    public static final String STATUS_CONFIRMED = "CONFIRMED";

    @Expose
    private long id;
    @Expose
    private String email;

    @Expose
    private String firstName;
    @Expose
    private String lastName;

    @Expose
    private String password;
    @Expose
    private String phone = "";

    @Expose
    private boolean admin = false;

    @Expose
    private String status = STATUS_NEW;

    @Expose
    private boolean deleted = false;

    @Expose
    private Date updateTime;

    @Expose
    private List<UserListing> listing;

    public ContentValues getValue() {
        ContentValues values = new ContentValues();

        values.put("email", getEmail());
        values.put("firstname", getFirstName());
        values.put("lastname", getLastName());
        values.put("password", getPassword());
        values.put("phone", getPhone());
        values.put("admin", isAdmin()? true : false);
        values.put("status", getStatus());
        // Deleted is written as the integer 1 or 0, so true becomes 1 in the row.
        values.put("deleted", isDeleted()? 1 : 0);

        return values;
    }

    public void dump() {

        Log.v(this.getClass().getName(), "id: " + getId());
        Log.v(this.getClass().getName(), "email: " + getEmail());
        Log.v(this.getClass().getName(), "firstname: " + getFirstName());
        Log.v(this.getClass().getName(), "lastname: " + getLastName());
        // Only whether a password exists is logged: a set password prints as ***, an unset one as
        // null.
        Log.v(this.getClass().getName(), "password: " + (getPassword() != null ? "***" : null));
        Log.v(this.getClass().getName(), "phone: " + getPhone());
        Log.v(this.getClass().getName(), "admin: " + isAdmin());
        Log.v(this.getClass().getName(), "status: " + getStatus());
        Log.v(this.getClass().getName(), "deleted: " + isDeleted());

        // Each listing logs its store and role names, so both must be non-null here.
        if(listing != null && !listing.isEmpty()) {
            for(UserListing user : listing) {
                Log.v(this.getClass().getName(), "store: " + user.getStore().getName());
                Log.v(this.getClass().getName(), "role: " + user.getRole().getName());
            }
        }
    }

    public String getFullName() {

        // Falls back to the email only when both names are null; with one name the missing part
        // becomes empty, so firstName Jo and no lastName yields Jo followed by a space.
        if(getFirstName() == null && getLastName() == null) {
            return getEmail();
        } else {
            return (getFirstName() != null? getFirstName() : "")
                    + " "
                    + (getLastName() != null? getLastName() : "");
        }
    }

    public String getStatus() {
        return status;
    }

    /**
     * Scans every listing without stopping, so if several listings share the search store's id the
     * last one's role is returned; with no match, or an empty or null listing, the result is null,
     * and only the empty or null case logs an error.
     */
    public Role getRole(Store search) {

        Role role = null;

        if(listing != null && !listing.isEmpty()) {

            for(UserListing user : listing) {
                if(user.getStore().getId() == search.getId()) {
                    role = user.getRole();
                }
            }

        } else {
            Log.e(this.getClass().getName(), "role not found for store: " + search.getName());
        }

        return role;
    }

    public List<UserListing> getListing() {
        return listing;
    }

    public String getPhone() {
        return phone;
    }

    public String getPassword() {
        return password;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getEmail() {
        return email;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Copies every field except id and updateTime; the listing list is taken by reference, so both
     * users then share the same list object.
     */
    public void updateFrom(User from) {

        setEmail(from.getEmail());
        setPassword(from.getPassword());
        setFirstName(from.getFirstName());
        setLastName(from.getLastName());
        setPhone(from.getPhone());
        setAdmin(from.isAdmin());
        setListing(from.getListing());
        setStatus(from.getStatus());
        setDeleted(from.isDeleted());
    }
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setListing(List<UserListing> newList) {
        this.listing = newList;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    /**
     * Returns true at the first listing whose store id matches the search store's id, false if
     * none does.
     */
    public boolean isStoreExist(Store search) {

        boolean store_exists = false;
        for(UserListing user : getListing()) {

            if(search.getId() == user.getStore().getId()) {
                store_exists = true;
                break;
            }
        }
        return store_exists;
    }
}
