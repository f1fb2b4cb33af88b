package com.rallalin.ireappro.model;

/**
 * One category's sales over startDate..endDate, with the colour that its row and chart slice
 * share.
 */
public class SalesCategorySummary extends CustomerSalesSummary {
	private int color;

	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		this.color = color;
	}
}
