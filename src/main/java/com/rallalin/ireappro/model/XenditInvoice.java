/*
 * Holds a payment invoice record with a string id, external id, payer email, amount, status and
 * links, mapped through Gson, and writes a subset of it to the XENDIT_INVOICE table. STATUS_PAID
 * and STATUS_PENDING give the two status strings the class names.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

public class XenditInvoice {

    public static final String TABLE_NAME = "XENDIT_INVOICE";
    public static final String STATUS_PAID = "PAID";
    public static final String STATUS_PENDING = "PENDING";

    /**
     * Snake-case field names are used as-is as JSON keys under Gson's default field naming.
     */
    @Expose
    private String id;
    @Expose
    private String external_id;
    @Expose
    private String payer_email;
    @Expose
    private String description;
    @Expose
    private String invoice_url;
    @Expose
    private String status;
    /**
     * The expiry date is kept as the raw string, not parsed into a date.
     */
    @Expose
    private String expiry_date;
    @Expose
    private int amount;
    /**
     * The user id is a string here, unlike the long ids on User.
     */
    @Expose
    private String user_id;
    @Expose
    private String merchant_name;
    @Expose
    private String merchant_profile_picture_url;

    /**
     * Writes seven columns only: id, external id, status, amount, description, payer email and
     * invoice URL; expiry date, user id and both merchant fields stay out of the row.
     */
    public ContentValues getValue() {
        ContentValues values = new ContentValues();

        values.put("id", getId());
        values.put("external_id", getExternal_id());
        values.put("status", getStatus());
        values.put("amount", getAmount());
        values.put("description", getDescription());
        values.put("payer_email", getPayer_email());
        values.put("invoice_url", getInvoice_url());

        return values;
    }

    public String getId() {
        return id;
    }

    public String getExternal_id() {
        return external_id;
    }

    public String getPayer_email() {
        return payer_email;
    }

    public String getDescription() {
        return description;
    }

    public String getInvoice_url() {
        return invoice_url;
    }

    public String getStatus() {
        return status;
    }

    public String getExpiry_date() {
        return expiry_date;
    }

    public int getAmount() {
        return amount;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getMerchant_name() {
        return merchant_name;
    }

    public String getMerchant_profile_picture_url() {
        return merchant_profile_picture_url;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setExternal_id(String external_id) {
        this.external_id = external_id;
    }

    public void setPayer_email(String payer_email) {
        this.payer_email = payer_email;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setInvoice_url(String invoice_url) {
        this.invoice_url = invoice_url;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setMerchant_name(String merchant_name) {
        this.merchant_name = merchant_name;
    }

    public void setMerchant_profile_picture_url(String merchant_profile_picture_url) {
        this.merchant_profile_picture_url = merchant_profile_picture_url;
    }
}
