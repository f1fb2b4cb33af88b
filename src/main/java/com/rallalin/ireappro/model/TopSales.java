/*
 * Plain holder for one item in a top-sales ranking: code, description, percentage, quantity and
 * amount over a date range, plus a sumtype flag. Nothing in the class computes the ranking or the
 * percentage; all values come from callers.
 */
package com.rallalin.ireappro.model;

import java.util.Date;

public class TopSales {

    /**
     * The flag values for sumtype: 0 for quantity, 1 for amount.
     */
    public static int SUM_BY_QUANTITY = 0;
    public static int SUM_BY_AMOUNT = 1;

    private String itemCode;
    private String description;
    private double percentage;
    /**
     * Starts as SUM_BY_QUANTITY (0), so a new instance reads as quantity-based until setSumtype is
     * called.
     */
    private int sumtype = SUM_BY_QUANTITY;

    private Date startDate;
    private Date endDate;

    private double quantity;
    private double amount;

    public double getAmount() {
        return amount;
    }

    public String getDescription() {
        return description;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getItemCode() {
        return itemCode;
    }

    public double getPercentage() {
        return percentage;
    }

    public double getQuantity() {
        return quantity;
    }

    public Date getStartDate() {
        return startDate;
    }

    public int getSumtype() {
        return sumtype;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * The parameter is named articleCode but fills itemCode.
     */
    public void setItemCode(String articleCode) {
        this.itemCode = articleCode;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setSumtype(int sumtype) {
        this.sumtype = sumtype;
    }
}
