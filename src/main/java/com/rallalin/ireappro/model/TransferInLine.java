/*
 * One line of a transfer-in document: an article with quantity, unit cost and ordering fields,
 * plus a back-reference to its TransferIn that addLine sets. getValue flattens the line into
 * ContentValues.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

public class TransferInLine {
	public static final String TABLE_NAME = "TRANSFERINLINE";
	@Expose
	private int lineNo;
	@Expose
	private int listIndex;
	@Expose
	private Article article;
	@Expose
	private double quantity;
	@Expose
	private double cost;
	
	private TransferIn header;
	
	
	/**
	 * article must be non-null. No header or parent key is written here.
	 */
	public ContentValues getValue()
	{
		ContentValues r = new ContentValues();
		
		r.put("line_no",getLineNo());
		r.put("list_index",getListIndex());
		r.put("article_id",getArticle().getId());
		r.put("quantity",getQuantity());
		r.put("cost",getCost());
		return r;
	}
	
	/**
	 * Copies all five values from a TransferOutLine. header stays null until addLine.
	 */
	public TransferInLine(TransferOutLine l) {
		setLineNo(l.getLineNo());
		setListIndex(l.getListIndex());
		setArticle(l.getArticle());
		setQuantity(l.getQuantity());
		setCost(l.getCost());
	}

	public Article getArticle() {
		return article;
	}
	public double getCost() {
		return cost;
	}
	public TransferIn getHeader() {
		return header;
	}
	public int getLineNo() {
		return lineNo;
	}
	public int getListIndex() {
		return listIndex;
	}
	public double getQuantity() {
		return quantity;
	}
	public void setArticle(Article article) {
		this.article = article;
	}
	public void setCost(double cost) {
		this.cost = cost;
	}
	public void setHeader(TransferIn header) {
		this.header = header;
	}
	public void setLineNo(int lineNo) {
		this.lineNo = lineNo;
	}
	public void setListIndex(int listIndex) {
		this.listIndex = listIndex;
	}
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}

	public TransferInLine() {
	}

}
