package com.rallalin.ireappro.model;

import java.util.Date;

/**
 * Goods-issue totals for one day, or for one document when info holds its number.
 */
public class DailyIssueSummary {
	private Date date;
	private double amount;
	private double quantity;
	private int numOfTrans;
	private String info;

	public double getAmount() {
		return amount;
	}
	public Date getDate() {
		return date;
	}
	public String getInfo() {
		return info;
	}
	public int getNumOfTrans() {
		return numOfTrans;
	}
	public double getQuantity() {
		return quantity;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public void setNumOfTrans(int numOfTrans) {
		this.numOfTrans = numOfTrans;
	}
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
}
