/*
 * Holds one customer's sales totals over a start and end date: partner id, name, transaction
 * count, quantity and amount. There is no @Expose or ContentValues mapping, so its values come
 * only from its setters, and nothing here computes or checks them.
 */
package com.rallalin.ireappro.model;

import java.util.Date;

public class CustomerSalesSummary {
	private Date endDate;
	private double amount;
	private String name;
	private int numOfTrans;
	private int partner_id;
	private double quantity;
	/**
	 * Nothing checks that startDate falls before endDate.
	 */
	private Date startDate;
	public double getAmount() {
		return amount;
	}
	public Date getEndDate() {
		return endDate;
	}
	public String getName() {
		return name;
	}
	public int getNumOfTrans() {
		return numOfTrans;
	}
	public int getPartner_id() {
		return partner_id;
	}
	public double getQuantity() {
		return quantity;
	}
	public Date getStartDate() {
		return startDate;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setNumOfTrans(int numOfTrans) {
		this.numOfTrans = numOfTrans;
	}
	public void setPartner_id(int partner_id) {
		this.partner_id = partner_id;
	}
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
}
