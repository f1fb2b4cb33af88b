/*
 * Describes a store: address and contact fields, an OPEN/CLOSE status, service charge settings and
 * a link to its Company, plus device and token lists. getValue maps the descriptive fields and the
 * company id to ContentValues columns. updateFrom copies those same descriptive fields from
 * another Store while keeping this one's id, update time, company, devices and tokens. dump writes
 * the fields to the verbose log.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.List;

public class Store {

    public static final String TABLE_NAME="STORE";

    /**
     * The only two status strings; a new Store starts as STATUS_OPEN.
     */
    public static final String STATUS_OPEN = "OPEN", STATUS_CLOSE = "CLOSE";

    /**
     * id and updateTime are exposed to Gson, but getValue writes neither of them.
     */
    @Expose
    private long id;
    @Expose
    private Date updateTime;
    @Expose
    private String name;
    @Expose
    private String address;
    @Expose
    private String city;
    @Expose
    private String state;
    @Expose
    private String country;
    @Expose
    private String postal;
    /**
     * phone, fax and serviceChargeText start as empty strings. name, address, city, state, country
     * and postal start as null, and getValue writes them as null until they are set.
     */
    @Expose
    private String phone = "";
    @Expose
    private String fax = "";
    @Expose
    private String status = STATUS_OPEN;
    /**
     * Both percentages are stored as given; nothing in this class checks their range or combines
     * them.
     */
    @Expose
    private double serviceChargePercentage = 0;
    @Expose
    private String serviceChargeText="";
    @Expose
    private double serviceChargeTaxPercentage = 0;

    /**
     * getValue reads company.getId(), so company must be set before getValue is called.
     */
    @Expose
    private Company company;

    private List<Device> devices;

    private List<Token> tokenList;

    public void dump() {
        Log.v(this.getClass().getName(), "id: " + getId());
        Log.v(this.getClass().getName(), "name: " + getName());
        Log.v(this.getClass().getName(), "address: " + getAddress());
        Log.v(this.getClass().getName(), "city: " + getCity());
        Log.v(this.getClass().getName(), "state: " + getState());
        Log.v(this.getClass().getName(), "country: " + getCountry());
        Log.v(this.getClass().getName(), "postal: " + getPostal());
        Log.v(this.getClass().getName(), "phone: " + getPhone());
        Log.v(this.getClass().getName(), "fax: " + getFax());
        Log.v(this.getClass().getName(), "status: " + getStatus());
        Log.v(this.getClass().getName(), "servicechargepercentage: " + getServiceChargePercentage());
        Log.v(this.getClass().getName(), "servicechargetext: " + getServiceChargeText());
        Log.v(this.getClass().getName(), "servicechargetaxpercentage: " + getServiceChargeTaxPercentage());
    }

    /**
     * The column keys here must match the STORE table. For example, the company link goes in as
     * company_id rather than as a nested object.
     */
    public ContentValues getValue() {
        ContentValues value = new ContentValues();
        value.put("name",getName());
        value.put("address",getAddress());
        value.put("city",getCity());
        value.put("state",getState());
        value.put("country",getCountry());
        value.put("postal",getPostal());
        value.put("phone",getPhone());
        value.put("fax",getFax());
        value.put("status",getStatus());
        value.put("company_id",getCompany().getId());
        value.put("servicechargepercentage",getServiceChargePercentage());
        value.put("servicechargetext",getServiceChargeText());
        value.put("servicechargetaxpercentage",getServiceChargeTaxPercentage());
        return value;
    }

    /**
     * Copies field by field, including nulls, so a blank field in the source clears the same field
     * here. The argument must be non-null.
     */
    public void updateFrom(Store store) {
        setName(store.getName());
        setAddress(store.getAddress());
        setCity(store.getCity());
        setState(store.getState());
        setCountry(store.getCountry());
        setPostal(store.getPostal());
        setPhone(store.getPhone());
        setFax(store.getFax());
        setStatus(store.getStatus());
        setServiceChargePercentage(store.getServiceChargePercentage());
        setServiceChargeText(store.getServiceChargeText());
        setServiceChargeTaxPercentage(store.getServiceChargeTaxPercentage());
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public Company getCompany() {
        return company;
    }

    public String getCountry() {
        return country;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public String getFax() {
        return fax;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostal() {
        return postal;
    }

    public double getServiceChargePercentage() {
        return serviceChargePercentage;
    }

    public double getServiceChargeTaxPercentage() {
        return serviceChargeTaxPercentage;
    }

    public String getServiceChargeText() {
        return serviceChargeText;
    }

    public String getState() {
        return state;
    }

    public String getStatus() {
        return status;
    }

    public List<Token> getTokenList() {
        return tokenList;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }

    public void setServiceChargePercentage(double serviceChargePercentage) {
        this.serviceChargePercentage = serviceChargePercentage;
    }

    public void setServiceChargeTaxPercentage(double serviceChargeTaxPercentage) {
        this.serviceChargeTaxPercentage = serviceChargeTaxPercentage;
    }

    public void setServiceChargeText(String serviceChargeText) {
        this.serviceChargeText = serviceChargeText;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTokenList(List<Token> tokenList) {
        this.tokenList = tokenList;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
