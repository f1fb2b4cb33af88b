/*
 * Models one sales or return document as a header with derived totals and loyalty point fields,
 * plus a list of nested Line items. Each Line recomputes its own tax and amount in BigDecimal
 * whenever price, quantity, discount or tax is set, rounding to
 * SalesFilter.getInstance().getAmountDigit() places. The header sums those line values into its
 * totals in recalculate(). setDiscTotal and setDiscountAmountPoint spread a document-level
 * discount over the lines in proportion to their net amounts, rewriting each line's tax and
 * amount, but they never call recalculate(), so callers run it afterwards. getValue() on the
 * header and on each Line turns them into ContentValues rows keyed by column name.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import app.ui.SalesFilter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Holds both stored and derived figures; the derived totals are only as current as the last
 * recalculate() call, and their plain setters overwrite them without any check against the lines.
 */
public class Sales {
    public static final String TABLE_NAME = "SALES";

    /**
     * Kept in display order; addLine and removeLine keep each line's lineNo equal to its 1-based
     * position in this list.
     */
    @Expose
    private List<Line> lines = new ArrayList<>();
    /**
     * totalQuantity through totalCost are rebuilt from the lines by recalculate(); their setters
     * store whatever they are given until the next recalculate().
     */
    @Expose
    private double totalQuantity;
    @Expose
    private double totalAmount;
    @Expose
    private double netAmount;
    @Expose
    private double grossAmount;
    @Expose
    private double tax;
    @Expose
    private double totalCost;
    @Expose
    private Date docDate;
    /**
     * The last three characters are parsed as the running sequence number by getNextNo() and
     * getSeq().
     */
    @Expose
    private String docNum;
    @Expose
    private String note;

    @Expose
    private Date createTime;
    @Expose
    private String createBy;
    @Expose
    private String updateBy;

    @Expose
    private Partner partner;

    @Expose
    private Payment payment;

    @Expose
    private String holdNo;

    @Expose
    private Date syncTime;

    /**
     * Header copy of the document discount; setDiscTotal spreads it over the lines, and
     * recalculate() resets it to the sum of the line shares.
     */
    @Expose
    private double discTotal;

    /**
     * Added into totalAmount by recalculate(); the FromStore setters derive it as a percentage of
     * netAmount, and derive serviceChargeTax as a percentage of serviceCharge.
     */
    @Expose
    private double serviceCharge;
    @Expose
    private double serviceChargeTax;
    private int id;
    @Expose
    private String type;
    /**
     * Stamped onto lines made by the article-based addLine overloads and matched by the
     * stage-aware index lookups.
     */
    private int currentStage = 0;
    /**
     * Each document owns its formatters; SimpleDateFormat keeps mutable state, so one Sales should
     * not be formatted from several threads at once.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private boolean docDiscountActive = false;
    private double discTotalPercentage = 0d;
    /**
     * type holds TYPE_SALES or TYPE_RETUR; the BASE_ constants are values for discountTotalBasis,
     * which starts as BASE_AMOUNT.
     */
    public static final String TYPE_SALES = "SALES";
    public static final String TYPE_RETUR = "RETURN";
    public static final String BASE_AMOUNT = "AMOUNT";
    public static final String BASE_PERCENTAGE = "PERCENTAGE";

    //loyalty
    @Expose
    private int earningPoint = 0;
    @Expose
    private int discountPoint = 0;
    /**
     * Subtracted from netAmount by recalculate() after discTotal; setDiscountAmountPoint also
     * spreads it over the lines.
     */
    @Expose
    private double discountAmountPoint = 0d;
    @Expose
    private long versionLoyaltyConfig = 0L;

    private String discountTotalBasis = BASE_AMOUNT;

    /**
     * A new document is of TYPE_SALES with an empty note and no lines, and its id stays 0 until
     * setId is called.
     */
    public Sales() {
        note = "";
        type = TYPE_SALES;
    }

    /**
     * Takes a line the caller has already built: it is bound to this header and numbered one past
     * the current count, so the first line gets 1. Its own price, discount, tax and amount are
     * kept as given, and its stage is not changed.
     */
    public void addLine(Sales.Line line) {
        line.setHeader(this);
        line.setLineNo(getLines().size() + 1);
        getLines().add(line);

        recalculate();
    }

    /**
     * Copies header fields, totals and loyalty values from another document. Lines, payment and
     * partner are shared by reference because setLines and the other setters only assign, so
     * editing a line changes both documents. updateBy is not copied.
     */
    public void copy(Sales sales) {
        setId(sales.getId());
        setDocNum(sales.getDocNum());
        setDocDate(sales.getDocDate());
        setNote(sales.getNote());
        setCreateTime(sales.getCreateTime());
        setType(sales.getType());
        setLines(sales.getLines());
        setTotalQuantity(sales.getTotalQuantity());
        setTotalAmount(sales.getTotalAmount());
        setNetAmount(sales.getNetAmount());
        setGrossAmount(sales.getGrossAmount());
        setTax(sales.getTax());
        setTotalCost(sales.getTotalCost());
        setPayment(sales.getPayment());
        setPartner(sales.getPartner());
        setSyncTime(sales.getSyncTime());
        setCreateBy(sales.getCreateBy());
        setHoldNo(sales.getHoldNo());
        // The WithoutChange setters assign only the header value, so the shared lines keep their
        // existing discount shares instead of having them spread again.
        setDiscTotalWithoutChange(sales.getDiscTotal());
        setServiceCharge(sales.getServiceCharge());
        setServiceChargeTax(sales.getServiceChargeTax());
        setCurrentStage(sales.getCurrentStage());

        //loyalty
        setEarningPoint(sales.getEarningPoint());
        setDiscountPoint(sales.getDiscountPoint());
        setDiscountAmountPointWithoutChange(sales.getDiscountAmountPoint());
        setVersionLoyaltyConfig(sales.getVersionLoyaltyConfig());

        setDocDiscountActive(sales.isDocDiscountActive());
        setDiscTotalPercentage(sales.getDiscTotalPercentage());
        setDiscountTotalBasis(sales.getDiscountTotalBasis());

        // Replaces the copied totals, including discTotal, with sums over the shared lines; only
        // discountAmountPoint and the service charge values survive as copied.
        recalculate();
    }

    /**
     * Writes the header, each line and the totals to the verbose log; every line must have an
     * article, because its description is read.
     */
    public void dump() {
        Log.v(getClass().getName(), "Sales Document Type: " + type);
        Log.v(getClass().getName(), "Sales Document Date: " + docDate);
        Log.v(getClass().getName(), "Sales Document No: " + docNum);
        Log.v(getClass().getName(), "Sales Note: " + note);
        Log.v(getClass().getName(), "Sales Create Time: " + createTime);
        for (Line line : lines) {
            Log.v(getClass().getName(),
                    line.getLineNo() + " " + line.getArticle().getDescription() + " " + line.getQuantity()
                    + " " + line.getPrice() + " " + line.getCost());
        }
        Log.v(getClass().getName(), "Gross Amount: " + grossAmount);
        Log.v(getClass().getName(), "Net Amount: " + netAmount);
        Log.v(getClass().getName(), "Tax: " + tax);
        Log.v(getClass().getName(), "Total Quantity: " + totalQuantity);
        Log.v(getClass().getName(), "Total Amount: " + totalAmount);
        Log.v(getClass().getName(), "Total Cost: " + totalCost);
    }

    /**
     * Equality rests on id alone, so two unsaved documents, both with id 0, compare equal, and so
     * do two documents with the same id but different lines.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Sales sales = (Sales) o;
        return Objects.equals(id, sales.id);
    }

    /**
     * Return total discount of all item belonged to this sales
     *
     * @return total discount
     */
    public double getDiscountAllItem() {
        // Summing in BigDecimal avoids binary drift: line discounts 0.1 and 0.2 give 0.3 rather
        // than 0.30000000000000004. Only the line discounts are counted, not the discTotal or
        // point shares.
        BigDecimal discount = BigDecimal.valueOf(0);

        for (Line line : getLines()) {
            BigDecimal lineDiscount = BigDecimal.valueOf(line.getDiscount());
            discount = discount.add(lineDiscount);
        }

        return discount.doubleValue();
    }

    /**
     * Return index of article (no discount)
     *
     * @param article article
     * @return index / -1 if not found
     */
    public int getIndexWithArticleNoDiscount(Article article) {
        // Returns the first line with the same article id and an exact zero line discount; a
        // document-discount share on the line does not stop it matching.
        for (int i = 0; i < getLines().size(); i++) {
            if (getLines().get(i).getArticle().getId() == article.getId()
                    && getLines().get(i).getDiscount() == 0d) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return index of article line with the given effective price and no line refer
     *
     * @param article article
     * @param price   line price
     * @return index / -1 if not found
     */
    public int getIndexWithArticlePrice(Article article, double price) {
        for (int i = 0; i < getLines().size(); i++) {
            Line line = getLines().get(i);
            // Effective unit price after the line discount but before the document discount: 3
            // units at 10 with discount 6 gives 24 / 3 = 8. A zero quantity yields NaN or an
            // infinity, which never equals a finite price.
            double effPrice = line.getNetAmountBeforeDiscountTotal() / line.getQuantity();
            // The price is compared with ==, so the caller must pass the very double this division
            // produces; a price such as 10 / 3 has to agree to the last bit.
            if (line.getArticle().getId() == article.getId()
                    && effPrice == price
                    && line.getLineRef() == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return index of article line with the given effective price in the current stage
     *
     * @param article article
     * @param price   line price
     * @return index / -1 if not found
     */
    public int getIndexWithArticlePriceAndStage(Article article, double price) {
        for (int i = 0; i < getLines().size(); i++) {
            Line line = getLines().get(i);
            // Same effective-price rule as getIndexWithArticlePrice, but the line must belong to
            // currentStage, and lineRef is not checked.
            double effPrice = line.getNetAmountBeforeDiscountTotal() / line.getQuantity();
            if (line.getArticle().getId() == article.getId()
                    && effPrice == price
                    && line.getStage() == getCurrentStage()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return index of article line with the given effective price in the current stage
     * that has no sales refer
     *
     * @param article article
     * @param price   line price
     * @return index / -1 if not found
     */
    public int getIndexWithArticlePriceAndStageWithoutReference(Article article, double price) {
        for (int i = 0; i < getLines().size(); i++) {
            Line line = getLines().get(i);
            double effPrice = line.getNetAmountBeforeDiscountTotal() / line.getQuantity();
            // A null salesRef and an empty one both count as having no sales reference.
            if ((line.getSalesRef() == null || line.getSalesRef().isEmpty())
                    && line.getArticle().getId() == article.getId()
                    && effPrice == price
                    && line.getStage() == getCurrentStage()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return index of line by article and sales refer and line refer
     *
     * @param article  article
     * @param lineRef  line refer
     * @param salesRef sales no
     * @return index of line, -1 if not found
     */
    public int getIndexWithArticleSalesRefer(Article article, int lineRef, String salesRef) {
        for (int i = 0; i < getLines().size(); i++) {
            // Any line that matches on article and lineRef must have a non-null salesRef, because
            // equals is called on it; a null salesRef argument matches no line.
            if (getLines().get(i).getArticle().getId() == article.getId()
                    && getLines().get(i).getLineRef() == lineRef
                    && getLines().get(i).getSalesRef().equals(salesRef)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives the next three-digit suffix after docNum's last three characters, so "INV-041" yields
     * "042". A null or empty docNum yields "001". A non-numeric suffix, or a current suffix of
     * 999, yields null.
     */
    public String getNextNo() {
        String nextNo = null;
        int i;

        if (docNum == null || "".equals(docNum)) {
            return "001";
        }

        // A non-empty docNum shorter than three characters makes substring throw here.
        String lastNum = docNum.substring(docNum.length() - 3, docNum.length());
        Log.v(getClass().getName(), "last num: " + lastNum);
        try {
            i = Integer.parseInt(lastNum);
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "failed parsing current docnum: " + docNum);
            return null;
        }
        // At 999 the next value would need four digits, so nextNo is left null and returned.
        if ((i + 1) <= 999) {
            // Setting both the minimum and the maximum to three integer digits zero-pads the
            // result, so 7 is formatted as "007".
            NumberFormat format = NumberFormat.getIntegerInstance();
            format.setMaximumIntegerDigits(3);
            format.setMinimumIntegerDigits(3);
            nextNo = format.format(i + 1);
        }
        return nextNo;

    }

    /**
     * Return sequence based on doc no
     *
     * @return sequence >0, 0 if not found error
     */
    public int getSeq() {
        int i = 0;

        if (docNum == null || "".equals(docNum)) {
            return 0;
        }

        String lastNum = docNum.substring(docNum.length() - 3, docNum.length());
        Log.v(getClass().getName(), "last num: " + lastNum);
        try {
            i = Integer.parseInt(lastNum);

        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "failed parsing current docnum: " + docNum);
        }

        return i;

    }

    /**
     * Builds the header row. docDate and createTime are formatted without a null check, so both
     * must be set first. partner_id is left out, not written as null, when there is no partner.
     * id, lines, payment, holdNo and syncTime are not part of this row.
     */
    public ContentValues getValue() {
        ContentValues cv = new ContentValues();

        cv.put("type", getType());
        cv.put("docnum", getDocNum());
        cv.put("docdate", dateFormat.format(getDocDate()));
        cv.put("note", getNote());
        cv.put("totalQuantity", getTotalQuantity());
        cv.put("totalAmount", getTotalAmount());
        cv.put("netAmount", getNetAmount());
        cv.put("grossAmount", getGrossAmount());
        cv.put("tax", getTax());
        cv.put("totalCost", getTotalCost());
        cv.put("createtime", dateTimeFormat.format(getCreateTime()));
        cv.put("createby", getCreateBy());
        if (partner != null) {
            cv.put("partner_id", partner.getId());
        }
        cv.put("disctotal", getDiscTotal());
        cv.put("servicecharge", getServiceCharge());
        cv.put("servicechargetax", getServiceChargeTax());
        cv.put("currentstage", getCurrentStage());

        //loyalty
        cv.put("earning_point", getEarningPoint());
        cv.put("discount_point", getDiscountPoint());
        cv.put("discount_amount_point", getDiscountAmountPoint());
        cv.put("version_loyalty_config", getVersionLoyaltyConfig());

        cv.put("updateby", getUpdateBy());

        return cv;
    }

    /**
     * Hashes id alone, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public void reIndexLineNo() {
        for (int i = 0; i < getLines().size(); i++) {
            getLines().get(i).setLineNo(i + 1);
        }
    }

    /**
     * Rebuilds the totals from the lines. Example: one line with gross 100, discount 10, discTotal
     * 5, tax 8.5, no point discount and no service charge gives netAmount 100 - 10 - 5 - 0 = 85
     * and totalAmount 85 + 8.5 = 93.5.
     */
    public void recalculate() {
        totalCost = 0;
        totalQuantity = 0;
        grossAmount = 0;
        netAmount = 0;
        tax = 0;
        totalAmount = 0;
        double disc = 0;
        discTotal = 0;

        for (Line line : getLines()) {
            totalQuantity += line.getQuantity();
            grossAmount += line.getGrossAmount();
            disc += line.getDiscount();
            tax += line.getTax();
            // Cost is quantity times unit cost in plain double arithmetic, without the BigDecimal
            // rounding used for amounts.
            totalCost += line.getQuantity() * line.getCost();
            discTotal += line.getDiscTotal();

        }

        // The header's discountAmountPoint is subtracted as it stands; the per-line point shares
        // are not summed here, whereas discTotal is the sum just built from the lines.
        netAmount = grossAmount - disc - discTotal - discountAmountPoint;
        // The service charge values are added as last set and are not recomputed from the new
        // netAmount.
        totalAmount = netAmount + tax + serviceCharge + serviceChargeTax;
    }

    /**
     * Takes a 0-based list index; an index outside 0..size-1 throws from List.remove before
     * anything else changes. The removed line's discTotal share leaves the header total, because
     * recalculate() sums the remaining shares instead of spreading the old total again.
     */
    public void removeLine(int index) {
        getLines().remove(index);
        reIndexLineNo();
        recalculate();
    }

    public void setDiscTotal(double discTotal) {
        // spread the document discount over the lines in proportion to their net amount;
        // the last priced line takes the remainder
        BigDecimal disctotaldiv = BigDecimal.valueOf(discTotal);
        // checkdiv sums each line's net amount before the document discount, and countDivWtax
        // counts the lines whose price is nonzero.
        this.discTotal = discTotal;
        double checkdiv = 0;
        int countDivWtax = 0;
        BigDecimal dtot = BigDecimal.valueOf(0);
        for (Line line : lines) {
            checkdiv += line.getNetAmountBeforeDiscountTotal();
            if (line.getPrice() != 0) {
                countDivWtax++;
            }
        }
        // A zero sum would mean dividing by zero below, so in that case no line is touched and any
        // shares left by an earlier call stay in place.
        if (checkdiv != 0) {
            int xy = 0;
            int div = 0;
            // Example at two amount digits: a discount of 10 over priced lines with nets 30 and 70
            // gives 10 * 30 / 100 = 3.00 to the first line and 10 - 3 = 7.00 to the second. The
            // second line's tax at 10% is then 6.30 and its amount 69.30. Header totals stay stale
            // until recalculate() runs.
            for (int i = xy; i < lines.size(); i++) {
                Line line = lines.get(i);
                BigDecimal z = BigDecimal.valueOf(checkdiv);
                BigDecimal x = BigDecimal.valueOf(line.getQuantity());
                BigDecimal y = BigDecimal.valueOf(line.getPrice());
                BigDecimal diskon = BigDecimal.valueOf(line.getDiscount()).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
                BigDecimal kali = x.multiply(y).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
                // This base rounds the line discount to the amount digits, where
                // getNetAmountBeforeDiscountTotal, used for checkdiv, subtracts it unrounded.
                BigDecimal grosamot = kali.subtract(diskon);
                BigDecimal divide;
                BigDecimal an;
                // More than one priced line is still left after the ones already shared out, so
                // this line gets a proportional share rounded HALF_DOWN, and that share is added
                // to dtot.
                if ((line.getPrice() != 0) && (countDivWtax > 0) && ((countDivWtax - div) > 1)
                ) {
                    div++;
                    divide = disctotaldiv
                            .multiply(grosamot)
                            .divide(z, SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
                    line.setDiscTotal(divide.doubleValue());
                    dtot = dtot.add(divide);
                } else if ((line.getPrice() != 0) && (countDivWtax > 0) && ((countDivWtax - div) == 1)
                ) {
                    div++;
                    divide = disctotaldiv
                            .subtract(dtot);
                    line.setDiscTotal(divide.doubleValue());
                } else {
                    divide = disctotaldiv
                            .multiply(grosamot)
                            .divide(z, SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
                    line.setDiscTotal(divide.doubleValue());
                }
                an = grosamot
                        .subtract(divide);
                // Tax is recomputed on the base after the share and rounded HALF_UP, while the
                // amount is rounded HALF_DOWN, the same as the Line setters. The line's point
                // share is not taken into account here.
                BigDecimal totalTax = an.multiply(BigDecimal.valueOf(line.getArticle().getTax() / 100.0)).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP);
                line.setTaxFromSalesOrder(totalTax.doubleValue());
                line.setAmount(an.add(totalTax).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN).doubleValue());
            }
        }
    }

    public void setDiscountAmountPoint(double discountAmountPoint) {
        // spread the point discount over the lines in proportion to their net amount;
        // the last priced line takes the remainder
        BigDecimal disctotaldiv = BigDecimal.valueOf(discountAmountPoint);
        // Run this after setDiscTotal: the base of each share subtracts the line's current
        // discTotal, and a later setDiscTotal would rewrite tax and amount without the point
        // share.
        this.discountAmountPoint = discountAmountPoint;
        double checkdiv = 0;
        int countDivWtax = 0;
        BigDecimal dtot = BigDecimal.valueOf(0);
        for (Line line : lines) {
            checkdiv += line.getNetAmountBeforeDiscountAmountPoint();
            if (line.getPrice() != 0) {
                countDivWtax++;
            }
        }
        // The same zero-sum guard as setDiscTotal applies, with the sum taken after the
        // discount-total shares.
        if (checkdiv != 0) {
            int xy = 0;
            int div = 0;
            // Example: 5 points spread over priced lines with nets 27 and 63 after the document
            // discount give 5 * 27 / 90 = 1.50000 and 5 - 1.5 = 3.5. Each line's amount then
            // subtracts both its discTotal and its point share.
            for (int i = xy; i < lines.size(); i++) {
                Line line = lines.get(i);
                BigDecimal z = BigDecimal.valueOf(checkdiv);
                BigDecimal x = BigDecimal.valueOf(line.getQuantity());
                BigDecimal y = BigDecimal.valueOf(line.getPrice());
                BigDecimal diskon = BigDecimal.valueOf(line.getDiscount()).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
                BigDecimal disctot = BigDecimal.valueOf(line.getDiscTotal()).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
                BigDecimal kali = x.multiply(y).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
                BigDecimal grosamot = kali.subtract(diskon).subtract(disctot);
                BigDecimal divide;
                BigDecimal an;
                if ((line.getPrice() != 0) && (countDivWtax > 0) && ((countDivWtax - div) > 1)
                ) {
                    div++;
                    divide = disctotaldiv
                            .multiply(grosamot)
                            .divide(z, 5, RoundingMode.HALF_DOWN);
                    line.setDiscountAmountPoint(divide.doubleValue());
                    dtot = dtot.add(divide);
                } else if ((line.getPrice() != 0) && (countDivWtax > 0) && ((countDivWtax - div) == 1)
                ) {
                    div++;
                    divide = disctotaldiv
                            .subtract(dtot);
                    line.setDiscountAmountPoint(divide.doubleValue());
                } else {
                    divide = disctotaldiv
                            .multiply(grosamot)
                            .divide(z, 5, RoundingMode.HALF_DOWN);
                    line.setDiscountAmountPoint(divide.doubleValue());
                }
                an = grosamot
                        .subtract(divide);
                BigDecimal totalTax = an.multiply(BigDecimal.valueOf(line.getArticle().getTax() / 100.0)).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP);
                line.setTaxFromSalesOrder(totalTax.doubleValue());
                line.setAmount(an.add(totalTax).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN).doubleValue());
            }
        }
    }

    /**
     * Takes a percentage rather than an amount: with netAmount 85 and a charge of 10, the result
     * is 85 * 10 / 100 = 8.5, rounded HALF_DOWN to the amount digits. netAmount is read as last
     * computed, so run recalculate() before this and again afterwards to bring the charge into
     * totalAmount.
     */
    public void setServiceChargeFromStore(double serviceCharge) {
        BigDecimal charge = BigDecimal
                .valueOf(serviceCharge);
        this.serviceCharge = BigDecimal.valueOf(netAmount).multiply(charge).divide(BigDecimal.valueOf(100), 7, RoundingMode.HALF_DOWN).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN).doubleValue();
    }

    /**
     * A percentage of the current serviceCharge, so call setServiceChargeFromStore first: a charge
     * of 8.5 at 10 gives 0.85, rounded HALF_UP.
     */
    public void setServiceChargeTaxFromStore(double serviceChargeTax) {
        BigDecimal charge = BigDecimal.valueOf(serviceChargeTax);
        this.serviceChargeTax = BigDecimal.valueOf(serviceCharge).multiply(charge).
                divide(BigDecimal.valueOf(100), 7, RoundingMode.HALF_DOWN).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Prices the line at the article's list price (normal price for RETAIL_PRICE, wholesale price
     * otherwise) and records the gap to promoPrice as the line discount: 2 units at a normal price
     * of 50 with promoPrice 45 give a discount of 10.
     */
    public void addLine(Article article, double quantity, double promoPrice, int pricetype, String note) {
        Sales.Line line = new Sales.Line();
        // The article has to be set first, because setQuantity, setPrice and setDiscount each read
        // its tax rate. Quantity is set while the discount is still 0, and then price and discount
        // each recompute tax and amount from the values already in place.
        line.setArticle(article);
        line.setQuantity(quantity);

        if (pricetype == Article.RETAIL_PRICE) {
            line.setPrice(article.getNormalPrice());
            line.setDiscount(quantity * (article.getNormalPrice() - promoPrice));
        } else {
            line.setPrice(article.getWholesalePrice());
            line.setDiscount(quantity * (article.getWholesalePrice() - promoPrice));
        }

        if (article.isSets()) {
            // Sets use the package cost and other articles their plain cost; this unit cost feeds
            // totalCost and getProfit.
            line.setCost(article.getPackageCost());
        } else {
            line.setCost(article.getCost());
        }
        line.setHeader(this);
        line.setLineNo(getLines().size() + 1);
        line.setNote(note);
        line.setPricetype(pricetype);
        line.setStage(currentStage);
        // An absolute discount above 0.0001 marks a promo line, with "S" when the article has a
        // special price. A negative gap also counts, and smaller values are treated as no
        // discount.
        if (Math.abs(line.getDiscount()) > 0.0001) {
            if (article.getSpecialPrice() != null) {
                line.setDiscountLineType(Line.TYPE_DISC_BY_PROMO_SPECIAL_PRICE);
            } else {
                line.setDiscountLineType(Line.TYPE_DISC_BY_PROMO);
            }
        } else {
            line.setDiscountLineType("");
        }
        line.setDiscountVersion(0);

        getLines().add(line);

        recalculate();
    }

    /**
     * Uses promoPrice as the line's own price with no discount, attaches the price list and always
     * records RETAIL_PRICE as the price type.
     */
    public void addLine(Article article, double quantity, double promoPrice, String note, PriceList priceList) {
        Sales.Line line = new Sales.Line();
        line.setArticle(article);
        line.setQuantity(quantity);
        line.setPrice(promoPrice);
        line.setDiscount(0);

        if (article.isSets()) {
            line.setCost(article.getPackageCost());
        } else {
            line.setCost(article.getCost());
        }
        line.setHeader(this);
        line.setLineNo(getLines().size() + 1);
        line.setNote(note);
        line.setPricetype(Article.RETAIL_PRICE);
        line.setStage(currentStage);
        line.setPriceList(priceList);
        if (line.getDiscount() != 0) {
            line.setDiscountLineType("P");
        } else {
            line.setDiscountLineType("");
        }
        line.setDiscountVersion(0);

        getLines().add(line);

        recalculate();
    }


    public void addLine(Article article, double quantity, double promoPrice
            , String note, int priceType
            , PriceList priceList, double discount, long discountVersion) {
        Sales.Line line = new Sales.Line();
        line.setArticle(article);
        line.setQuantity(quantity);

        // With a price list, promoPrice becomes the price and discount is taken as the line's
        // total discount, unchanged.
        if (priceList != null) {
            //list price
            line.setPrice(promoPrice);
            line.setDiscount(discount);
            line.setPricetype(Article.RETAIL_PRICE);
            line.setPriceList(priceList);
        } else {
            // Without a price list, discount acts per unit on top of the promo gap: 3 units at a
            // normal price of 20, with promoPrice 18 and discount 1, give 3 * (20 - 18 + 1) = 9.
            if (priceType == Article.RETAIL_PRICE) {
                line.setPrice(article.getNormalPrice());
                line.setDiscount(quantity * (article.getNormalPrice() - promoPrice + discount));
            } else {
                line.setPrice(article.getWholesalePrice());
                line.setDiscount(quantity * (article.getWholesalePrice() - promoPrice + discount));
            }
            line.setPricetype(priceType);
        }

        if (article.isSets()) {
            line.setCost(article.getPackageCost());
        } else {
            line.setCost(article.getCost());
        }

        line.setHeader(this);
        line.setLineNo(getLines().size() + 1);
        line.setNote(note);
        line.setStage(currentStage);

        // A nonzero discount argument takes precedence and marks the line "Q", even when a promo
        // gap also exists; otherwise the promo codes apply as in the other article overload.
        if (Math.abs(discount) > 0.0001) {
            line.setDiscountLineType(Line.TYPE_DISC_BY_QTY);
        } else if (Math.abs(line.getDiscount()) > 0.0001) {
            if (article.getSpecialPrice() != null) {
                line.setDiscountLineType(Line.TYPE_DISC_BY_PROMO_SPECIAL_PRICE);
            } else {
                line.setDiscountLineType(Line.TYPE_DISC_BY_PROMO);
            }
        } else {
            line.setDiscountLineType("");
        }
        line.setDiscountVersion(discountVersion);
        getLines().add(line);

        recalculate();
    }

    public String getCreateBy() {
        return createBy;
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

    public double getDiscTotalPercentage() {
        return discTotalPercentage;
    }

    public double getDiscountAmountPoint() {
        return discountAmountPoint;
    }

    public int getDiscountPoint() {
        return discountPoint;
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

    public int getEarningPoint() {
        return earningPoint;
    }

    public double getGrossAmount() {
        return grossAmount;
    }

    public String getHoldNo() {
        return holdNo;
    }

    public int getId() {
        return id;
    }

    public List<Line> getLines() {
        return lines;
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

    public Payment getPayment() {
        return payment;
    }

    public double getServiceCharge() {
        return serviceCharge;
    }

    public double getServiceChargeTax() {
        return serviceChargeTax;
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

    public double getTotalCost() {
        return totalCost;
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

    public long getVersionLoyaltyConfig() {
        return versionLoyaltyConfig;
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

    public void setCurrentStage(int currentStage) {
        this.currentStage = currentStage;
    }

    public void setDiscTotalPercentage(double discTotalPercentage) {
        this.discTotalPercentage = discTotalPercentage;
    }

    /**
     * Assigns only the header value, unlike setDiscTotal, which also spreads the discount over the
     * lines and rewrites their amounts.
     */
    public void setDiscTotalWithoutChange(double discTotal) {
        this.discTotal = discTotal;
    }

    /**
     * Assigns only the header value; the line point shares, taxes and amounts are left as they
     * are.
     */
    public void setDiscountAmountPointWithoutChange(double discountAmountPoint) {
        this.discountAmountPoint = discountAmountPoint;
    }

    public void setDiscountPoint(int discountPoint) {
        this.discountPoint = discountPoint;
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

    public void setEarningPoint(int earningPoint) {
        this.earningPoint = earningPoint;
    }

    /**
     * Like the other total setters, this value is replaced by the next recalculate().
     */
    public void setGrossAmount(double grossAmount) {
        this.grossAmount = grossAmount;
    }

    public void setHoldNo(String holdNo) {
        this.holdNo = holdNo;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Replaces the list reference without renumbering, rebinding headers or recalculating, so the
     * lines keep the header and lineNo they already had.
     */
    public void setLines(List<Line> lines) {
        this.lines = lines;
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

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    /**
     * Takes an amount, unlike setServiceChargeFromStore, which takes a percentage.
     */
    public void setServiceCharge(double serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    public void setServiceChargeTax(double serviceChargeTax) {
        this.serviceChargeTax = serviceChargeTax;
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

    public void setTotalCost(double totalCost) {
        this.totalCost = totalCost;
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

    public void setVersionLoyaltyConfig(long versionLoyaltyConfig) {
        this.versionLoyaltyConfig = versionLoyaltyConfig;
    }

    /**
     * One item of the document. setPrice, setQuantity and setDiscount recompute tax and amount
     * from the article's tax rate, so an article must be set first. setTax rebuilds amount from a
     * given tax, while setAmount, setDiscTotal and setTaxFromSalesOrder store a value as given and
     * leave the other fields alone.
     */
    public static class Line {
        public static final String TABLE_NAME = "SALESLINE";
        /**
         * The addLine overloads set "P" and "S" for a promo-price gap and "Q" for an explicit
         * discount; TYPE_NORMAL, the empty string, means no line discount.
         */
        public static final String TYPE_DISC_BY_PROMO = "P";
        public static final String TYPE_DISC_BY_PROMO_SPECIAL_PRICE = "S";
        public static final String TYPE_DISC_BY_QTY = "Q";
        public static final String TYPE_DISC_MANUAL = "M";
        public static final String TYPE_NORMAL = "";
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
        /**
         * A total for the whole quantity rather than a per-unit amount; setQuantity rescales it to
         * the new quantity.
         */
        @Expose
        private double discount;
        @Expose
        private double tax;
        /**
         * Gross minus discount and discTotal, plus tax; the point share is subtracted only when
         * setDiscountAmountPoint computes the amount.
         */
        @Expose
        private double amount;
        @Expose
        private String note;
        /**
         * Unit cost, multiplied by quantity in getProfit and in the header's totalCost.
         */
        @Expose
        private double cost;
        @Expose
        private User team1;
        @Expose
        private User team2;
        private Sales header;
        private int stage = 0;

        @Expose
        private double returQty;
        @Expose
        private String salesRef;
        @Expose
        private int lineRef;
        @Expose
        private PriceList priceList;
        @Expose
        private String discountLineType;
        @Expose
        private long discountVersion;
        /**
         * This line's share of the header's document discount, written by Sales.setDiscTotal and
         * rescaled by setQuantity.
         */
        @Expose
        private double discTotal;
        /**
         * This line's share of the header's point discount, written by
         * Sales.setDiscountAmountPoint.
         */
        @Expose
        private double discountAmountPoint;

        /**
         * A new line defaults to retail pricing and has no article yet; calling setPrice,
         * setQuantity or setDiscount before setArticle would fail on getArticle().
         */
        public Line() {
            pricetype = Article.RETAIL_PRICE;
        }

        /**
         * Quantity times price, rounded HALF_DOWN to the amount digits: at two digits, 3 x 3.335 =
         * 10.005 becomes 10.00.
         */
        public double getGrossAmount() {
            BigDecimal qty = BigDecimal.valueOf(quantity);
            BigDecimal bdprice = BigDecimal.valueOf(price);
            return qty.multiply(bdprice).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN).doubleValue();
        }

        /**
         * Gross minus the line discount and discTotal; the point share is not subtracted.
         */
        public double getNetAmount() {
            BigDecimal qty = BigDecimal.valueOf(quantity);
            BigDecimal bdprice = BigDecimal.valueOf(price);
            BigDecimal discq = qty.multiply(bdprice).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
            BigDecimal bdDiscq = BigDecimal.valueOf(discount);
            BigDecimal disct = BigDecimal.valueOf(discTotal);

            return discq.subtract(bdDiscq.add(disct)).doubleValue();
        }

        /**
         * Same figure, computed the same way, as getNetAmount; Sales.setDiscountAmountPoint uses
         * it as the base for spreading the point discount.
         */
        public double getNetAmountBeforeDiscountAmountPoint() {
            BigDecimal bdq = BigDecimal.valueOf(quantity);
            BigDecimal bdprice = BigDecimal.valueOf(price);
            BigDecimal bdgros = bdq.multiply(bdprice).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
            BigDecimal bddiscq = BigDecimal.valueOf(discount);
            BigDecimal bddisct = BigDecimal.valueOf(discTotal);

            return bdgros.subtract(bddiscq).subtract(bddisct).doubleValue();
        }

        /**
         * Gross minus the line discount only; the base for spreading the document discount and for
         * the effective unit price used by the header lookups.
         */
        public double getNetAmountBeforeDiscountTotal() {
            BigDecimal bdq = BigDecimal.valueOf(quantity);
            BigDecimal bdprice = BigDecimal.valueOf(price);
            BigDecimal discq = bdq.multiply(bdprice).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
            BigDecimal bdDiscq = BigDecimal.valueOf(discount);

            return discq.subtract(bdDiscq).doubleValue();
        }

        /**
         * Works the rate back from the stored amount and tax: amount 110 and tax 10 give 10 * 100
         * / 100 = 10.00. Amount must differ from tax, otherwise the divisor is zero and
         * BigDecimal.divide throws ArithmeticException.
         */
        public double getTaxPercent() {
            BigDecimal bda = BigDecimal.valueOf(amount);
            BigDecimal bdtax = BigDecimal.valueOf(tax);
            BigDecimal bdnet = bda.subtract(bdtax);

            BigDecimal bdpct = bdtax.multiply(BigDecimal.valueOf(100));
            return bdpct.divide(bdnet, 2, RoundingMode.HALF_DOWN).doubleValue();
        }

        /**
         * Builds the line row. The article must be set. team1_id, team2_id and pricelist_id are
         * left out when absent, and the owning document's id is not written here.
         */
        public ContentValues getValue() {
            ContentValues cv = new ContentValues();
            cv.put("lineno", getLineNo());
            cv.put("article_id", getArticle().getId());
            cv.put("quantity", getQuantity());
            cv.put("price", getPrice());
            cv.put("pricetype", getPricetype());
            cv.put("cost", getCost());
            cv.put("discount", getDiscount());
            cv.put("tax", getTax());
            cv.put("amount", getAmount());
            cv.put("note", getNote());
            if (getTeam1() != null) {
                cv.put("team1_id", getTeam1().getId());
            }
            if (getTeam2() != null) {
                cv.put("team2_id", getTeam2().getId());
            }
            cv.put("disctotal", getDiscTotal());
            cv.put("stage", getStage());
            cv.put("returqty", getReturQty());
            cv.put("salesref", getSalesRef());
            cv.put("lineref", getLineRef());

            if (getPriceList() != null) {
                cv.put("pricelist_id", getPriceList().getId());
            }
            cv.put("discountlinetype", getDiscountLineType());
            cv.put("discountversion", getDiscountVersion());
            cv.put("discount_amount_point",getDiscountAmountPoint());


            return cv;
        }

        /**
         * Rounds the discount HALF_DOWN to the amount digits, then recomputes tax and amount:
         * gross 100, discount 10, discTotal 0 and a 10% tax rate give tax 9 and amount 99.
         */
        public void setDiscount(double discount) {
            BigDecimal bdDiscq = BigDecimal.valueOf(discount).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);

            this.discount = bdDiscq.doubleValue();

            BigDecimal bdq = BigDecimal.valueOf(quantity);
            BigDecimal bdprice = BigDecimal.valueOf(price);
            BigDecimal bddisct = BigDecimal.valueOf(discTotal);
            BigDecimal bdgros = bdq.multiply(bdprice).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
            BigDecimal bdnet = bdgros.subtract(bdDiscq).subtract(bddisct);
            BigDecimal bdtax = bdnet.multiply(BigDecimal.valueOf(getArticle().getTax() / 100.0)).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP);
            this.tax = bdtax.doubleValue();
            BigDecimal bdamt = bdnet.add(bdtax);
            this.amount = bdamt.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN).doubleValue();
        }

        /**
         * Truncates the price toward zero (RoundingMode.DOWN) instead of rounding it, so 12.349
         * becomes 12.34 at two digits; tax and amount are then recomputed with the current
         * quantity, discount and discTotal.
         */
        public void setPrice(double price) {
            BigDecimal bdprice = BigDecimal.valueOf(price).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.DOWN);
            this.price = bdprice.doubleValue();
            BigDecimal bdq = BigDecimal.valueOf(quantity);
            BigDecimal bdDiscq = BigDecimal.valueOf(discount);
            BigDecimal bddisct = BigDecimal.valueOf(discTotal);
            BigDecimal bdtax = BigDecimal.valueOf(getArticle().getTax() / 100.0);
            BigDecimal bdgros = bdq.multiply(bdprice).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
            BigDecimal bdnet = bdgros.subtract(bdDiscq).subtract(bddisct);
            BigDecimal bdamtax = bdnet.multiply(bdtax).
                    setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP);
            this.tax = bdamtax.doubleValue();
            BigDecimal bdamt = bdnet.add(bdamtax);
            this.amount = bdamt.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN).doubleValue();
        }

        /**
         * Keeps the discount and the document-discount share per unit and rescales them to the new
         * quantity: 2 units with a discount of 4, set to 5 units, give a discount of 10. Quantity
         * is rounded to SalesFilter.getInstance().getQuantityDigit() places. Starting from a zero
         * quantity, both discounts become 0.
         */
        public void setQuantity(double quantity) {
            BigDecimal curQty = BigDecimal.valueOf(this.quantity);
            BigDecimal currDisc = BigDecimal.valueOf(discount);
            BigDecimal currDiscTotal = BigDecimal.valueOf(discTotal);

            BigDecimal discPerQty = new BigDecimal(0);
            if (this.quantity != 0) {
                // DECIMAL128 keeps 34 significant digits, so a per-unit discount such as 10 / 3 is
                // carried without rounding it early.
                discPerQty = currDisc.divide(curQty, MathContext.DECIMAL128);
            }

            BigDecimal discTotalPerQty = new BigDecimal(0);
            if (this.quantity != 0) {
                // The per-unit share of discTotal is cut to 5 places: 10 over 3 units gives
                // 3.33333, and scaling back to 3 units gives 9.99999, which rounds to 10.00 at two
                // digits.
                discTotalPerQty = currDiscTotal.divide(curQty, 5, RoundingMode.HALF_DOWN);
            }

            // Quantity is rounded to the quantity digits before the discounts are rescaled, so
            // they follow the stored quantity.
            BigDecimal bdq = BigDecimal.valueOf(quantity).setScale(SalesFilter.getInstance().getQuantityDigit(), RoundingMode.HALF_DOWN);
            this.quantity = bdq.doubleValue();

            currDisc = discPerQty.multiply(bdq).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
            this.discount = currDisc.doubleValue();

            currDiscTotal = discTotalPerQty.multiply(bdq).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
            this.discTotal = currDiscTotal.doubleValue();

            BigDecimal bdprice = BigDecimal.valueOf(price);
            BigDecimal bdgros = bdq.multiply(bdprice).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
            BigDecimal bdnet = bdgros.subtract(currDisc).subtract(currDiscTotal);
            BigDecimal bdamtax = bdnet.multiply(BigDecimal.valueOf(getArticle().getTax() / 100.0))
                    .setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP);
            this.tax = bdamtax.doubleValue();
            BigDecimal bdamt = bdnet.add(bdamtax);
            this.amount = bdamt.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN)
                    .doubleValue();
        }

        /**
         * Sets tax directly, rounded HALF_UP, and rebuilds amount as gross - discount - discTotal
         * + tax; unlike the other recomputing setters, it does not read the article's rate.
         */
        public void setTax(double taxAmount) {
            BigDecimal bdtax = BigDecimal.valueOf(taxAmount).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP);
            BigDecimal bdq = BigDecimal.valueOf(quantity);
            BigDecimal bdprice = BigDecimal.valueOf(price);
            BigDecimal bddisc = BigDecimal.valueOf(discount);
            BigDecimal bddisct = BigDecimal.valueOf(discTotal);
            BigDecimal bdgross = bdq.multiply(bdprice)
                    .setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
            BigDecimal amount = bdgross.subtract(bddisc).subtract(bddisct).add(bdtax).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
            this.tax = bdtax.doubleValue();
            this.amount = amount.doubleValue();
        }

        /**
         * Copies a held line field by field, taking tax and amount as stored rather than
         * recomputing them. cost comes from the article as it stands now. header, discTotal,
         * salesRef, lineRef and the team fields stay at their defaults.
         */
        public Line(Hold.Line line) {
            lineNo = line.getLineNo();
            article = line.getArticle();
            quantity = line.getQuantity();
            price = line.getPrice();
            pricetype = line.getPricetype();
            discount = line.getDiscount();
            tax = line.getTax();
            amount = line.getAmount();
            note = line.getNote();
            setStage(line.getStage());
            if (line.getArticle().isSets()) {
                this.cost = line.getArticle().getPackageCost();
            } else {
                cost = line.getArticle().getCost();
            }
            setPriceList(line.getPriceList());
            setDiscountLineType(line.getDiscountLineType());
            setDiscountVersion(line.getDiscountVersion());
        }

        /**
         * Copies a line at a new quantity, scaling discount and discTotal by new quantity over
         * source quantity: a source of 4 units with discount 8, taken at 1 unit, gives a discount
         * of 2. The source's article is kept; the article parameter supplies only the cost. A
         * nonzero new quantity needs a nonzero source quantity.
         */
        public Line(Sales.Line line, double quantity, Article article) {
            lineNo = line.getLineNo();
            this.article = line.getArticle();
            this.quantity = quantity;
            this.price = line.getPrice();
            this.pricetype = line.getPricetype();
            this.setPriceList(line.getPriceList());
            // new BigDecimal(double) takes the exact binary value of the double, and the 7-place
            // division below rounds it; the scaled discounts keep those 7 places instead of the
            // amount digits.
            BigDecimal discq = new BigDecimal(line.getDiscount());
            BigDecimal discTotal = new BigDecimal(line.getDiscTotal());
            BigDecimal bdq = new BigDecimal(quantity);
            BigDecimal oq = new BigDecimal(line.getQuantity());

            BigDecimal disct = new BigDecimal(0);
            BigDecimal disctot = new BigDecimal(0);
            if (this.quantity != 0) {
                disct = discq.multiply(bdq).divide(oq, 7, RoundingMode.HALF_DOWN);
            }

            if (this.quantity != 0) {
                disctot = discTotal.multiply(bdq).divide(oq, 7, RoundingMode.HALF_DOWN);
            }
            this.discount = disct.doubleValue();

            this.discTotal = disctot.doubleValue();

            BigDecimal bdprice = BigDecimal.valueOf(line.getPrice());
            BigDecimal bdgros = bdq.multiply(bdprice).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);
            BigDecimal bdnet = bdgros.subtract(disct).subtract(disctot);
            BigDecimal totalTax = bdnet.multiply(BigDecimal.valueOf(getArticle().getTax() / 100.0))
                    .setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_UP);
            this.tax = totalTax.doubleValue();
            BigDecimal newdot = bdnet.add(totalTax);
            this.amount = newdot.setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN).doubleValue();
            this.note = line.getNote();

            this.setStage(line.getStage());
            // article here is the parameter, not the copied this.article, so the cost may come
            // from a different article than the one whose tax rate was applied.
            if (article.isSets()) {
                this.cost = article.getPackageCost();
            } else {
                cost = article.getCost();
            }
            this.setSalesRef(line.getSalesRef());
            this.setLineRef(line.getLineRef());
            setDiscountLineType(line.getDiscountLineType());
            setDiscountVersion(line.getDiscountVersion());
        }

        public double getAmount() {
            return amount;
        }

        public Article getArticle() {
            return article;
        }

        public double getCost() {
            return cost;
        }

        public double getDiscTotal() {
            return discTotal;
        }

        public double getDiscount() {
            return discount;
        }

        public double getDiscountAmountPoint() {
            return discountAmountPoint;
        }

        public String getDiscountLineType() {
            return discountLineType;
        }

        public long getDiscountVersion() {
            return discountVersion;
        }

        public Sales getHeader() {
            return header;
        }

        public int getLineNo() {
            return lineNo;
        }

        public int getLineRef() {
            return lineRef;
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

        /**
         * Net amount (after discount and discTotal, before the point share) minus quantity times
         * unit cost: a net of 85 for 2 units at a cost of 30 gives 25.
         */
        public double getProfit() {
            return getNetAmount() - getQuantity() * getCost();
        }

        public double getQuantity() {
            return quantity;
        }

        public double getReturQty() {
            return returQty;
        }

        public String getSalesRef() {
            return salesRef;
        }

        public int getStage() {
            return stage;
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

        /**
         * Stores the amount as given and leaves tax untouched; the header's discount spreading
         * calls it after working out both values.
         */
        public void setAmount(double amount) {
            this.amount = amount;
        }

        public void setArticle(Article article) {
            this.article = article;
        }

        public void setCost(double cost) {
            this.cost = cost;
        }

        /**
         * Stores the share only; unlike setDiscount, it does not recompute tax or amount.
         */
        public void setDiscTotal(double discTotal) {
            this.discTotal = discTotal;
        }

        public void setDiscountAmountPoint(double discountAmountPoint) {
            this.discountAmountPoint = discountAmountPoint;
        }

        public void setDiscountLineType(String discountLineType) {
            this.discountLineType = discountLineType;
        }

        public void setDiscountVersion(long discountVersion) {
            this.discountVersion = discountVersion;
        }

        public void setHeader(Sales header) {
            this.header = header;
        }

        public void setLineNo(int lineNo) {
            this.lineNo = lineNo;
        }

        public void setLineRef(int lineRef) {
            this.lineRef = lineRef;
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

        public void setReturQty(double returQty) {
            this.returQty = returQty;
        }

        public void setSalesRef(String salesRef) {
            this.salesRef = salesRef;
        }

        public void setStage(int stage) {
            this.stage = stage;
        }

        /**
         * Stores the tax unrounded and leaves amount unchanged, unlike setTax, which rounds the
         * tax and rebuilds amount.
         */
        public void setTaxFromSalesOrder(double tax) {
            this.tax = tax;
        }

        public void setTeam1(User team1) {
            this.team1 = team1;
        }

        public void setTeam2(User team2) {
            this.team2 = team2;
        }
    }
}
