/*
 * Holds a transfer request document: header fields, two stores and a list of TransferRequestLine
 * items. Unlike the transfer-in and transfer-out documents, it tracks no cost or reference, so
 * recalculate sums only quantity and line count, and getValue writes no such columns. There is no
 * addLine, so lines are added to getLines directly or replaced through setLines.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransferRequest {
	public static final String TABLE_NAME = "TRANSFERREQUEST";
	/**
	 * Status texts for the status column. STATUS_USED holds COMPLETE, and STATUS_DELETED is a
	 * status value kept apart from the boolean deleted flag.
	 */
	public static final String STATUS_USED = "COMPLETE";
	public static final String STATUS_NEW = "NEW";
	public static final String STATUS_PUBLISHED = "PUBLISHED";
	public static final String STATUS_DELETED = "DELETED";
	
	public static final String CODE_TR = "TR";

	@Expose
	private Date updateTime;
	@Expose
	private String updateBy;
	@Expose
	private Date createTime;
	@Expose
	private String createBy;
	@Expose
	private String docNum;
	@Expose
	private Date docDate;
	@Expose
	private Store sourceStore;
	@Expose
	private Store destinationStore;
	@Expose
	private double totalQuantity;
	@Expose
	private int totalLine;
	@Expose
	private String status;
	@Expose
	private String remarks;
	@Expose
	private int id;
	private Date syncTime;
	@Expose
	private boolean deleted=false;
	
	/**
	 * docDate is written as a date only and the audit times with seconds, both in the default time
	 * zone. SimpleDateFormat is not thread-safe.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Expose
	private List<TransferRequestLine> lines = new  ArrayList<TransferRequestLine>();



	public void dump()
	{
	}
	
	/**
	 * Builds the header row only; lines and id are left out. docDate, createTime, updateTime and
	 * both stores must be non-null, because a null one throws NullPointerException here.
	 */
	public ContentValues getValue()
	{
		ContentValues r = new ContentValues();
		r.put("docnum", getDocNum());
		r.put("docdate",dateFormat.format(getDocDate()));
		r.put("source_id", getSourceStore().getId());
		r.put("dest_id", getDestinationStore().getId());
		r.put("total_quantity", getTotalQuantity());
		r.put("total_line", getTotalLine());
		r.put("status", getStatus());
		r.put("remarks", getRemarks());
		r.put("create_time",dateTimeFormat.format(getCreateTime()));
		r.put("create_by",getCreateBy());
		r.put("update_time",dateTimeFormat.format(getUpdateTime()));
		r.put("update_by",getUpdateBy());
		// Stored as an integer flag: true becomes 1 and false becomes 0.
		r.put("deleted",isDeleted()?1:0);
		return r;
	}
	public String getCreateBy() {
		return createBy;
	}


	public Date getCreateTime() {
		return createTime;
	}


	public String getDocNum() {
		return docNum;
	}


	public Date getDocDate() {
		return docDate;
	}


	public Store getSourceStore() {
		return sourceStore;
	}


	public Store getDestinationStore() {
		return destinationStore;
	}


	public double getTotalQuantity() {
		return totalQuantity;
	}


	public int getTotalLine() {
		return totalLine;
	}


	public String getStatus() {
		return status;
	}


	public String getRemarks() {
		return remarks;
	}


	public int getId() {
		return id;
	}


	public boolean isDeleted() {
		return deleted;
	}


	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}


	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}


	public void setDocNum(String docNum) {
		this.docNum = docNum;
	}


	public void setDocDate(Date docDate) {
		this.docDate = docDate;
	}


	public void setSourceStore(Store sourceStore) {
		this.sourceStore = sourceStore;
	}


	public void setDestinationStore(Store destinationStore) {
		this.destinationStore = destinationStore;
	}


	public void setTotalQuantity(double totalQuantity) {
		this.totalQuantity = totalQuantity;
	}


	public void setTotalLine(int totalLine) {
		this.totalLine = totalLine;
	}


	public void setStatus(String status) {
		this.status = status;
	}


	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}


	public void setId(int id) {
		this.id = id;
	}


	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public List<TransferRequestLine> getLines() {
		return lines;
	}

	public void setLines(List<TransferRequestLine> lines) {
		this.lines = lines;
	}
	/**
	 * Resets, then sums quantity and counts lines. Quantities 2.5 and 4 give totalQuantity 6.5 and
	 * totalLine 2. An empty list gives zeros.
	 */
	public void recalculate() {
		this.totalQuantity = 0;
		this.totalLine =0;
		for(TransferRequestLine l:getLines())
		{
			this.totalQuantity+=l.getQuantity();
			this.totalLine++;
		}
	}



	/**
	 * Shares parse's lines list object rather than copying it. status, id and syncTime keep their
	 * current values.
	 */
	public void updateFrom(TransferRequest parse) {
		setDocNum(parse.getDocNum());
		setDocDate(parse.getDocDate());
		setSourceStore(parse.getSourceStore());
		setDestinationStore(parse.getDestinationStore());
		setTotalQuantity(parse.getTotalQuantity());
		setTotalLine(parse.getTotalLine());
		setRemarks(parse.getRemarks());
		setLines(parse.getLines());
		setDeleted(parse.isDeleted());
		setCreateTime(parse.getCreateTime());
		setCreateBy(parse.getCreateBy());
		setUpdateBy(parse.getUpdateBy());
		setUpdateTime(parse.getUpdateTime());
	}
	public String getUpdateBy() {
		return updateBy;
	}
	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}
	public Date getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	public Date getSyncTime() {
		return syncTime;
	}
	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}

	
}
