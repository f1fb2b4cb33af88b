/*
 * Holds one article's sales totals for one team member, stored as User. Setters keep the raw
 * doubles at full precision. The money getters round on every read to the digit count that
 * SalesFilter's singleton reports at that moment. Quantity and sales count are returned exactly as
 * stored.
 */
package com.rallalin.ireappro.model;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.ui.SalesFilter;

/**
 * <b>ReportSalesByProductByTeamDTO menyimpan data Penjualan dari Salesman by
 * Product</b>
 */
public class ReportSalesByProductByTeamDTO {
	private Article article;

	private User team;

	/**
	 * Raw, unrounded values. Only the money getters apply rounding, and only to the value they
	 * return.
	 */
	private double totalAmount;

	private double totalCost;

	private double totalGross;

	private double totalNet;
	private double totalProfit;
	private double totalQtyTeam;

	private int totalSalesTeam;

	private double totalTax;

	/**
	 * The scale is whatever SalesFilter's getAmountDigit returns at call time, so the same object
	 * reads differently if that changes. new BigDecimal(double) keeps the exact binary value.
	 * HALF_DOWN only bites on true halves: at scale 2, 0.125 becomes 0.12.
	 */
	public double getTotalAmount() {
		return new BigDecimal(totalAmount).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
				.doubleValue();
	}

	public double getTotalCost() {
		return new BigDecimal(totalCost).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
				.doubleValue();
	}

	public double getTotalGross() {
		return new BigDecimal(totalGross).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
				.doubleValue();
	}

	public double getTotalNet() {
		return new BigDecimal(totalNet).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
				.doubleValue();
	}

	/**
	 * Subtracts the raw cost from the raw amount and then rounds once, so the result can differ
	 * from subtracting the two rounded getters. Example at 2 digits: 10.25 − 4.125 = 6.125 rounds
	 * HALF_DOWN to 6.12, while getTotalAmount 10.25 − getTotalCost 4.12 gives 6.13.
	 */
	public double getTotalProfit() {
		return new BigDecimal(totalAmount)
				.subtract(new BigDecimal(totalCost))
				.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN).doubleValue();
	}

	public double getTotalTax() {
		return new BigDecimal(totalTax).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
				.doubleValue();
	}

	public Article getArticle() {
		return article;
	}

	public User getTeam() {
		return team;
	}

	/**
	 * Returned unrounded, unlike the money getters.
	 */
	public double getTotalQtyTeam() {
		return totalQtyTeam;
	}

	public int getTotalSalesTeam() {
		return totalSalesTeam;
	}

	public void setArticle(Article article) {
		this.article = article;
	}

	public void setTeam(User user) {
		this.team = user;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public void setTotalCost(double totalCost) {
		this.totalCost = totalCost;
	}

	public void setTotalGross(double totalGross) {
		this.totalGross = totalGross;
	}

	public void setTotalNet(double totalNet) {
		this.totalNet = totalNet;
	}

	public void setTotalProfit(double totalProfit) {
		this.totalProfit = totalProfit;
	}

	public void setTotalQtyTeam(double totalQtyTeam) {
		this.totalQtyTeam = totalQtyTeam;
	}

	public void setTotalSalesTeam(int totalSalesTeam) {
		this.totalSalesTeam = totalSalesTeam;
	}

	public void setTotalTax(double totalTax) {
		this.totalTax = totalTax;
	}
}
