package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

/**
 * Bundles an article with its quantity discount and price list detail for Gson. Any of the three
 * may be null until set.
 */
public class ArticlePartner {
	@Expose
	private Article article;
	@Expose
	private DiscountByQty discountByQty;
	@Expose
	private ZalriRo zalriRo;
	
	public Article getArticle() {
		return article;
	}
	public DiscountByQty getDiscountByQty() {
		return discountByQty;
	}
	public ZalriRo getZalriRo() {
		return zalriRo;
	}
	public void setArticle(Article article) {
		this.article = article;
	}
	public void setDiscountByQty(DiscountByQty discountByQty) {
		this.discountByQty = discountByQty;
	}
	public void setZalriRo(ZalriRo zalriRo) {
		this.zalriRo = zalriRo;
	}		

}
