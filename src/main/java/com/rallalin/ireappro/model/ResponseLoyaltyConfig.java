/*
 * Gson target for a response with the current loyalty config under the JSON key "config" and a
 * history entry under "configHistory". SerializedName maps those keys onto the longer field names.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseLoyaltyConfig {
    /**
     * If a key is missing from the JSON, Gson leaves the matching field null, so callers should
     * check before use.
     */
    @Expose
    @SerializedName("configHistory")
    private HistoryLoyaltyConfig historyLoyaltyConfig;
    @Expose
    @SerializedName("config")
    private LoyaltyConfig loyaltyConfig;

    public HistoryLoyaltyConfig getHistoryLoyaltyConfig() {
        return historyLoyaltyConfig;
    }

    public LoyaltyConfig getLoyaltyConfig() {
        return loyaltyConfig;
    }

    public void setHistoryLoyaltyConfig(HistoryLoyaltyConfig historyLoyaltyConfig) {
        this.historyLoyaltyConfig = historyLoyaltyConfig;
    }

    public void setLoyaltyConfig(LoyaltyConfig loyaltyConfig) {
        this.loyaltyConfig = loyaltyConfig;
    }
}
