/*
 * Holds one payment and turns it into column values for the PAYMENT table through getValue. Fields
 * marked with Gson's Expose are the ones a Gson built with that filter reads and writes. The id
 * and the linked Sales carry no Expose, so such JSON leaves them out. getValue always writes type,
 * card fields, amount, change, paid and approval, but adds duedate and status only when they are
 * set.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Payment {
	public static final String TABLE_NAME = "PAYMENT";
	/**
	 * The TYPE_* values are meant for the type field, which starts as "CASH", the same text as
	 * TYPE_CASH.
	 */
	public static final String TYPE_CASH = "CASH";
	public static final String TYPE_CARD = "CARD";
	public static final String TYPE_VOUCHER = "VOUCHER";
	public static final String TYPE_CREDIT_SALES = "CREDIT";
	public static final String TYPE_ELECTRONIC = "ELECTRONIC";

	public static final String TYPE_CASH_DESC = "Cash / Tunai";
	public static final String TYPE_CARD_DESC = "Credit Card";
	public static final String TYPE_CREDIT_SALES_DESC = "Credit Sales";

	public static final String STATUS_PAYMENT_PENDING = "P";

	@Expose
	private double amount;
	@Expose
	private String approval = "";
	@Expose
	private String cardname = "";
	@Expose
	private String cardno = "";
	@Expose
	private double changes;
	@Expose
	private Date dueDate;
	private int id;
	@Expose
	private double paid;
	private Sales sales;
	/**
	 * Formats the date only, so any time of day on dueDate is dropped when stored. Each Payment
	 * gets its own formatter, so instances never share one.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@Expose
	private String status;
	@Expose
	private String type = "CASH";

	/**
	 * Builds values for an insert or update without the id column. Example: a payment with amount
	 * 50000, paid 60000, changes 10000 and no due date or status yields exactly seven keys, with
	 * neither duedate nor status among them.
	 */
	public ContentValues getValue() {
		ContentValues cv = new ContentValues();
		cv.put("type", getType());
		cv.put("cardno", getCardno());
		cv.put("cardname", getCardname());
		cv.put("amount", getAmount());
		cv.put("changes", getChanges());
		cv.put("paid", getPaid());
		cv.put("approval", getApproval());

		// A null due date is skipped rather than formatted, because the formatter cannot format
		// null.
		if (getDueDate() != null) {
			cv.put("duedate", dateFormat.format(getDueDate()));
		}
		if (getStatus() != null) {
			cv.put("status", getStatus());
		}
		return cv;
	}

	public double getAmount() {
		return amount;
	}

	public String getApproval() {
		return approval;
	}

	public String getCardname() {
		return cardname;
	}

	public String getCardno() {
		return cardno;
	}

	public double getChanges() {
		return changes;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public int getId() {
		return id;
	}

	public double getPaid() {
		return paid;
	}

	public Sales getSales() {
		return sales;
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setApproval(String approval) {
		this.approval = approval;
	}

	public void setCardname(String cardname) {
		this.cardname = cardname;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}

	public void setChanges(double changes) {
		this.changes = changes;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setPaid(double paid) {
		this.paid = paid;
	}

	public void setSales(Sales sales) {
		this.sales = sales;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}
}
