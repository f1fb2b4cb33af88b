/*
 * Pairs an ExpenseMaster (under the name cashbank) with its balance, both exposed to Gson.
 */
package com.rallalin.ireappro.model;

import com.google.gson.annotations.Expose;

public class ExpenseBalance {
	@Expose private double balance;
	@Expose private ExpenseMaster cashbank;
	
	public double getBalance() {
		return balance;
	}

	public ExpenseMaster getCashbank() {
		return cashbank;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public void setCashbank(ExpenseMaster cashbank) {
		this.cashbank = cashbank;
	}
	
	
}
