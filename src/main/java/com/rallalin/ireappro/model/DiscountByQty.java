/*
 * Header of a quantity-based discount for one Article between a start and a stop date, with a
 * version number and a soft-delete flag. getValue gives the header's columns. The lines list is
 * not included, and each DiscountByQtyLine produces its own values without a link back.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiscountByQty {
	public final static String TABLE_NAME = "DISCOUNTBYQTY";
	
	@Expose private Article article;
	@Expose private boolean deleted;	
	@Expose private long id;
	/**
	 * Starts empty, so getLines never returns null unless setLines(null) is called.
	 */
	@Expose private List<DiscountByQtyLine> lines = new ArrayList<DiscountByQtyLine>();
	@Expose private Date startDate;
	@Expose private Date stopDate;
	
	@Expose private long version;
	
	/**
	 * A full timestamp for update_time and a day-only format for start_date and stop_date, each
	 * held per instance because SimpleDateFormat is not thread-safe.
	 */
	private final SimpleDateFormat dateTimeFormat = 
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	private final SimpleDateFormat dateFormat = 
			new SimpleDateFormat("yyyy-MM-dd");
	
	@Expose private Date updateTime;

	/**
	 * updateTime, article, startDate and stopDate must all be non-null, or formatting or
	 * getArticle().getId() throws NullPointerException. Id and lines are not written. deleted
	 * becomes 1 or 0, and a stop date of 14:00 on a day is stored as that day only.
	 */
	public ContentValues getValue(){
		ContentValues c = new ContentValues();
		
		c.put("update_time",dateTimeFormat.format(getUpdateTime()));
		c.put("deleted", this.isDeleted() ? 1:0);
		c.put("article_id", getArticle().getId());
		c.put("start_date", dateFormat.format(getStartDate()));
		c.put("stop_date", dateFormat.format(getStopDate()));
		c.put("version", getVersion());		
		
		return c;
	}
	
	public Article getArticle() {
		return article;
	}
	public long getId() {
		return id;
	}
	public List<DiscountByQtyLine> getLines() {
		return lines;
	}

	public Date getStartDate() {
		return startDate;
	}
	public Date getStopDate() {
		return stopDate;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	public long getVersion() {
		return version;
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
	public void setId(long id) {
		this.id = id;
	}
	public void setLines(List<DiscountByQtyLine> lines) {
		this.lines = lines;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public void setStopDate(Date stopDate) {
		this.stopDate = stopDate;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	public void setVersion(long version) {
		this.version = version;
	}
}
