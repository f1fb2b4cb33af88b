package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * A subscription voucher: its code, the months it grants (type), whether it was handed out and
 * used, and where and when it was applied.
 */
public class Voucher {
	@Expose private String code;
	@Expose private int type;
	@Expose private boolean out;
	@Expose private boolean used;
	@Expose private Store store;
	@Expose private Date applyTime;
	@Expose private Date activeUntil;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getType() {
		return type;
	}

	public boolean isOut() {
		return out;
	}

	public boolean isUsed() {
		return used;
	}

	public Store getStore() {
		return store;
	}

	public Date getApplyTime() {
		return applyTime;
	}

	public void setActiveUntil(Date activeUntil) {
		this.activeUntil = activeUntil;
	}
}
