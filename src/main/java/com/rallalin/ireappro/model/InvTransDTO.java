/*
 * Carries the same ledger line as InvTrans but refers to the article by its numeric id instead of
 * an Article object, and getValue writes the same column names. Constructors set the document
 * fields and an empty info; cost, method and createTime come through setters. createTime must be
 * set before getValue, which formats it and docDate and fails on a null Date. id and syncTime lack
 * @Expose and are not written to the row.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Inventory transaction ledger Lite version
 */
public class InvTransDTO {

	private int id;
	@Expose
	private String transType;
	@Expose
	private Date docDate;
	@Expose
	private String docNum;
	@Expose
	private int lineNo;
	@Expose
	private long articleId;
	@Expose
	private double quantity;
	@Expose
	private double cost;
	@Expose
	private String method;
	@Expose
	private Date createTime;
	private Date syncTime;
	@Expose
	private String info;
	
	/**
	 * Each instance has its own formatters in the default locale and time zone; docdate keeps
	 * year-month-day only, and createtime keeps the time to the second.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Expose
	private String infoType;

	public InvTransDTO(String transType, Date docDate, String docNum, int lineNo,
			long articleId, double quantity) {
		this.transType = transType;
		this.docDate = docDate;
		this.docNum = docNum;
		this.lineNo = lineNo;
		this.articleId = articleId;
		this.quantity = quantity;
		this.info = "";
	}
	
	/**
	 * articleId goes straight into article_id, so building the row needs no Article object; cost
	 * stays 0.0 and method stays null unless their setters ran.
	 */
	public ContentValues getValue() {
		ContentValues args = new ContentValues();
		args.put("transtype", getTransType());
		args.put("docdate", dateFormat.format(getDocDate()));
		args.put("docnum", getDocNum());
		args.put("lineno", getLineNo());
		args.put("article_id", getArticleId());
		args.put("quantity", getQuantity());
		args.put("cost", getCost());
		args.put("cmethod", getMethod());
		args.put("createtime", dateTimeFormat.format(getCreateTime()));
		args.put("info", getInfo());
		// A null or empty infoType leaves info_type out of the values altogether.
		if(getInfoType()!=null && !getInfoType().isEmpty())
			args.put("info_type", getInfoType());
		return args;
	}

	/**
	 * Same as the six-argument constructor, plus infoType, which getValue writes only when it is
	 * non-empty.
	 */
	public InvTransDTO(String transType, Date docDate, String docNum, int lineNo,
			long articleId, double quantity, String infoType) {
		this.transType = transType;
		this.docDate = docDate;
		this.docNum = docNum;
		this.lineNo = lineNo;
		this.articleId = articleId;
		this.quantity = quantity;
		this.info = "";
		this.infoType = infoType;
	}

	/**
	 * The no-argument form, used together with the setters, still starts info as an empty string.
	 */
	public InvTransDTO() {
		this.info = "";
	}

	public long getArticleId() {
		return articleId;
	}

	public double getCost() {
		return cost;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public Date getDocDate() {
		return docDate;
	}

	public String getDocNum() {
		return docNum;
	}

	public int getId() {
		return id;
	}

	public String getInfo() {
		return info;
	}

	public String getInfoType() {
		return infoType;
	}

	public int getLineNo() {
		return lineNo;
	}

	public String getMethod() {
		return method;
	}

	public double getQuantity() {
		return quantity;
	}

	public Date getSyncTime() {
		return syncTime;
	}

	public String getTransType() {
		return transType;
	}

	public void setArticleId(long articleId) {
		this.articleId = articleId;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setDocDate(Date docDate) {
		this.docDate = docDate;
	}

	public void setDocNum(String docNum) {
		this.docNum = docNum;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setInfoType(String infoType) {
		this.infoType = infoType;
	}

	public void setLineNo(int lineNo) {
		this.lineNo = lineNo;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

}
