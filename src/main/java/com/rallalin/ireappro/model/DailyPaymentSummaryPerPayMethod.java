package com.rallalin.ireappro.model;

/**
 * One pay method's share of a day's payments: its total amount and number of payments.
 */
public class DailyPaymentSummaryPerPayMethod {
	private String payMethod;
	private double amount;
	private int count;

	public double getAmount() {
		return amount;
	}
	public int getCount() {
		return count;
	}
	public String getPayMethod() {
		return payMethod;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setPayMethod(String payMethod) {
		this.payMethod = payMethod;
	}
}
