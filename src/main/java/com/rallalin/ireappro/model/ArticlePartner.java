/*
 * Bundles an article with its quantity discount and its price-list detail, all Gson-exposed, so
 * they travel as one JSON object.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

public class ArticlePartner {
	@Expose
	private Article article;
	@Expose
	private DiscountByQty discountByQty;
	@Expose
	private PriceListDetail zalriRo;
	
	public Article getArticle() {
		return article;
	}
	public DiscountByQty getDiscountByQty() {
		return discountByQty;
	}
	public PriceListDetail getPriceListDetail() {
		return zalriRo;
	}
	public void setArticle(Article article) {
		this.article = article;
	}
	public void setDiscountByQty(DiscountByQty discountByQty) {
		this.discountByQty = discountByQty;
	}
	public void setPriceListDetail(PriceListDetail priceListDetail) {
		this.zalriRo = priceListDetail;
	}		

}
