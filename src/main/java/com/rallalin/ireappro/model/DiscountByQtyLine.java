/*
 * One tier of a quantity discount. From minQty upward it carries a line number, a discount
 * percentage and a discount amount. getValue writes only those four, so the row holds no header or
 * id.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;

public class DiscountByQtyLine {
	public final static String TABLE_NAME = "DISCOUNTBYQTYLINE";
	
	/**
	 * Both kinds of discount are kept; nothing here chooses between the amount and the percentage.
	 */
	@Expose private double discountAmount;
	@Expose private double discountPercentage;
	@Expose private long id;
	@Expose private int lineNo;
	@Expose private double minQty;
	
	private DiscountByQty header;
	
	private final SimpleDateFormat dateTimeFormat = 
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	private final SimpleDateFormat dateFormat = 
			new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Has no header or id column, so these values alone do not say which DiscountByQty the line
	 * belongs to.
	 */
	public ContentValues getValue(){
		ContentValues c = new ContentValues();
		
		c.put("line_no", getLineNo());
		c.put("min_qty", getMinQty());
		c.put("discount_percentage", getDiscountPercentage());
		c.put("discount_amount", getDiscountAmount());
		
		return c;
	}
	
	public double getDiscountAmount() {
		return discountAmount;
	}
	public double getDiscountPercentage() {
		return discountPercentage;
	}
	public DiscountByQty getHeader() {
		return header;
	}
	public long getId() {
		return id;
	}
	public int getLineNo() {
		return lineNo;
	}
	public double getMinQty() {
		return minQty;
	}
	
	public void setDiscountAmount(double discountAmount) {
		this.discountAmount = discountAmount;
	}
	public void setDiscountPercentage(double discountPercentage) {
		this.discountPercentage = discountPercentage;
	}
	public void setHeader(DiscountByQty header) {
		this.header = header;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setLineNo(int lineNo) {
		this.lineNo = lineNo;
	}
	public void setMinQty(double minQty) {
		this.minQty = minQty;
	}
}
