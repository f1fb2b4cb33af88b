/*
 * Models a stock article with prices, stock flags, a category, an optional special price and a
 * bill of materials. The price getters prefer the attached special price whenever it exists and
 * isn't flagged deleted. The matching ...WithoutSpecialPrice getters always return the article's
 * own fields. getValue persists only those own prices, so a special price never lands in the
 * article row, while updateFrom copies values through the overriding getters. specialPrice and bom
 * lack @Expose, so a Gson instance that requires it leaves them out of JSON.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Article {
	public static final int RETAIL_PRICE = 0, WHOLESALE_PRICE = 1;
	public static final String TABLE_NAME = "ARTICLE";
	public static final double TAX_PERCENT = 0;	
	@Expose
	private Category category;
	@Expose
	private String currency, description, note, uom, itemCode;
	@Expose
	private double cost, minStock, normalPrice, promoPrice, quantity, tax,
			wholesalePrice, wholesalePromoPrice;
	@Expose
	private boolean deleted, nonStock, sets, unsellable, openSellingPrice;
	@Expose
	private int id;
	@Expose
	private Date updateTime;
	
	/**
	 * Optional override: when it is null or flagged deleted, the article's own price fields apply.
	 * In this class it is set only through setSpecialPrice.
	 */
	private SpecialPrice specialPrice;
	
	/**
	 * Component lines summed by getPackageCost. The list starts empty, but setBom can replace it
	 * with null, which getPackageCost tolerates.
	 */
	private List<ComponentLine> bom = new ArrayList<ComponentLine>();;
	
	/**
	 * Leaves every string except uom null and every number at zero. Gson uses a no-args
	 * constructor when one exists, so these values remain for any field absent from incoming JSON.
	 */
	public Article() {
		this.uom = "";
		this.deleted = false;
		this.nonStock = false;
		this.sets = false;
		this.unsellable = false;
		this.openSellingPrice = false;
		this.minStock = 0;
	}
	
	/**
	 * The zero and false assignments restate Java's defaults. category stays null, so dump and
	 * getValue need setCategory to be called first.
	 */
	public Article(String itemcode, String description, String currency, double normalPrice) {
		this.itemCode = itemcode;
		this.description = description;
		this.currency = currency;
		this.normalPrice = normalPrice;
		this.promoPrice = 0;
		this.wholesalePrice = 0;
		this.wholesalePromoPrice = 0;
		this.cost = 0;
		this.quantity = 0;
		this.tax = 0;
		this.uom = "";
		this.deleted = false;
		this.nonStock = false;
		this.sets = false;
		this.unsellable = false;
		this.openSellingPrice = false;
		this.minStock = 0;
	}	
	
	/**
	 * Requires a non-null category, because getCategory().getId() is called without a check.
	 */
	public void dump(){
		Log.v(getClass().getName(), "itemcode: "+getItemCode());
		Log.v(getClass().getName(), "description: "+getDescription());
		Log.v(getClass().getName(), "uom: "+getUom());
		Log.v(getClass().getName(), "currency: "+getCurrency());
		Log.v(getClass().getName(), "normalprice: "+getNormalPrice());
		Log.v(getClass().getName(), "promoprice: "+getPromoPrice());
		Log.v(getClass().getName(), "wholesaleprice: "+getWholesalePrice());
		Log.v(getClass().getName(), "wholesalepromoprice: "+getWholesalePromoPrice());		
		Log.v(getClass().getName(), "cost: "+getCost());
		Log.v(getClass().getName(), "note: "+getNote());
		Log.v(getClass().getName(), "quantity: "+getQuantity());
		Log.v(getClass().getName(), "category_id: "+getCategory().getId());
		Log.v(getClass().getName(), "tax: "+getTax());
		Log.v(getClass().getName(), "deleted: "+isDeleted());
		Log.v(getClass().getName(), "nonstock: "+isNonStock());
		Log.v(getClass().getName(), "sets: "+isSets());
		Log.v(getClass().getName(), "unsellable: "+isUnsellable());
		Log.v(getClass().getName(), "opensellingprice: "+isOpenSellingPrice());
	}
	
	/**
	 * A zero promo price counts as no promotion. Example: an active special price with promo 0 and
	 * normal 12 gives 12; with no special price, promo 8 and normal 10 give 8.
	 */
	public double getEffectivePrice(){
		return ((specialPrice != null) && (!specialPrice.isDeleted())) ?
				((specialPrice.getPromoPrice() != 0) ? specialPrice.getPromoPrice() : specialPrice.getNormalPrice()) : 
				((promoPrice != 0) ? promoPrice : normalPrice);
	}
	
	/**
	 * Applies the getEffectivePrice rule to the wholesale pair. A non-zero wholesale promo wins,
	 * otherwise the wholesale price is used, both taken from the special price when one is active.
	 */
	public double getEffectiveWholesalePrice(){
		return ((specialPrice != null) && (!specialPrice.isDeleted())) ?
				((specialPrice.getWholesalePromoPrice() != 0) ? specialPrice.getWholesalePromoPrice() : specialPrice.getWholesalePrice()) : 
				((wholesalePromoPrice != 0) ? wholesalePromoPrice : wholesalePrice);		
	}
	
	/**
	 * Unlike getEffectivePrice, this ignores promotions: only an active special price replaces the
	 * stored normal price.
	 */
	public double getNormalPrice(){
		return (specialPrice != null) && (!specialPrice.isDeleted()) ? specialPrice.getNormalPrice() : normalPrice;
	}
	
	/**
	 * Sums cost times quantity over the lines not flagged deleted; a null or empty list gives 0.
	 * Example: lines (cost 2, qty 3) and (cost 5, qty 1) give 11. Each counted line's component
	 * must be non-null.
	 */
	public double getPackageCost(){
		double rc = 0; 
		if (bom != null && !bom.isEmpty()){
			for (ComponentLine cl : bom)
				if (!cl.isDeleted())
					rc += (cl.getComponent().getCost() * cl.getQuantity());
		}
		return rc;
	}
	
	/**
	 * Returns the special price's promo even when it is zero, so a zero here can hide a non-zero
	 * promoPrice field.
	 */
	public double getPromoPrice(){
		return (specialPrice != null) && (!specialPrice.isDeleted()) ? specialPrice.getPromoPrice() : promoPrice;
	}
	
	/**
	 * Uses the ...WithoutSpecialPrice getters so that saving never writes a special price over the
	 * base prices. deleted goes in as 1 or 0, while the other flags use the Boolean overload. id,
	 * updateTime, specialPrice and bom are not part of the row, and category must be non-null.
	 */
	public ContentValues getValue() {
		ContentValues cv = new ContentValues();
		cv.put("itemcode", getItemCode());
		cv.put("description", getDescription());
		cv.put("uom", getUom());
		cv.put("currency", getCurrency());		
		cv.put("normalprice", getNormalPriceWithoutSpecialPrice());
		cv.put("promoprice", getPromoPriceWithoutSpecialPrice());
		cv.put("wholesaleprice", getWholesalePriceWithoutSpecialPrice());		
		cv.put("wholesalepromoprice", getWholesalePromoPriceWithoutSpecialPrice());
		cv.put("cost", getCost());
		cv.put("note", getNote());
		cv.put("quantity", getQuantity());
		cv.put("category_id", getCategory().getId());
		cv.put("tax", getTax());
		cv.put("deleted", (isDeleted()) ? 1 : 0);
		cv.put("nonstock", isNonStock());
		cv.put("sets", isSets());
		cv.put("unsellable", isUnsellable());
		cv.put("opensellingprice", isOpenSellingPrice());
		cv.put("minstock",getMinStock());
		return cv;
	}
		
	public double getWholesalePrice(){
		return (specialPrice != null) && (!specialPrice.isDeleted()) ? specialPrice.getWholesalePrice() : wholesalePrice;
	}
	
	public double getWholesalePromoPrice(){
		return (specialPrice != null) && (!specialPrice.isDeleted()) ? specialPrice.getWholesalePromoPrice() : wholesalePromoPrice;
	}
	
	/**
	 * Copies the descriptive, price and flag fields from a, but not id, itemCode, cost, quantity,
	 * updateTime, specialPrice or bom. Prices are read through the overriding getters. So if a has
	 * an active special price with normal 12 while its own normalPrice is 10, this article's
	 * normalPrice becomes 12.
	 */
	public void updateFrom(Article a){
		this.setDescription(a.getDescription());
		this.setUom(a.getUom());
		this.setCurrency(a.getCurrency());
		this.setNormalPrice(a.getNormalPrice());
		this.setPromoPrice(a.getPromoPrice());
		this.setWholesalePrice(a.getWholesalePrice());
		this.setWholesalePromoPrice(a.getWholesalePromoPrice());
		this.setNote(a.getNote());
		this.setTax(a.getTax());
		this.setCategory(a.getCategory());
		this.setDeleted(a.isDeleted());
		this.setNonStock(a.isNonStock());
		this.setUnsellable(a.isUnsellable());
		this.setSets(a.isSets());
		this.setOpenSellingPrice(a.isOpenSellingPrice());
		this.setMinStock(a.getMinStock());
	}

	public List<ComponentLine> getBom() {
		return bom;
	}

	public Category getCategory() {
		return category;
	}

	public double getCost() {
		return cost;
	}

	public String getCurrency() {
		return currency;
	}	
	
	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}
	
	public String getItemCode() {
		return itemCode;
	}
	
	public double getMinStock() {
		return minStock;
	}
	
	/**
	 * Raw stored value that bypasses any special price; getValue relies on this.
	 */
	public double getNormalPriceWithoutSpecialPrice() {
		return normalPrice;
	}
	
	public String getNote() {
		return note;
	}
	
	public double getPromoPriceWithoutSpecialPrice() {
		return promoPrice;
	}
	
	public double getQuantity() {
		return quantity;
	}
	
	public SpecialPrice getSpecialPrice() {
		return specialPrice;
	}
	
	public double getTax() {
		return tax;
	}
	
	public String getUom() {
		return uom;
	}
	
	public Date getUpdateTime() {
		return updateTime;
	}
	
	public double getWholesalePriceWithoutSpecialPrice() {
		return wholesalePrice;
	}
	
	public double getWholesalePromoPriceWithoutSpecialPrice() {
		return wholesalePromoPrice;
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
	public boolean isNonStock() {
		return nonStock;
	}
	
	public boolean isOpenSellingPrice() {
		return openSellingPrice;
	}
	
	public boolean isSets() {
		return sets;
	}
	
	public boolean isUnsellable() {
		return unsellable;
	}
	
	public void setBom(List<ComponentLine> bom) {
		this.bom = bom;
	}
	
	public void setCategory(Category category) {
		this.category = category;
	}
	
	public void setCost(double cost) {
		this.cost = cost;
	}
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}
	
	public void setMinStock(double minStock) {
		this.minStock = minStock;
	}
	
	public void setNonStock(boolean nonStock) {
		this.nonStock = nonStock;
	}
	
	public void setNormalPrice(double normalPrice) {
		this.normalPrice = normalPrice;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public void setOpenSellingPrice(boolean openSellingPrice) {
		this.openSellingPrice = openSellingPrice;
	}
	
	public void setPromoPrice(double promoPrice) {
		this.promoPrice = promoPrice;
	}
	
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
	
	public void setSets(boolean sets) {
		this.sets = sets;
	}
	
	public void setSpecialPrice(SpecialPrice specialPrice) {
		this.specialPrice = specialPrice;
	}
	
	public void setTax(double tax) {
		this.tax = tax;
	}
	
	public void setUnsellable(boolean unsellable) {
		this.unsellable = unsellable;
	}
	
	public void setUom(String uom) {
		this.uom = uom;
	}
	
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	
	public void setWholesalePrice(double wholesalePrice) {
		this.wholesalePrice = wholesalePrice;
	}
	
	public void setWholesalePromoPrice(double wholesalePromoPrice) {
		this.wholesalePromoPrice = wholesalePromoPrice;
	}
	
}
