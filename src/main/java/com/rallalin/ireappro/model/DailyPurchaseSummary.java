package com.rallalin.ireappro.model;

/**
 * Goods receipt totals for one day, or one receipt line of an item; the same figures as a goods
 * issue summary, with the cost.
 */
public class DailyPurchaseSummary extends DailyIssueSummary {
}
