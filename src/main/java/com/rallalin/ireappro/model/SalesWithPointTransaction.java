/*
 * Carries a Sales together with its PointTrx as one object, both fields marked @Expose, and adds
 * nothing beyond getters and setters.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

public class SalesWithPointTransaction {
	@Expose private Sales sales;
	@Expose private PointTrx pointTrx;
	
	public PointTrx getPointTrx() {
		return pointTrx;
	}
	public Sales getSales() {
		return sales;
	}
	public void setPointTrx(PointTrx pointTrx) {
		this.pointTrx = pointTrx;
	}
	public void setSales(Sales sales) {
		this.sales = sales;
	}
}
