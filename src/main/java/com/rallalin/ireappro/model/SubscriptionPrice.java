/*
 * Holds one subscription price parsed by Gson from its @Expose fields and maps it to ContentValues
 * for storage. Unlike Category and PayMethod, it can write its own id into the row.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

/**
 * Row of the SUBSCRIPTION_PRICE table: the price of a subscription of some months in a currency.
 */
public class SubscriptionPrice {
    @Expose
    private int id;
    @Expose
    private String currency;
    /**
     * Per the class comment, this counts how many months the subscription lasts.
     */
    @Expose
    private int month;
    @Expose
    private double price;
    @Expose
    private String description;

    public ContentValues getValue() {
        ContentValues values = new ContentValues();
        // An id of 0, the value when none was set, is left out, so the values carry no id. Any
        // other id, e.g. 12, is written as given.
        if (id != 0) {
            values.put("id", id);
        }
        values.put("currency", currency);
        values.put("month", month);
        values.put("price", price);
        values.put("description", description);
        return values;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
