/*
 * Holds store-wide settings: decimal places for amounts and quantities, costing method, currency,
 * team count, and policy strings for negative stock and negative cash/bank. Every field except id
 * is @Expose, so an expose-only Gson instance sends and receives all of them but not the local id.
 * There is no database mapping here; values come only through the setters or through
 * deserialization.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

public class Configuration {
	@Expose private int amountDecimalNum;
	@Expose private String costingMethod;
	@Expose private String currency;
	@Expose private String negativeStock;
	@Expose private int numOfTeam;
	@Expose private int quantityDecimalNum;
	/**
	 * The only field with a default. Gson keeps it as "Block" when incoming JSON has no such key,
	 * while the other strings stay null and the ints stay 0.
	 */
	@Expose private String negativeCashbank = "Block";
	
    private long id;
	
	public int getAmountDecimalNum() {
		return amountDecimalNum;
	}
	public String getCostingMethod() {
		return costingMethod;
	}
	
	public String getCurrency() {
		return currency;
	}
	
	public long getId() {
		return id;
	}
	
	public String getNegativeCashbank() {
		return negativeCashbank;
	}
	public String getNegativeStock() {
		return negativeStock;
	}
	public int getNumOfTeam() {
		return numOfTeam;
	}
	
	public int getQuantityDecimalNum() {
		return quantityDecimalNum;
	}
	public void setAmountDecimalNum(int amountDecimalNum) {
		this.amountDecimalNum = amountDecimalNum;
	}
	public void setCostingMethod(String costingMethod) {
		this.costingMethod = costingMethod;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public void setId(long id) {
		this.id = id;
	}

	public void setNegativeCashbank(String negativeCashbank) {
		this.negativeCashbank = negativeCashbank;
	}
	public void setNegativeStock(String negativeStock) {
		this.negativeStock = negativeStock;
	}
	public void setNumOfTeam(int numOfTeam) {
		this.numOfTeam = numOfTeam;
	}

	public void setQuantityDecimalNum(int quantityDecimalNum) {
		this.quantityDecimalNum = quantityDecimalNum;
	}
}
