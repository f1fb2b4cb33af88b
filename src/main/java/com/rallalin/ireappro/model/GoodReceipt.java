/*
 * Holds a goods-receipt document: a header with number, dates, partner and totals, plus an ordered
 * list of nested Line items that each point back to their header. Every method that adds or
 * removes a line ends by calling recalculate, so the three totals always follow the current lines.
 * Line numbers are 1-based and match list position: addLine assigns size+1 and removeLine
 * renumbers the rest. getValue on the header and on each Line flattens them into ContentValues
 * column maps for the "GR" and "GRLINE" tables, and getNextNo/getSeq read a three-digit counter
 * from the end of docNum.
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

public class GoodReceipt {

    private int id;
    @Expose
    private String docNum;
    @Expose
    private Date docDate;
    @Expose
    private Date createTime;
    @Expose
    private String createBy;
    @Expose
    private double totalQuantity;
    @Expose
    private double totalAmount;
    @Expose
    private double totalCost;
    @Expose
    private Partner partner;
    /**
     * Kept in insertion order, and each line's lineNo equals its position plus one.
     */
    @Expose
    private List<Line> lines = new ArrayList<Line>();
    /**
     * Not exposed and not written by getValue.
     */
    private Date syncTime;

    public static final String TABLE_NAME = "GR";

    /**
     * Used by getValue to turn docDate into a date-only string such as "2020-01-05".
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Used by getValue to turn createTime into a string with seconds.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Expose
    private String note = "";

    /**
     * The line is first attached to this header and numbered after the current last line, for
     * example lineNo 3 when two lines exist, and then the totals are rebuilt.
     */
    public void addLine(Line line){
        line.setHeader(this);
        line.setLineNo(this.getLines().size() + 1);
        this.getLines().add(line);
        recalculate();
    }

    /**
     * Writes header fields, one entry per line, and the totals to the verbose log; each line must
     * have an article, because its description is read.
     */
    public void dump(){
        Log.v(this.getClass().getName(), "GR Document Date: " + this.docDate);
        Log.v(this.getClass().getName(), "GR Document No: " + this.docNum);
        Log.v(this.getClass().getName(), "GR Note: " + this.note);
        Log.v(this.getClass().getName(), "GR Create Time: " + this.createTime);

        for(GoodReceipt.Line line : this.lines){
            Log.v(this.getClass().getName(), line.getLineNo() + " " + line.getArticle().getDescription() + " " + line.getQuantity() + " " + line.getPrice());
        }

        Log.v(this.getClass().getName(), "Total Quantity: " + this.totalQuantity);
        Log.v(this.getClass().getName(), "Total Amount: " + this.totalAmount);
        Log.v(this.getClass().getName(), "Total Cost: " + this.totalCost);
    }

    /**
     * Get Article index on GR if already there, or return -1 if not
     * @param article Artikel
     * @return line index, or -1
     */
    public int getIndexWithArticle(Article article){
        // Searches in list order, so if two lines hold the same article the first index is
        // returned.
        int index = -1;
        for(int i = 0; i < this.getLines().size(); i++){
            if(this.getLines().get(i).getArticle().getId() == article.getId()) {

                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Same search as getIndexWithArticle, but the line's cost must also be exactly equal to the
     * given cost, so one article can sit on separate lines at different costs.
     */
    public int getIndexWithArticleAndCost(Article article, double cost){
        int index = -1;
        for(int i = 0; i < this.getLines().size(); i++){
            if(this.getLines().get(i).getArticle().getId() == article.getId() && this.getLines().get(i).getCost() == cost) {
                index = i;
                break;
            }
        }

        return index;
    }
    
    /**
     * Reads the last three characters of docNum as a number and returns the next one padded to
     * three digits, for example "GR041" gives "042"; an empty or null docNum gives "001".
     */
    public String getNextNo(){
        if (docNum == null || "".equals(docNum)){
            return "001";
        }

        String lastNum = docNum.substring(docNum.length()-3, docNum.length());

        Log.v(this.getClass().getName(), "last num: " + lastNum);

        int seq = 0;
        // When the last three characters are not digits, the method logs the error and returns
        // null instead of a number.
        try{
            seq = Integer.parseInt(lastNum);
        } catch (NumberFormatException ex){
            Log.e(this.getClass().getName(), "failed parsing current docnum: " + this.docNum);
            return null;
        }

        // The counter has only three digits, so once "999" is reached there is no next number and
        // null is returned.
        if (seq+1 > 999){
            return null;
        }

        // The minimum and maximum of three integer digits pad small values with zeros, so 7
        // becomes "007".
        NumberFormat numberFormatter = NumberFormat.getIntegerInstance();
        numberFormatter.setMaximumIntegerDigits(3);
        numberFormatter.setMinimumIntegerDigits(3);

        return numberFormatter.format(seq+1);
    }

    /**
     * Returns the same three-digit counter as a number: 0 for a null or empty docNum, and also 0
     * when the last three characters do not parse, since the error is only logged.
     */
    public int getSeq() {
        if (docNum == null || "".equals(docNum)){
            return 0;
        }

        String lastNum = docNum.substring(docNum.length()-3, docNum.length());

        Log.v(this.getClass().getName(), "last num: " + lastNum);

        int seq = 0;
        try{
            seq = Integer.parseInt(lastNum);
        } catch (NumberFormatException ex){
            Log.e(this.getClass().getName(), "failed parsing current docnum: " + this.docNum);
        }

        return seq;
    }

    /**
     * Builds the header row only; lines are stored through Line.getValue. docDate and createTime
     * are formatted, so both must be set first.
     */
    public ContentValues getValue(){
        ContentValues values = new ContentValues();
        values.put("docnum", this.getDocNum());
        values.put("docdate", this.dateFormat.format(this.getDocDate()));
        values.put("note", this.getNote());
        values.put("totalquantity", this.getTotalQuantity());
        values.put("totalamount", this.getTotalAmount());
        values.put("totalcost", this.getTotalCost());
        values.put("createtime", this.dateTimeFormat.format(this.getCreateTime()));
        values.put("createby", this.getCreateBy());

        // The partner_id column is left out entirely when no partner is set.
        if (this.partner != null){
            values.put("partner_id", this.partner.getId());
        }

        return values;
    }

    public void reIndexLineNo(){
        for (int i = 0; i < this.getLines().size(); i++){
            this.getLines().get(i).setLineNo(i+1);
        }
    }

    /**
     * Rebuilds all three totals from zero. Amount comes from each line's stored amount, while cost
     * is quantity times unit cost: a line with quantity 2, price 5 and cost 3 adds 2, 10 and 6.
     */
    public void recalculate(){
        this.totalQuantity = 0;
        this.totalAmount = 0;
        this.totalCost = 0;

        for(Line line : this.getLines()){
            this.totalQuantity += line.getQuantity();
            this.totalAmount += line.getAmount();
            this.totalCost += line.getQuantity() * line.getCost();
        }
    }

    /**
     * The argument is used as a zero-based list index, not as the 1-based lineNo; the remaining
     * lines are then renumbered and the totals rebuilt.
     */
    public void removeLine(int lineno){
        this.getLines().remove(lineno);
        reIndexLineNo();
        recalculate();
    }

    /**
     * Builds the line from values. Quantity is set before price, and each setter recomputes
     * amount, so the line enters the totals with amount equal to quantity times price.
     */
    public void addLine(Article article, double quantity, double price, double cost, String note){
        Line line = new Line();
        line.setArticle(article);
        line.setQuantity(quantity);
        line.setPrice(price);
        line.setCost(cost);
        line.setNote(note);
        line.setHeader(this);
        line.setLineNo(this.getLines().size() + 1);
        this.getLines().add(line);
        recalculate();
    }

    /**
     * One receipt item; amount is kept equal to quantity times price by setQuantity and setPrice.
     */
    public static class Line {

        public static final String TABLE_NAME = "GRLINE";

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
        private GoodReceipt header;

        /**
         * Column map for one line row; it holds no header key, so the caller must supply the
         * parent link, and the article must be set.
         */
        public ContentValues getValue(){
            ContentValues values = new ContentValues();
            values.put("lineno", this.getLineNo());
            values.put("article_id", this.getArticle().getId());
            values.put("quantity", this.getQuantity());
            values.put("price", this.getPrice());
            values.put("cost", this.getCost());
            values.put("amount", this.getAmount());
            values.put("note", this.getNote());
            return values;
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

        public GoodReceipt getHeader() {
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
         * Overrides the derived amount only until the next setQuantity or setPrice call recomputes
         * it.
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

        public void setHeader(GoodReceipt header) {
            this.header = header;
        }

        public void setLineNo(int lineNo) {
            this.lineNo = lineNo;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setPrice(double price) {
            this.price = price;
            this.amount = this.quantity * this.price;
        }

        public void setQuantity(double quantity) {
            this.quantity = quantity;
            this.amount = this.quantity * this.price;
        }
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

    public List<Line> getLines() {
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

    /**
     * Replaces the list without renumbering or recalculating, so the totals keep their old values
     * until recalculate is called.
     */
    public void setLines(List<Line> lines) {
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

    /**
     * Direct setters bypass recalculate, and the next line change overwrites them.
     */
    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTotalCost(double totalCost) {
        this.totalCost = totalCost;
    }

    public void setTotalQuantity(double totalQuantity) {
        this.totalQuantity = totalQuantity;
    }
}
