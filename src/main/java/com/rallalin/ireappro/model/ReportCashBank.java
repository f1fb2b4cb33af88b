/*
 * Holds a cash-bank report: a beginning balance followed by its expense line transactions. This
 * class computes no totals or running balance.
 */
package com.rallalin.ireappro.model;

import java.util.ArrayList;
import java.util.List;

public class ReportCashBank {
	private double beginning;
	/**
	 * Starts as an empty list, so getLine returns null only after setLine(null). setLine replaces
	 * the list itself rather than copying into it.
	 */
	private List<ExpenseLineTransaction> line = new ArrayList<ExpenseLineTransaction>();
	
	public double getBeginning() {
		return beginning;
	}
	
	public List<ExpenseLineTransaction> getLine() {
		return line;
	}
	
	public void setBeginning(double beginning) {
		this.beginning = beginning;
	}
	
	public void setLine(List<ExpenseLineTransaction> line) {
		this.line = line;
	}
}
