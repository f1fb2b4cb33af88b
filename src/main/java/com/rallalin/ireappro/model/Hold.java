/*
 * Keeps a document of type SALES or RETURN made of numbered lines, and keeps its header totals in
 * step with those lines. Each Line works out its own tax and amount from price, quantity, discount
 * and its article's tax percent. addLine, removeLine and recalculate fold the lines into header
 * quantity, gross, net, tax and total. setDiscTotal spreads a header discount over the lines and
 * rewrites their tax and amount. The service charge methods read the stored net amount, so
 * recalculate must run between these steps for totalAmount to include them; getValue on the header
 * and on each Line turn the data into ContentValues for database rows.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.SalesFilter;

public class Hold {
	
	public static final String TABLE_NAME = "HOLD";
	public static final String TYPE_SALES = "SALES";
	public static final String TYPE_RETUR = "RETURN";
	
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	@Expose
	private String type;

	@Expose
	private Partner partner;
	
	@Expose
	private double grossAmount;
	
	@Expose
	private double netAmount;
	
	@Expose
	private int currentStage = 0;
	
	@Expose
	private double tax;
	
	@Expose
	private double totalAmount;
	
	@Expose
	private double totalQuantity;
	
	@Expose
	private double discTotal;
	
	@Expose
	private double serviceCharge;
	
	@Expose
	private double serviceChargeTax;
	
	@Expose
	private Date docDate;
	
	@Expose
	private String docNum;
	
	@Expose
	private Date createTime;
	
	@Expose
	private String note = "";
	
	/**
	 * Lines in display order; addLine and reIndexLineNo keep their lineNo values as 1..n. setLines
	 * replaces the list without renumbering or recalculating.
	 */
	@Expose
	private List<Line> lines = new ArrayList<Line>();
	
	@Expose
	private int lock;
	
	@Expose
	private int id;
	
	/**
	 * New documents default to TYPE_SALES; setType switches them to TYPE_RETUR.
	 */
	public Hold(){
		this.type = TYPE_SALES;
	}
	
	public static final int PRINT_TYPE_NONE = 0;
	public static final int PRINT_TYPE_ONLY_NEW_ITEMS = 1;
	public static final int PRINT_TYPE_ALL = 2;
	
	/**
	 * Writes the header and each line to the verbose log; every line must have an article set,
	 * since its description is read.
	 */
	public void dump(){
		Log.v(this.getClass().getName(), "Hold Document Date: " + this.docDate);
		Log.v(this.getClass().getName(), "Hold Document No: " + this.docNum);
		Log.v(this.getClass().getName(), "Hold Note: " + this.note);
		Log.v(this.getClass().getName(), "Hold Create Time: " + this.createTime);
		for(Line line : this.lines){
			Log.v(this.getClass().getName(), 
					line.getLineNo() + " " + 
					line.getArticle().getDescription() + " " +
					line.getQuantity() + " " +
					line.getPrice());
		}
		
		Log.v(this.getClass().getName(), "Gross Amount: " + this.grossAmount);
		Log.v(this.getClass().getName(), "Net Amount: " + this.netAmount);
		Log.v(this.getClass().getName(), "Tax: " + this.tax);
		Log.v(this.getClass().getName(), "Total Quantity: " + this.totalQuantity);
		Log.v(this.getClass().getName(), "Net Amount: " + this.netAmount);
		Log.v(this.getClass().getName(), "Lock : " + this.lock);
	}
	
	/**
	 * One document row whose tax and amount are derived values. setPrice, setQuantity and
	 * setDiscount recompute both, while the copy constructor, setAmount and the header's
	 * setDiscTotal write them without that recomputation.
	 */
	public static class Line {
		
		public static final String TABLE_NAME = "HOLDLINE";
		
		public static final String TYPE_DISC_BY_QTY = "Q";
		public static final String TYPE_DISC_BY_PROMO = "P";
		public static final String TYPE_DISC_MANUAL = "M";
		public static final String TYPE_NORMAL = "";
		public static final String TYPE_DISC_BY_PROMO_SPECIAL_PRICE = "S";
		@Expose
		private int stage = 0;
		@Expose
		private int lineNo;
		@Expose
		private Article article;
		@Expose
		private double quantity;
		@Expose
		private double price;
		@Expose
		private int pricetype = Article.RETAIL_PRICE;
		@Expose
		private double discount;
		@Expose
		private double discTotal;
		@Expose
		private double tax;
		@Expose
		private double amount;
		@Expose
		private String note;
		@Expose
		private PriceList priceList;
		@Expose
		private String discountLineType;
		@Expose
		private long discountVersion;
		
		
		private Hold header;
		
		public Line(){
		}
		
		/**
		 * Maps the line to column values, so the article must be set. When there is no price list,
		 * pricelist_id is left out entirely rather than written as null.
		 */
		public ContentValues getValue(){
			ContentValues values = new ContentValues();
			values.put("lineno", this.getLineNo());
			values.put("article_id", this.getArticle().getId());
			values.put("quantity", this.getQuantity());
			values.put("price", this.getPrice());
			values.put("pricetype", this.getPricetype());
			values.put("discount", this.getDiscount());
			values.put("tax", this.getTax());
			values.put("amount", this.getAmount());
			values.put("note", this.getNote());
			values.put("disctotal", this.getDiscTotal());
			values.put("stage", this.getStage());
			if(this.getPriceList() != null){
				values.put("pricelist_id", this.getPriceList().getId());
			}
			values.put("discountlinetype", this.getDiscountLineType());
			values.put("discountversion", this.getDiscountVersion());
			
			return values;
		}
		
		/**
		 * All three setters apply the same rule: tax = (price × quantity − discount) × article tax
		 * / 100, and amount = price × quantity − discount + tax. For price 5000, quantity 2,
		 * discount 1000 and a 10 percent article tax, tax is 9000 × 0.1 = 900 and amount is 9900.
		 * The article must be set first. Any header discount share that setDiscTotal folded into
		 * tax is lost here.
		 */
		public void setDiscount(double discount){
			this.discount = discount;
			this.tax = (this.price * this.quantity - this.discount) * (this.getArticle().getTax() / 100.0);
			this.amount = this.quantity * this.price - this.discount + this.tax; 
		}
		
		public void setPrice(double price){
			this.price = price;
			this.tax = (this.price * this.quantity - this.discount) * (this.getArticle().getTax() / 100.0);
			this.amount = this.quantity * this.price - this.discount + this.tax;
		}
		
		public void setQuantity(double quantity){
			this.quantity = quantity;
			this.tax = (this.price * this.quantity - this.discount) * (this.getArticle().getTax() / 100.0);
			this.amount = this.quantity * this.price - this.discount + this.tax;
		}
		
		/**
		 * Takes tax as given and rebuilds amount around it, leaving price, quantity and discount
		 * untouched.
		 */
		public void setTax(double tax){
			this.tax = tax;
			this.amount = this.quantity * this.price - this.discount + this.tax;
		}
		
		/**
		 * Copies a sales line field by field, including its line number and its stored tax and
		 * amount; nothing is recomputed, and header is set to the given document.
		 */
		public Line(Hold header, Sales.Line line){
			this.header = header;
			lineNo = line.getLineNo();
			article = line.getArticle();
			quantity = line.getQuantity();
			price = line.getPrice();
			pricetype = line.getPricetype();
			amount = line.getAmount();
			discount = line.getDiscount();
			tax = line.getTax();
			note = line.getNote();
			discTotal = line.getDiscTotal();
			stage = line.getStage();
			priceList = line.getPriceList();
			discountLineType = line.getDiscountLineType();
			discountVersion = line.getDiscountVersion();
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
		
		/**
		 * Computed on each call rather than stored: quantity × price, before any discount.
		 */
		public double getGrossAmount() {
			return quantity * price;
		}
		
		public Hold getHeader() {
			return header;
		}
		
		public int getLineNo() {
			return lineNo;
		}
		
		/**
		 * Subtracts only the line's own discount, not the header share kept in discTotal, although
		 * the header's setDiscTotal does take that share out of amount.
		 */
		public double getNetAmount() {
			return (quantity * price) - discount;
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
		
		public int getStage() {
			return stage;
		}
		
		public double getTax() {
			return tax;
		}
		
		/**
		 * Stores the amount as given; the next call to setPrice, setQuantity, setDiscount or
		 * setTax overwrites it.
		 */
		public void setAmount(double amount) {
			this.amount = amount;
		}
		
		public void setArticle(Article article) {
			this.article = article;
		}
		
		public void setDiscTotal(double discTotal) {
			this.discTotal = discTotal;
		}
		
		public void setDiscountLineType(String discountLineType) {
			this.discountLineType = discountLineType;
		}
		
		public void setDiscountVersion(long discountVersion) {
			this.discountVersion = discountVersion;
		}
		
		public void setHeader(Hold header) {
			this.header = header;
		}
		
		public void setLineNo(int lineNo) {
			this.lineNo = lineNo;
		}
		
		public void setNote(String note) {
			this.note = note;
		}
		
		public void setPriceList(PriceList priceList) {
			this.priceList = priceList;
		}
		
		public void setPricetype(int pricetype) {
			this.pricetype = pricetype;
		}
		
		public void setStage(int stage) {
			this.stage = stage;
		}
		
	}
	
	/**
	 * The line is numbered size + 1 before it is appended, so a list numbered 1..n gives the new
	 * line n + 1. Totals are rebuilt right after.
	 */
	public void addLine(Line line){
		line.setHeader(this);
		line.setLineNo(getLines().size() + 1);
		getLines().add(line);
		recalculate();
	}
	
	/**
	 * Treats the last three characters of docNum as a counter and returns it plus one, padded to
	 * three digits: "INV012" gives "013". A null or empty docNum gives "001". A non-numeric tail
	 * gives null, and so does "999", since 1000 does not fit. A non-empty docNum must have at
	 * least three characters for the substring.
	 */
	public String getNextNo() {
		if(this.docNum == null || "".equals(this.docNum)){
			return "001";
		}
		
		String number = this.docNum.substring( this.docNum.length() - 3, this.docNum.length() );
		Log.v(this.getClass().getName(), "last num: " + number);

		int next = 0;
		
		try {
			next = Integer.parseInt(number);
		} catch (NumberFormatException ex){
			Log.e(this.getClass().getName(), "failed parsing current docnum: " + this.docNum);
			return null;
		}
		
		next++;
		
		if(next > 999){
			return null;
		}
		
		
		// Setting both the minimum and maximum to three integer digits pads 7 to "007"; next is at
		// most 999 here, so no digit is cut off.
		NumberFormat formatter = NumberFormat.getIntegerInstance();
		formatter.setMaximumIntegerDigits(3);
		formatter.setMinimumIntegerDigits(3);
		
		return formatter.format(next);
	}
	
	/**
	 * Builds the header row values; docDate and createTime must both be set, since both are
	 * formatted. partner_id is added only when a partner is attached.
	 */
	public ContentValues getValue(){
		ContentValues values = new ContentValues();
		values.put("type", this.getType());
		values.put("docnum", this.getDocNum());
		values.put("docdate", dateFormat.format(this.getDocDate()));
		values.put("note", this.getNote());
		values.put("totalQuantity", this.getTotalQuantity());
		values.put("totalAmount", this.getTotalAmount());
		values.put("netAmount", this.getNetAmount());
		values.put("grossAmount", this.getGrossAmount());
		values.put("tax", this.getTax());
		values.put("createtime", dateTimeFormat.format(this.getCreateTime()));
		if(this.partner != null)
			values.put("partner_id", this.partner.getId());
		values.put("lock", this.getLock());
		values.put("disctotal", this.getDiscTotal());
		values.put("servicecharge", this.getServiceCharge());
		values.put("servicechargetax", this.getServiceChargeTax());
		values.put("currentstage", this.getCurrentStage());
		
		return values;
	}

	public void reIndexLineNo(){
		for(int i = 0; i < this.getLines().size(); i++){
			this.getLines().get(i).setLineNo(i + 1);
		}
	}
	
	/**
	 * Rebuilds the header totals from the lines each time, taking discTotal and the service charge
	 * fields as inputs. Example: two lines with gross 10000 and 5000, line discounts 1000 and 0,
	 * taxes 900 and 500, discTotal 500 and no service charge give net 15000 − 1000 − 500 = 13500
	 * and total 13500 + 1400 = 14900.
	 */
	public void recalculate(){
		double lineDiscount = 0;
		totalQuantity = 0;
		grossAmount = 0;
		netAmount = 0;
		tax = 0;
		totalAmount = 0;
		
		for(Line line : getLines()){
			totalQuantity += line.getQuantity();
			grossAmount += line.getGrossAmount();
			lineDiscount += line.getDiscount();
			tax += line.getTax();
		}
		netAmount = grossAmount - lineDiscount - discTotal;
		totalAmount = netAmount + tax + this.serviceCharge + this.serviceChargeTax;
	}
	
	/**
	 * The argument is a zero-based list position, not a lineNo: with lines numbered 1..n, the line
	 * numbered k sits at index k − 1. The remaining lines are then renumbered and totals
	 * recalculated.
	 */
	public void removeLine(int lineNo){
		getLines().remove(lineNo);
		reIndexLineNo();
		recalculate();
	}

	/**
	 * Stores the header discount and splits it across the lines by each line's share of the summed
	 * net amount, then rewrites each line's tax and amount. Header totals are not refreshed here,
	 * so recalculate must run afterwards. With no lines, or when the net amounts sum to zero, only
	 * discTotal is stored.
	 */
	public void setDiscTotal(double discTotal) {
		
		//i log bilangan desimal discTotal ke class BigDecimal
		BigDecimal headerDiscount = BigDecimal.valueOf(discTotal);
		
		//menetapkan nilai discTotal ke variabel discTotal Class Hold
		this.discTotal = discTotal;
		
		BigDecimal sumDescount = BigDecimal.valueOf(0L);
		double sumNetAmount = 0;
		
		//netamountCon menghitung item dengan harga tidak sama dengan nol, untuk menghindari
		// perhitungan header discount dengan item gratis
		int netamountCon = 0;
		
		//counter untuk alokasi header discount
		int counter = 0;
		
		// Sums the lines' unrounded net amounts and counts the lines with a non-zero price; only
		// those priced lines take part in the remainder handling below.
		for(Line line : lines){
			sumNetAmount += line.getNetAmount();
			if(line.price!=0){
				netamountCon++;
			}
		}
		
		if(sumNetAmount != 0){
			// Example with a discount of 10 and two priced lines with net 30 and 70: the first
			// gets 10 × 30 / 100 = 3.00000, and the second, as the last priced line, gets 10 − 3 =
			// 7, so the shares add up to exactly 10.
			for(int i = 0; i < lines.size(); i++){
				Line line = lines.get(i);
				
				BigDecimal totalnetamount = BigDecimal.valueOf(sumNetAmount);
				BigDecimal quantity = BigDecimal.valueOf(line.quantity);
				BigDecimal price = BigDecimal.valueOf(line.price);
				// Line values are rounded to the scale from SalesFilter's getAmountDigit().
				BigDecimal discline = BigDecimal.valueOf(line.discount).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
				BigDecimal netUnAmount = quantity.multiply(price).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
				
				BigDecimal discountTotalItem = BigDecimal.valueOf(0);
				
				netUnAmount = netUnAmount.subtract(discline);
				// Every priced line except the last gets a proportional share at five decimals.
				// That share is added to the running sum from which the last priced line's
				// remainder is taken.
				if(line.price!=0 && netamountCon>0 && netamountCon-counter>1){
					counter++;
					discountTotalItem = headerDiscount.multiply(netUnAmount);
					discountTotalItem = discountTotalItem.divide(totalnetamount, 5, RoundingMode.HALF_DOWN);
					line.setDiscTotal(discountTotalItem.doubleValue());
					sumDescount = sumDescount.add(discountTotalItem);
				}else if(line.price!=0 && netamountCon>0 && netamountCon-counter==1){
					// item berharga terakhir menerima sisa diskon agar totalnya tepat
					counter++;
					discountTotalItem = headerDiscount.subtract(sumDescount);
					line.setDiscTotal(discountTotalItem.doubleValue());
				}else{
					// Zero-price lines get a proportional share worked out the same way, but it is
					// not added to the running sum, so the last priced line's remainder does not
					// account for it.
					discountTotalItem = headerDiscount.multiply(netUnAmount);
					discountTotalItem = discountTotalItem.divide(totalnetamount, 5, RoundingMode.HALF_DOWN);
					line.setDiscTotal(discountTotalItem.doubleValue());
				}
				
				
				
				
				// Tax is taken on the net after both the line discount and the header share. In
				// the example above, a 10 percent article on the first line gives (30 − 3) × 0.1 =
				// 2.7, rounded half up to the amount digits. Both values are written straight to
				// the fields, bypassing the setters.
				netUnAmount = netUnAmount.subtract(discountTotalItem);
				
				BigDecimal tax = netUnAmount.multiply(BigDecimal.valueOf(line.getArticle().getTax() / 100.0));
				tax = tax.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP);
				line.tax = tax.doubleValue();
				
				line.amount = netUnAmount.add(tax).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN).doubleValue();
			}
		}
	}
	
	/**
	 * The service charge is a percent of netAmount as last computed by recalculate, kept to seven
	 * decimals: net 100000 at 5 percent gives 5000. recalculate must run again afterwards for
	 * totalAmount to include it.
	 */
	public void setServiceChargeFromStore(double serviceChargePercent){
		BigDecimal sc = BigDecimal.valueOf(serviceChargePercent);
		this.serviceCharge = BigDecimal.valueOf(this.netAmount).multiply(sc).divide(BigDecimal.valueOf(100), 7, RoundingMode.HALF_DOWN).doubleValue();
	}
	
	/**
	 * Reads the serviceCharge stored by setServiceChargeFromStore, so that call must come first: a
	 * charge of 5000 at 10 percent gives 500.
	 */
	public void setServiceChargeTaxFromStore(double serviceChargeTaxPercent){
		BigDecimal taxsc = BigDecimal.valueOf(serviceChargeTaxPercent);
		this.serviceChargeTax = BigDecimal.valueOf(this.serviceCharge).multiply(taxsc).divide(BigDecimal.valueOf(100), 7, RoundingMode.HALF_DOWN).doubleValue();
	}
	
	/**
	 * Builds a line at the article's effective price and turns the requested price into a
	 * discount. Effective price 12000, price 10000 and quantity 3 give a discount of 3 × 2000 =
	 * 6000; a price above the effective price gives a negative discount. Quantity is set while
	 * price is still 0, and the later price and discount setters recompute tax and amount.
	 */
	public void addLine(Article article, double quantity, double price, double discount, int pricetype){
		Line line = new Line();
		line.setArticle(article);
		line.setQuantity(quantity);
		line.setPrice(article.getEffectivePrice());
		line.setDiscount(quantity * (article.getEffectivePrice() - price));
		line.setPricetype(pricetype);
		line.setHeader(this);
		line.setLineNo(getLines().size() + 1);
		getLines().add(line);
		recalculate();
	}
	
	public Date getCreateTime() {
		return createTime;
	}
	
	public int getCurrentStage() {
		return currentStage;
	}
	
	public double getDiscTotal() {
		return discTotal;
	}
	
	public Date getDocDate() {
		return docDate;
	}
	
	public String getDocNum() {
		return docNum;
	}
	
	public double getGrossAmount() {
		return grossAmount;
	}
	
	public int getId() {
		return id;
	}
	
	public List<Line> getLines() {
		return lines;
	}
	
	public int getLock() {
		return lock;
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
	
	public double getServiceCharge() {
		return serviceCharge;
	}
	
	public double getServiceChargeTax() {
		return serviceChargeTax;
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
	
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
	
	public void setCurrentStage(int currentStage) {
		this.currentStage = currentStage;
	}
	
	public void setDocDate(Date docDate) {
		this.docDate = docDate;
	}
	
	public void setDocNum(String docNum) {
		this.docNum = docNum;
	}
	
	/**
	 * The header total setters store values as given; the next recalculate overwrites grossAmount,
	 * netAmount, tax, totalAmount and totalQuantity.
	 */
	public void setGrossAmount(double grossAmount) {
		this.grossAmount = grossAmount;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setLines(List<Line> lines) {
		this.lines = lines;
	}
	
	public void setLock(int lock) {
		this.lock = lock;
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
	
	/**
	 * recalculate reads serviceCharge and serviceChargeTax but never overwrites them.
	 */
	public void setServiceCharge(double serviceCharge) {
		this.serviceCharge = serviceCharge;
	}
	
	public void setServiceChargeTax(double serviceChargeTax) {
		this.serviceChargeTax = serviceChargeTax;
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

}
