/*
 * Holds one goods issue document: header fields, a list of Line rows, and the total quantity,
 * amount and cost over those rows. The line-adding and removeLine methods keep each line's
 * back-reference and 1-based line number in order, then call recalculate so the totals match the
 * lines. setLines and the total setters store values as given, so call recalculate after changing
 * lines by other means. getValue and Line.getValue turn the document into column values for the GI
 * and GILINE tables. getNextNo and getSeq read the sequence from the last three characters of
 * docNum.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GoodIssue {

    public static final String TABLE_NAME = "GI";

    private int id;
    @Expose
    private List<Line> lines;
    @Expose
    private String docNum;
    @Expose
    private String createBy;
    @Expose
    private Date createTime;
    @Expose
    private Date docDate;
    @Expose
    private double totalAmount;
    @Expose
    private double totalQuantity;
    @Expose
    private double totalCost;
    private Date syncTime;
    @Expose
    private Partner partner;

    /**
     * Each document has its own formatters: docdate is stored as a date only, createtime with
     * hours, minutes and seconds.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Expose
    private String note;

    /**
     * Starts with an empty line list and an empty note rather than null, so getValue and addLine
     * work on a fresh document.
     */
    public GoodIssue() {
        this.lines = new ArrayList<>();
        this.note = "";
    }

    /**
     * The line number is taken before the add, so the first line gets 1, the second 2. The line's
     * own amount is used unchanged in the totals.
     */
    public void addLine(Line line) {
        line.setHeader(this);
        line.setLineNo(getLines().size() + 1);
        getLines().add(line);

        recalculate();
    }

    /**
     * Every line needs a non-null article, since its description is logged.
     */
    public void dump() {
        Log.v(getClass().getName(), "GI Document Date: " + docDate);
        Log.v(getClass().getName(), "GI Document No: " + docNum);
        Log.v(getClass().getName(), "GI Note: " + note);
        Log.v(getClass().getName(), "GI Create Time: " + createTime);

        for (Line line : lines) {
            Log.v(getClass().getName(), line.getLineNo() + " " + line.getArticle().getDescription() + " "
                    + line.getQuantity() + " " + line.getPrice());
        }

        Log.v(getClass().getName(), "Total Quantity: " + totalQuantity);
        Log.v(getClass().getName(), "Total Amount: " + totalAmount);
    }

    /**
     * Compares article ids, not objects, and returns the first match; with lines for ids 7 and 9,
     * looking up id 9 gives 1, and id 4 gives -1.
     */
    public int getIndexWithArticle(Article article) {
        for (int i = 0; i < getLines().size(); i++) {
            if (getLines().get(i).getArticle().getId() == article.getId()) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Expects docNum to have at least three characters, the last three being digits: "GI-005"
     * gives "006", while "GI-999" gives null because 1000 would not fit. An unparsable tail also
     * gives null, and a null or empty docNum starts at "001".
     */
    public String getNextNo() {
        if (docNum == null || "".equals(docNum)) {
            return "001";
        }

        String lastNum = docNum.substring(docNum.length() - 3, docNum.length());
        Log.v(getClass().getName(), "last num: " + lastNum);

        int lastNoInt = 0;
        try {
            lastNoInt = Integer.parseInt(lastNum);
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "failed parsing current docnum: " + docNum);
            return null;
        }

        if (lastNoInt + 1 > 999) {
            return null;
        }

        // Minimum and maximum of three integer digits pad the number with zeros, so 7 becomes
        // "007".
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        formatter.setMaximumIntegerDigits(3);
        formatter.setMinimumIntegerDigits(3);
        String newNo = formatter.format(lastNoInt + 1);

        return newNo;
    }

    /**
     * Returns the current sequence rather than the next one: "GI-012" gives 12, and both a missing
     * docNum and an unparsable tail give 0.
     */
    public int getSeq() {
        if (docNum == null || "".equals(docNum)) {
            return 0;
        }

        String lastNum = docNum.substring(docNum.length()-3, docNum.length());
        Log.v(getClass().getName(), "last num: " + lastNum);

        try {
            return Integer.parseInt(lastNum);
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "failed parsing current docnum: " + docNum);
            return 0;
        }
    }

    /**
     * docDate and createTime must be set, because both are formatted here. The id and syncTime are
     * not written, and partner_id is added only when a partner is set.
     */
    public ContentValues getValue() {
        ContentValues values = new ContentValues();

        values.put("docnum", getDocNum());
        values.put("docdate", dateFormat.format(getDocDate()));
        values.put("note", getNote());
        values.put("totalQuantity", getTotalQuantity());
        values.put("totalAmount", getTotalAmount());
        values.put("totalCost", getTotalCost());
        values.put("createtime", dateTimeFormat.format(getCreateTime()));
        values.put("createby", getCreateBy());

        if (partner != null) {
            values.put("partner_id", partner.getId());
        }

        return values;
    }

    /**
     * Renumbers from 1 in list order, so after a removal the numbers run 1..n without gaps.
     */
    public void reIndexLineNo() {
        for(int i = 0; i < getLines().size(); i++){
            Line line = getLines().get(i);
            line.setLineNo(i+1);
        }
    }

    /**
     * Totals are rebuilt from scratch on each call, so they never drift. The amount comes from
     * each line's stored amount, while the cost is quantity times unit cost: a line of quantity 2,
     * price 5 and cost 3 adds 10 to the amount and 6 to the cost.
     */
    public void recalculate() {
        totalQuantity = 0;
        totalAmount = 0;
        totalCost = 0;
        for (GoodIssue.Line line : getLines()) {
            totalQuantity += line.getQuantity();
            totalAmount += line.getAmount();
            totalCost += (line.getQuantity() * line.getCost());
        }
    }

    /**
     * Removes by list position, not by line number, then renumbers and re-totals the remaining
     * lines.
     */
    public void removeLine(int index) {
        getLines().remove(index);
        reIndexLineNo();
        recalculate();
    }

    /**
     * setQuantity and setPrice each recompute the amount, so after both calls the amount is
     * quantity times price in either order.
     */
    public void addLine(Article article, double quantity, double price, double cost, String lineNote) {
        GoodIssue.Line line = new GoodIssue.Line();
        line.setArticle(article);
        line.setQuantity(quantity);
        line.setPrice(price);
        line.setCost(cost);
        line.setNote(lineNote);
        line.setHeader(this);
        line.setLineNo(getLines().size()+1);
        getLines().add(line);
        recalculate();
    }

    public String getCreateBy() {
        return createBy;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getDocDate() {
        return docDate;
    }

    public String getDocNum() {
        return docNum;
    }

    public int getId() {
        return id;
    }

    public List<GoodIssue.Line> getLines() {
        return lines;
    }

    public String getNote() {
        return note;
    }

    public Partner getPartner() {
        return partner;
    }

    public Date getSyncTime() {
        return syncTime;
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

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setDocDate(Date docDate) {
        this.docDate = docDate;
    }

    public void setDocNum(String docNum) {
        this.docNum = docNum;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLines(List<GoodIssue.Line> lines) {
        this.lines = lines;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public void setSyncTime(Date syncTime) {
        this.syncTime = syncTime;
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

    public static class Line {

        public static final String TABLE_NAME = "GILINE";

        private GoodIssue header;

        @Expose
        private int lineNo;
        @Expose
        private Article article;
        @Expose
        private double quantity;
        @Expose
        private double price;
        @Expose
        private double amount;
        @Expose
        private double cost;
        @Expose
        private String note;

        /**
         * The line's article must be set, because its id is read. The header document is not
         * written here.
         */
        public ContentValues getValue() {
            ContentValues values = new ContentValues();

            values.put("lineno", getLineNo());
            values.put("article_id", getArticle().getId());
            values.put("quantity", getQuantity());
            values.put("price", getPrice());
            values.put("cost", getCost());
            values.put("amount", getAmount());
            values.put("note", getNote());

            return values;
        }

        /**
         * Recomputes the amount with the current quantity; a quantity of 3 and a new price of 4
         * gives an amount of 12.
         */
        public void setPrice(double price) {
            this.price = price;
            this.amount = quantity * price;
        }

        /**
         * Recomputes the amount with the current price, so it stays quantity times price.
         */
        public void setQuantity(double quantity) {
            this.quantity = quantity;
            this.amount = quantity * price;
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

        public GoodIssue getHeader() {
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

        public double getQuantity() {
            return quantity;
        }

        /**
         * Sets the amount directly; a later setPrice or setQuantity replaces it with quantity
         * times price.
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

        public void setHeader(GoodIssue header) {
            this.header = header;
        }

        public void setLineNo(int lineNo) {
            this.lineNo = lineNo;
        }

        public void setNote(String note) {
            this.note = note;
        }
    }

}
