/*
 * Holds a stock request document: header fields plus an ordered list of Line items, with
 * totalQuantity and totalDelivered kept as sums over those lines. Both addLine overloads and
 * removeLine keep line numbers running 1..n and then call recalculate, so the totals follow the
 * list. A caller that edits a line's quantity or delivered amount directly must call recalculate
 * itself. getValue and Line.getValue turn the header and each line into ContentValues keyed by
 * column name, alongside the TABLE_NAME constants SR and SRLINE, and dump writes the same data to
 * the verbose log.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StockRequest {

    /**
     * Status is stored as one of these plain strings, and a new request starts as STATUS_OPEN.
     */
    public static final String STATUS_OPEN = "Open";
    public static final String STATUS_CLOSED = "Closed";
    public static final String STATUS_CANCELLED = "Cancelled";
    public static final String TABLE_NAME = "SR";

    private int id;
    @Expose
    private Date docDate;
    @Expose
    private String docNum;
    @Expose
    private String note = "";
    @Expose
    private String status = STATUS_OPEN;
    @Expose
    private double totalDelivered;
    @Expose
    private double totalQuantity;
    @Expose
    private Date createTime;
    @Expose
    private String createBy;
    @Expose
    private List<Line> lines = new ArrayList<Line>();
    /**
     * Like id, syncTime is neither exposed to Gson nor written by getValue.
     */
    private Date syncTime;
    /**
     * Patterns shared by dump and getValue: docDate is written as a date only, createTime as date
     * and time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * The new line is numbered size + 1, so with two lines already present it gets 3, and the list
     * stays numbered 1..n. It is added before recalculate so the totals include it.
     */
    public void addLine(Line line) {
        line.setHeader(this);
        line.setLineNo(getLines().size() + 1);
        getLines().add(line);
        recalculate();
    }

    /**
     * Formats docDate and createTime, so both must be set before calling.
     */
    public void dump() {
        Log.v(this.getClass().getName(), "SR Document Date: " + dateFormat.format(docDate));
        Log.v(this.getClass().getName(), "SR Document No: " + docNum);
        Log.v(this.getClass().getName(), "SR Note: " + note);
        Log.v(this.getClass().getName(), "SR Status: " + status);
        Log.v(this.getClass().getName(), "SR Total Quantity: " + totalQuantity);
        Log.v(this.getClass().getName(), "SR Total Delivered: " + totalDelivered);
        Log.v(this.getClass().getName(), "SR Create Time: " + dateTimeFormat.format(createTime));
        Log.v(this.getClass().getName(), "SR Create By: " + createBy);
        for (Line line : lines) {
            line.dump();
        }
    }

    /**
     * Matches by article id and returns the first match's 0-based list index, not its line number.
     * For example, the line numbered 1 is at index 0. Returns -1 when no line has that article.
     */
    public int getIndexWithArticle(Article article) {
        for (int i = 0; i < getLines().size(); ++i) {
            Line line = getLines().get(i);
            if (line.getArticle().getId() == article.getId()) {
                return i;
            }
        }
        return -1;
    }

    // The sequence is taken from the last three characters of the document number
    public int getSeq() {
        // A null or empty docNum gives 0. A number ending in "012" parses to 12. A non-numeric
        // tail is logged as an error and also gives 0.
        int seq = 0;
        if((docNum!=null) && !"".equals(docNum)){
            String lastNum = docNum.substring(docNum.length()-3, docNum.length());
            Log.v(this.getClass().getName(),"last num: " + lastNum);
            try{
                seq = Integer.parseInt(lastNum);
            }
            catch(NumberFormatException e){
                Log.e(this.getClass().getName(),"failed parsing current docnum: " + getDocNum());
            }
        }
        return seq;
    }

    /**
     * Writes only header columns, with dates formatted by the patterns above, so docDate and
     * createTime must be non-null. id, syncTime and the lines are not included; each line is
     * written through Line.getValue.
     */
    public ContentValues getValue() {
        ContentValues value = new ContentValues();
        value.put("docnum",getDocNum());
        value.put("docdate",dateFormat.format(getDocDate()));
        value.put("note",getNote());
        value.put("totalquantity",getTotalQuantity());
        value.put("totaldelivered",getTotalDelivered());
        value.put("status",getStatus());
        value.put("createtime",dateTimeFormat.format(getCreateTime()));
        value.put("createby",getCreateBy());
        return value;
    }

    /**
     * Renumbers from 1 in list order. Removing index 1 from lines numbered 1, 2, 3 leaves two
     * lines renumbered 1, 2.
     */
    public void reIndexLineNo() {
        int lineNo = 0;
        for(Line line : getLines()){
            lineNo++;
            line.setLineNo(lineNo);
        }
    }

    /**
     * Rebuilds both totals from zero over every line rather than adjusting them, so the result
     * does not depend on the order of earlier edits. An empty list gives 0 and 0. This also
     * overwrites any values set through setTotalQuantity or setTotalDelivered.
     */
    public void recalculate(){
        totalQuantity = 0;
        totalDelivered = 0;
        for (Line line : getLines()) {
            totalQuantity += line.getQuantity();
            totalDelivered += line.getDelivered();
        }
    }

    /**
     * The index is 0-based into the list. Removal comes first because reIndexLineNo and
     * recalculate both work on the list as it stands afterwards.
     */
    public void removeLine(int index) {
        getLines().remove(index);
        reIndexLineNo();
        recalculate();
    }

    /**
     * Same numbering and totals as addLine(Line). delivered is left at its default of 0, so
     * totalDelivered does not change.
     */
    public void addLine(Article article,double quantity,String note) {
        Line line = new Line();
        line.setArticle(article);
        line.setQuantity(quantity);
        line.setNote(note);
        line.setHeader(this);
        line.setLineNo(getLines().size() + 1);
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

    public List<Line> getLines() {
        return lines;
    }

    public String getNote() {
        return note;
    }

    public String getStatus() {
        return status;
    }

    public Date getSyncTime() {
        return syncTime;
    }

    public double getTotalDelivered() {
        return totalDelivered;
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
     * Stores the list as given: headers, line numbers and totals are not updated here.
     */
    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSyncTime(Date syncTime) {
        this.syncTime = syncTime;
    }

    public void setTotalDelivered(double totalDelivered) {
        this.totalDelivered = totalDelivered;
    }

    /**
     * The value holds only until the next recalculate, which any add or remove triggers.
     */
    public void setTotalQuantity(double totalQty) {
        this.totalQuantity = totalQty;
    }

    public static class Line {

        public static final String TABLE_NAME = "SRLINE";
        @Expose
        private int lineNo;
        @Expose
        private Article article;
        @Expose
        private double delivered;
        @Expose
        private double quantity;
        @Expose
        private String note;
        private StockRequest header;


        public void dump() {
            Log.v(this.getClass().getName(), "Line No: " + getLineNo());
            Log.v(this.getClass().getName(), "Line Article: " + getArticle().getDescription());
            Log.v(this.getClass().getName(), "Line Quantity: " + getQuantity());
            Log.v(this.getClass().getName(), "Line Delivered: " + getDelivered());
            Log.v(this.getClass().getName(), "Line Note: " + getNote());
        }

        /**
         * Requires a non-null article for its id. The values carry no key for the owning
         * StockRequest, so the link to the header row is not part of them.
         */
        public ContentValues getValue() {
            ContentValues value = new ContentValues();
            value.put("lineno",getLineNo());
            value.put("article_id",getArticle().getId());
            value.put("quantity",getQuantity());
            value.put("delivered",getDelivered());
            value.put("note",getNote());
            return value;
        }

        public Article getArticle() {
            return article;
        }

        public double getDelivered() {
            return delivered;
        }

        public StockRequest getHeader() {
            return header;
        }

        public int getLineNo() {
            return lineNo;
        }


        public String getNote() {
            return note;
        }

        public double getQuantity() {
            return quantity;
        }

        public void setArticle(Article article) {
            this.article = article;
        }

        public void setDelivered(double delivered) {
            this.delivered = delivered;
        }

        public void setHeader(StockRequest header) {
            this.header = header;
        }

        public void setLineNo(int lineNo) {
            this.lineNo = lineNo;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setQuantity(double quantity) {
            this.quantity = quantity;
        }
    }
}
