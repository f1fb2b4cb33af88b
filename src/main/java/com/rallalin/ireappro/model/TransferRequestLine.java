/*
 * Holds one line of a transfer request, an article with a quantity at a list position, and turns
 * it into ContentValues for the TRANSFERREQUESTLINE table. Gson-exposed fields travel over JSON
 * while the header link stays local to the object.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

public class TransferRequestLine {
	@Expose
	private int lineNo;
	private TransferRequest header;
	@Expose
	private int listIndex;
	@Expose
	private Article article;
	@Expose
	private double quantity;
	
	public static final String TABLE_NAME = "TRANSFERREQUESTLINE";
	
	public ContentValues getValue() {
        ContentValues values = new ContentValues();

        values.put("line_no", getLineNo());
        values.put("list_index", getListIndex());
        // The article must be set before this runs, since its id is read directly.
        values.put("article_id", getArticle().getId());
        values.put("quantity", getQuantity());
        
        return values;
    }
	
	public Article getArticle() {
		return article;
	}
	public TransferRequest getHeader() {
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
	public void setHeader(TransferRequest header) {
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

}
