/*
 * Stores goods-issue documents as a GI header row plus GILINE rows in SQLite, reads them back and
 * posts each saved issue to stock. Every read maps header columns through readIssue or readIssues,
 * which look up the partner through partnerDao and then call loadLines, which looks up each line's
 * article through articleDao. saveIssue does all its writes in one database transaction: an
 * optional device identifier check, the header, the lines, an inventory transaction, monthly
 * balance and article quantity for each stock line, and finally the day's GI counter. The report
 * methods group or filter on the docdate text, which is written as yyyy-MM-dd so that text
 * comparison matches date order.
 */
package app.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.DailyIssueSummary;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.model.Identifier;
import com.rallalin.ireappro.model.InvBalance;
import com.rallalin.ireappro.model.InvTrans;

import app.article.ArticleDao;
import app.counter.CounterDao;
import app.data.partner.PartnerDao;
import app.db2.InvTransDao;
import app.identifier.IdentifierDao;
import app.invbalance.SqliteInvBalanceDao;
import app.ui.SalesFilter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GoodIssueDao {

    /**
     * Day format for the docdate column and for every date query parameter; because yyyy-MM-dd
     * sorts as text in date order, the >= and <= filters in the report queries act as inclusive
     * day ranges. Both formats are shared instance fields, and SimpleDateFormat is not
     * thread-safe, so one instance must not be used by several threads at once.
     */
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Full timestamp format for createtime and synctime, so these keep the time of day that
     * docdate drops.
     */
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public SQLiteDatabase database;

    /**
     * Collaborators are set only through the setters at the end, never by the constructor. All
     * reads need partnerDao and articleDao; saveIssue also needs invTransDao, invBalanceDao and
     * documentCounter, and identifierDao only when both device strings are non-null.
     */
    private InvTransDao invTransDao;
    private SqliteInvBalanceDao invBalanceDao;
    private ArticleDao articleDao;
    private PartnerDao partnerDao;
    private CounterDao documentCounter;
    private IdentifierDao identifierDao;

    public GoodIssueDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Maps only the first row of the cursor, or returns null when it has none; the cursor stays
     * open for the caller to close. Unlike readIssues it does not read createby, so createBy stays
     * unset on issues from getIssueById, getIssueByDocNum and getLatestIssueByDate.
     */
    private GoodIssue readIssue(Cursor cursor) {
        GoodIssue issue = null;
        String temp = "";

        int numOfRows = cursor.getCount();
        String msg = numOfRows + " row(s) retrieved article";
        if (numOfRows > 0) {
            cursor.moveToFirst();
            issue = new GoodIssue();
            issue.setId(cursor.getInt(cursor.getColumnIndex("id")));
            issue.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
            issue.setNote(cursor.getString(cursor.getColumnIndex("note")));
            issue.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
            issue.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
            issue.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));

            temp = cursor.getString(cursor.getColumnIndex("docdate"));
            try {
                // When parsing fails, docDate stays unset and mapping goes on with the other
                // columns.
                issue.setDocDate(dateFormat.parse(temp));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing good issue date " + temp);
            }

            temp = cursor.getString(cursor.getColumnIndex("createtime"));
            try {
                issue.setCreateTime(dateTimeFormat.parse(temp));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing create time " + temp);
            }

            // Cursor.getInt yields 0 for a NULL partner_id, and that value goes to the lookup
            // unchanged.
            int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
            msg = "partner_id: " + partnerId;
            issue.setPartner(partnerDao.findPartnerById(partnerId));

            temp = cursor.getString(cursor.getColumnIndex("synctime"));
            // A NULL or empty synctime means the issue has not been synced yet, so syncTime stays
            // unset.
            if (temp != null) {
                if (!temp.isEmpty()) {
                    try {
                        // synctime is written and parsed with dateTimeFormat, so the time of day
                        // is kept.
                        issue.setSyncTime(dateTimeFormat.parse(temp));
                    } catch (ParseException e) {
                        Log.e(getClass().getName(), "error parsing synctime " + temp);
                    }
                }
            }

            // Needs the id set above, because loadLines selects GILINE rows by gi_id.
            this.loadLines(issue);
        }

        return issue;
    }

    /**
     * Walks exactly getCount() rows, moving forward once per row, and closes the cursor itself
     * before returning. Each row costs further queries: three issues with two lines each make
     * three partner lookups, three line queries and six article lookups.
     */
    private List<GoodIssue> readIssues(Cursor cursor) {
        List<GoodIssue> list = new ArrayList<GoodIssue>();

        int numOfRows = cursor.getCount();
        String msg = numOfRows + " row(s) retrieved";

        // On an empty cursor this move fails, but numOfRows is 0, so the loop never runs and an
        // empty list is returned.
        cursor.moveToFirst();

        String temp = "";  // variable for temporary date string

        for (int i = 0; i < numOfRows; i++) {

            GoodIssue issue = new GoodIssue();
            issue.setId(cursor.getInt(cursor.getColumnIndex("id")));
            issue.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
            issue.setNote(cursor.getString(cursor.getColumnIndex("note")));
            issue.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
            issue.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
            issue.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));

            temp = cursor.getString(cursor.getColumnIndex("docdate"));
            try {
                issue.setDocDate(dateFormat.parse(temp));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing gi date " + temp);
            }

            temp = cursor.getString(cursor.getColumnIndex("createtime"));
            try {
                issue.setCreateTime(dateTimeFormat.parse(temp));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing create time " + temp);
            }

            // createby is read only here, not in readIssue.
            String createBy = cursor.getString(cursor.getColumnIndex("createby"));
            issue.setCreateBy(createBy);

            int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
            msg = "partner_id: " + partnerId;
            issue.setPartner(partnerDao.findPartnerById(partnerId));

            temp = cursor.getString(cursor.getColumnIndex("synctime"));
            if (temp != null) {
                if (!temp.isEmpty()) {
                    try {
                        issue.setSyncTime(dateTimeFormat.parse(temp));
                    } catch (ParseException e) {
                        Log.e(getClass().getName(), "error parsing synctime " + temp);
                    }
                }
            }

            this.loadLines(issue);

            list.add(issue);
            cursor.moveToNext();
        }

        cursor.close();

        return list;
    }

    /**
     * Returns one entry per GILINE row whose article has the given itemcode, not one entry per
     * day, with amount computed in SQL as quantity times price: a line of 3 at price 2.5 gives
     * 7.5. Rows are ordered by day, then docnum, then lineno.
     */
    public List<DailyIssueSummary> getDailyArticleSummary(Date startDate, Date endDate, String itemCode) {
        List<DailyIssueSummary> list = new ArrayList<>();
        Cursor cursor = null;

        String sql = "SELECT h.docdate, h.docnum, l.quantity, (l.quantity * l.price) as amount " +
                "FROM GILINE l " +
                "JOIN GI h ON (l.gi_id = h.id) " +
                "JOIN ARTICLE a ON (l.article_id = a.id) " +
                "WHERE h.docdate >= ? and h.docdate <= ? and a.itemcode = ? " +
                "ORDER BY h.docdate, h.docnum, l.lineno";

        try {
            // Both ends are cut to the day, so the time of day in startDate and endDate has no
            // effect and both end days are included in full.
            cursor = database.rawQuery(sql, new String[]{dateFormat.format(startDate), dateFormat.format(endDate), itemCode});
            int numOfRows = cursor.getCount();
            String msg = numOfRows + " row(s) retrieved";

            cursor.moveToFirst();
            for (int i = 0; i < numOfRows; i++) {
                DailyIssueSummary summary = new DailyIssueSummary();
                String temp = cursor.getString(cursor.getColumnIndex("docdate"));
                Date date = null;
                try {
                    date = dateFormat.parse(temp);
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "Failed parsing document date: " + temp);
                }
                summary.setDate(date);
                // The info field carries the issue's document number.
                summary.setInfo(cursor.getString(cursor.getColumnIndex("docnum")));
                summary.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                summary.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));

                list.add(summary);

                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Same per-line listing as getDailyArticleSummary, also limited to headers with the given
     * partner_id.
     */
    public List<DailyIssueSummary> getDailyArticlePartnerSummary(Date startDate, Date endDate, String itemCode, int partnerId) {
        List<DailyIssueSummary> list = new ArrayList<>();
        Cursor cursor = null;

        String sql = "SELECT h.docdate, h.docnum, l.quantity, (l.quantity * l.price) as amount " +
                "FROM GILINE l " +
                "JOIN GI h ON (l.gi_id = h.id) " +
                "JOIN ARTICLE a ON (l.article_id = a.id) " +
                "WHERE h.docdate >= ? and h.docdate <= ? and a.itemcode = ? and h.partner_id = ? " +
                "ORDER BY h.docdate, h.docnum, l.lineno";

        try {
            cursor = database.rawQuery(sql, new String[]{dateFormat.format(startDate), dateFormat.format(endDate), itemCode, String.valueOf(partnerId)});
            int numOfRows = cursor.getCount();
            String msg = numOfRows + " row(s) retrieved";

            cursor.moveToFirst();
            for (int i = 0; i < numOfRows; i++) {
                DailyIssueSummary summary = new DailyIssueSummary();
                String temp = cursor.getString(cursor.getColumnIndex("docdate"));
                Date date = null;
                try {
                    date = dateFormat.parse(temp);
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "Failed parsing document date: " + temp);
                }
                summary.setDate(date);
                summary.setInfo(cursor.getString(cursor.getColumnIndex("docnum")));
                summary.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                summary.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));

                list.add(summary);

                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }


    /**
     * Returns one entry per day that has at least one issue; days without issues are absent, not
     * zero. numoftrans counts headers and the sums use header totals: two issues on one day with
     * totalquantity 4 and 6 give quantity 10 and numoftrans 2.
     */
    public List<DailyIssueSummary> getDailySummaries(Date startDate, Date endDate) {
        List<DailyIssueSummary> list = new ArrayList<>();
        Cursor cursor = null;

        String sql = "SELECT s.docdate, count(s.id) as numoftrans, sum(s.totalquantity) as quantity, sum(s.totalamount) as amount " +
                "FROM GI s " +
                "WHERE s.docdate >= ? and s.docdate <= ? " +
                "GROUP BY s.docdate " +
                "ORDER BY s.docdate";

        try {
            cursor = database.rawQuery(sql, new String[]{dateFormat.format(startDate), dateFormat.format(endDate)});
            int numOfRows = cursor.getCount();
            String msg = numOfRows + " row(s) retrieved";

            cursor.moveToFirst();
            for (int i = 0; i < numOfRows; i++) {
                DailyIssueSummary summary = new DailyIssueSummary();
                String temp = cursor.getString(cursor.getColumnIndex("docdate"));
                Date date = null;
                try {
                    date = dateFormat.parse(temp);
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "Failed parsing document date: " + temp);
                }
                summary.setDate(date);
                summary.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                summary.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                summary.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));

                list.add(summary);

                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Same day totals as getDailySummaries, counting only headers with the given partner_id.
     */
    public List<DailyIssueSummary> getDailySummariesByPartner(Date startDate, Date endDate, int partnerId) {
        List<DailyIssueSummary> list = new ArrayList<>();
        Cursor cursor = null;

        String sql = "SELECT s.docdate, count(s.id) as numoftrans, sum(s.totalquantity) as quantity, sum(s.totalamount) as amount " +
                "FROM GI s " +
                "WHERE s.docdate >= ? and s.docdate <= ? and s.partner_id = ? " +
                "GROUP BY s.docdate " +
                "ORDER BY s.docdate";

        try {
            cursor = database.rawQuery(sql, new String[]{dateFormat.format(startDate), dateFormat.format(endDate), String.valueOf(partnerId)});
            int numOfRows = cursor.getCount();
            String msg = numOfRows + " row(s) retrieved";

            cursor.moveToFirst();
            for (int i = 0; i < numOfRows; i++) {
                DailyIssueSummary summary = new DailyIssueSummary();
                String temp = cursor.getString(cursor.getColumnIndex("docdate"));
                Date date = null;
                try {
                    date = dateFormat.parse(temp);
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "Failed parsing document date: " + temp);
                }
                summary.setDate(date);
                summary.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                summary.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                summary.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));

                list.add(summary);

                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * All issues of the date's day, ordered by docnum, each with partner and lines loaded.
     */
    public List<GoodIssue> getIssuesByDate(Date date) {
        List<GoodIssue> list = new ArrayList<GoodIssue>();
        Cursor cursor = null;

        String sql = "SELECT * FROM GI s WHERE s.docdate = ? ORDER BY s.docnum";

        try {
            cursor = database.rawQuery(sql, new String[]{dateFormat.format(date)});
            List<GoodIssue> temp = readIssues(cursor);
            list.addAll(temp);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * ascending true gives increasing id order, false gives decreasing; the day filter is the same
     * in both.
     */
    public List<GoodIssue> getIssuesByDateOrdered(Date date, boolean ascending) {
        List<GoodIssue> list = new ArrayList<GoodIssue>();
        Cursor cursor = null;

        String sql;
        if (ascending) {
            sql = "SELECT * FROM GI s WHERE s.docdate = ? ORDER BY s.id asc";
            // The query runs before the try block, so if rawQuery throws there is no cursor to
            // close.
            cursor = database.rawQuery(sql, new String[]{dateFormat.format(date)});
        } else {
            sql = "SELECT * FROM GI s WHERE s.docdate = ? ORDER BY s.id desc";
            cursor = database.rawQuery(sql, new String[]{dateFormat.format(date)});
        }

        try {
            List<GoodIssue> temp = readIssues(cursor);
            list.addAll(temp);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns null when no header has this id.
     */
    public GoodIssue getIssueById(long id) {
        Cursor cursor = null;
        try {

            String sql = "SELECT * FROM GI s WHERE s.id = ?";
            cursor = database.rawQuery(sql, new String[]{String.valueOf(id)});

            int numOfRows = cursor.getCount();
            String msg = numOfRows + " row(s) retrieved";

            return readIssue(cursor);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * docnum is not forced unique here; with several matches only the cursor's first row is
     * mapped, and the query has no ORDER BY.
     */
    public GoodIssue getIssueByDocNum(String docNum) {
        Cursor cursor = null;

        try {

            String sql = "SELECT * FROM GI s WHERE s.docnum = ?";
            cursor = database.rawQuery(sql, new String[]{docNum});

            int numOfRows = cursor.getCount();
            String msg = numOfRows + " row(s) retrieved";

            return readIssue(cursor);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Issues whose synctime is NULL, in id order; markSynced writes synctime, which removes an
     * issue from this list. A row whose synctime is an empty string is not selected here.
     */
    public List<GoodIssue> getUnsyncedIssues() {
        List<GoodIssue> list = new ArrayList<GoodIssue>();
        Cursor cursor = null;

        String sql = "SELECT * FROM GI gi WHERE gi.synctime IS NULL ORDER BY gi.id";

        try {
            cursor = database.rawQuery(sql, null);
            List<GoodIssue> temp = readIssues(cursor);
            list.addAll(temp);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * The day's issue with the highest id, or null when the day has none.
     */
    public GoodIssue getLatestIssueByDate(Date docDate) {
        Cursor cursor = null;
        try {

            String sql = "SELECT * FROM GI s WHERE s.docdate = ? ORDER BY s.id DESC LIMIT 1";
            cursor = database.rawQuery(sql, new String[]{dateFormat.format(docDate)});

            int numOfRows = cursor.getCount();
            String msg = numOfRows + " row(s) retrieved";

            return readIssue(cursor);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Expects an issue with docDate, docNum and lines that each have an article. The transaction
     * is committed only when setTransactionSuccessful is reached; any exception skips it, so
     * endTransaction rolls back every insert and update made here, and the exception is rethrown
     * to the caller.
     */
    public void saveIssue(GoodIssue issue, String deviceName, String deviceId) throws Exception {

        database.beginTransaction();

        try {
            // 1. CHECK UNIQUE IDENTIFICATION
            if (deviceName != null && deviceId != null) {
                // A device name and id pair already stored with type Issue makes the whole save
                // fail before anything is written. The new identifier is inserted inside the same
                // transaction, so if a later step fails it is rolled back too and the same pair
                // can be used again.
                boolean isExist = this.identifierDao.identifierExists("Issue", deviceName, deviceId);
                if (isExist) {
                    throw new Exception("failed insert goods issue duplicate unique number: " + issue.getDocNum());
                }

                Identifier identifier = new Identifier();
                identifier.setMobileId(deviceName);
                identifier.setRandomValue(deviceId);
                identifier.setType("Issue");
                this.identifierDao.insertIdentifier(identifier);
            }

            // 2. SAVE GOOD ISSUE OBJECT
            ContentValues values = issue.getValue();
            // insert returns -1 on failure; otherwise the new row id is cast to int and stored on
            // the issue.
            long rowId = database.insert("GI", null, values);
            if (rowId == -1) {
                throw new Exception("failed insert goods issue: " + issue.getDocNum());
            } else {
                Log.v(getClass().getName(), "Good Issue row inserted, last ID: " + rowId);
                issue.setId((int) rowId);
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(issue.getDocDate());
            // Calendar.MONTH counts from zero, so 1 is added: an issue dated in March gives 2,
            // then month 3, which selects the monthly balance row below.
            int month = cal.get(Calendar.MONTH) + 1;
            int year = cal.get(Calendar.YEAR);

            // 3. SAVE GOOD ISSUE LINE(s) OBJECT
            for (GoodIssue.Line line : issue.getLines()) {
                ContentValues val = line.getValue();
                // Links each line to the header through the row id just returned.
                val.put("gi_id", rowId);

                if (database.insert("GILINE", null, val) == -1) {
                    throw new Exception("failed insert goods issue line " + line.getLineNo() + ": " + issue.getDocNum());
                }
                Log.v(getClass().getName(), "line " + line.getLineNo() + " inserted");

                // Lines with non-stock articles get only their GILINE row and leave stock
                // untouched.
                if (!line.getArticle().isNonStock()) {
                    // 4.1 UPDATE INVENTORY TRANSACTION
                    InvTrans invTrans = new InvTrans("ISSUE", issue.getDocDate(), issue.getDocNum(),
                            line.getLineNo(), line.getArticle(), line.getQuantity() * -1);
                    // The quantity was negated above, so issuing 5 units records -5 in the
                    // inventory transaction.
                    invTrans.setCreateTime(new Date());

                    // The costing method comes from the SalesFilter singleton: exactly Standard
                    // sets method S, and any other value, null included, sets V; both take the
                    // cost from the line's article.
                    String salesType = SalesFilter.getInstance().getCostingMethod();
                    if ("Standard".equals(salesType)) {
                        invTrans.setMethod("S");
                        invTrans.setCost(line.getArticle().getCost());
                    } else {
                        invTrans.setMethod("V");
                        invTrans.setCost(line.getArticle().getCost());
                    }

                    invTransDao.insert(invTrans);
                    Log.v(getClass().getName(), "inv trans inserted successfully");

                    // 4.2 UPDATE INVENTORY BALANCE
                    InvBalance invBalance = invBalanceDao.find(line.getArticle(), month, year);
                    // With no balance row for this article, month and year, a new one starts at
                    // the negated quantity, so issuing 5 into an empty month gives -5. Otherwise
                    // the quantity is subtracted through BigDecimal built from the doubles'
                    // decimal forms, so 0.3 minus 0.1 gives 0.2 instead of the 0.19999999999999998
                    // that plain double arithmetic gives.
                    if (invBalance == null) {
                        invBalance = new InvBalance(line.getArticle(), month, year, issue.getDocDate(), line.getQuantity() * -1);
                        invBalance.setCreateTime(new Date());
                        invBalanceDao.insert(invBalance);
                    } else {
                        BigDecimal newQty = BigDecimal.valueOf(invBalance.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity()));
                        invBalance.setQuantity(newQty.doubleValue());
                        invBalanceDao.update(invBalance);

                        // Clearing the sync time flags the changed balance for the next sync; a
                        // newly inserted balance does not get this call.
                        invBalanceDao.clearSyncTime(invBalance);
                    }

                    // 4.3 UPDATE INVENTORY
                    Article article = articleDao.findById(line.getArticle().getId());
                    // The article is read again from the database so the subtraction starts from
                    // its stored quantity; two lines of one article with 2 and 3 against a stored
                    // 10 leave 8, then 5, because the second read sees the first update.
                    BigDecimal newQty = BigDecimal.valueOf(article.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity()));
                    article.setQuantity(newQty.doubleValue());
                    articleDao.update(article);

                    Log.v(getClass().getName(), "article " + article.getItemCode() + " updated successfully");

                    // Flags the article's changed quantity for the next sync.
                    articleDao.clearSyncTime(article);
                }
            }

            Log.v(getClass().getName(), "GI No: " + issue.getDocNum() + " saved successfully");

            // Increment transaction counter
            // 5.1 UPDATE AUTO NUMBERING
            Log.v(getClass().getName(), "increment counter");
            // Runs after every line is saved, so any failure above throws before the day's GI
            // counter is advanced.
            documentCounter.increment("GI", issue.getDocDate());

            // PERFORM TRANSACTION
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Only logs and rethrows; the rollback itself happens in endTransaction below.
            Log.v(getClass().getName(), "failed saving GI object, " + e.getMessage());
            throw e;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * LIMIT 1 means at most one row is fetched, whatever the table size.
     */
    public boolean hasIssues() {
        int numOfRows;
        Cursor cursor = null;
        try {
            String sql = "SELECT id from GI LIMIT 1";
            cursor = database.rawQuery(sql, null);
            numOfRows = cursor.getCount();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return numOfRows > 0;
    }

    /**
     * Appends to the issue's existing line list rather than replacing it, so a second call on the
     * same issue adds every line again. Lines come back in lineno order, and each article is
     * fetched with its own lookup.
     */
    public void loadLines(GoodIssue issue) {
        Cursor cursor = null;

        String sql = "SELECT * FROM GILINE WHERE gi_id = ? ORDER BY lineno";

        try {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(issue.getId())});
            int numOfRows = cursor.getCount();
            Log.v(getClass().getName(), numOfRows + " row(s) retrieved");

            cursor.moveToFirst(); // move cursor to first row

            for (int i = 0; i < numOfRows; i++) {

                GoodIssue.Line line = new GoodIssue.Line();
                // Each line keeps a reference back to its header issue.
                line.setHeader(issue);
                line.setLineNo(cursor.getInt(cursor.getColumnIndex("lineno")));

                int articleId = cursor.getInt(cursor.getColumnIndex("article_id"));
                Article article = articleDao.findById(articleId);
                line.setArticle(article);

                line.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                line.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
                line.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
                line.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                line.setNote(cursor.getString(cursor.getColumnIndex("note")));

                issue.getLines().add(line);
                cursor.moveToNext(); // move to next row
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stamps the current time with dateTimeFormat on the row with the issue's id; an unknown id
     * updates 0 rows and raises no error.
     */
    public void markSynced(GoodIssue gi) {
        ContentValues values = new ContentValues();
        values.put("synctime", dateTimeFormat.format(new Date())); // set to current timestamp

        int numOfRowsAffected = database.update("GI", values, "id=?", new String[]{String.valueOf(gi.getId())});
        Log.v(getClass().getName(), "num of row affected: " + numOfRowsAffected);
    }


    public void setArticleDao(ArticleDao articleDao) {
        this.articleDao = articleDao;
    }

    /**
     * The counter is used only by saveIssue, with transaction type GI and the issue's document
     * date.
     */
    public void setDocumentCounter(CounterDao documentCounter) {
        this.documentCounter = documentCounter;
    }

    public void setIdentifierDao(IdentifierDao identifierDao) {
        this.identifierDao = identifierDao;
    }

    public void setInvBalanceDao(SqliteInvBalanceDao invBalanceDao) {
        this.invBalanceDao = invBalanceDao;
    }

    public void setInvTransDao(InvTransDao invTransDao) {
        this.invTransDao = invTransDao;
    }

    public void setPartnerDao(PartnerDao partnerDao) {
        this.partnerDao = partnerDao;
    }

}
