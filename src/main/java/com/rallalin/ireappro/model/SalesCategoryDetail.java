/*
 * Flat report row for one article in a category: its int article id, item code, item description,
 * category name, quantity and amount. It is a plain holder with no logic. The snake_case
 * article_id field and its getArticle_id and setArticle_id names are used as they stand.
 */
package com.rallalin.ireappro.model;

public class SalesCategoryDetail {

	private double amount;
	private int article_id;
	private String categoryName;
	private String itemCode;
	private String itemDescription;
	/**
	 * Quantity is a double, so fractional amounts of an item can be held as well as whole counts.
	 */
	private double quantity;

	public double getAmount() {
		return amount;
	}

	public int getArticle_id() {
		return article_id;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getItemCode() {
		return itemCode;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public double getQuantity() {
		return quantity;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setArticle_id(int article_id) {
		this.article_id = article_id;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
}
