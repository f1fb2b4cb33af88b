/*
 * Represents one master entry of the EXPENSEMASTER table, classified by a one-letter type code,
 * and moves it three ways: getValue() turns it into a ContentValues map for database writes,
 * updateFrom() copies editable fields from another instance, and the Parcelable members pass it
 * between Android components. The id and the balance are kept out of the database map. The parcel
 * path carries all six fields, so writeToParcel and the Parcel constructor must read and write
 * them in the same order.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;

public class ExpenseMaster implements Parcelable {
    public final static String TABLE_NAME="EXPENSEMASTER";

    /**
     * These are the codes meant for the type field, but nothing in this class checks that a stored
     * type is one of them.
     */
    public static final String TYPE_CASHBANK = "C";
    public static final String TYPE_EXPENSE = "E";
    public static final String TYPE_SYSTEM = "S";

    @Expose
    private int id;
    @Expose
    private String type;
    @Expose
    private String name;
    @Expose
    private String description;
    @Expose
    private boolean deleted;

    private double balance;

    public ExpenseMaster() {
    }

    public void dump() {
        Log.v(getClass().getName(), "name: " + getName());
        Log.v(getClass().getName(), "type: " + getType());
        Log.v(getClass().getName(), "description: " + getDescription());
        Log.v(getClass().getName(), "deleted: " + isDeleted());
    }

    /**
     * The id and balance are not put in the map, so an insert built from it lets the table supply
     * the key, and an update leaves both untouched.
     */
    public ContentValues getValue() {
        ContentValues values = new ContentValues();

        values.put("type", getType());
        values.put("name", getName());
        values.put("description", getDescription());
        // The boolean is stored as an integer flag: true becomes 1 and false becomes 0.
        values.put("deleted", isDeleted() ? 1 : 0);

        return values;
    }

    /**
     * This copies only type, name, description and the deleted flag, so this object keeps its own
     * id and balance; a null argument throws NullPointerException.
     */
    public void updateFrom(ExpenseMaster expenseMaster) {
        this.setType(expenseMaster.getType());
        this.setName(expenseMaster.getName());
        this.setDescription(expenseMaster.getDescription());
        this.setDeleted(expenseMaster.isDeleted());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, type, name, description, deleted, balance; the Parcel constructor
        // reads in this same order.
        dest.writeInt(this.id);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.description);
        // Parcel has no boolean write here, so the flag goes out as a byte with value 1 or 0.
        dest.writeByte(this.deleted ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.balance);
    }

    /**
     * The reads must mirror writeToParcel exactly; adding, removing or reordering a field in one
     * place without the other shifts every later value.
     */
    protected ExpenseMaster(Parcel in) {
        this.id = in.readInt();
        this.type = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.deleted = in.readByte() != 0;
        this.balance = in.readDouble();
    }

    public static final Creator<ExpenseMaster> CREATOR = new Creator<ExpenseMaster>() {
        @Override
        public ExpenseMaster createFromParcel(Parcel source) {
            return new ExpenseMaster(source);
        }

        @Override
        public ExpenseMaster[] newArray(int size) {
            return new ExpenseMaster[size];
        }
    };

    public double getBalance() {
        return balance;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }
}
