/*
 * Holds one loyalty-program setting: how much spending earns how many points, and the redemption
 * rate between points and money. getValue turns the four rates into a column map for the
 * HISTORY_LOYALTY_CONFIG table, leaving out id. getVersion derives a zero-padded text label from
 * that id.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

public class HistoryLoyaltyConfig {

    public static final String TABLE_NAME = "HISTORY_LOYALTY_CONFIG";

    @Expose
    private long id;
    @Expose
    private double accumulatedAmount;
    @Expose
    private long accumulatedPoint;
    @Expose
    private double redeemAmount;
    @Expose
    private double redeemPoint;

    public ContentValues getValue(){
        ContentValues values = new ContentValues();
        values.put("accumulated_amount", this.getAccumulatedAmount());
        values.put("accumulated_point", this.getAccumulatedPoint());
        values.put("redeem_amount", this.getRedeemAmount());
        values.put("redeem_point", this.getRedeemPoint());

        return values;
    }

    /**
     * Pads the id with leading zeros to five characters, so id 42 gives "00042"; an id that
     * already has five or more digits is returned unchanged, for example 123456 gives "123456".
     */
    public String getVersion(){

        StringBuilder version = new StringBuilder();

        // The loop adds zeros only when the decimal text is at most five characters, and rest is
        // zero when it is exactly five.
        if(String.valueOf(this.id).length() <= 5){
            int rest = 5 - String.valueOf(this.id).length();

            for(int i = 0; i < rest; i++)
                version.append("0");
        }

        version.append(this.id);

        return version.toString();
    }

    public double getAccumulatedAmount() {
        return accumulatedAmount;
    }

    public long getAccumulatedPoint() {
        return accumulatedPoint;
    }

    public long getId() {
        return id;
    }

    public double getRedeemAmount() {
        return redeemAmount;
    }

    public double getRedeemPoint() {
        return redeemPoint;
    }

    public void setAccumulatedAmount(double accumulatedAmount) {
        this.accumulatedAmount = accumulatedAmount;
    }

    public void setAccumulatedPoint(long accumulatedPoint) {
        this.accumulatedPoint = accumulatedPoint;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRedeemAmount(double redeemAmount) {
        this.redeemAmount = redeemAmount;
    }

    public void setRedeemPoint(double redeemPoint) {
        this.redeemPoint = redeemPoint;
    }
}
