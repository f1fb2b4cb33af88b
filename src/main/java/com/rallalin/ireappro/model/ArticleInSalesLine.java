package com.rallalin.ireappro.model;

/**
 * Quantity of one article summed over the lines of a sale (components of sets included).
 */
public class ArticleInSalesLine {
	private Article article;
	private double quantity;

	public ArticleInSalesLine(Article article, double quantity) {
		this.article = article;
		this.quantity = quantity;
	}

	public Article getArticle() {
		return article;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
}
