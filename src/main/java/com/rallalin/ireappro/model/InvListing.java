package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

/**
 * Stock of one article as this device sends it: the article with its quantity and cost.
 */
public class InvListing {
    @Expose
    private Article article;
    @Expose
    private double quantity;
    @Expose
    private double cost;

    public Article getArticle() {
        return article;
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getCost() {
        return cost;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }
}
