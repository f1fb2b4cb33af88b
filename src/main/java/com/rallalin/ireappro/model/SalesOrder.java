/*
 * Holds one sales document: header fields, its lines and the totals derived from them, with the
 * exposed fields mapped for Gson and getValue mapping the header to database columns. addLine and
 * removeLine change the line list and then call recalculate, which rebuilds every header total
 * from the lines. setDiscTotal spreads a document discount over the lines and rewrites each line's
 * tax and amount, but it does not refresh the header totals. The service charge setters read
 * netAmount and serviceCharge as they stand, so the usual order is recalculate,
 * setServiceChargeFromStore, setServiceChargeTaxFromStore, then recalculate again so both charges
 * reach totalAmount.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.SalesFilter;

public class SalesOrder{

	public static final String TABLE_NAME = "SALESORDER";
	public static final String DOC_TYPE_POST = "post";
	public static final String DOC_TYPE_RECEIVE = "receive";
	public static final String DOC_TYPE_RECEIVE_AND_POST = "receive_and_post";
	
	public static final String STATUS_COMPLETE = "COMPLETE";
	public static final String STATUS_DELETED = "DELETED";
	public static final String STATUS_NEW = "NEW";
	
	public static final String TYPE_ORDER = "ORDER";
	public static final String BASE_PERCENTAGE = "PERCENTAGE";
	
	public static final String BASE_AMOUNT = "AMOUNT";
	
	/**
	 * Each instance creates its own formatters in the constructor; getValue uses them to write the
	 * docdate and createtime columns.
	 */
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat dateTimeFormat;
	
	@Expose
	private String createBy;
	
	@Expose
	private Date createTime;
	
	@Expose
	private double discTotal;
	
	@Expose
	private Date docDate;
	
	@Expose
	private String docType;
	
	@Expose
	private String docNum;
	
	@Expose
	private double grossAmount;

	@Expose
	private int id;
	
	@Expose
	private int idFromServer;
	
	/**
	 * When reading JSON, the value is accepted under either the "mobileid" or the "mobileId" key.
	 */
	@SerializedName(value = "mobileid", alternate={"mobileId"})
	private String mobileid;

	@Expose
	private double netAmount;
	
	@Expose
	private String note;

	@Expose
	private Partner partner;
	
	@Expose
	private User salesman;
	
	@Expose
	private double serviceCharge;
	
	@Expose
	private double serviceChargeTax;
	
	@Expose
	private String status;
	
	@Expose
	private Date syncTime;

	@Expose
	private double tax;
		
	@Expose
	private double totalAmount;

	@Expose
	private double totalQuantity;
	
	@Expose
	private Store whs;
	
	@Expose
	private List<SalesOrderLine> lines;
	
	@Expose
	private String type;
	
	/**
	 * These three fields are not written by getValue, so they are not part of the stored row.
	 */
	private boolean docDiscountActive;
	private double discTotalPercentage;
	private String discountTotalBasis;
	@Expose
	private String updateBy;
	
	/**
	 * The defaults give an empty note, no lines, type ORDER and an inactive amount-based document
	 * discount with zero percentage.
	 */
	public SalesOrder() {
		super();
		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		lines = new ArrayList<SalesOrderLine>();
		note = "";
		// default type
		type = TYPE_ORDER;
		discTotalPercentage = 0.0;
		discountTotalBasis = BASE_AMOUNT;
		docDiscountActive = false;
	}
	
	/**
	 * The line discount is derived from the price. With a price list, the given price is kept and
	 * priceDiffFromDefInvoice is the discount, and the price type is set to retail. Otherwise the
	 * list price comes from the article by priceType and discount = (listPrice - price + diff) *
	 * qty; for example, list 10, price 8, diff 0 and qty 3 give a discount of 6.
	 */
	public void addLine(Article article, double qty, double price, String note, int priceType, PriceList priceList, double priceDiffFromDefInvoice, long discountVersion){
		SalesOrderLine line = new SalesOrderLine();
		line.setArticle(article);
		line.setQuantity(qty);
		if(priceList!=null){
			line.setPrice(price);
			line.setDiscount(priceDiffFromDefInvoice);
			line.setPricetype(Article.RETAIL_PRICE);
			line.setPriceList (priceList);
		}else{
			if(priceType==Article.RETAIL_PRICE){
				line.setPrice(article.getNormalPrice());
				line.setDiscount((article.getNormalPrice()- price + priceDiffFromDefInvoice) *qty);
			}else{
				line.setPrice(article.getWholesalePrice());
				line.setDiscount((article.getWholesalePrice() - price + priceDiffFromDefInvoice) * qty);
			}
			line.setPricetype(priceType);
		}
		
		line.setHeader(this);
		// Line numbers are 1-based and continuous, which removeLine keeps true through
		// reIndexLineNo.
		line.setLineNo(getLines().size() + 1);
		line.setNote(note);
		
		// The discount type is "Q" when there is a price difference, "S" or "P" when only a price
		// discount exists (by whether the article has a special price), and "" when there is
		// neither. The 0.0001 tolerance keeps floating-point noise from counting as a discount.
		if (Math.abs(priceDiffFromDefInvoice) > 0.0001) {
			line.setDiscountLineType("Q");
		} else {
			if (Math.abs(line.getDiscount()) > 0.0001) {
				if (article.getSpecialPrice() != null) {
					line.setDiscountLineType("S");
				} else {
					line.setDiscountLineType("P");
				}
			} else {
				line.setDiscountLineType("");
			}
		}
		line.setDiscountVersion(discountVersion);
		getLines().add(line);
		recalculate();
	}
	
	/**
	 * Sums the per-line discounts in BigDecimal to avoid drift from adding doubles; the spread
	 * document discount (line discTotal) is not included.
	 */
	public double getDiscountAllItem() {
		BigDecimal discount = BigDecimal.valueOf(0);
		for (SalesOrderLine line : lines) {
			discount = discount.add(BigDecimal.valueOf(line.getDiscount()));
		}

		return discount.doubleValue();
	}
	
	/**
	 * Matches on article id and on effective unit price, which is the line's net amount before
	 * document discount divided by its quantity, compared with exact double equality. It returns
	 * the first match or -1. A zero-quantity line gives a non-finite price and so never matches a
	 * finite price.
	 */
	public int getIndexWithArticlePrice(Article article, double price){
		int index = -1;
		for(int i=0;i<getLines().size();i++){
			SalesOrderLine line = getLines().get(i);
			double effectivePrice = line.getNetAmountBeforeDiscountTotal()/line.getQuantity();
			if(line.getArticle().getId()==article.getId() && effectivePrice == price){
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Reads the sequence from the last three characters of docNum; for example, "SO-0042" gives
	 * "042", which parses to 42. A null or empty docNum gives 0, and a non-numeric tail is logged
	 * and also gives 0.
	 */
	public int getSeq(){
		int seq = 0;
		if(docNum==null || "".equals(docNum))
			return seq;
		String last = docNum.substring(docNum.length()-3, docNum.length());
		Log.v(getClass().getName(),"last num: "+last);
		
		try{
			seq = Integer.parseInt(last);
		}catch(NumberFormatException nfe){
			Log.e(getClass().getName(), "failed parsing current docnum: "+ docNum);
		}
		return seq;
	}
	
	/**
	 * docDate, createTime, salesman and whs are dereferenced, so they must be set before this
	 * call. When partner is null, the partner_id column is left out instead of being written. The
	 * local id is not included.
	 */
	public ContentValues getValue(){
		ContentValues cValue = new ContentValues();
		
		cValue.put("type", getType());
		cValue.put("docnum", getDocNum());
		cValue.put("docdate", dateFormat.format(getDocDate()));
		cValue.put("note",getNote());
		cValue.put("total_quantity", getTotalQuantity());
		cValue.put("total_amount", getTotalAmount());
		cValue.put("net_amount", getNetAmount());
		cValue.put("gross_amount", getGrossAmount());
		cValue.put("tax", getTax());
		cValue.put("createtime",dateTimeFormat.format(getCreateTime()));
		cValue.put("createby", getCreateBy());
		if(partner != null) {
			cValue.put("partner_id",partner.getId());
		}
		cValue.put("disctotal", getDiscTotal());
		cValue.put("servicecharge", getServiceCharge());
		cValue.put("servicechargetax", getServiceChargeTax());
		cValue.put("salesman_id", getSalesman().getId());
		cValue.put("mobile_id", getMobileid());
		cValue.put("status", getStatus());
		cValue.put("id_from_server", getIdFromServer());
		cValue.put("doc_type", getDocType());
		cValue.put("whs_id", getWhs().getId());
		cValue.put("updateby", getUpdateBy());
		
		return cValue;
	}
	
	public void reIndexLineNo(){
		for(int i=0;i<getLines().size();i++){
			SalesOrderLine line = getLines().get(i);
			line.setLineNo(i+1);
		}
	}
	
	/**
	 * netAmount first collects the sum of line discounts and is then reused for the result. For
	 * example, gross 100, line discounts 10 and spread document discount 5 give a net of 85, and
	 * with tax 8.5 and no charges a total of 93.5. The service charges are read as stored, so
	 * values set after this call appear in totalAmount only after the next recalculate.
	 */
	public void recalculate(){
		totalQuantity = 0.0;
		grossAmount = 0.0;
		netAmount = 0.0;
		tax = 0.0;
		totalAmount = 0.0;
		discTotal = 0.0;
		
		for(SalesOrderLine line : getLines()){
			totalQuantity += line.getQuantity();
			grossAmount += line.getGrossAmount();
			netAmount += line.getDiscount();
			tax += line.getTax();
			discTotal += line.getDiscTotal();
		}
		
		netAmount = grossAmount - netAmount - discTotal;
		totalAmount = netAmount + tax + serviceCharge + serviceChargeTax;
	}
	
	/**
	 * An index outside the list makes List.remove throw before the lines are renumbered.
	 */
	public void removeLine(int index){
		getLines().remove(index);
		reIndexLineNo();
		recalculate();
	}
	
	// Spreads the document discount over the lines by their share of the net amount;
	// the last priced line takes the remainder so the parts add up to the total.
	public void setDiscTotal(double discTotal){
		BigDecimal currentDiscTotal = BigDecimal.valueOf(discTotal);
		this.discTotal = discTotal;
		BigDecimal currentAllocated = BigDecimal.valueOf(0);
		double total = 0.0;
		// Counts the lines with a nonzero price; the last of them takes the rounding remainder.
		int priceItemQty = 0;
		for(SalesOrderLine line : lines){
			total += line.getNetAmountBeforeDiscountTotal();
			if (line.getPrice() != 0.0) {
				priceItemQty = priceItemQty + 1;
			}
		}
		// When the lines' net total is zero, only the header discTotal is stored and no line is
		// changed.
		if(total!=0){
			int i_priceItemIter = 0;
			for(int i=0;i<lines.size();i++){
				SalesOrderLine line = lines.get(i);
				// The share is worked out from qty * price - discount, rounded to the
				// getAmountDigit() scale. It is not taken from getNetAmountBeforeDiscountTotal(), so
				// the shares may not add up to the total exactly. The remainder step absorbs the
				// difference.
				BigDecimal totalBefDiscount = BigDecimal.valueOf(total);
				
				BigDecimal qty = BigDecimal.valueOf(line.getQuantity());
				BigDecimal price = BigDecimal.valueOf(line.getPrice());
				BigDecimal discount = BigDecimal.valueOf(line.getDiscount()).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
				BigDecimal netAmount = qty.multiply(price).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
				
				BigDecimal netAmountBefDisc = netAmount.subtract(discount); 
				// The proportional share is discount * lineNet / total at 5 decimal places. For
				// example, a discount of 10 over lines netting 30 and 70 gives 3.00000 to the
				// first line, and the last priced line then gets 10 - 3 = 7.
				BigDecimal discTotalForLine = currentDiscTotal.multiply(netAmountBefDisc).divide(totalBefDiscount, 5, RoundingMode.HALF_DOWN);
				
				// This is a priced line that is not the last one: it keeps its proportional share
				// and adds it to the running allocated amount.
				if (line.getPrice() != 0.0 && priceItemQty > 0 && priceItemQty - i_priceItemIter > 1) {
				
					i_priceItemIter = i_priceItemIter + 1;
					
					line.setDiscTotal(discTotalForLine.doubleValue());
					
					currentAllocated = currentAllocated.add(discTotalForLine);	
				} else if (line.getPrice() != 0.0 && priceItemQty > 0 && priceItemQty - i_priceItemIter == 1) {
					
					// This is the last priced line: it receives the discount minus everything
					// allocated so far, so the priced shares add up exactly to the document
					// discount.
					i_priceItemIter = i_priceItemIter + 1;
					
					discTotalForLine = currentDiscTotal.subtract(currentAllocated);

					line.setDiscTotal(discTotalForLine.doubleValue());
				} else {
					// Zero-price lines take their proportional share but are left out of the
					// allocated sum.
					line.setDiscTotal(discTotalForLine.doubleValue());
				}
				
				BigDecimal netAmountAfterDisc =
					netAmount.subtract(discount).subtract(discTotalForLine);
				
				// The article tax is a percent, so 10 becomes 0.1. For example, a net of 27 after
				// discounts gives a tax of 2.70, rounded HALF_UP to the amount-digit scale.
				double taxValue = line.getArticle().getTax() / 100.0;
				BigDecimal taxAmount = netAmountAfterDisc.multiply(BigDecimal.valueOf(taxValue)).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP);
				
				line.setTax(taxAmount.doubleValue());
				Log.e(getClass().getName(), "tax: "+taxAmount.doubleValue());
				Log.e(getClass().getName(), "tax: "+line.getTax());
				
				BigDecimal amount = netAmountAfterDisc.add(taxAmount);

				// The line amount is the net after both discounts plus the tax, rounded HALF_DOWN.
				line.setAmount(amount.setScale(SalesFilter.getInstance().getAmountDigit(),RoundingMode.HALF_DOWN).doubleValue());
			}
		}
		
	}
	/**
	 * The charge is netAmount * percent / 100, taken to 7 places and then rounded to the
	 * amount-digit scale; for example, a net of 85 at 10 gives 8.5. It uses netAmount from the
	 * last recalculate.
	 */
	public void setServiceChargeFromStore(double serviceCharge) {
		BigDecimal percent = BigDecimal.valueOf(serviceCharge);
		
		this.serviceCharge = BigDecimal.valueOf(netAmount).multiply(percent).divide(BigDecimal.valueOf(100), 7, RoundingMode.HALF_DOWN).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN).doubleValue(); 
										
	}
	
	/**
	 * Taxes the current serviceCharge, so it must run after setServiceChargeFromStore; for
	 * example, 8.5 at 10 gives 0.85, rounded HALF_UP.
	 */
	public void setServiceChargeTaxFromStore(double serviceChargeTax) {
		BigDecimal percent = BigDecimal.valueOf(serviceChargeTax);
		
		this.serviceChargeTax = BigDecimal.valueOf(this.serviceCharge).multiply(percent).divide(BigDecimal.valueOf(100), 7, RoundingMode.HALF_DOWN).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP).doubleValue(); 
										
	}
	
	
	public String getCreateBy() {
		return createBy;
	}
	public Date getCreateTime() {
		return createTime;
	}
	
	public double getDiscTotal() {
		return discTotal;
	}
	public double getDiscTotalPercentage() {
		return discTotalPercentage;
	}
	
	
	public String getDiscountTotalBasis() {
		return discountTotalBasis;
	}
	public Date getDocDate() {
		return docDate;
	}
	
	public String getDocNum() {
		return docNum;
	}
	public String getDocType() {
		return docType;
	}
	public double getGrossAmount() {
		return grossAmount;
	}
	public int getId() {
		return id;
	}
	public int getIdFromServer() {
		return idFromServer;
	}
	public List<SalesOrderLine> getLines() {
		return lines;
	}
	public String getMobileid() {
		return mobileid;
	}
	public double getNetAmount() {
		return netAmount;
	}
	public String getNote() {
		return note;
	}
	public Partner getPartner() {
		return partner;
	}
	public User getSalesman() {
		return salesman;
	}
	public double getServiceCharge() {
		return serviceCharge;
	}
	public double getServiceChargeTax() {
		return serviceChargeTax;
	}
	public String getStatus() {
		return status;
	}
	public Date getSyncTime() {
		return syncTime;
	}
	
	public double getTax() {
		return tax;
	}
	public double getTotalAmount() {
		return totalAmount;
	}
	public double getTotalQuantity() {
		return totalQuantity;
	}
	public String getType() {
		return type;
	}
	
	public String getUpdateBy() {
		return updateBy;
	}
	
	public Store getWhs() {
		return whs;
	}
	public boolean isDocDiscountActive() {
		return docDiscountActive;
	}
	
	public void setCreateBy(String createBy) {
		this.createBy = createBy;
	}
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	
	/**
	 * Only stores the percentage; neither discTotal nor the lines are recomputed here.
	 */
	public void setDiscTotalPercentage(double discTotalPercentage) {
		this.discTotalPercentage = discTotalPercentage;
	}
	
	/**
	 * <p>Sets the discount total without spreading it over the lines and without changing the discount total percentage.</p>
	 */
	public void setDiscTotalWithoutChange(double discTotal) {
		this.discTotal = discTotal;
	}
	
	public void setDiscountTotalBasis(String discountTotalBasis) {
		this.discountTotalBasis = discountTotalBasis;
	}
	
	public void setDocDate(Date docDate) {
		this.docDate = docDate;
	}
	public void setDocDiscountActive(boolean docDiscountActive) {
		this.docDiscountActive = docDiscountActive;
	}
	public void setDocNum(String docNum) {
		this.docNum = docNum;
	}
	public void setDocType(String docType) {
		this.docType = docType;
	}
	/**
	 * This value and the other totals set directly are overwritten by the next recalculate.
	 */
	public void setGrossAmount(double grossAmount) {
		this.grossAmount = grossAmount;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setIdFromServer(int idFromServer) {
		this.idFromServer = idFromServer;
	}
	/**
	 * Replaces the list reference without setting each line's header, renumbering the lines or
	 * recalculating the totals.
	 */
	public void setLines(List<SalesOrderLine> lines) {
		this.lines = lines;
	}
	public void setMobileid(String mobileid) {
		this.mobileid = mobileid;
	}
	public void setNetAmount(double netAmount) {
		this.netAmount = netAmount;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public void setPartner(Partner partner) {
		this.partner = partner;
	}
	public void setSalesman(User salesman) {
		this.salesman = salesman;
	}
	public void setServiceCharge(double serviceCharge) {
		this.serviceCharge = serviceCharge;
	}
	public void setServiceChargeTax(double serviceChargeTax) {
		this.serviceChargeTax = serviceChargeTax;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setSyncTime(Date syncTime) {
		this.syncTime = syncTime;
	}
	public void setTax(double tax) {
		this.tax = tax;
	}
	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}
	public void setTotalQuantity(double totalQuantity) {
		this.totalQuantity = totalQuantity;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public void setUpdateBy(String updateBy) {
		this.updateBy = updateBy;
	}
	public void setWhs(Store whs) {
		this.whs = whs;
	}

	
}
