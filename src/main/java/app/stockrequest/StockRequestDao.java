/*
 * Persists stock requests as a header row in SR plus one SRLINE row per line, and reads them back
 * into StockRequest objects with their lines and articles. insert writes an optional
 * duplicate-guard identifier, the header, the lines and a sequence counter bump in one
 * transaction. The finders map SR rows field by field and then call loadLines, which resolves each
 * line's article through the injected ArticleDao. markSynced stamps synctime, the column
 * findUnsynced filters on. The three collaborators are set through setters after construction and
 * must be in place before insert or any finder runs.
 */
package app.stockrequest;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.article.ArticleDao;
import app.identifier.IdentifierDao;

import com.rallalin.ireappro.model.Identifier;
import com.rallalin.ireappro.model.StockRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.counter.CounterDao;

public class StockRequestDao {

	public SQLiteDatabase database;
	private ArticleDao articleRepository;
	private IdentifierDao identifierDao;
	private CounterDao sequenceCounter;

	/**
	 * Matches the docdate column text. findByDate and findLatestByDate compare against this
	 * string, so any time of day in the Date argument is dropped before matching.
	 */
	@SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Parses createtime and synctime and also writes synctime in markSynced, so stored and parsed
	 * values share one layout.
	 */
	@SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Only the database is set here; articleRepository, identifierDao and sequenceCounter stay
	 * null until their setters run.
	 */
	public StockRequestDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * When both mobile_id and random_value are given, the pair under type Stock Request is checked
	 * for a repeat and then recorded before the header is written. If either value is null, that
	 * step is skipped. Any exception rolls back every write made in this transaction and is
	 * rethrown to the caller.
	 */
	public void insert(StockRequest stockRequest, String mobile_id, String random_value) throws Exception {
	    this.database.beginTransaction();
	    try {
			if(mobile_id != null && random_value != null){
				if (identifierDao.identifierExists("Stock Request", mobile_id, random_value)) {
					throw new Exception("failed insert stock request duplicate unique number: " + stockRequest.getDocNum());
				}
				Identifier identifier = new Identifier();
				identifier.setMobileId(mobile_id);
				identifier.setRandomValue(random_value);
				identifier.setType("Stock Request");
				// insertIdentifier opens its own transaction. When both DAOs share this
				// SQLiteDatabase, Android nests it inside the outer one, so the identifier row
				// commits only if the whole stock request commits.
				identifierDao.insertIdentifier(identifier);
			}

	        ContentValues srHeaderValues = stockRequest.getValue();
			// insert returns -1 instead of throwing on failure, so this check turns that result
			// into an exception and a rollback.
			long srId = this.database.insert("SR", null, srHeaderValues);
			if (srId == -1) {
				throw new Exception("failed insert stock request: " + stockRequest.getDocNum());
			}
            Log.v(getClass().getName(), "Stock Request row inserted, last ID: " + srId);
            // The generated key is narrowed to int and written back to the request; the lines
            // below also use it as their sr_id.
            stockRequest.setId((int)srId);
			
			Calendar cal = Calendar.getInstance();
	        cal.setTime(stockRequest.getDocDate());
	        cal.get(Calendar.MONTH);
	        cal.get(Calendar.YEAR);

			// Each line row gets sr_id set to the new header key. loadLines later reads the lines
			// back by that key, ordered by lineno.
			for (StockRequest.Line line : stockRequest.getLines()) {
				ContentValues contentValues = line.getValue();
		        contentValues.put("sr_id", srId);
		        database.insert("SRLINE", null, contentValues);
		        Log.v(getClass().getName(), "line " + line.getLineNo() + " inserted");
			}

            Log.v(getClass().getName(), "SR No: " + stockRequest.getDocNum() + " saved successfully");
	        Log.v(getClass().getName(), "increment counter");
	        // Bumps the SR counter for the document date. It runs after the header and lines and
	        // before setTransactionSuccessful, so an exception here also undoes the stored
	        // request.
	        this.sequenceCounter.incrementCounter("SR", stockRequest.getDocDate());
	        database.setTransactionSuccessful();
	    } catch (Exception e) {
            Log.v(getClass().getName(), "failed saving SR object, " + e.getMessage());
            throw e;
	    }
	    finally {
	    	this.database.endTransaction();
	    }
	}

	/**
	 * Returns every request whose synctime is NULL, in ascending id order, each with its lines
	 * loaded. No matching rows gives an empty list. synctime is not read here because the filter
	 * ensures it is absent.
	 */
	public List<StockRequest> findUnsynced() {
		List<StockRequest> stockRequests = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM SR sr WHERE sr.synctime IS NULL ORDER BY sr.id", null);
			int rowCount = cursor.getCount();
            new StringBuilder().append(rowCount).append(" row(s) retrieved");
	        cursor.moveToFirst();
			// The loop is bounded by getCount and advances with moveToNext. With zero rows,
			// moveToFirst returns false and the body never runs.
			for (int i=0; i < rowCount; i++) {
				StockRequest stockRequest = new StockRequest();
				stockRequest.setId(cursor.getInt(cursor.getColumnIndex("id")));
				stockRequest.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
				stockRequest.setNote(cursor.getString(cursor.getColumnIndex("note")));
				stockRequest.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				stockRequest.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
				stockRequest.setTotalDelivered(cursor.getDouble(cursor.getColumnIndex("totaldelivered")));
				String docDate = cursor.getString(cursor.getColumnIndex("docdate"));
				String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
				// A docdate that fails to parse is logged and left unset, rather than aborting the
				// whole read. createtime is handled the same way.
				try {
					stockRequest.setDocDate(dateFormat.parse(docDate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing good issue date " + docDate);
				}
				try {
					stockRequest.setCreateTime(dateTimeFormat.parse(createTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + createTime);
				}
				stockRequest.setCreateBy(cursor.getString(cursor.getColumnIndex("createby")));
				// Runs one SRLINE query per header plus one ArticleDao.findById call per line. For
				// example, 3 requests with 4 lines each cost 1 + 3 = 4 queries here and 12 article
				// lookups.
				loadLines(stockRequest);
				stockRequests.add(stockRequest);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return stockRequests;
	}

	/**
	 * Returns null when no SR row has this id. Otherwise it returns the header, its synctime when
	 * present, and its lines.
	 */
	public StockRequest findById(long id) {
		StockRequest stockRequest = null;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM SR s WHERE s.id = ?", new String[]{String.valueOf(id)});
			int rowCount = cursor.getCount();
			new StringBuilder().append(rowCount).append(" row(s) retrieved");
			if (rowCount > 0) {
				cursor.moveToFirst();
				stockRequest = new StockRequest();
				stockRequest.setId(cursor.getInt(cursor.getColumnIndex("id")));
				stockRequest.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
				stockRequest.setNote(cursor.getString(cursor.getColumnIndex("note")));
				stockRequest.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				stockRequest.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
				stockRequest.setTotalDelivered(cursor.getDouble(cursor.getColumnIndex("totaldelivered")));
				String docDate = cursor.getString(cursor.getColumnIndex("docdate"));
				String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
				try {
					stockRequest.setDocDate(dateFormat.parse(docDate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing good issue date " + docDate);
				}
				try {
					stockRequest.setCreateTime(dateTimeFormat.parse(createTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + createTime);
				}
				stockRequest.setCreateBy(cursor.getString(cursor.getColumnIndex("createby")));
				String sync_time = cursor.getString(cursor.getColumnIndex("synctime"));
				// A null or empty synctime marks a request that is still unsynced, so syncTime is
				// left unset instead of being parsed.
				if (sync_time != null && !sync_time.isEmpty()){
					try {
						stockRequest.setSyncTime(dateTimeFormat.parse(sync_time));
					} catch (ParseException e) {
						Log.e(getClass().getName(), "error parsing synctime " + sync_time);
					}
				}
				loadLines(stockRequest);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return stockRequest;
	}

	/**
	 * Lists every request whose docdate text equals the date formatted as yyyy-MM-dd. Results are
	 * ordered by id, ascending or descending according to isAsc, and each has its lines loaded.
	 */
	public List<StockRequest> findByDate(Date date, boolean isAsc) {
		List<StockRequest> stockRequests = new ArrayList<>();
		Cursor cursor = null;
		try {
			// A sort direction cannot be a bound parameter, so two literal queries differ only in
			// asc or desc.
			if (isAsc)
				cursor = database.rawQuery("SELECT * FROM SR s WHERE s.docdate = ? ORDER BY s.id asc", new String[] { dateFormat.format(date) });
			else
				cursor = database.rawQuery("SELECT * FROM SR s WHERE s.docdate = ? ORDER BY s.id desc", new String[] { dateFormat.format(date) });

			int rowCount = cursor.getCount();
			new StringBuilder().append(rowCount).append(" row(s) retrieved");

	        cursor.moveToFirst();
			for (int i=0; i < rowCount; i++) {
				StockRequest stockRequest = new StockRequest();
				stockRequest.setId(cursor.getInt(cursor.getColumnIndex("id")));
				stockRequest.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
				stockRequest.setNote(cursor.getString(cursor.getColumnIndex("note")));
				stockRequest.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				stockRequest.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
				stockRequest.setTotalDelivered(cursor.getDouble(cursor.getColumnIndex("totaldelivered")));
				String docDate = cursor.getString(cursor.getColumnIndex("docdate"));
				String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
				try {
					stockRequest.setDocDate(dateFormat.parse(docDate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing good issue date " + docDate);
				}
				try {
					stockRequest.setCreateTime(dateTimeFormat.parse(createTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + createTime);
				}
				stockRequest.setCreateBy(cursor.getString(cursor.getColumnIndex("createby")));
				String sync_time = cursor.getString(cursor.getColumnIndex("synctime"));
				if (sync_time != null && !sync_time.isEmpty()){
					try {
						stockRequest.setSyncTime(dateTimeFormat.parse(sync_time));
					} catch (ParseException e) {
						Log.e(getClass().getName(), "error parsing synctime " + sync_time);
					}
				}
				loadLines(stockRequest);
				stockRequests.add(stockRequest);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stockRequests;
	}

	/**
	 * Returns the request with the highest id on that docdate, or null when there is none.
	 */
	public StockRequest findLatestByDate(Date date) {
		StockRequest stockRequest = null;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM SR s WHERE s.docdate = ? ORDER BY s.id DESC LIMIT 1", new String[] { dateFormat.format(date) });
			int rowCount = cursor.getCount();
			new StringBuilder().append(rowCount).append(" row(s) retrieved");
			if (rowCount > 0) {
				cursor.moveToFirst();
				stockRequest = new StockRequest();
				stockRequest.setId(cursor.getInt(cursor.getColumnIndex("id")));
				stockRequest.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
				stockRequest.setNote(cursor.getString(cursor.getColumnIndex("note")));
				stockRequest.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				stockRequest.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
				stockRequest.setTotalDelivered(cursor.getDouble(cursor.getColumnIndex("totaldelivered")));
				String docDate = cursor.getString(cursor.getColumnIndex("docdate"));
				String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
				try {
					stockRequest.setDocDate(dateFormat.parse(docDate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing good issue date " + docDate);
				}
				try {
					stockRequest.setCreateTime(dateTimeFormat.parse(createTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + createTime);
				}
				stockRequest.setCreateBy(cursor.getString(cursor.getColumnIndex("createby")));
				String sync_time = cursor.getString(cursor.getColumnIndex("synctime"));
				if (sync_time != null && !sync_time.isEmpty()){
					try {
						stockRequest.setSyncTime(dateTimeFormat.parse(sync_time));
					} catch (ParseException e) {
						Log.e(getClass().getName(), "error parsing synctime " + sync_time);
					}
				}
				loadLines(stockRequest);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stockRequest;
	}

	/**
	 * Appends to the request's existing line list rather than replacing it, so calling this twice
	 * on the same object yields each line twice. The request's id must already be set and
	 * articleRepository must be injected.
	 */
	public void loadLines(StockRequest stockRequest) {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM SRLINE WHERE sr_id = ? ORDER BY lineno", new String[] { String.valueOf(stockRequest.getId()) });
			int rowCount = cursor.getCount();
			Log.v(getClass().getName(), rowCount + " row(s) retrieved");
			cursor.moveToFirst();
			for (int i = 0; i < rowCount; i++) {
				StockRequest.Line line = new StockRequest.Line();
				line.setHeader(stockRequest);
				line.setLineNo(cursor.getInt(cursor.getColumnIndex("lineno")));
				int articleId = cursor.getInt(cursor.getColumnIndex("article_id"));
				// The article is resolved by id through ArticleDao for each line; whatever it
				// returns for an unknown id is stored unchanged.
				line.setArticle(articleRepository.findById(articleId));
				line.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				line.setDelivered(cursor.getDouble(cursor.getColumnIndex("delivered")));
				line.setNote(cursor.getString(cursor.getColumnIndex("note")));
				stockRequest.getLines().add(line);
				cursor.moveToNext();
			}
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	// Update
	public void markSynced(StockRequest stockRequest) {
		// Writes the current time as synctime on the SR row with this request's id, which drops it
		// from later findUnsynced results. The in-memory syncTime is not changed. An id with no
		// row updates zero rows, and that is only logged.
		ContentValues data = new ContentValues();
		data.put("synctime", dateTimeFormat.format(new Date()));
		int numRowsAffected = database.update("SR", data, "id=?", new String[] { String.valueOf(stockRequest.getId()) });
		Log.v(getClass().getName(), "num of row affected: " + numRowsAffected);
	}

	/**
	 * Required by loadLines, and therefore by every finder.
	 */
	public void setArticleRepository(ArticleDao articleRepository) {
		this.articleRepository = articleRepository;
	}

	/**
	 * Required by insert for the counter step.
	 */
	public void setSequenceCounter(CounterDao sequenceCounter) {
		this.sequenceCounter = sequenceCounter;
	}

	/**
	 * Required by insert only when both mobile_id and random_value are non-null.
	 */
	public void setIdentifierDao(IdentifierDao identifierDao) {
		this.identifierDao = identifierDao;
	}
}
