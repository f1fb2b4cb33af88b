/*
 * Holds a component consumption report as a total cost and a list of per-article summaries. The
 * total is set on its own and is not summed from the list here.
 */
package com.rallalin.ireappro.model;

import java.util.ArrayList;
import java.util.List;

public class ReportComponentConsumption {
	private double totalCost;
	/**
	 * Starts empty, so callers can add to getSummaryList() directly. setSummaryList swaps in the
	 * given list object itself.
	 */
	private List<ReportComponentConsumptionSummary> summaryList = new ArrayList<ReportComponentConsumptionSummary>();
	
	public List<ReportComponentConsumptionSummary> getSummaryList() {
		return summaryList;
	}
	
	public double getTotalCost() {
		return totalCost;
	}
	
	public void setSummaryList(List<ReportComponentConsumptionSummary> summaryList) {
		this.summaryList = summaryList;
	}
	
	public void setTotalCost(double totalCost) {
		this.totalCost = totalCost;
	}
}
