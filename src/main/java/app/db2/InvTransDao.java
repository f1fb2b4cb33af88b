/*
 * Maps rows of the INVTRANS table to InvTrans objects and back. Reads go through readTrans or
 * readTransList, which turn each article_id into an Article via the ArticleDao, so setArticleRepo
 * must be called before any find method. Dates are stored as text using the two shared formats,
 * and the writes use those same formats. Rows with a NULL synctime are the ones still to sync:
 * findUnsynced and findUnsyncedLimit return them, and markSynced stamps them. findDuplicates and
 * deleteDuplicate work as a pair to reduce repeated rows to one row each.
 */
package app.db2;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.article.ArticleDao;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.InvTrans;
import com.rallalin.ireappro.model.InvTransDTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InvTransDao {
    /**
     * Stays null until setArticleRepo is called, and every method that maps article_id
     * dereferences it.
     */
    private ArticleDao articleRepo;
    public SQLiteDatabase db;
    /**
     * Stored docdate text is zero-padded year-month-day, so comparing it as text gives the same
     * order as comparing the dates. The range query and the ORDER BY on docdate rely on this.
     * SimpleDateFormat keeps mutable state, so two threads sharing this DAO need outside locking.
     */
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Used for both createtime and synctime.
     */
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Does not set articleRepo; a separate setArticleRepo call is needed.
     */
    public InvTransDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Maps only the first row and returns null when the cursor is empty. It leaves the cursor
     * open, so the caller closes it.
     */
    private InvTrans readTrans(Cursor cursor) {
        int count = cursor.getCount();
        (count + " row(s) retrieved article").toString();
        InvTrans trans = null;
        if (count > 0) {
            cursor.moveToFirst();
            trans = new InvTrans();
            trans.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            trans.setDocNum(cursor.getString(cursor.getColumnIndexOrThrow("docnum")));
            trans.setTransType(cursor.getString(cursor.getColumnIndexOrThrow("transtype")));
            trans.setQuantity(cursor.getDouble(cursor.getColumnIndexOrThrow("quantity")));
            trans.setLineNo(cursor.getInt(cursor.getColumnIndexOrThrow("lineno")));
            // Each mapped row costs one extra ArticleDao lookup.
            trans.setArticle(articleRepo.findById(cursor.getInt(cursor.getColumnIndexOrThrow("article_id"))));
            trans.setCost(cursor.getDouble(cursor.getColumnIndexOrThrow("cost")));
            trans.setMethod(cursor.getString(cursor.getColumnIndexOrThrow("cmethod")));

            // If the date cannot be parsed, the error is only logged and the row is still returned
            // with docDate unset.
            String docDateStr = cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
            try {
                trans.setDocDate(dateFormat.parse(docDateStr));
            } catch (ParseException ex) {
                Log.e(getClass().getName(), "error parsing document date: " + docDateStr);
            }

            String createTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("createtime"));
            try {
                trans.setCreateTime(dateTimeFormat.parse(createTimeStr));
            } catch (ParseException ex) {
                Log.e(getClass().getName(), "error parsing create time: " + createTimeStr);
            }
            trans.setInfo(cursor.getString(cursor.getColumnIndexOrThrow("info")));
            trans.setInfoType(cursor.getString(cursor.getColumnIndexOrThrow("info_type")));
        }
        return trans;
    }

    /**
     * Walks every row in cursor order. An empty cursor gives an empty list, because the loop is
     * bounded by getCount rather than by the result of moveToFirst.
     */
    private List<InvTrans> readTransList(Cursor cursor) {
        List<InvTrans> result = new ArrayList<>();
        int count = cursor.getCount();
        (count + " row(s) retrieved").toString();
        cursor.moveToFirst();
        for (int i = 0; i < count; i++) {
            InvTrans trans = new InvTrans();
            trans.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            trans.setDocNum(cursor.getString(cursor.getColumnIndexOrThrow("docnum")));
            trans.setTransType(cursor.getString(cursor.getColumnIndexOrThrow("transtype")));
            trans.setQuantity(cursor.getDouble(cursor.getColumnIndexOrThrow("quantity")));
            trans.setLineNo(cursor.getInt(cursor.getColumnIndexOrThrow("lineno")));
            trans.setArticle(articleRepo.findById(cursor.getInt(cursor.getColumnIndexOrThrow("article_id"))));
            trans.setCost(cursor.getDouble(cursor.getColumnIndexOrThrow("cost")));
            trans.setMethod(cursor.getString(cursor.getColumnIndexOrThrow("cmethod")));

            String docDateStr = cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
            try {
                trans.setDocDate(dateFormat.parse(docDateStr));
            } catch (ParseException ex) {
                Log.e(getClass().getName(), "error parsing document date: " + docDateStr);
            }

            String createTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("createtime"));
            try {
                trans.setCreateTime(dateTimeFormat.parse(createTimeStr));
            } catch (ParseException ex) {
                Log.e(getClass().getName(), "error parsing create time: " + createTimeStr);
            }
            trans.setInfo(cursor.getString(cursor.getColumnIndexOrThrow("info")));
            trans.setInfoType(cursor.getString(cursor.getColumnIndexOrThrow("info_type")));

            result.add(trans);
            // Must come after the fields are read; without it, every entry would repeat the first
            // row.
            cursor.moveToNext();
        }
        // Closes the cursor itself, even though the callers also close it in their finally blocks.
        cursor.close();
        return result;
    }

    /**
     * With a null where clause, every row is deleted. The transaction makes the delete
     * all-or-nothing.
     */
    public void clearAll() {
        db.beginTransaction();
        try {
            db.delete("INVTRANS", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes every row that shares this key and the quantity of the row with the given id, except
     * that row, which is kept. Any exception is logged and 0 is returned.
     */
    public int deleteDuplicate(String transType, String docDate, String docNum, int lineNo, int articleId, int id) {
        int result = 0;
        try {
            // The id is bound twice: once to keep that row, and once so the subquery can fetch its
            // quantity. Example: rows 5, 9 and 12 share the key and quantity; passing id 5 deletes
            // 9 and 12 and returns 2. If no row has that id, the subquery yields NULL, the
            // comparison is never true, and nothing is deleted.
            result = db.delete("INVTRANS", "transtype = ? and docdate = ? and docnum = ? and lineno = ? and article_id = ? and id <> ? and quantity = (select quantity from INVTRANS where id = ?)",
                    new String[]{transType, docDate, docNum, String.valueOf(lineNo), String.valueOf(articleId), String.valueOf(id), String.valueOf(id)});
            (result + " row(s) affected").toString();
        } catch (Exception ex) {
            Log.e(getClass().getName(), "error occurs", ex);
        }
        return result;
    }

    /**
     * Returns one partial InvTrans per group of rows that agree on key and quantity. Only the
     * grouped fields are set, plus an id. The count column jumlah is not read.
     */
    public List<InvTrans> findDuplicates() {
        List<InvTrans> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // To delete a group's extra rows, pass its fields and minid to deleteDuplicate. The
            // docDate must first be formatted back with dateFormat so it matches the stored text.
            cursor = db.rawQuery("select transtype, docdate, docnum, lineno, article_id, quantity, count(*) as jumlah, min(id) as minid " +
                    "from invtrans " +
                    "group by transtype, docdate, docnum, lineno, article_id, quantity " +
                    "having count(*) > 1 ", null);
            int count = cursor.getCount();
            (count + " row(s) retrieved").toString();
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                InvTrans trans = new InvTrans();
                trans.setTransType(cursor.getString(cursor.getColumnIndexOrThrow("transtype")));
                String docDateStr = cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
                try {
                    trans.setDocDate(dateFormat.parse(docDateStr));
                } catch (ParseException ex) {
                    Log.e(getClass().getName(), "error parsing document date: " + docDateStr);
                }
                trans.setDocNum(cursor.getString(cursor.getColumnIndexOrThrow("docnum")));
                trans.setLineNo(cursor.getInt(cursor.getColumnIndexOrThrow("lineno")));
                trans.setArticle(articleRepo.findById(cursor.getInt(cursor.getColumnIndexOrThrow("article_id"))));
                trans.setQuantity(cursor.getDouble(cursor.getColumnIndexOrThrow("quantity")));
                // the id of a duplicate group is its lowest row id
                trans.setId(cursor.getInt(cursor.getColumnIndexOrThrow("minid")));
                result.add(trans);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the first matching row, or null if there is none. There is no ORDER BY, so when
     * several rows match, which one comes back is up to SQLite. The article must not be null.
     */
    public InvTrans findByArticleDocNumTypeLine(Article article, String docNum, String transType, int lineNo) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM INVTRANS t WHERE t.article_id = ? and t.docnum = ? and t.transtype = ? and t.lineno = ?",
                    new String[]{String.valueOf(article.getId()), docNum, transType, String.valueOf(lineNo)});
            return readTrans(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public List<InvTrans> findByArticleDateRange(Article article, Date startDate, Date endDate) {
        List<InvTrans> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Both dates are cut to day text and both ends are inclusive. An endDate at any hour
            // therefore still covers that whole day.
            cursor = db.rawQuery("SELECT * FROM INVTRANS t WHERE t.article_id = ? and t.docdate >= ? and t.docdate <= ? ORDER BY t.docdate",
                    new String[]{String.valueOf(article.getId()), dateFormat.format(startDate), dateFormat.format(endDate)});
            result.addAll(readTransList(cursor));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;

    }

    /**
     * Matches across all articles and transaction types, with the lowest id first.
     */
    public List<InvTrans> findByDocNumLine(String docNum, int lineNo) {
        List<InvTrans> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM INVTRANS t WHERE t.docnum = ? and t.lineno = ? ORDER BY t.id asc",
                    new String[]{docNum, String.valueOf(lineNo)});
            result.addAll(readTransList(cursor));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public List<InvTrans> findUnsynced() {
        List<InvTrans> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A row counts as unsynced exactly while synctime is NULL.
            cursor = db.rawQuery("SELECT * FROM INVTRANS t WHERE t.synctime IS NULL ORDER BY t.id", null);
            result.addAll(readTransList(cursor));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public List<InvTrans> findUnsyncedLimit(int limit) {
        List<InvTrans> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Ordered by id, so if each batch is marked synced before the next call, repeated
            // calls move forward through the backlog.
            cursor = db.rawQuery("SELECT * FROM INVTRANS t WHERE t.synctime IS NULL ORDER BY t.id LIMIT ?", new String[]{String.valueOf(limit)});
            result.addAll(readTransList(cursor));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void insert(InvTrans trans) {
        // Column values come from InvTrans.getValue. db.insert returns the new row id, or -1 on
        // failure, and the result is only logged.
        ContentValues values = trans.getValue();
        long newRows = db.insert("INVTRANS", null, values);
        Log.v(getClass().getName(), "InvTrans row inserted, last ID: " + newRows);

    }

    /**
     * Writes the whole list in one transaction with a single compiled statement. If any exception
     * is thrown, the batch is rolled back.
     */
    public void insertAll(List<InvTransDTO> transaksis) {
        db.beginTransaction();
        SQLiteStatement sql = null;
        try {
            // OR IGNORE skips rows that break a table constraint, without an error.
            sql = db.compileStatement("INSERT OR IGNORE INTO INVTRANS (transtype, docdate, docnum, lineno, article_id, quantity, cost, cmethod, createtime, info, info_type, synctime) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            for (InvTransDTO trans: transaksis) {
                // Clears the previous row's values so none carry over.
                sql.clearBindings();
                // Android's bindString rejects null, so every string field bound this way must be
                // non-null.
                sql.bindString(1, trans.getTransType());
                sql.bindString(2, dateFormat.format(trans.getDocDate()));
                sql.bindString(3, trans.getDocNum());
                sql.bindLong(4, trans.getLineNo());
                sql.bindLong(5, trans.getArticleId());
                sql.bindDouble(6, trans.getQuantity());
                sql.bindDouble(7, trans.getCost());
                sql.bindString(8, trans.getMethod());
                sql.bindString(9, dateTimeFormat.format(trans.getCreateTime()));
                sql.bindString(10, trans.getInfo());
                // A null or empty info type is stored as NULL.
                if (trans.getInfoType() == null || trans.getInfoType().isEmpty()) {
                    sql.bindNull(11);
                } else {
                    sql.bindString(11, trans.getInfoType());
                }
                // Gives the rows a synctime at once, so findUnsynced will not return them.
                sql.bindString(12, dateTimeFormat.format(new Date()));
                sql.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            if (sql != null) {
                sql.close();
            }
            // Commits only if setTransactionSuccessful was reached; otherwise every row written in
            // the loop is discarded.
            db.endTransaction();
        }
    }

    public void markSynced(InvTrans trans) {
        ContentValues args = new ContentValues();
        args.put("synctime", dateTimeFormat.format(new Date()));
        // Matches on id alone. A missing id updates 0 rows and is only logged.
        int count = db.update("INVTRANS", args, "id=?", new String[]{String.valueOf(trans.getId())});
        Log.v(getClass().getName(), "num of row affected: " + count);
    }

    /**
     * Deletes by id only; the other fields of trans are not used.
     */
    public void delete(InvTrans trans) {
        db.delete("INVTRANS", "id=?", new String[]{String.valueOf(trans.getId())});
    }

    /**
     * Must be called before any read that maps article_id.
     */
    public void setArticleRepo(ArticleDao artRepo) {
        this.articleRepo = artRepo;
    }

}
