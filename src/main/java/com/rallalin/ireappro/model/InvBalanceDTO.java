/*
 * Holds one balance quantity for an article in a given month and year, and turns it into
 * ContentValues for a database write. Fields marked @Expose are the ones Gson serializes when it
 * is built to require that annotation, so id stays out of JSON. getValue reads every stored field
 * except id, so docDate and createTime must be set before it is called: neither constructor sets
 * createTime, and formatting a null Date throws.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InvBalanceDTO {

	private int id;
	@Expose
	private long articleId;
	@Expose
	private int mon;
	@Expose
	private int year;
	@Expose
	private Date docDate;
	@Expose
	private double quantity;
	@Expose
	private Date createTime;
	
	/**
	 * Each instance owns its formatters, which use the default locale and time zone; docdate keeps
	 * only year-month-day, while createtime keeps the time to the second.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	

	public InvBalanceDTO(long articleId, int mon, int year, Date docDate,
			double quantity) {
		this.articleId = articleId;
		this.mon = mon;
		this.year = year;
		this.docDate = docDate;
		this.quantity = quantity;
	}

	/**
	 * The column names are fixed here; id is not written to the row.
	 */
	public ContentValues getValue() {
		ContentValues args = new ContentValues();
		args.put("mon", getMon());
		args.put("year", getYear());
		args.put("docdate", dateFormat.format(getDocDate()));
		args.put("article_id", getArticleId());
		args.put("quantity", getQuantity());
		args.put("createtime",dateTimeFormat.format( getCreateTime()));
		return args;
	}

	public InvBalanceDTO() {
		
	}

	public long getArticleId() {
		return articleId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public Date getDocDate() {
		return docDate;
	}

	public int getId() {
		return id;
	}

	public int getMon() {
		return mon;
	}

	public double getQuantity() {
		return quantity;
	}

	public int getYear() {
		return year;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setDocDate(Date docDate) {
		this.docDate = docDate;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMon(int mon) {
		this.mon = mon;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
	
	public void setYear(int year) {
		this.year = year;
	}
}
