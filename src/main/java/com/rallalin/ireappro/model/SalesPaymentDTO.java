/*
 * Pairs a Sales with its Payment in one object; both fields carry @Expose, and the class holds no
 * logic beyond accessors.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

public class SalesPaymentDTO {
	@Expose private Sales sales;
	@Expose private Payment payment;
	
	public Payment getPayment() {
		return payment;
	}
	public Sales getSales() {
		return sales;
	}
	public void setPayment(Payment payment) {
		this.payment = payment;
	}
	public void setSales(Sales sales) {
		this.sales = sales;
	}
}
