/*
 * Holds an inventory quantity for one article in a given month and year, with a document date and
 * a creation time. getValue turns this into ContentValues for a database row and refers to the
 * article by its id.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InvBalance {
	
	public static final String TABLE_NAME = "INVBAL";
	
	/**
	 * docdate is written as a date only and createtime with the time of day.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	@Expose
	private int mon;
	
	@Expose
	private int year;
	
	@Expose
	private Date docDate;
	
	@Expose
	private Article article;
	
	@Expose
	private double quantity;
	
	@Expose
	private Date createTime;
	
	private int id;
	
	/**
	 * Does not set createTime, which getValue formats, so setCreateTime must be called before
	 * getValue.
	 */
	public InvBalance(Article article, int mon, int year, Date docDate, double quantity){
		this.article = article;
		this.mon = mon;
		this.year = year;
		this.docDate = docDate;
		this.quantity = quantity;
	}
	
	/**
	 * Needs article, docDate and createTime to be set; the article is stored as its id.
	 */
	public ContentValues getValue(){
		ContentValues values = new ContentValues();
		values.put("mon", this.getMon());
		values.put("year", this.getYear());
		values.put("docdate", this.dateFormat.format(this.getDocDate()));
		values.put("article_id", this.getArticle().getId());
		values.put("quantity", this.getQuantity());
		values.put("createtime", this.dateTimeFormat.format(this.getCreateTime()));
		
		return values;
	}
	
	public InvBalance(){
		
	}
	
	public Article getArticle() {
		return article;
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
	
	public void setArticle(Article article) {
		this.article = article;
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
