/*
 * Holds one price line that ties an Article to a PriceList header at a normal price, with audit
 * fields and a deleted flag, and maps it to column values. getValue stores the header and article
 * only as their ids, so both must be set first. updateFrom refreshes every field except id from
 * another detail. It shares that detail's header, article and Date objects instead of copying
 * them.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PriceListDetail {
	public static final String TABLE_NAME = "ZALRIRO";

	/**
	 * Article and header are exposed, so JSON built with the Expose filter nests them as whole
	 * objects, while getValue keeps only their ids.
	 */
	@Expose
	private Article article;

	@Expose
	private String createBy;

	@Expose
	private Date createTime;

	@Expose
	private boolean deleted;

	@Expose
	private PriceList header;

	@Expose
	private long id;

	@Expose
	private double normalPrice;

	@Expose
	private String updateBy;

	@Expose
	private Date updateTime;

	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Example: a detail with id 7 under header 3 for article 12 at 15000.0, not deleted, yields id
	 * 7, header_id 3, article_id 12, normal_price 15000.0 and deleted 0, plus the four audit
	 * columns. A null header, article, createTime or updateTime makes this call fail.
	 */
	public ContentValues getValue() {
		ContentValues cv = new ContentValues();
		cv.put("id", getId());
		cv.put("header_id", getHeader().getId());
		cv.put("article_id", getArticle().getId());
		cv.put("normal_price", getNormalPrice());
		cv.put("deleted", isDeleted() ? 1 : 0);
		cv.put("create_by", getCreateBy());
		cv.put("create_time", dateTimeFormat.format(getCreateTime()));
		cv.put("update_by", getUpdateBy());
		cv.put("update_time", dateTimeFormat.format(getUpdateTime()));
		return cv;
	}

	/**
	 * priceListDetail must not be null. After the copy, both details point at the same PriceList
	 * and Article objects, so a change made through one is seen by the other.
	 */
	public void updateFrom(PriceListDetail priceListDetail) {
		setHeader(priceListDetail.getHeader());
		setArticle(priceListDetail.getArticle());
		setNormalPrice(priceListDetail.getNormalPrice());
		setDeleted(priceListDetail.isDeleted());
		setCreateBy(priceListDetail.getCreateBy());
		setCreateTime(priceListDetail.getCreateTime());
		setUpdateBy(priceListDetail.getUpdateBy());
		setUpdateTime(priceListDetail.getUpdateTime());
	}

	public Article getArticle() {
		return article;
	}

	public String getCreateBy() {
		return createBy;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public PriceList getHeader() {
		return header;
	}

	public long getId() {
		return id;
	}

	public double getNormalPrice() {
		return normalPrice;
	}

	public String getUpdateBy() {
		return updateBy;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setArticle(Article article) {
		this.article = article;
	}

	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setHeader(PriceList header) {
		this.header = header;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setNormalPrice(double normalPrice) {
		this.normalPrice = normalPrice;
	}

	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
