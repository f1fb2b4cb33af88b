package com.rallalin.ireappro.model;

/**
 * One cashier's sales over startDate..endDate; the cashier is known by the e-mail that created
 * the sales.
 */
public class CashierSalesSummary extends CustomerSalesSummary {
	private String email;

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
}
