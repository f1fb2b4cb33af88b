/*
 * Reduces the line types of several documents to one shape holding just an article and a quantity,
 * so code that needs only those two values can treat them alike. Each constructor reads the two
 * values once. quantity is copied, so later changes to the source line's quantity do not show
 * here, while article refers to the same object the line returned.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

public class LineAdapter {

	public LineAdapter(Article article, double quantity) {
		this.article=article;
		this.quantity = quantity;
	}
	
	public LineAdapter(Sales.Line l) {
		this.article = l.getArticle();
		this.quantity = l.getQuantity();
		
	}

	public LineAdapter(com.rallalin.ireappro.model.GoodIssue.Line l) {
		this.article = l.getArticle();
		this.quantity = l.getQuantity();
		
	}

	public LineAdapter(com.rallalin.ireappro.model.GoodReceipt.Line l) {
		this.article = l.getArticle();
		this.quantity = l.getQuantity();
	}

	public LineAdapter(TransferOutLine l) {
		this.article = l.getArticle();
		this.quantity = l.getQuantity();
	}

	public LineAdapter(SalesOrderLine l) {
		this.article = l.getArticle();
		this.quantity = l.getQuantity();
	}

	public Article getArticle() {
		return article;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setArticle(Article article) {
		this.article = article;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	@Expose
	private Article article;
	@Expose
	private double quantity;
}
