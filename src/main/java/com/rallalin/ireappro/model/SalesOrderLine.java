/*
 * Holds one sales order line and keeps its tax and final amount in step with quantity, price and
 * discounts. The setters for quantity, price and discount each recompute tax and amount from the
 * fields already set, so the values set earlier shape the results of later calls. All rounding
 * uses digit counts read from the SalesFilter singleton at call time. setPrice, setQuantity and
 * setDiscount read the article's tax rate, so the article must be set before any of them is
 * called. getValue flattens the line into a ContentValues row for TABLE_NAME.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.ui.SalesFilter;

public class SalesOrderLine {
	/**
	 * Type discount manual.
	 */
	public static final String TYPE_DISC_MANUAL = "M";
	/**
	 * Type discount by promo.
	 */
	public static final String TYPE_DISC_BY_PROMO = "P";
	/**
	 * Type discount by promo special price.
	 */
	public static final String TYPE_DISC_BY_PROMO_SPECIAL_PRICE = "S";
	/**
	 * Type discount by quantity.
	 */
	public static final String TYPE_DISC_BY_QTY = "Q";
	/**
	 * Type normal transaction.
	 */
	public static final String TYPE_NORMAL = "";

	/**
	 * The table name.
	 */
	public static final String TABLE_NAME = "SALESORDERLINE";
	private SalesOrder header; 
	@Expose 
	private int lineNo;
	@Expose 
	private Article article;
	@Expose 
	private double quantity;
	@Expose 
	private double price;
	@Expose 
	private int pricetype;
	@Expose 
	private double discount;
	@Expose 
	private double amount;
	@Expose 
	private double tax;
	@Expose 
	private String note;
	@Expose 
	private User team1;
	@Expose 
	private User team2;
	/**
	 * A second discount that the amount recomputations subtract after the line discount;
	 * setQuantity scales it with quantity just as it scales discount.
	 */
	@Expose 
	private double discTotal;
	@Expose 
	private PriceList priceList;
	@Expose 
	private String discountLineType;
	@Expose 
	private long discountVersion;
	
	/**
	 * Quantity times price, rounded HALF_DOWN to the scale from getAmountDigit(). With scale 2, 3 ×
	 * 1.255 = 3.765 gives 3.76.
	 */
	public double getGrossAmount(){
		return BigDecimal.valueOf(quantity)
				.multiply(BigDecimal.valueOf(price))
				.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN).doubleValue();
	}
	
	/**
	 * Subtracts only the line discount, not discTotal, from the rounded gross amount. With
	 * quantity 2, price 10 and discount 3, it returns 17.
	 */
	public double getNetAmountBeforeDiscountTotal() {
		return BigDecimal.valueOf(quantity)
				.multiply(BigDecimal.valueOf(price))
				.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
				.subtract(BigDecimal.valueOf(discount))
				.doubleValue();
	}
	
	/**
	 * Null team1, team2 or priceList leave their column out of the row instead of putting null.
	 * The article must be non-null, because its id is read without a check.
	 */
	public ContentValues getValue() {
		ContentValues values = new ContentValues();
		values.put("lineno", getLineNo());
		values.put("article_id", getArticle().getId());
		values.put("quantity", getQuantity());
		values.put("price", getPrice());
		values.put("pricetype", getPricetype());
		values.put("discount", getDiscount());
		values.put("tax", getTax());
		values.put("amount", getAmount());
		values.put("note", getNote());
		if(getTeam1()!= null) {
			values.put("team1_id", getTeam1().getId());
		}
		if(getTeam2() != null) {
			values.put("team2_id", getTeam2().getId());
		}
		values.put("disctotal", getDiscTotal());
		if(getPriceList()!= null) {
			values.put("pricelist_id", getPriceList().getId());
		}
		values.put("discountlinetype", getDiscountLineType());
		values.put("discountversion", getDiscountVersion());
		return values;
	}
	public SalesOrderLine() {
	}
	public double getAmount() {
		return amount;
	}
	public Article getArticle() {
		return article;
	}
	public double getDiscTotal() {
		return discTotal;
	}
	public double getDiscount() {
		return discount;
	}
	public String getDiscountLineType() {
		return discountLineType;
	}
	public long getDiscountVersion() {
		return discountVersion;
	}
	public SalesOrder getHeader() {
		return header;
	}
	public int getLineNo() {
		return lineNo;
	}
	public String getNote() {
		return note;
	}
	public double getPrice() {
		return price;
	}
	public PriceList getPriceList() {
		return priceList;
	}
	public int getPricetype() {
		return pricetype;
	}
	public double getQuantity() {
		return quantity;
	}
	public double getTax() {
		return tax;
	}
	public User getTeam1() {
		return team1;
	}
	public User getTeam2() {
		return team2;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public void setArticle(Article article) {
		this.article = article;
	}
	public void setDiscTotal(double discTotal) {
		this.discTotal = discTotal;
	}
	/**
	 * Rounds the discount HALF_DOWN, then derives amount as rounded gross minus discount minus
	 * discTotal, tax as that amount times the article tax percent (rounded HALF_UP), and final
	 * amount as net plus tax. At scale 2, quantity 2, price 10, discount 3, discTotal 0 and tax 10
	 * give net 17, tax 1.70 and amount 18.70.
	 */
	public void setDiscount(double newDiscount) {
		discount = BigDecimal.valueOf(newDiscount)
			.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
			.doubleValue();
		BigDecimal amount = BigDecimal.valueOf(quantity)
				.multiply(BigDecimal.valueOf(price))
				.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
				.subtract(BigDecimal.valueOf(discount))
				.subtract(BigDecimal.valueOf(discTotal));
		tax = amount.multiply(BigDecimal.valueOf(getArticle().getTax()/100.0))
			.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP)
			.doubleValue();
		this.amount =amount.add(BigDecimal.valueOf(tax))
				.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
				.doubleValue();
		new StringBuilder().append("amount: ").append(this.amount);
	}
	public void setDiscountLineType(String discountLineType) {
		this.discountLineType = discountLineType;
	}
	public void setDiscountVersion(long discountVersion) {
		this.discountVersion = discountVersion;
	}
	public void setHeader(SalesOrder header) {
		this.header = header;
	}
	public void setLineNo(int lineNo) {
		this.lineNo = lineNo;
	}
	public void setNote(String note) {
		this.note = note;
	}
	/**
	 * Truncates the price with RoundingMode.DOWN, unlike the HALF_DOWN used elsewhere, so 1.259 at
	 * scale 2 becomes 1.25. The same tax and amount derivation as setDiscount then runs on the new
	 * price.
	 */
	public void setPrice(double p) {
		price = BigDecimal.valueOf(p)
				.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.DOWN)
				.doubleValue();
		BigDecimal amount = BigDecimal.valueOf(quantity)
				.multiply(BigDecimal.valueOf(price))
				.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
				.subtract(BigDecimal.valueOf(discount))
				.subtract(BigDecimal.valueOf(discTotal));
		tax = amount.multiply(BigDecimal.valueOf(getArticle().getTax()/100.0))
			.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP)
			.doubleValue();
		this.amount =amount.add(BigDecimal.valueOf(tax))
			.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
			.doubleValue();
		new StringBuilder().append("amount: ").append(this.amount);
	}
	public void setPriceList(PriceList priceList) {
		this.priceList = priceList;
	}
	public void setPricetype(int pricetype) {
		this.pricetype = pricetype;
	}
	/**
	 * Keeps both discounts proportional to quantity. It divides them by the old quantity to five
	 * decimals, then multiplies by the new quantity. With old quantity 2 and discount 3, the
	 * per-unit value is 1.5, and new quantity 4 gives discount 6.00.
	 */
	public void setQuantity(double q) {
		BigDecimal bigQty = BigDecimal.valueOf(quantity);
		BigDecimal bigDisc = BigDecimal.valueOf(discount);
		BigDecimal discTot = BigDecimal.valueOf(discTotal);
		BigDecimal discPerRow = new BigDecimal(0);
		BigDecimal discTotPerRow = new BigDecimal(0);
		// BigDecimal division by zero throws, so an old quantity of 0 leaves both per-unit values
		// at zero. In that case discount and discTotal become 0 whatever they were before.
		if(quantity != 0) {
			discPerRow = bigDisc.divide(bigQty, 5, RoundingMode.HALF_DOWN);
			discTotPerRow = discTot.divide(bigQty, 5, RoundingMode.HALF_DOWN);
		}
		
		// Quantity uses the scale from getQuantityDigit(), not getAmountDigit().
		bigQty = BigDecimal.valueOf(q)
				.setScale(SalesFilter.getInstance().getQuantityDigit(), RoundingMode.HALF_DOWN);
		quantity = bigQty.doubleValue();
		bigDisc = discPerRow.multiply(bigQty)
			.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
		discount = bigDisc.doubleValue();
		discTot = discTotPerRow.multiply(bigQty)
			.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
		discTotal = discTot.doubleValue();
		// Uses the new quantity with the current price and the freshly scaled discounts, then
		// derives tax and amount as in setDiscount.
		BigDecimal amount =bigQty.multiply(BigDecimal.valueOf(price))
			.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
			.subtract(BigDecimal.valueOf(discount))
			.subtract(BigDecimal.valueOf(discTotal));
		tax = amount.multiply(BigDecimal.valueOf(getArticle().getTax()/100.0))
			.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP)
			.doubleValue();
		this.amount =amount.add(BigDecimal.valueOf(tax))
				.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
				.doubleValue();
		new StringBuilder().append("amount: ").append(this.amount);
	}
	/**
	 * Takes the tax as given, rounded HALF_UP, instead of deriving it from the article, so it does
	 * not need an article. The amount is net of both discounts plus this tax.
	 */
	public void setTax(double t) {
		tax = BigDecimal.valueOf(t)
				.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP)
				.doubleValue();
		this.amount = BigDecimal.valueOf(quantity)
				.multiply(BigDecimal.valueOf(price))
				.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
				.subtract(BigDecimal.valueOf(discount))
				.subtract(BigDecimal.valueOf(discTotal))
				.add(BigDecimal.valueOf(tax))
				.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
				.doubleValue();
		new StringBuilder().append("amount: ").append(this.amount);
	}
	public void setTeam1(User team1) {
		this.team1 = team1;
	}
	public void setTeam2(User team2) {
		this.team2 = team2;
	}
}
