package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

/**
 * Stock of one article as the server lists it: quantity on hand and cost.
 */
public class InvListingDTO {
    @Expose
    private long articleId;
    @Expose
    private double quantity;
    @Expose
    private double cost;

    public long getArticleId() {
        return articleId;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getCost() {
        return cost;
    }
}
