/*
 * Bundles a Sales with the User who acted as its cashier, both fields @Expose, with plain
 * accessors only.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

public class SalesWithCashier {
	@Expose private Sales sales;
	@Expose private User cashier;
	
	public User getCashier() {
		return cashier;
	}
	public Sales getSales() {
		return sales;
	}
	public void setCashier(User cashier) {
		this.cashier = cashier;
	}
	public void setSales(Sales sales) {
		this.sales = sales;
	}
}
