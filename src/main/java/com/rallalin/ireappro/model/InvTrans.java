/*
 * Models one line of an inventory ledger: a transaction type from the TRX_ constants, the document
 * date, number and line, an article and its quantity, plus cost, costing method and free-text
 * info. Constructors fill the document fields, while cost, method and createTime come only through
 * setters. getValue reads all of these to build the ContentValues row, so createTime and article
 * must be set before it is called. Fields marked @Expose go through Gson when it requires that
 * annotation; id and syncTime do not, and getValue writes neither.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Inventory transaction ledger
 */
public class InvTrans {

	public final static String TABLE_NAME = "INVTRANS";

	/**
	 * These are the values stored in the transtype column; TO and TR are the same strings as the
	 * transfer types in LastSync.
	 */
	public final static String TRX_SALES = "SALES";
	public final static String TRX_GI = "ISSUE";
	public final static String TRX_GR = "RECEIPT";
	public final static String TRX_RETURN = "RETURN";
	public final static String TRX_TRANSFEROUT = "TO";
	public final static String TRX_TRANSFERIN = "TI";
	public final static String TRX_TRANSFERREQUEST = "TR";
	public final static String TRX_INFO_FORMULA = "FORMULA";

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
	private Article article;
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
	 * These are per-instance formatters using the default locale and time zone; docdate drops the
	 * time of day, and createtime keeps it to the second.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Expose
	private String infoType;

	public InvTrans(String transType, Date docDate, String docNum, int lineNo,
			Article article, double quantity) {
		this.transType = transType;
		this.docDate = docDate;
		this.docNum = docNum;
		this.lineNo = lineNo;
		this.article = article;
		this.quantity = quantity;
		// info starts as an empty string in every constructor, so getValue writes an empty string
		// rather than null unless setInfo passes null.
		this.info = "";
	}
	
	/**
	 * The article is written by its id only, so getArticle() must not return null; cost is 0.0 and
	 * method is null when their setters were never called.
	 */
	public ContentValues getValue() {
		ContentValues args = new ContentValues();
		args.put("transtype", getTransType());
		args.put("docdate", dateFormat.format(getDocDate()));
		args.put("docnum", getDocNum());
		args.put("lineno", getLineNo());
		args.put("article_id", getArticle().getId());
		args.put("quantity", getQuantity());
		args.put("cost", getCost());
		args.put("cmethod", getMethod());
		args.put("createtime", dateTimeFormat.format(getCreateTime()));
		args.put("info", getInfo());
		// info_type goes in only when it is non-null and non-empty, so both null and an empty
		// string leave that column out of the insert or update.
		if(getInfoType()!=null && !getInfoType().isEmpty())
			args.put("info_type", getInfoType());
		return args;
	}

	public InvTrans(String transType, Date docDate, String docNum, int lineNo,
			Article article, double quantity, String infoType) {
		this.transType = transType;
		this.docDate = docDate;
		this.docNum = docNum;
		this.lineNo = lineNo;
		this.article = article;
		this.quantity = quantity;
		this.info = "";
		this.infoType = infoType;
	}

	public InvTrans() {
		this.info = "";
	}

	public Article getArticle() {
		return article;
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

	public void setArticle(Article article) {
		this.article = article;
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
