/*
 * Plain Gson-exposed holder for a purchase record: two int state codes, a payload string and a
 * long millisecond time, with no logic or table mapping of its own.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

public class PurchaseInfo {
	/**
	 * Both state fields are raw int codes, and this class gives their values no meaning.
	 */
	@Expose
	private int consumptionState;

	@Expose
	private String payload;

	@Expose
	private int purchaseState;

	@Expose
	private long timeMillis;

	public int getConsumptionState() {
		return consumptionState;
	}

	public String getPayload() {
		return payload;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public long getTimeMillis() {
		return timeMillis;
	}

	public void setConsumptionState(int consumptionState) {
		this.consumptionState = consumptionState;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void setPurchaseState(int purchaseState) {
		this.purchaseState = purchaseState;
	}

	public void setTimeMillis(long timeMillis) {
		this.timeMillis = timeMillis;
	}

}
