/*
 * Records which line of a Sales corresponds to which line of a SalesOrder, with creation time and
 * creator. getValue turns it into a row for TABLE_NAME. id and syncTime are kept on the object but
 * are neither exposed nor written to the row.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SalesOrderMapping {
	public static final String TABLE_NAME = "SALES_ORDER_MAPPING";
	
	private int id;
	@Expose private Sales sales;
	@Expose private int salesDetailLineNo;
	@Expose private SalesOrder salesOrder;
	@Expose private int salesOrderDetailLineNo;
	@Expose private Date createTime;
	@Expose private String createBy;
	private Date syncTime;
	
	/**
	 * Each mapping builds its own formatter, and create_time is stored as text in this pattern.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Refers to the sales order by getIdFromServer rather than a local id. sales, salesOrder and
	 * createTime must be set before calling, since each is dereferenced or formatted without a
	 * check.
	 */
	public ContentValues getValue() {
		ContentValues values = new ContentValues();
		values.put("sales_id", getSales().getId());
		values.put("sales_detail_line_no", getSalesDetailLineNo());
		values.put("sales_order_id", getSalesOrder().getIdFromServer());
		values.put("sales_order_detail_line_no", getSalesOrderDetailLineNo());
		values.put("create_time", dateTimeFormat.format(getCreateTime()));
		values.put("create_by", getCreateBy());
		return values;
	}
	
	//Methods
	public String getCreateBy() {
		return createBy;
	}
	public Date getCreateTime() {
		return createTime;
	}
	public int getId() {
		return id;
	}
	public Sales getSales() {
		return sales;
	}
	public int getSalesDetailLineNo() {
		return salesDetailLineNo;
	}
	public SalesOrder getSalesOrder() {
		return salesOrder;
	}
	public int getSalesOrderDetailLineNo() {
		return salesOrderDetailLineNo;
	}
	public Date getSyncTime() {
		return syncTime;
	}
	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setSales(Sales sales) {
		this.sales = sales;
	}
	public void setSalesDetailLineNo(int salesDetailLineNo) {
		this.salesDetailLineNo = salesDetailLineNo;
	}
	public void setSalesOrder(SalesOrder salesOrder) {
		this.salesOrder = salesOrder;
	}
	public void setSalesOrderDetailLineNo(int salesOrderDetailLineNo) {
		this.salesOrderDetailLineNo = salesOrderDetailLineNo;
	}
	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}
}
