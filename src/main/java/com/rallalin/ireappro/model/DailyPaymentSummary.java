/*
 * Collects one day's payment totals. It keeps amounts and counts split into card and cash, a
 * separate count and total, and a list of per-method summaries. Every field is stored as given,
 * except getNumOfTrans, which adds the two counts on each call.
 */
package com.rallalin.ireappro.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DailyPaymentSummary {
	private double cardAmount;
	private double cashAmount;
	private int cardCount;
	private int cashCount;
	/**
	 * Set independently of the card and cash counts, so it can differ from getNumOfTrans.
	 */
	private int count;
	private Date date;
	/**
	 * Starts as an empty list, so getPayMethods returns null only after setPayMethods(null).
	 */
	private List<DailyPaymentSummaryPerPayMethod> payMethods = 
			new ArrayList<DailyPaymentSummaryPerPayMethod>();
	private double totalAmount;

	/**
	 * Zeroing repeats Java's defaults for these fields; date stays null.
	 */
	public DailyPaymentSummary() {
		super();
		cardAmount = 0;
		cashAmount = 0;
		cardCount = 0;
		cashCount = 0;
		count = 0;
		totalAmount = 0;					
	}
	public double getCardAmount() {
		return cardAmount;
	}
	public int getCardCount() {
		return cardCount;
	}
	public double getCashAmount() {
		return cashAmount;
	}
	public int getCashCount() {
		return cashCount;
	}
	public int getCount() {
		return count;
	}
	public Date getDate() {
		return date;
	}
	/**
	 * Adds the card and cash counts, ignoring count and payMethods: 3 card plus 5 cash gives 8.
	 */
	public int getNumOfTrans() {
		return cardCount + cashCount;
	}
	public List<DailyPaymentSummaryPerPayMethod> getPayMethods() {
		return payMethods;
	}
	public double getTotalAmount() {
		return totalAmount;
	}
	public void setCardAmount(double cardAmount) {
		this.cardAmount = cardAmount;
	}
	public void setCardCount(int cardCount) {
		this.cardCount = cardCount;
	}
	public void setCashAmount(double cashAmount) {
		this.cashAmount = cashAmount;
	}
	public void setCashCount(int cashCount) {
		this.cashCount = cashCount;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	/**
	 * Replaces the list reference itself, so later changes to the caller's list show here.
	 */
	public void setPayMethods(List<DailyPaymentSummaryPerPayMethod> payMethods) {
		this.payMethods = payMethods;
	}
	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}
	
}
