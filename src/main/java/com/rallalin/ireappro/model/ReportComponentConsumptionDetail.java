/*
 * One consumption entry that links an Article to a Sales record, with a cost, a quantity and an
 * int transaction value. It is a plain holder: values are kept exactly as set, with no rounding or
 * arithmetic.
 */
package com.rallalin.ireappro.model;

public class ReportComponentConsumptionDetail {
	private Article article;
	private double cost;
	private double quantity;
	/**
	 * The Sales link is what sets this entry apart from the summary type, which has the same other
	 * four fields.
	 */
	private Sales sales;
	private int transaction;

	public Article getArticle() {
		return article;
	}

	public double getCost() {
		return cost;
	}

	public double getQuantity() {
		return quantity;
	}

	public Sales getSales() {
		return sales;
	}

	public int getTransaction() {
		return transaction;
	}

	public void setArticle(Article article) {
		this.article = article;
	}

	public void setCost(double cost) {
		this.cost = cost;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public void setSales(Sales sales) {
		this.sales = sales;
	}

	public void setTransaction(int transaction) {
		this.transaction = transaction;
	}
}
