/*
 * Records when one kind of object was last synchronized for a given mobileId: objectType takes one
 * of the TYPE_ constants and syncTime holds the moment. All four fields are marked @Expose. Unlike
 * the table models here it has no getValue, so it is only built, read and serialized through its
 * accessors.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class LastSync {
	
	public static final String TYPE_STORE = "Store";
	public static final String TYPE_PARTNER = "Partner";
	public static final String TYPE_USER = "User";
	public static final String TYPE_PRICELIST = "PriceList";
	public static final String TYPE_PRICELIST_DETAIL = "PriceListLine";
	public static final String TYPE_DISC_BY_QTY = "DiscByQty";
	public static final String TYPE_SPECIALPRICE = "SpecialPrice";
	public static final String TYPE_ARTICLE = "Article";
	public static final String TYPE_CATEGORY = "Category";
	/**
	 * TR and TO match InvTrans.TRX_TRANSFERREQUEST and TRX_TRANSFEROUT exactly.
	 */
	public static final String TYPE_TRANSFER_REQUEST = "TR";
	public static final String TYPE_TRANSFER_OUT = "TO";
	public static final String TYPE_TRANSFER_OUT_STATUS = "TOStatus";
	public static final String TYPE_COMPLINE = "Component";
	public static final String TYPE_STOCKLIST = "StockList";
	
	@Expose
	private long id;
	@Expose
	private String mobileId;
	@Expose
	private Date syncTime;
	@Expose
	private String objectType;
	public long getId() {
		return id;
	}
	
	public String getMobileId() {
		return mobileId;
	}
	public String getObjectType() {
		return objectType;
	}
	public Date getSyncTime() {
		return syncTime;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	public void setMobileId(String mobileId) {
		this.mobileId = mobileId;
	}
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}
}
