/*
 * Reads and writes goods-receipt documents kept as a GR header row with GRLINE child rows in an
 * Android SQLite database, and builds purchase summaries from them. Each reader maps GR columns
 * onto a GoodReceipt, resolves the partner through the partner DAO and then calls loadLines, which
 * resolves each line's article through the article DAO. saveReceipt and cancelReceipt each run
 * inside one database transaction. Besides the document rows, they post or remove inventory
 * transactions and adjust the monthly inventory balance and the article's on-hand quantity and
 * cost. The DAOs these paths use are not passed to the constructor and must be assigned through
 * the setters before any reader, saveReceipt or cancelReceipt is called.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.DailyPurchaseSummary;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.Identifier;
import com.rallalin.ireappro.model.InvBalance;
import com.rallalin.ireappro.model.InvTrans;
import com.rallalin.ireappro.model.StockList;

import app.article.ArticleDao;
import app.data.partner.PartnerDao;
import app.db2.InvTransDao;
import app.identifier.IdentifierDao;
import app.invbalance.SqliteInvBalanceDao;
import app.stocklist.StockListDao;
import app.ui.SalesFilter;
import app.counter.CounterDao;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GoodReceiptDao {

    /**
     * Handle supplied by the caller; this class opens and closes only cursors and never closes the
     * database itself.
     */
    private SQLiteDatabase database;

    /**
     * Format of the docdate column. Zero-padded year-month-day text sorts in calendar order, which
     * lets the summary queries compare docdate with >= and <= as plain strings. SimpleDateFormat
     * keeps mutable state, so this shared instance should not be used by several threads at once.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Format of createtime and synctime; markSynced writes with it and the readers parse with it,
     * so both sides depend on the same pattern.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Collaborators are injected through the setters at the end of the class. Each stays null
     * until set, and a call path that reaches an unset one fails with a NullPointerException.
     */
    private PartnerDao partnerService;
    private ArticleDao articleService;
    private StockListDao stockListService;
    private InvTransDao invTransService;
    private SqliteInvBalanceDao invBalanceService;
    private CounterDao counterService;
    private IdentifierDao identifierService;

    /**
     * Only the database is set here; the collaborator DAOs stay null until their setters run.
     */
    public GoodReceiptDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns the GR row with the highest id among those whose docdate equals the given day, with
     * partner and lines loaded, or null when that day has none. The day is formatted with
     * dateFormat, so any time of day in docDate is ignored. Unlike the list readers, it does not
     * read synctime or createby into the header.
     */
    public GoodReceipt getLatestReceiptByDate(Date docDate) {

        String sql = "SELECT * FROM GR s WHERE s.docdate = ? ORDER BY s.id DESC LIMIT 1";
        Cursor cursor = null;

        GoodReceipt header = null;

        try {

            cursor = this.database.rawQuery(sql, new String[]{dateFormat.format(docDate)});

            int numOfRows = cursor.getCount();

            new StringBuilder().append(numOfRows).append(" row(s) retrieved");

            // An empty result leaves header null, which is the not-found answer callers receive.
            if (numOfRows > 0) {

                cursor.moveToFirst();

                header = new GoodReceipt();

                header.setId(cursor.getInt(cursor.getColumnIndex("id")));
                header.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                header.setNote(cursor.getString(cursor.getColumnIndex("note")));

                header.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                header.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
                header.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));

                String docDateString = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTimeString = cursor.getString(cursor.getColumnIndex("createtime"));

                // A docdate that fails to parse is logged and left unset on the header; the rest
                // of the row is still returned.
                try {
                    header.setDocDate(dateFormat.parse(docDateString));
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "error parsing good receipt date " + docDateString);
                }

                try {
                    header.setCreateTime(dateTimeFormat.parse(createTimeString));
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "error parsing create time " + createTimeString);
                }

                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));

                new StringBuilder().append("partner_id: ").append(partnerId);

                // One partner lookup per header, so partnerService must already be set when this
                // runs.
                header.setPartner(partnerService.findPartnerById(partnerId));

                // Lines are loaded by a separate query keyed on the id set above, so setId has to
                // come first.
                loadLines(header);
            }

        } finally {
            // Closed in finally so the cursor is released even when a lookup or loadLines throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return header;
    }

    /**
     * Stamps the header's GR row with the current time in synctime, which removes it from the
     * synctime IS NULL selection in getUnsyncedReceipts. Only the id is used; if no row has that
     * id, zero rows change and the count is just logged.
     */
    public void markSynced(GoodReceipt header) {

        ContentValues values = new ContentValues();

        values.put("synctime", dateTimeFormat.format(new Date()));

        int numOfRows = database.update("GR", values, "id=?", new String[]{String.valueOf(header.getId())});

        Log.v(getClass().getName(), "num of row affected: " + numOfRows);
    }

    /**
     * Answers whether GR holds any row at all; LIMIT 1 keeps the cursor to at most one row
     * whatever the table size.
     */
    public boolean hasReceipts() {

        String sql = "SELECT id from GR LIMIT 1";

        Cursor cursor = null;

        try {

            cursor = this.database.rawQuery(sql, null);

            int numOfRows = cursor.getCount();

            return numOfRows > 0;

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Queries GRLINE for the header's id in lineno order and appends one GoodReceipt.Line per row
     * to header.getLines(). Each line points back at the header and carries the article fetched by
     * id through articleService. The list is added to, not replaced, so calling this twice on the
     * same header repeats its lines.
     */
    public void loadLines(GoodReceipt header) {

        String sql = "SELECT * FROM GRLINE WHERE gr_id = ? ORDER BY lineno";

        Cursor cursor = null;

        try {

            cursor = this.database.rawQuery(sql, new String[]{String.valueOf(header.getId())});

            int numOfRows = cursor.getCount();

            Log.v(getClass().getName(), numOfRows + " row(s) retrieved");
            // On an empty cursor moveToFirst fails, but the loop below counts by getCount and runs
            // zero times, so no row is read.
            cursor.moveToFirst();

            for (int i = 0; i < numOfRows; i++) {

                GoodReceipt.Line line = new GoodReceipt.Line();

                line.setHeader(header);

                line.setLineNo(cursor.getInt(cursor.getColumnIndex("lineno")));

                int articleId = cursor.getInt(cursor.getColumnIndex("article_id"));

                // Each line costs one more query for its article.
                line.setArticle(articleService.findById(articleId));

                line.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                line.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
                line.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
                // amount is taken as stored, not recomputed from quantity and price.
                line.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));

                line.setNote(cursor.getString(cursor.getColumnIndex("note")));

                header.getLines().add(line);

                // Advancing at the end of each pass keeps the cursor in step with the counter i.
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns every receipt dated on the given day, each with partner, sync time and lines loaded,
     * ordered by id ascending or descending according to the flag. The two SQL strings differ only
     * in sort direction.
     */
    public List<GoodReceipt> getReceiptsByDateOrdered(Date docDate, boolean ascending) {

        String sql;

        if (ascending) {
            sql = "SELECT * FROM GR s WHERE s.docdate = ? ORDER BY s.id asc";
        } else {
            sql = "SELECT * FROM GR s WHERE s.docdate = ? ORDER BY s.id desc";
        }

        Cursor cursor = null;

        List<GoodReceipt> receipts = new ArrayList<>();

        try {

            cursor = this.database.rawQuery(sql, new String[]{dateFormat.format(docDate)});

            int numOfRows = cursor.getCount();

            new StringBuilder().append(numOfRows).append(" row(s) retrieved");
            cursor.moveToFirst();

            for (int i = 0; i < numOfRows; i++) {

                GoodReceipt grHeader = new GoodReceipt();

                grHeader.setId(cursor.getInt(cursor.getColumnIndex("id")));
                grHeader.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                grHeader.setNote(cursor.getString(cursor.getColumnIndex("note")));

                grHeader.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                grHeader.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
                grHeader.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));

                String docDateString = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTimeString = cursor.getString(cursor.getColumnIndex("createtime"));

                try {
                    grHeader.setDocDate(dateFormat.parse(docDateString));
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "error parsing good receipt date " + docDateString);
                }

                try {
                    grHeader.setCreateTime(dateTimeFormat.parse(createTimeString));
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "error parsing create time " + createTimeString);
                }

                // synctime stays NULL until markSynced runs, so a null or empty value leaves the
                // header's sync time unset instead of logging a parse error.
                String syncTimeString = cursor.getString(cursor.getColumnIndex("synctime"));

                if (syncTimeString != null && !syncTimeString.isEmpty()) {
                    try {
                        grHeader.setSyncTime(dateTimeFormat.parse(syncTimeString));
                    } catch (ParseException ignore) {
                        Log.e(getClass().getName(), "error parsing synctime " + syncTimeString);
                    }
                }

                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));

                new StringBuilder().append("partner_id: ").append(partnerId);

                grHeader.setPartner(partnerService.findPartnerById(partnerId));

                // Each header triggers its own line query and, inside it, one article query per
                // line, so a day with many receipts costs that many extra queries.
                loadLines(grHeader);

                receipts.add(grHeader);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return receipts;
    }

    /**
     * Same mapping as getReceiptsByDateOrdered, including sync time, but ordered by the docnum
     * column rather than by id.
     */
    public List<GoodReceipt> getReceiptsByDate(Date docDate) {

        String sql = "SELECT * FROM GR s WHERE s.docdate = ? ORDER BY s.docnum";

        Cursor cursor = null;

        List<GoodReceipt> receipts = new ArrayList<>();

        try {

            cursor = this.database.rawQuery(sql, new String[]{dateFormat.format(docDate)});

            int numOfRows = cursor.getCount();

            new StringBuilder().append(numOfRows).append(" row(s) retrieved");
            cursor.moveToFirst();

            for (int i = 0; i < numOfRows; i++) {

                GoodReceipt grHeader = new GoodReceipt();

                grHeader.setId(cursor.getInt(cursor.getColumnIndex("id")));
                grHeader.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                grHeader.setNote(cursor.getString(cursor.getColumnIndex("note")));

                grHeader.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                grHeader.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
                grHeader.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));

                String docDateString = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTimeString = cursor.getString(cursor.getColumnIndex("createtime"));

                try {
                    grHeader.setDocDate(dateFormat.parse(docDateString));
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "error parsing good receipt date " + docDateString);
                }

                try {
                    grHeader.setCreateTime(dateTimeFormat.parse(createTimeString));
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "error parsing create time " + createTimeString);
                }

                String syncTimeString = cursor.getString(cursor.getColumnIndex("synctime"));

                if (syncTimeString != null && !syncTimeString.isEmpty()) {
                    try {
                        grHeader.setSyncTime(dateTimeFormat.parse(syncTimeString));
                    } catch (ParseException ignore) {
                        Log.e(getClass().getName(), "error parsing synctime " + syncTimeString);
                    }
                }

                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));

                new StringBuilder().append("partner_id: ").append(partnerId);

                grHeader.setPartner(partnerService.findPartnerById(partnerId));

                loadLines(grHeader);

                receipts.add(grHeader);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return receipts;
    }

    /**
     * Looks up a single receipt by primary key and returns null when no row matches. Like
     * getLatestReceiptByDate, it does not read synctime or createby.
     */
    public GoodReceipt getReceiptById(long id) {

        String sql = "SELECT * FROM GR s WHERE s.id = ?";

        GoodReceipt header = null;

        Cursor cursor = null;

        try {

            cursor = this.database.rawQuery(sql, new String[]{String.valueOf(id)});

            int numOfRows = cursor.getCount();

            new StringBuilder().append(numOfRows).append(" row(s) retrieved");

            if (numOfRows > 0) {

                cursor.moveToFirst();

                header = new GoodReceipt();

                header.setId(cursor.getInt(cursor.getColumnIndex("id")));
                header.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                header.setNote(cursor.getString(cursor.getColumnIndex("note")));

                header.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                header.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
                header.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));

                String docDateString = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTimeString = cursor.getString(cursor.getColumnIndex("createtime"));

                try {
                    header.setDocDate(dateFormat.parse(docDateString));
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "error parsing good receipt date " + docDateString);
                }

                try {
                    header.setCreateTime(dateTimeFormat.parse(createTimeString));
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "error parsing create time " + createTimeString);
                }

                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));

                new StringBuilder().append("partner_id: ").append(partnerId);

                header.setPartner(partnerService.findPartnerById(partnerId));

                loadLines(header);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return header;
    }

    /**
     * Returns the row whose docnum equals the given text, fully loaded, or null. If several rows
     * share a docnum, only the one the cursor lists first is returned, and the query fixes no
     * order among them.
     */
    public GoodReceipt getReceiptByDocNum(String docNum) {

        String sql = "SELECT * FROM GR s WHERE s.docnum = ?";

        GoodReceipt header = null;

        Cursor cursor = null;

        try {

            cursor = this.database.rawQuery(sql, new String[]{docNum});

            int numOfRows = cursor.getCount();

            new StringBuilder().append(numOfRows).append(" row(s) retrieved");

            if (numOfRows > 0) {

                cursor.moveToFirst();

                header = new GoodReceipt();

                header.setId(cursor.getInt(cursor.getColumnIndex("id")));
                header.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                header.setNote(cursor.getString(cursor.getColumnIndex("note")));

                header.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                header.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
                header.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));

                String docDateString = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTimeString = cursor.getString(cursor.getColumnIndex("createtime"));

                try {
                    header.setDocDate(dateFormat.parse(docDateString));
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "error parsing good receipt date " + docDateString);
                }

                try {
                    header.setCreateTime(dateTimeFormat.parse(createTimeString));
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "error parsing create time " + createTimeString);
                }

                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));

                new StringBuilder().append("partner_id: ").append(partnerId);

                header.setPartner(partnerService.findPartnerById(partnerId));

                loadLines(header);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return header;
    }

    /**
     * Collects every GR row whose synctime is NULL, in id order, with partner and lines loaded;
     * markSynced is what takes a receipt out of this set. Of the readers shown, only this one
     * fills createBy. It does not set syncTime, which is NULL for every row it selects.
     */
    public List<GoodReceipt> getUnsyncedReceipts() {

        String sql = "SELECT * FROM GR gr WHERE gr.synctime IS NULL ORDER BY gr.id";

        Cursor cursor = null;

        List<GoodReceipt> receipts = new ArrayList<>();

        try {

            cursor = this.database.rawQuery(sql, null);

            int numOfRows = cursor.getCount();

            new StringBuilder().append(numOfRows).append(" row(s) retrieved");
            cursor.moveToFirst();

            for (int i = 0; i < numOfRows; i++) {

                GoodReceipt grHeader = new GoodReceipt();

                grHeader.setId(cursor.getInt(cursor.getColumnIndex("id")));
                grHeader.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                grHeader.setNote(cursor.getString(cursor.getColumnIndex("note")));

                grHeader.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                grHeader.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
                grHeader.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));

                String docDateString = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTimeString = cursor.getString(cursor.getColumnIndex("createtime"));

                try {
                    grHeader.setDocDate(dateFormat.parse(docDateString));
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "error parsing gr date " + docDateString);
                }

                try {
                    grHeader.setCreateTime(dateTimeFormat.parse(createTimeString));
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "error parsing create time " + createTimeString);
                }

                grHeader.setCreateBy(cursor.getString(cursor.getColumnIndex("createby")));

                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));

                new StringBuilder().append("partner_id: ").append(partnerId);

                grHeader.setPartner(partnerService.findPartnerById(partnerId));

                loadLines(grHeader);

                receipts.add(grHeader);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return receipts;
    }

    /**
     * Persists a new receipt and posts its stock effects in one transaction. This covers an
     * optional duplicate-guard identifier, the GR row, one GRLINE row per line, and, for each
     * stock article, an inventory transaction, the monthly balance, and the article's quantity
     * and, under non-Standard costing, its weighted cost. It then advances the GR counter for the
     * document date and marks the stock list used when one is passed.
     */
    public void saveReceipt(GoodReceipt header, StockList stockList, String mobileId, String randomValue) throws Exception {

        this.database.beginTransaction();

        try {

            // SAVE IDENTIFIER

            if (mobileId != null && randomValue != null) {
                // A pair already recorded for type Receipt makes the save fail before anything is
                // written. When either value is null, both this check and the identifier insert
                // are skipped.
                if (identifierService.identifierExists("Receipt", mobileId, randomValue)) {
                    throw new Exception("failed insert goods receipt duplicate unique number: " + header.getDocNum());
                }

                Identifier identifier = new Identifier();

                identifier.setMobileId(mobileId);
                identifier.setRandomValue(randomValue);
                identifier.setType("Receipt");

                identifierService.insertIdentifier(identifier);
            }


            // SAVE DOCUMENT

            ContentValues values = header.getValue();

            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the check below
            // turns that into an exception that rolls the transaction back.
            long headerId = this.database.insert("GR", null, values);

            if (headerId == -1) {
                throw new Exception("failed insert goods receipt: " + header.getDocNum());
            }

            Log.v(getClass().getName(), "Good Receipt row inserted, last ID: " + headerId);

            // The row id is narrowed to int for the model; the lines below use headerId itself as
            // their gr_id.
            header.setId((int) headerId);

            Calendar calendar = Calendar.getInstance();

            calendar.setTime(header.getDocDate());

            // Calendar.MONTH counts from zero, so a receipt dated in March yields 2 there and 3
            // after the +1. Balance rows are keyed on this one-based month together with the year.
            int month = calendar.get(Calendar.MONTH) + 1;
            int year = calendar.get(Calendar.YEAR);

            for (GoodReceipt.Line line : header.getLines()) {

                values = line.getValue();
                // Sets gr_id from the new header id, replacing any value getValue put under that
                // key, so every line links to the row just inserted.
                values.put("gr_id", headerId);

                this.database.insert("GRLINE", null, values);

                Log.v(getClass().getName(), "line " + line.getLineNo() + " inserted");

                // Non-stock articles keep only their GRLINE row; no inventory transaction, balance
                // or article change is made for them.
                if (!line.getArticle().isNonStock()) {

                    InvTrans trans = new InvTrans("RECEIPT",
                            header.getDocDate(),
                            header.getDocNum(),
                            line.getLineNo(),
                            line.getArticle(),
                            line.getQuantity());

                    trans.setCreateTime(new Date());

                    // Standard costing books the transaction at the article's current cost with
                    // method S. Any other setting books the receipt line's own cost with method V.
                    // The setting is read from the SalesFilter singleton at save time.
                    if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                        trans.setMethod("S");
                        trans.setCost(line.getArticle().getCost());
                    } else {
                        trans.setMethod("V");
                        trans.setCost(line.getCost());
                    }

                    this.invTransService.insert(trans);
                    Log.v(getClass().getName(), "inv trans inserted successfully");

                    // Balances are kept per article per month and year of the document date. A
                    // missing row is created holding just this line's quantity; an existing one is
                    // increased, then its sync time is cleared after the update.
                    InvBalance balance = this.invBalanceService.find(line.getArticle(), month, year);

                    if (balance == null) {
                        balance = new InvBalance(line.getArticle(), month, year, header.getDocDate(), line.getQuantity());
                        balance.setCreateTime(new Date());
                        this.invBalanceService.insert(balance);
                    } else {
                        // Summing through BigDecimal.valueOf keeps decimal quantities exact: 0.1
                        // plus 0.2 gives 0.3 here, where adding the doubles directly gives
                        // 0.30000000000000004.
                        BigDecimal currentInvBalance = BigDecimal.valueOf(balance.getQuantity());
                        currentInvBalance = currentInvBalance.add(BigDecimal.valueOf(line.getQuantity()));
                        balance.setQuantity(currentInvBalance.doubleValue());
                        this.invBalanceService.update(balance);
                        this.invBalanceService.clearSyncTime(balance);
                    }

                    // The article is re-read rather than taken from the line, so its quantity and
                    // cost include changes from earlier lines of this same receipt, which are
                    // visible inside the open transaction. Two lines for one article therefore
                    // accumulate.
                    Article currentArticleState = this.articleService.findById(line.getArticle().getId());

                    // Only non-Standard costing moves the article cost. The cost is computed from
                    // the quantity before this line is added, so the quantity update must stay
                    // after this block.
                    if (!"Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                        // With stock at zero or above, the new cost is the weighted average of
                        // stock and receipt: 10 on hand at 5 plus 10 received at 7 gives (50 + 70)
                        // / 20 = 6.
                        if (currentArticleState.getQuantity() >= 0) {

                            // weighted average cost = (W1 * C1 + W2 * C2)/(W1 + W2)

                            double mva = (currentArticleState.getQuantity() * currentArticleState.getCost()
                                    + line.getQuantity() * line.getCost())
                                    / (currentArticleState.getQuantity() + line.getQuantity());

                            new StringBuilder().append("mva updated: ").append(mva);

                            currentArticleState.setCost(mva);
                        } else if ((currentArticleState.getQuantity() + line.getQuantity()) > 0) {
                            currentArticleState.setCost(line.getCost());
                        }
                    }

                    // Quantity is added after the cost step, again through BigDecimal so decimal
                    // quantities stay exact.
                    BigDecimal newArticleQty = BigDecimal.valueOf(currentArticleState.getQuantity());
                    newArticleQty = newArticleQty.add(BigDecimal.valueOf(line.getQuantity()));

                    currentArticleState.setQuantity(newArticleQty.doubleValue());

                    this.articleService.update(currentArticleState);
                    Log.v(getClass().getName(), "article " + currentArticleState.getItemCode() + " updated successfully");

                    // Clears the article's sync time after the update, as is done for an existing
                    // balance above.
                    this.articleService.clearSyncTime(currentArticleState);
                }
            }

            Log.v(getClass().getName(), "GR No: " + header.getDocNum() + " saved successfully");

            Log.v(getClass().getName(), "increment counter");
            // The GR counter for the document date advances once per saved receipt, after all
            // lines, and rolls back with the rest if a later step fails.
            this.counterService.increment("GR", header.getDocDate());

            if (stockList != null) {
                // A null stockList skips stockListService entirely.
                stockListService.markUsed(stockList);
            }

            // Reached only when every step above succeeded; without this call, endTransaction
            // discards all writes made since beginTransaction.
            this.database.setTransactionSuccessful();

        } catch (Exception ex) {
            Log.v(getClass().getName(), "failed saving GR object, " + ex.getMessage());
            // Rethrown unchanged so the caller sees the failure; the finally block still ends the
            // transaction, which then rolls back.
            throw ex;
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Removes a receipt by docnum and undoes its stock effects in one transaction. For each line
     * it deletes the matching RECEIPT inventory transaction; for stock articles it also subtracts
     * the line quantity from that month's balance and from the article's on-hand quantity. It then
     * deletes the GRLINE rows and the GR row. Errors are logged and not thrown, so a failed cancel
     * returns normally with its changes rolled back.
     */
    public void cancelReceipt(String docNum) {

        this.database.beginTransaction();

        try {

            // The receipt, with its lines and articles, is read through the same connection inside
            // the open transaction.
            GoodReceipt header = getReceiptByDocNum(docNum);

            Calendar calendar = Calendar.getInstance();

            if (header != null) {

                calendar.setTime(header.getDocDate());

                int month = calendar.get(Calendar.MONTH) + 1;
                int year = calendar.get(Calendar.YEAR);

                for (int j = 0; j < header.getLines().size(); j++) {

                    GoodReceipt.Line line = header.getLines().get(j);

                    // The transaction is found by article, docnum, type RECEIPT and line number,
                    // the same values saveReceipt gave it. This lookup runs before the non-stock
                    // check, and a null result, as for lines that never got a transaction, is
                    // skipped.
                    InvTrans trans = this.invTransService.findByArticleDocNumTypeLine(line.getArticle(), header.getDocNum(), "RECEIPT", line.getLineNo());

                    if (trans != null) {
                        this.invTransService.delete(trans);
                    }

                    // Non-stock lines never changed the balance or article quantity on save, so
                    // there is nothing to subtract for them.
                    if (line.getArticle().isNonStock()) {
                        continue;
                    }

                    InvBalance balance = this.invBalanceService.find(line.getArticle(), month, year);

                    // A missing balance row is skipped; the article quantity below is still
                    // reduced.
                    if (balance != null) {
                        BigDecimal currentInvBalance = BigDecimal.valueOf(balance.getQuantity());
                        currentInvBalance = currentInvBalance.subtract(BigDecimal.valueOf(line.getQuantity()));

                        balance.setQuantity(currentInvBalance.doubleValue());
                        this.invBalanceService.update(balance);
                        this.invBalanceService.clearSyncTime(balance);
                    }

                    Article currentArticleState = this.articleService.findById(line.getArticle().getId());

                    // Example: 25 on hand minus a line of 10 leaves 15; nothing here keeps the
                    // result from going below zero.
                    BigDecimal newQuantity = BigDecimal.valueOf(currentArticleState.getQuantity());
                    newQuantity = newQuantity.subtract(BigDecimal.valueOf(line.getQuantity()));
                    currentArticleState.setQuantity(newQuantity.doubleValue());

                    this.articleService.update(currentArticleState);
                    this.articleService.clearSyncTime(currentArticleState);

                }

                // Lines are deleted before the header; both deletes are keyed on the header id
                // loaded above.
                this.database.delete("GRLINE", "gr_id=?", new String[]{String.valueOf(header.getId())});
                this.database.delete("GR", "id=?", new String[]{String.valueOf(header.getId())});

                // Committed only on the found path. When the docnum is unknown, the transaction
                // ends with nothing written and only an error is logged.
                this.database.setTransactionSuccessful();

                Log.i(getClass().getName(), "canceling gr: " + docNum + " completed successfully");

            } else {
                Log.e(getClass().getName(), "failed deleting gr, cannot find docnum: " + docNum);
            }

        } catch (Exception ex) {

            // Logged and not rethrown. The finally block ends the transaction without the success
            // mark, so every delete and adjustment above is rolled back.
            Log.e(getClass().getName(), "failed deleting gr, docnum: " + docNum, ex);
        } finally {
            this.database.endTransaction();
        }
    }
    
    /**
     * Returns one summary per docdate from fromDate through toDate, both ends included, in date
     * order. Each holds the count of receipts, the summed header quantity and amount, and a cost
     * summed as cost times quantity over every GRLINE of all receipts on that date. Days with no
     * receipt produce no row, and the list is empty when the range holds none.
     */
    public List<DailyPurchaseSummary> getDailyPurchaseSummary(Date fromDate, Date toDate) {

        String sql = "SELECT s.docdate, " +
                "count(s.id) as numoftrans, " +
                "sum(s.totalquantity) as quantity, " +
                "sum(s.totalamount) as amount, " +
                "(SELECT SUM(dt.cost * dt.quantity) from GRLINE dt JOIN GR hd ON (dt.gr_id = hd.id) where hd.docdate = s.docdate) as cost " +
                "FROM GR s " +
                "WHERE s.docdate >= ? and s.docdate <= ? " +
                "GROUP BY s.docdate " +
                "ORDER BY s.docdate";

        Cursor cursor = null;

        List<DailyPurchaseSummary> summaries = new ArrayList<>();

        try {

            cursor = this.database.rawQuery(sql, new String[]{dateFormat.format(fromDate), dateFormat.format(toDate)});

            // The loop below is driven by this count, so an empty result yields an empty list
            // without reading a row.
            int numOfRows = cursor.getCount();

            new StringBuilder().append(numOfRows).append(" row(s) retrieved");
            cursor.moveToFirst();

            for (int i = 0; i < numOfRows; i++) {

                DailyPurchaseSummary summary = new DailyPurchaseSummary();
                String docDateString = cursor.getString(cursor.getColumnIndex("docdate"));

                Date docDate = null;

                try {
                    docDate = dateFormat.parse(docDateString);
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "Failed parsing document date: " + docDateString);
                }

                summary.setDate(docDate);
                summary.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                summary.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                summary.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));
                summary.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));

                summaries.add(summary);

                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return summaries;
    }

    /**
     * Same per-day summary limited to one partner. The cost subquery is correlated on both docdate
     * and partner_id, so it sums only that partner's lines for the day.
     */
    public List<DailyPurchaseSummary> getDailyPurchaseSummaryByPartner(Date fromDate, Date toDate, int partnerId) {

        String sql = "SELECT s.docdate, " +
                "count(s.id) as numoftrans, " +
                "sum(s.totalquantity) as quantity, " +
                "sum(s.totalamount) as amount, " +
                "(SELECT SUM(dt.cost * dt.quantity) from GRLINE dt JOIN GR hd ON (dt.gr_id = hd.id) where hd.docdate = s.docdate and hd.partner_id = s.partner_id) as cost " +
                "FROM GR s " +
                "WHERE s.docdate >= ? and s.docdate <= ? and s.partner_id = ?" +
                "GROUP BY s.docdate " +
                "ORDER BY s.docdate";

        Cursor cursor = null;

        List<DailyPurchaseSummary> summaries = new ArrayList<>();

        try {

            // partnerId is bound as text in the third placeholder, after the two formatted range
            // dates.
            cursor = this.database.rawQuery(sql, new String[]{dateFormat.format(fromDate), dateFormat.format(toDate), String.valueOf(partnerId)});

            int numOfRows = cursor.getCount();

            new StringBuilder().append(numOfRows).append(" row(s) retrieved");
            cursor.moveToFirst();

            for (int i = 0; i < numOfRows; i++) {

                DailyPurchaseSummary summary = new DailyPurchaseSummary();
                String docDateString = cursor.getString(cursor.getColumnIndex("docdate"));

                Date docDate = null;

                try {
                    docDate = dateFormat.parse(docDateString);
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "Failed parsing document date: " + docDateString);
                }

                summary.setDate(docDate);
                summary.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                summary.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                summary.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));
                summary.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));

                summaries.add(summary);

                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return summaries;
    }

    /**
     * Returns one entry per receipt line of the article with the given item code within the date
     * range, ordered by date, docnum and line number. Amount and cost are computed in SQL from the
     * line: 3 units at price 2.5 and cost 2 give amount 7.5 and cost 6. The docnum goes into info,
     * and numOfTrans is not set.
     */
    public List<DailyPurchaseSummary> getPurchaseSummaryByItem(Date fromDate, Date toDate, String itemCode) {

        String sql = "SELECT h.docdate, h.docnum, l.quantity, (l.quantity * l.price) as amount, (l.quantity * l.cost) as cost" +
                " FROM GRLINE l JOIN GR h ON (l.gr_id = h.id) " +
                "JOIN ARTICLE a ON (l.article_id = a.id) " +
                "WHERE h.docdate >= ? and h.docdate <= ? and a.itemcode = ? " +
                "ORDER BY h.docdate, h.docnum, l.lineno";

        Cursor cursor = null;

        List<DailyPurchaseSummary> summaries = new ArrayList<>();

        try {

            cursor = this.database.rawQuery(sql, new String[]{dateFormat.format(fromDate), dateFormat.format(toDate), itemCode});

            int numOfRows = cursor.getCount();

            new StringBuilder().append(numOfRows).append(" row(s) retrieved");
            cursor.moveToFirst();

            for (int i = 0; i < numOfRows; i++) {

                DailyPurchaseSummary summary = new DailyPurchaseSummary();
                String docDateString = cursor.getString(cursor.getColumnIndex("docdate"));

                Date docDate = null;

                try {
                    docDate = dateFormat.parse(docDateString);
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "Failed parsing document date: " + docDateString);
                }

                summary.setDate(docDate);
                summary.setInfo(cursor.getString(cursor.getColumnIndex("docnum")));
                summary.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                summary.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                summary.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));

                summaries.add(summary);

                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return summaries;
    }

    /**
     * Same line listing narrowed to receipts of one partner, with partnerId bound as text in the
     * fourth placeholder.
     */
    public List<DailyPurchaseSummary> getPurchaseSummaryByItemPartner(Date fromDate, Date toDate, String itemCode, int partnerId) {

        String sql = "SELECT h.docdate, h.docnum, l.quantity, (l.quantity * l.price) as amount, (l.quantity * l.cost) as cost" +
                " FROM GRLINE l JOIN GR h ON (l.gr_id = h.id) " +
                "JOIN ARTICLE a ON (l.article_id = a.id) " +
                "WHERE h.docdate >= ? and h.docdate <= ? and a.itemcode = ? " +
                "and h.partner_id = ? " +
                "ORDER BY h.docdate, h.docnum, l.lineno";

        Cursor cursor = null;

        List<DailyPurchaseSummary> summaries = new ArrayList<>();

        try {

            cursor = this.database.rawQuery(sql, new String[]{dateFormat.format(fromDate), dateFormat.format(toDate), itemCode, String.valueOf(partnerId)});

            int numOfRows = cursor.getCount();

            new StringBuilder().append(numOfRows).append(" row(s) retrieved");
            cursor.moveToFirst();

            for (int i = 0; i < numOfRows; i++) {

                DailyPurchaseSummary summary = new DailyPurchaseSummary();
                String docDateString = cursor.getString(cursor.getColumnIndex("docdate"));

                Date docDate = null;

                try {
                    docDate = dateFormat.parse(docDateString);
                } catch (ParseException ignore) {
                    Log.e(getClass().getName(), "Failed parsing document date: " + docDateString);
                }

                summary.setDate(docDate);
                summary.setInfo(cursor.getString(cursor.getColumnIndex("docnum")));
                summary.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                summary.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                summary.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));

                summaries.add(summary);

                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return summaries;
    }

    /**
     * Needed by every method that builds a GoodReceipt header from a GR row.
     */
    public void setPartnerService(PartnerDao partnerService) {
        this.partnerService = partnerService;
    }

    /**
     * Used by loadLines to resolve line articles, and by saveReceipt and cancelReceipt to re-read
     * and update articles.
     */
    public void setArticleService(ArticleDao articleService) {
        this.articleService = articleService;
    }

    /**
     * Used by saveReceipt to insert RECEIPT transactions and by cancelReceipt to find and delete
     * them.
     */
    public void setInvTransService(InvTransDao invTransService) {
        this.invTransService = invTransService;
    }

    /**
     * Consulted only by saveReceipt, and only when a stock list is passed.
     */
    public void setStockListService(StockListDao stockListService) {
        this.stockListService = stockListService;
    }

    /**
     * Used only by saveReceipt, which increments the GR counter once per receipt.
     */
    public void setCounterService(CounterDao counterService) {
        this.counterService = counterService;
    }

    /**
     * Used by saveReceipt and cancelReceipt to find, insert and adjust the monthly balances.
     */
    public void setInvBalanceService(SqliteInvBalanceDao invBalanceService) {
        this.invBalanceService = invBalanceService;
    }

    /**
     * Used only by saveReceipt, and only when both mobileId and randomValue are given.
     */
    public void setIdentifierService(IdentifierDao identifierService) {
        this.identifierService = identifierService;
    }


}
