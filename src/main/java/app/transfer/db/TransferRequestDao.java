/*
 * Persists transfer requests between two stores: headers in TRANSFERREQUEST, and lines in
 * TRANSFERREQUESTLINE linked to their header by header_id. Reading maps each header row, resolves
 * the source and destination stores through the store DAO, and loads the lines, whose articles
 * come from the article DAO; both DAOs must be set through the setters before any read.
 * saveRequest and updateRequest write a header and its lines in one transaction. markDeleted only
 * flags a row DELETED and clears synctime, while deleteRequest removes rows. Finders select by
 * status: all PUBLISHED requests, PUBLISHED ones whose stored line count differs from their loaded
 * lines, and DELETED ones not yet synced.
 */
package app.transfer.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.TransferRequest;
import com.rallalin.ireappro.model.TransferRequestLine;

import app.article.ArticleDao;
import app.store.data.SqliteStoreDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransferRequestDao {

    /**
     * Null until setArticleRepo is called; every line read calls findById on it.
     */
    private ArticleDao articleRepo;
    /**
     * Null until setStoreRepo is called; every header read resolves two stores through it.
     */
    private SqliteStoreDao storeRepo;

    public SQLiteDatabase db;

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public TransferRequestDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Maps only the first row, or returns null for an empty cursor; the caller owns and closes the
     * cursor.
     */
    private TransferRequest readRequest(Cursor c) {
        TransferRequest transferRequest = null;
        int rows;
        rows = c.getCount();
        if (rows > 0) {
            c.moveToFirst();
            transferRequest = new TransferRequest();
            transferRequest.setId(c.getInt(c.getColumnIndex("id")));
            transferRequest.setDocNum(c.getString(c.getColumnIndex("docnum")));
            // A failed parse leaves the doc date unset. Only synctime is checked for null, so
            // docdate and create_time are expected to hold text.
            String docdate = c.getString(c.getColumnIndex("docdate"));
            try {
                transferRequest.setDocDate(dateFormat.parse(docdate));
            } catch (ParseException ex) {
                Log.e(this.getClass().getName(), "error parsing docdate date " + docdate);
            }

            int sourceId = c.getInt(c.getColumnIndex("source_id"));
            transferRequest.setSourceStore(storeRepo.findById(sourceId));
            int destId = c.getInt(c.getColumnIndex("dest_id"));
            transferRequest.setDestinationStore(storeRepo.findById(destId));
            transferRequest.setTotalQuantity(c.getDouble(c.getColumnIndex("total_quantity")));
            transferRequest.setTotalLine(c.getInt(c.getColumnIndex("total_line")));
            transferRequest.setStatus(c.getString(c.getColumnIndex("status")));
            transferRequest.setRemarks(c.getString(c.getColumnIndex("remarks")));

            int deleted = c.getInt(c.getColumnIndex("deleted"));
            if (deleted != 0) {
                transferRequest.setDeleted(true);
            } else {
                transferRequest.setDeleted(false);
            }

            // synctime is null after markDeleted, and a null value leaves the sync time unset
            // rather than logging an error.
            String syncTime = c.getString(c.getColumnIndex("synctime"));
            if (syncTime != null) {
                try {
                    transferRequest.setSyncTime(dateTimeFormat.parse(syncTime));
                } catch (ParseException ex) {
                    Log.e(this.getClass().getName(), "error parsing synctime " + syncTime);
                }
            }

            String createTime = c.getString(c.getColumnIndex("create_time"));
            try {
                // The day-only pattern reads just the leading date, so any time part stored in
                // create_time is not kept.
                transferRequest.setCreateTime(dateFormat.parse(createTime));
            } catch (ParseException ex) {
                Log.e(this.getClass().getName(), "error parsing createtime " + createTime);
            }
            transferRequest.setCreateBy(c.getString(c.getColumnIndex("create_by")));
            // Each request triggers another query for its lines, plus one article lookup per line.
            loadLines(transferRequest);
        }
        return transferRequest;
    }

    /**
     * Maps every row in cursor order. With zero rows the loop does not run, so the result is an
     * empty list, never null.
     */
    private List<TransferRequest> readRequests(Cursor c) {

        List<TransferRequest> requests = new ArrayList<>();
        int rows;
        rows = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < rows; i++) {
            TransferRequest transferRequest = new TransferRequest();
            transferRequest.setId(c.getInt(c.getColumnIndex("id")));
            transferRequest.setDocNum(c.getString(c.getColumnIndex("docnum")));
            String docdate = c.getString(c.getColumnIndex("docdate"));

            try {
                transferRequest.setDocDate(dateFormat.parse(docdate));
            } catch (ParseException ex) {
                Log.e(this.getClass().getName(), "error parsing docdate date " + docdate);
            }

            int sourceId = c.getInt(c.getColumnIndex("source_id"));
            transferRequest.setSourceStore(storeRepo.findById(sourceId));
            int destId = c.getInt(c.getColumnIndex("dest_id"));
            transferRequest.setDestinationStore(storeRepo.findById(destId));
            transferRequest.setTotalQuantity(c.getDouble(c.getColumnIndex("total_quantity")));
            transferRequest.setTotalLine(c.getInt(c.getColumnIndex("total_line")));
            transferRequest.setStatus(c.getString(c.getColumnIndex("status")));
            transferRequest.setRemarks(c.getString(c.getColumnIndex("remarks")));

            int deleted = c.getInt(c.getColumnIndex("deleted"));
            if (deleted != 0) {
                transferRequest.setDeleted(true);
            } else {
                transferRequest.setDeleted(false);
            }

            String syncTime = c.getString(c.getColumnIndex("synctime"));
            if (syncTime != null) {
                try {
                    transferRequest.setSyncTime(dateTimeFormat.parse(syncTime));
                } catch (ParseException ex) {
                    Log.e(this.getClass().getName(), "error parsing synctime " + syncTime);
                }
            }

            String createTime = c.getString(c.getColumnIndex("create_time"));
            try {
                transferRequest.setCreateTime(dateFormat.parse(createTime));
            } catch (ParseException ex) {
                Log.e(this.getClass().getName(), "error parsing createtime " + createTime);
            }
            transferRequest.setCreateBy(c.getString(c.getColumnIndex("create_by")));
            loadLines(transferRequest);
            requests.add(transferRequest);
            c.moveToNext();
        }

        return requests;
    }

    /**
     * Soft delete: the row stays, status becomes DELETED and synctime is cleared, which makes
     * findDeletedUnsynced return it.
     */
    public void markDeleted(TransferRequest transfer) {
        ContentValues values = new ContentValues();
        values.putNull("synctime");
        values.put("status", "DELETED");
        values.put("update_time", dateTimeFormat.format(new Date()));
        values.put("update_by", transfer.getUpdateBy());

        int rows = db.update("TRANSFERREQUEST", values, "id=?", new String[]{String.valueOf(transfer.getId())});
        String tag = getClass().getName();
        Log.v(tag, "num of row affected: " + rows);
    }

    /**
     * Matches docnum together with the source and destination store ids, so the argument's stores
     * must be non-null, and the log line also reads the source name. Returns a newly read object,
     * or null when nothing matches; the argument itself is not changed.
     */
    public TransferRequest findByDocNum(TransferRequest transferRequest) {
        Log.v(getClass().getName(), "find Transfer Request by docnum, source, destination : " + transferRequest.getDocNum() + ", "
                + transferRequest.getSourceStore().getName());
        Cursor c = null;
        try {
            String sql = "SELECT * FROM TRANSFERREQUEST WHERE docnum = ? AND source_id = ? AND dest_id = ? ";
            String[] whereArgs =
                    new String[]{transferRequest.getDocNum(),
                            String.valueOf(transferRequest.getSourceStore().getId()),
                            String.valueOf(transferRequest.getDestinationStore().getId())};
            c = db.rawQuery(sql, whereArgs);
            transferRequest = readRequest(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return transferRequest;
    }

    public List<TransferRequest> findIncompleteRequests() {
        List<TransferRequest> incompleteRequests = new ArrayList<>();
        List<TransferRequest> allRequests = new ArrayList<>();
        Cursor c = null;
        try {
            String sql = "SELECT * FROM TRANSFERREQUEST s WHERE s.status = ? ORDER BY s.id asc";
            String[] whereArgs =
                    new String[]{"PUBLISHED"};
            c = db.rawQuery(sql, whereArgs);
            allRequests.addAll(readRequests(c));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        for (TransferRequest request : allRequests) {
            // Compares the stored line count with the lines actually loaded. For example,
            // total_line 5 with 3 line rows makes the request incomplete.
            if (request.getTotalLine() != request.getLines().size()) {
                incompleteRequests.add(request);
            }
        }
        return incompleteRequests;
    }

    public List<TransferRequest> findDeletedUnsynced() {
        List<TransferRequest> requests = new ArrayList<>();
        Cursor c = null;
        try {
            String sql = "SELECT * FROM TRANSFERREQUEST s WHERE s.status = ? " +
                    "and s.synctime is null ORDER BY s.id asc";
            String[] whereArgs =
                    new String[]{"DELETED"};
            c = db.rawQuery(sql, whereArgs);
            requests.addAll(readRequests(c));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return requests;
    }

    public List<TransferRequest> findPublished() {
        List<TransferRequest> requests = new ArrayList<>();
        Cursor c = null;
        try {
            // Same query as findIncompleteRequests but without the line-count filter.
            String sql = "SELECT * FROM TRANSFERREQUEST s WHERE s.status = ? ORDER BY s.id asc";
            String[] whereArgs =
                    new String[]{"PUBLISHED"};
            c = db.rawQuery(sql, whereArgs);
            requests.addAll(readRequests(c));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return requests;
    }

    /**
     * Header and lines are written in one transaction. synctime is set to now, so a saved request
     * counts as synced. Any exception rolls everything back and is rethrown unchecked, though the
     * id may already have been set on the object.
     */
    public void saveRequest(TransferRequest object) {
        String tag;
        db.beginTransaction();
        try {

            //transaction started.
            ContentValues objectValue = object.getValue();
            //mark synced
            objectValue.put("synctime", dateTimeFormat.format(new Date()));

            // insertOrThrow throws on failure, so a header that cannot be written reaches the
            // catch and nothing is committed.
            long objectID = db.insertOrThrow("TRANSFERREQUEST", null, objectValue);
            object.setId((int) objectID);

            for (TransferRequestLine line : object.getLines()) {
                ContentValues objectLineValue = line.getValue();
                // Lines point at the id just assigned, so they must be inserted after the header.
                objectLineValue.put("header_id", objectID);
                db.insert("TRANSFERREQUESTLINE", null, objectLineValue);
                tag = getClass().getName();
                Log.v(tag, "line " + line.getLineNo() + " inserted");
            }

            tag = getClass().getName();
            Log.v(tag, "Transfer Request No: " + object.getId() + " saved successfully");

            // Only this call makes endTransaction commit. Any exception thrown before it leaves
            // every insert of this call rolled back.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // the transaction is not marked successful and gets rolled back
            throw new RuntimeException(ex);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Appends to the request's existing line list without clearing it, so loading twice duplicates
     * lines; the list must be non-null. Lines come in row id order.
     */
    public void loadLines(TransferRequest transferRequest) {
        Cursor c = null;
        try {
            String sql = "SELECT * FROM TRANSFERREQUESTLINE WHERE header_id = ? ORDER BY id";
            c = db.rawQuery(sql, new String[]{String.valueOf(transferRequest.getId())});
            int rows = c.getCount();
            String tag = getClass().getName();
            Log.v(tag, rows + " row(s) retrieved");
            c.moveToFirst();
            for (int i = 0; i < rows; i++) {
                TransferRequestLine transferRequestLine = new TransferRequestLine();
                transferRequestLine.setLineNo(c.getInt(c.getColumnIndex("line_no")));
                transferRequestLine.setListIndex(c.getInt(c.getColumnIndex("list_index")));
                transferRequestLine.setArticle(
                        articleRepo.findById(c.getInt(c.getColumnIndex("article_id"))));
                transferRequestLine.setQuantity(c.getDouble(c.getColumnIndex("quantity")));

                transferRequest.getLines().add(transferRequestLine);
                c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void deleteRequest(TransferRequest object) {

        int rows;
        // Lines are deleted first, so no line is left with a header_id whose header is gone; the
        // logged count is for the header delete only.
        rows = db.delete("TRANSFERREQUESTLINE", "header_id=?",
                new String[]{String.valueOf(object.getId())});

        rows = db.delete("TRANSFERREQUEST", "id=?", new String[]{String.valueOf(object.getId())});
        String tag = getClass().getName();
        Log.v(tag, "num of row affected: " + rows);
    }

    /**
     * Replaces all lines: old lines are deleted, the header is updated, and the current lines are
     * inserted. All of this runs in one transaction, so a failure keeps the old lines. Exceptions
     * are rethrown as in saveRequest.
     */
    public void updateRequest(TransferRequest object) {

        //edit mode, first delete old detail

        db.beginTransaction();
        try {
            String tag;
            //transaction started.
            ContentValues objectValue = object.getValue();

            // Old lines are removed before the current ones are inserted, so lines kept in the
            // list are not stored twice.
            db.delete("TRANSFERREQUESTLINE", "header_id=?",
                    new String[]{String.valueOf(object.getId())});

            //update header
            int rows = db.update("TRANSFERREQUEST",
                    objectValue,
                    "id = ? ",
                    new String[]{String.valueOf(object.getId())});

            for (TransferRequestLine line : object.getLines()) {
                ContentValues objectLineValue = line.getValue();
                objectLineValue.put("header_id", object.getId());
                db.insert("TRANSFERREQUESTLINE", null, objectLineValue);
                tag = getClass().getName();
                Log.v(tag, "line " + line.getLineNo() + " update");
            }
            tag = getClass().getName();
            Log.v(tag, "update Transfer Request");
            Log.v(tag, "num of row affected: " + rows);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // the transaction is not marked successful and gets rolled back
            throw new RuntimeException(ex);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Must be called before any read, since loadLines resolves each line's article here.
     */
    public void setArticleRepo(ArticleDao articleRepo) {
        this.articleRepo = articleRepo;
    }

    /**
     * Must be called before any read, since headers resolve their source and destination stores
     * here.
     */
    public void setStoreRepo(SqliteStoreDao storeRepo) {
        this.storeRepo = storeRepo;
    }

}
