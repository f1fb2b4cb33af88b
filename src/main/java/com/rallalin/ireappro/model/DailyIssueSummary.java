package com.rallalin.ireappro.model;

/**
 * Goods issue totals for one day, or one issue line of an item; info holds the document number
 * of the line.
 */
public class DailyIssueSummary extends DailySalesSummary {
	private String info;

	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
}
