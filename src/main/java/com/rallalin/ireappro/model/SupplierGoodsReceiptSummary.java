/*
 * Plain holder for one partner's goods-receipt totals over a date range: number of transactions,
 * amount, cost and quantity. It has the same fields and accessors as SupplierGoodsIssueSummary but
 * is a separate type, so the two cannot be passed in place of each other.
 */
package com.rallalin.ireappro.model;

import java.util.Date;

public class SupplierGoodsReceiptSummary {

    /**
     * The accessors keep the underscore spelling: getPartner_id and setPartner_id.
     */
    private int partner_id;
    private Date startDate;
    private Date endDate;
    private String name;
    private int numOfTrans;
    private double amount;
    private double cost;
    private double quantity;

    public double getAmount() {
        return amount;
    }

    public double getCost() {
        return cost;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * No value is computed here; every field holds whatever the caller set.
     */
    public String getName() {
        return name;
    }

    public int getNumOfTrans() {
        return numOfTrans;
    }

    public int getPartner_id() {
        return partner_id;
    }

    public double getQuantity() {
        return quantity;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumOfTrans(int numOfTrans) {
        this.numOfTrans = numOfTrans;
    }

    public void setPartner_id(int partner_id) {
        this.partner_id = partner_id;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}
