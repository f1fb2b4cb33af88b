/*
 * Models a stock list header with its article lines, kept in order by line number. addLine numbers
 * each new line one past the current count, and removeLine renumbers the rest so numbers stay
 * 1..n. getCost and getQty sum the lines on demand. totalCost and totalQuantity are separate
 * stored fields, and getValue persists those stored fields to the STOCKLIST table. Each Line
 * writes its own row with its line number, article, quantity and cost.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StockList {
	@Expose
	private int id;
	@Expose
	private Store store;
	@Expose
	private double totalQuantity;
	@Expose
	private double totalCost;
	/**
	 * Starts as "NEW", the same value as STATUS_NEW.
	 */
	@Expose
	private String status = "NEW";
	@Expose
	private Date createTime;
	@Expose
	private Date updateTime;
	
	private Date syncTime;
	
	@Expose
	private boolean deleted;
	
	@Expose
	private String description;
	@Expose
	private List<Line> lines = new ArrayList<Line>();
	
	/**
	 * Not exposed and not derived from lines here; it holds whatever was set through
	 * setTotalLines.
	 */
	private int totalLines;
	
	public static final String TABLE_NAME = "STOCKLIST";
	
	/**
	 * Numbers the line before adding it: with two lines present, the new one gets lineNo 3. It
	 * also points the line back to this header.
	 */
	public void addLine(Line line){
		line.setLineNo(lines.size()+1);
		line.setHeader(this);
		getLines().add(line);
	}
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Formats updateTime and createTime without null checks, so either being null throws.
	 */
	public void dump(){
		Log.v(this.getClass().getName(), "id: "+getId());
		Log.v(this.getClass().getName(), "description: "+getDescription());
		Log.v(this.getClass().getName(), "store: "+getStore());
		Log.v(this.getClass().getName(), "status: "+getStatus());
		Log.v(this.getClass().getName(), "deleted: "+isDeleted());
		Log.v(this.getClass().getName(), "updatetime: "+dateTimeFormat.format(getUpdateTime()));
		Log.v(this.getClass().getName(), "createtime: "+dateTimeFormat.format(getCreateTime()));
	}
	
	/**
	 * Sums each line's cost field as stored; lines costing 10 and 5.5 give 15.5. An empty list
	 * gives 0.0.
	 */
	public double getCost(){
		double ret = 0.0;
		for (int i=0; i<getLines().size();i++){
			Line l = getLines().get(i);
			ret += l.getCost();
		}
		return ret;
	}
	
	public double getQty(){
		double ret = 0.0;
		for (int i=0; i<getLines().size();i++){
			Line l = getLines().get(i);
			ret += l.getQuantity();
		}
		return ret;
		
	}
	
	/**
	 * Writes the stored totalCost and totalQuantity rather than getCost and getQty, so the row
	 * agrees with the lines only if the totals were set from them. updateTime and store are
	 * required. createTime is written only when set. The id and lines are not included.
	 */
	public ContentValues getValue(){
		ContentValues v = new ContentValues();
		v.put("description", getDescription());
		v.put("status", getStatus());
		v.put("deleted", isDeleted()?1:0);
		v.put("store_id", getStore().getId());
		v.put("total_cost", getTotalCost());
		v.put("total_quantity", getTotalQuantity());
		v.put("updatetime", dateTimeFormat.format(getUpdateTime()));
		if (getCreateTime()!=null){
			v.put("createtime", dateTimeFormat.format(getCreateTime()));
		}
		return v;
	}
	
	/**
	 * Renumbers lines from 1 in list order; after removing the middle of three lines, the
	 * remaining two become 1 and 2.
	 */
	public void reIndexLineNo(){
		for (int i=0;i<getLines().size();i++){
			getLines().get(i).setLineNo(i+1);
		}
	}
	
	/**
	 * List.remove throws for an out-of-range index, and no renumbering happens then.
	 */
	public void removeLine(int index){
		getLines().remove(index);
		reIndexLineNo();
	}
	
	/**
	 * Takes the other list's line list itself, so both headers share one list, and those lines
	 * still name the other list as header. Status, id and syncTime are not copied.
	 */
	public void updateFrom(StockList other){
		setDescription(other.getDescription());
		setDeleted(other.isDeleted());
		setStore(other.getStore());
		setTotalCost(other.getTotalCost());
		setTotalQuantity(other.getTotalQuantity());
		setUpdateTime(other.getUpdateTime());
		setCreateTime(other.getCreateTime());
		setLines(other.getLines());
	}
	
	/**
	 * Same numbering rule as addLine(Line), building the line from an article, quantity and cost.
	 */
	public void addLine(Article article, double qty, double cost){
		StockList.Line l = new StockList.Line();
		l.setHeader(this);
		l.setArticle(article);
		l.setQuantity(qty);
		l.setCost(cost);
		l.setLineNo(getLines().size()+1);
		getLines().add(l);
	}
	

	public Date getCreateTime() {
		return createTime;
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public List<Line> getLines() {
		return lines;
	}

	public String getStatus() {
		return status;
	}

	public Store getStore() {
		return store;
	}

	public Date getSyncTime() {
		return syncTime;
	}

	public double getTotalCost() {
		return totalCost;
	}

	public int getTotalLines() {
		return totalLines;
	}

	public double getTotalQuantity() {
		return totalQuantity;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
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

	public void setLines(List<Line> lines) {
		this.lines = lines;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStore(Store store) {
		this.store = store;
	}

	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}

	public void setTotalCost(double totalCost) {
		this.totalCost = totalCost;
	}

	public void setTotalLines(int totalLines) {
		this.totalLines = totalLines;
	}

	public void setTotalQuantity(double totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}


	
	
	public static class Line {

		public static final String TABLE_NAME = "STOCKLISTLINE";

		/**
		 * Back-reference to the owning list. It is not exposed, so JSON output holds no loop from
		 * line back to header.
		 */
		private StockList header;
		@Expose
		private int lineNo;
		@Expose
		private double quantity=0.0;
		@Expose
		private double cost=0.0;
		@Expose
		private Article article;
		@Expose
		private long id;
		public Line() {
			
		}

		/**
		 * Writes line number, article id, quantity and cost only. Neither the header's id nor this
		 * line's id is included, and article must be non-null.
		 */
		public ContentValues getValue(){
			ContentValues v = new ContentValues();
			v.put("lineno", getLineNo());
			v.put("article_id", getArticle().getId());
			v.put("quantity", getQuantity());
			v.put("cost", getCost());
			return v;
		}

		/**
		 * Copies line number, article, quantity and cost onto a new header; id is not copied and
		 * stays 0.
		 */
		public Line(StockList header, Line source){
			this.header = header;
			lineNo = source.getLineNo();
			article = source.getArticle();
			quantity = source.getQuantity();
			cost = source.getCost();
		}
		
		public Article getArticle() {
			return article;
		}
		public double getCost() {
			return cost;
		}
		
		public StockList getHeader() {
			return header;
		}
		public long getId() {
			return id;
		}
		public int getLineNo() {
			return lineNo;
		}
		public double getQuantity() {
			return quantity;
		}
		public void setArticle(Article article) {
			this.article = article;
		}
		public void setCost(double cost) {
			this.cost = cost;
		}
		public void setHeader(StockList header) {
			this.header = header;
		}
		public void setId(long id) {
			this.id = id;
		}
		public void setLineNo(int lineNo) {
			this.lineNo = lineNo;
		}
		public void setQuantity(double quantity) {
			this.quantity = quantity;
		}
		
	}
	
	/**
	 * Values for status; a new list starts as STATUS_NEW.
	 */
	public static final String STATUS_NEW = "NEW";
	public static final String STATUS_POSTED = "POSTED";
	public static final String STATUS_DELETED = "DELETED";
	public static final String STATUS_USED = "USED";
	public static final String STATUS_PUBLISHED = "PUBLISHED";
	
}
