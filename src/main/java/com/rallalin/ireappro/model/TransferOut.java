/*
 * Holds a transfer-out document: header fields, two stores and a list of TransferOutLine items
 * whose totals recalculate derives. Lines join through addLine, which links each one back to this
 * header, or through copyFromTransferRequest, which builds them from a TransferRequest. getValue
 * flattens the header into ContentValues, and @Expose marks the fields Gson handles when it is set
 * to honor that annotation.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransferOut {
	public static final String TABLE_NAME = "TRANSFEROUT";
	
	
	public static final String STATUS_USED = "COMPLETE";
	public static final String STATUS_NEW = "NEW";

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
	private double totalCost;
	@Expose
	private String status;
	@Expose
	private String remarks;
	@Expose
	private String reference;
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
	private List<TransferOutLine> lines = new  ArrayList<TransferOutLine>();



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
		r.put("reference",getReference());
		r.put("create_time",dateTimeFormat.format(getCreateTime()));
		r.put("create_by",getCreateBy());
		r.put("update_time",dateTimeFormat.format(getUpdateTime()));
		r.put("update_by",getUpdateBy());
		r.put("deleted",isDeleted()?1:0);
		r.put("total_cost",getTotalCost());
		return r;
	}
	/**
	 * Sets the back-reference before appending. Totals are not updated, so call recalculate
	 * afterwards.
	 */
	public void addLine(TransferOutLine l)
	{
		l.setHeader(this);
		getLines().add(l);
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
	
	public List<TransferOutLine> getLines() {
		return lines;
	}

	public void setLines(List<TransferOutLine> lines) {
		this.lines = lines;
	}
	/**
	 * Resets and recomputes totals from the current lines. Lines (4, 2.5) and (1, 10.0) give
	 * totalQuantity 5, totalCost 10 + 10 = 20 and totalLine 2. An empty list gives zeros.
	 */
	public void recalculate() {
		this.totalQuantity = 0;
		this.totalLine =0;
		this.totalCost = 0;
		
		for(TransferOutLine l:getLines())
		{
			this.totalQuantity+=l.getQuantity();
			this.totalCost+=(l.getQuantity()*l.getCost());
			this.totalLine++;
		}
	}



	/**
	 * Shares parse's lines list object rather than copying it, and leaves the header field of each
	 * line unchanged. status, id, reference, totalCost and syncTime keep their current values.
	 */
	public void updateFrom(TransferOut parse) {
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

	/**
	 * Reads the last three characters of docNum as a number, so a docNum ending in 107 yields 107.
	 * A null or empty docNum returns 0.
	 */
	public int getSeq() {
		int seq = 0;
		
		if(docNum==null || "".equals(docNum))
			return 0;
		
		// A docNum shorter than three characters makes substring throw
		// StringIndexOutOfBoundsException.
		String k = docNum.substring(docNum.length()-3);
		android.util.Log.v(getClass().getName(), "last num: "+k);
		// A non-numeric tail such as AB1 is logged, and seq stays 0.
		try{
			seq = Integer.parseInt(k);
		}catch(NumberFormatException e)
		{
			android.util.Log.e(getClass().getName(), "failed parsing current docnum: "+docNum);
		}
		return seq;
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

	/**
	 * Copies the stores, remarks, deleted flag, audit fields and the request's stored
	 * totalQuantity and totalLine. docNum, docDate, status, id and reference are not set.
	 * recalculate is not called, so totalCost keeps its previous value.
	 */
	public void copyFromTransferRequest(TransferRequest tr) {
		// Clears the list in place, so repeated calls do not pile up lines. Any other holder of
		// this same list object also sees it emptied.
		this.getLines().clear();
		
		this.setSourceStore(tr.getSourceStore());
		this.setDestinationStore(tr.getDestinationStore());
		
		
		this.setTotalQuantity(tr.getTotalQuantity());
		this.setTotalLine(tr.getTotalLine());
		this.setRemarks(tr.getRemarks());
		this.setDeleted(tr.isDeleted());
		this.setCreateTime(tr.getCreateTime());
		this.setCreateBy(tr.getCreateBy());
		this.setUpdateBy(tr.getUpdateBy());
		this.setUpdateTime(tr.getUpdateTime());
		
		for(int i=0;i<tr.getLines().size();i++)
		{
			TransferRequestLine otr = tr.getLines().get(i);
			// The TransferRequestLine constructor does not copy cost, so each new line's cost is
			// 0.0 until it is set.
			TransferOutLine trl = new TransferOutLine(otr);
			
			addLine(trl);
		}
		
	}

	public Date getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public double getTotalCost() {
		return totalCost;
	}

	public void setTotalCost(double totalCost) {
		this.totalCost = totalCost;
	}

	
}
