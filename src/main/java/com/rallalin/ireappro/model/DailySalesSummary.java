/*
 * Holds one day's sales totals: gross amount, net amount, cost, service charge, quantity and
 * transaction count. getProfit is the only derived value. Every other value is stored exactly as
 * set.
 */
package com.rallalin.ireappro.model;

import java.util.Date;

public class DailySalesSummary {
	private Date date;		
	private double amount;	
	private double cost;
	private double netAmount;
	private int numOfTrans;
	private double quantity;
	private double serviceCharge;
	
	public double getAmount() {
		return amount;
	}
	public double getCost() {
		return cost;
	}
	public Date getDate() {
		return date;
	}
	public double getNetAmount() {
		return netAmount;
	}
	public int getNumOfTrans() {
		return numOfTrans;
	}
	/**
	 * Uses net amount, not gross amount, and ignores serviceCharge: net 100 and cost 60 give 40.
	 */
	public double getProfit(){
		return getNetAmount() - getCost();
	}
	public double getQuantity() {
		return quantity;
	}
	public double getServiceCharge() {
		return serviceCharge;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public void setCost(double cost) {
		this.cost = cost;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public void setNetAmount(double netAmount) {
		this.netAmount = netAmount;
	}
	public void setNumOfTrans(int numOfTrans) {
		this.numOfTrans = numOfTrans;
	}
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
	public void setServiceCharge(double serviceCharge) {
		this.serviceCharge = serviceCharge;
	}			
}
