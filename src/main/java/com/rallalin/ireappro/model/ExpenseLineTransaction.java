/*
 * One line of an expense entry: an ExpenseMaster account with debit and credit amounts, a note, a
 * line number and a list position. The exposed fields go through Gson. getValue gives the database
 * columns, writing the account by id. The local id and the owning ExpenseTransaction are neither
 * exposed nor written, so the row alone carries no link to its header.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

public class ExpenseLineTransaction {
	public final static String TABLE_NAME = "EXPENSELINETRANSACTION";
	
	@Expose private int lineNo;
	@Expose private int listindex;
	@Expose private ExpenseMaster  acct;
	@Expose private double debit;
	@Expose private double credit;
	/**
	 * Defaults to an empty string, so getValue writes "" instead of null after the no-argument
	 * constructor; the six-argument constructor can still pass null.
	 */
	@Expose private String note = "";
	
	private int id;
	private ExpenseTransaction header;
	
	public ExpenseLineTransaction() {
		
	}
	
	/**
	 * acct must be non-null for getAcct().getId(). Debit and credit are both written as given;
	 * nothing checks that only one of them is non-zero.
	 */
	public ContentValues getValue(){
		ContentValues c = new ContentValues();
		
		c.put("line_no", getLineNo());
		// The column is list_index while the field is listindex.
		c.put("list_index", getListIndex());
		c.put("acct_id", getAcct().getId());
		c.put("debit", getDebit());
		c.put("credit", getCredit());
		c.put("note", getNote());
		
		return c;
	}

	/**
	 * Id stays 0 and header stays null until their setters are called.
	 */
	public ExpenseLineTransaction( int lineNo,
		 int listindex, ExpenseMaster acct,
			double debit, double credit, String note) {
		super();
		
		this.lineNo = lineNo;
		
		this.listindex = listindex;
		this.acct = acct;
		this.debit = debit;
		this.credit = credit;
		this.note = note;
	}
	public ExpenseMaster getAcct() {
		return acct;
	}
	public double getCredit() {
		return credit;
	}
	public double getDebit() {
		return debit;
	}
	public ExpenseTransaction getHeader() {
		return header;
	}
	public int getId() {
		return id;
	}
	public int getLineNo() {
		return lineNo;
	}
	public int getListIndex() {
		return listindex;
	}
	public String getNote() {
		return note;
	}
	public void setAcct(ExpenseMaster acct) {
		this.acct = acct;
	}
	public void setCredit(double credit) {
		this.credit = credit;
	}
	public void setDebit(double debit) {
		this.debit = debit;
	}
	public void setHeader(ExpenseTransaction header) {
		this.header = header;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setLineNo(int lineNo) {
		this.lineNo = lineNo;
	}
	
	public void setListIndex(int listindex) {
		this.listindex = listindex;
	}
	public void setNote(String note) {
		this.note = note;
	}
	
	
	
}
