/*
 * Holds the header of one expense document: its number, dates, totals and type, plus an ordered
 * list of line items. addLine and removeLine keep every line pointing back to this header, with a
 * 1-based lineNo and a 0-based listIndex that match its position. getSeq reads a running number
 * from the last three characters of docNum. getValue flattens the header into a ContentValues map,
 * formatting dates as text. The lines themselves are not part of that map.
 */
package com.rallalin.ireappro.model;

import android.content.ContentValues;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExpenseTransaction {

    public final static String PREFIX_EXPENSE = "EX";
    public final static String PREFIX_CASHBANK = "CI";
    public final static String PREFIX_BALANCE = "CB";
    public final static String TABLE_NAME = "EXPENSETRANSACTION";

    private int id;
    @Expose
    private List<ExpenseLineTransaction> lines;

    @Expose
    private String docNum;
    @Expose
    private Date docDate;
    @Expose
    private double totalAmount;
    @Expose
    private int totalLine;
    @Expose
    private Date createTime;
    @Expose
    private String createBy;
    @Expose
    private String type;

    @Expose
    private Date syncTime;
    private boolean canceled;

    /**
     * Each instance keeps its own formatters, which use the default locale and time zone; docdate
     * is stored with the date part only, while create_time keeps the time down to seconds.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Expose
    private String notes;

    /**
     * Starting with empty notes and an empty list lets addLine and getValue work on a new object
     * without null checks.
     */
    public ExpenseTransaction() {
        this.notes = "";
        this.lines = new ArrayList<>();
    }

    /**
     * The lineNo set here is the next number in the list, and reIndexLineNo then renumbers every
     * line. For example, adding to a list of two lines gives the new line lineNo 3 and listIndex
     * 2.
     */
    public void addLine(ExpenseLineTransaction line) {
        line.setHeader(this);
        line.setLineNo(getLines().size() + 1);
        getLines().add(line);

        reIndexLineNo();
    }

    /**
     * A null or empty docNum returns 0. Otherwise the last three characters are parsed, so
     * "CB-012" gives "012" and returns 12. A non-numeric tail is logged and also returns 0.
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
     * This formats docDate and createTime, so both must be set before the call. The totals are
     * written as stored and are not recomputed from the lines. The id, the lines, syncTime and
     * canceled are not included.
     */
    public ContentValues getValue() {
        ContentValues values = new ContentValues();

        values.put("docnum", getDocNum());
        values.put("docdate", dateFormat.format(getDocDate()));
        values.put("note", getNotes());
        values.put("total_amount", getTotalAmount());
        values.put("create_time", dateTimeFormat.format(getCreateTime()));
        values.put("create_by", getCreateBy());
        values.put("total_line", getTotalLine());
        values.put("type", getType());

        return values;
    }

    /**
     * Brings each line's numbering back in line with its position after any change. For example,
     * lines at positions 0, 1 and 2 get lineNo 1, 2 and 3 and listIndex 0, 1 and 2.
     */
    public void reIndexLineNo() {
        for(int i = 0; i < getLines().size(); i++){
            ExpenseLineTransaction line = getLines().get(i);
            line.setLineNo(i+1);
            line.setListIndex(i);
        }
    }

    public void removeLine(int index) {
        getLines().remove(index);
        reIndexLineNo();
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

    public List<ExpenseLineTransaction> getLines() {
        return lines;
    }

    public String getNotes() {
        return notes;
    }

    public Date getSyncTime() {
        return syncTime;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public int getTotalLine() {
        return totalLine;
    }

    public String getType() {
        return type;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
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
     * The list is replaced as given: header links and numbering are not set, so call reIndexLineNo
     * if the lines' numbers must match their positions.
     */
    public void setLines(List<ExpenseLineTransaction> lines) {
        this.lines = lines;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setSyncTime(Date syncTime) {
        this.syncTime = syncTime;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTotalLine(int totalLine) {
        this.totalLine = totalLine;
    }

    public void setType(String type) {
        this.type = type;
    }
}
