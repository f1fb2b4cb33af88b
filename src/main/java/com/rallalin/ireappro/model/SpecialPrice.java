/*
 * Holds the special prices of one article: normal, promo, wholesale and wholesale promo, plus a
 * deleted flag. getValue maps them to columns shared by the SPECIALPRICE and SPECIALPRICE_WHS
 * tables, and updateFrom copies prices from another instance onto this one.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class SpecialPrice {
	@Expose
	private int id;
	@Expose
	private Article article;
	@Expose
	private double normalPrice;
	@Expose
	private double promoPrice;
	@Expose
	private double wholesalePrice;
	@Expose
	private double wholesalePromoPrice;
	@Expose
	private Date updateTime;
	@Expose
	private boolean deleted;
	
	/**
	 * Logs the article id first, so it throws when article is null.
	 */
	public void dump(){
		Log.v(this.getClass().getName(), "article_id: "+getArticle().getId());
		Log.v(this.getClass().getName(), "normalprice: "+getNormalPrice());
		Log.v(this.getClass().getName(), "promoprice: "+getPromoPrice());
		Log.v(this.getClass().getName(), "wholesaleprice: "+getWholesalePrice());
		Log.v(this.getClass().getName(), "wholesalepromoprice: "+getWholesalePromoPrice());
		Log.v(this.getClass().getName(), "deleted: "+isDeleted());
	
	}
	
	public SpecialPrice() {
	}
	
	/**
	 * Two tables with the same columns; getValue does not choose between them, so the caller picks
	 * the table.
	 */
	public static final String TABLE_NAME = "SPECIALPRICE";
	public static final String TABLE_NAME_WAREHOUSE = "SPECIALPRICE_WHS";
	
	/**
	 * Stores deleted as 1 or 0 and leaves out id and updateTime. Article must be non-null, since
	 * its id is read directly.
	 */
	public ContentValues getValue(){
		ContentValues v = new ContentValues();
		v.put("article_id", getArticle().getId());
		v.put("normalprice", getNormalPrice());
		v.put("promoprice", getPromoPrice());
		v.put("wholesaleprice", getWholesalePrice());
		v.put("wholesalepromoprice", getWholesalePromoPrice());
		v.put("deleted", isDeleted()?1:0);
		return v;
	}
	/**
	 * Copies only the four prices and the deleted flag. The id, article and updateTime of this
	 * instance stay as they were, so those must be set separately if they should change too.
	 */
	public void updateFrom(SpecialPrice other){
		normalPrice = other.getNormalPrice();
		promoPrice = other.getPromoPrice();
		wholesalePrice = other.getWholesalePrice();
		wholesalePromoPrice = other.getWholesalePromoPrice();
		deleted = other.isDeleted();
	}
	public Article getArticle() {
		return article;
	}
	
	public int getId() {
		return id;
	}
	public double getNormalPrice() {
		return normalPrice;
	}
	public double getPromoPrice() {
		return promoPrice;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	public double getWholesalePrice() {
		return wholesalePrice;
	}
	public double getWholesalePromoPrice() {
		return wholesalePromoPrice;
	}
	public boolean isDeleted() {
		return deleted;
	}

	public void setArticle(Article article) {
		this.article = article;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNormalPrice(double normalPrice) {
		this.normalPrice = normalPrice;
	}

	public void setPromoPrice(double promoPrice) {
		this.promoPrice = promoPrice;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public void setWholesalePrice(double wholesalePrice) {
		this.wholesalePrice = wholesalePrice;
	}
	
	public void setWholesalePromoPrice(double wholesalePromoPrice) {
		this.wholesalePromoPrice = wholesalePromoPrice;
	}

}
