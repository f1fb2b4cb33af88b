/*
 * Reads and writes quantity-discount headers in DISCOUNTBYQTY and their tier lines in
 * DISCOUNTBYQTYLINE on an SQLite database. Each lookup runs a query and hands the cursor to
 * readFromCursor. readFromCursor builds a header from the first row, resolves its article through
 * the ArticleDao set by setArticleRepository, and then calls loadLines to attach the lines. The
 * write methods store the header first and then its lines, keyed by header_id; update replaces all
 * lines by deleting and re-inserting them. setArticleRepository must be called before any lookup
 * that finds a row.
 */
package app.dao.discount;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.article.ArticleDao;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.DiscountByQty;
import com.rallalin.ireappro.model.DiscountByQtyLine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DiscountByQtyDao {

	public SQLiteDatabase db;
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Dates are stored as yyyy-MM-dd text, which sorts the same way as the dates it encodes, so
	 * the SQL <= and >= comparisons on start_date and stop_date work as date comparisons.
	 */
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Null until setArticleRepository is called; readFromCursor dereferences it for every header
	 * it builds.
	 */
	private ArticleDao articleRepository;
	
	public DiscountByQtyDao(SQLiteDatabase db) {
		this.db = db;
	}
	
	/**
	 * Appends lines to header.getLines() rather than replacing them, so loading a header twice
	 * would duplicate its lines. The min_qty desc order puts the largest tier first; for example,
	 * tiers of 10, 5 and 1 come back in that order.
	 */
	private void loadLines(DiscountByQty header) {
		DiscountByQtyLine line;
		String selectQuery = "SELECT * FROM DISCOUNTBYQTYLINE WHERE header_id = ? ORDER BY min_qty desc";
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(header.getId())});
			int count = cursor.getCount();
	        Log.v(getClass().getName(), count+" row(s) retrieved");
	        cursor.moveToFirst();
	        for (int i=0; i < count; i++) {
	        	line = new DiscountByQtyLine();
	        	line.setHeader(header);
	        	line.setId(cursor.getLong(cursor.getColumnIndex("id")));
	        	line.setLineNo(cursor.getInt(cursor.getColumnIndex("line_no")));
	        	// A NULL column skips the setter, so the line keeps whatever default
	        	// DiscountByQtyLine gives that field.
	        	if (!cursor.isNull(cursor.getColumnIndex("min_qty"))) line.setMinQty(cursor.getDouble(cursor.getColumnIndex("min_qty")));
	        	if (!cursor.isNull(cursor.getColumnIndex("discount_percentage"))) line.setDiscountPercentage(cursor.getDouble(cursor.getColumnIndex("discount_percentage")));
	        	if (!cursor.isNull(cursor.getColumnIndex("discount_amount"))) line.setDiscountAmount(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
	        	header.getLines().add(line);
	        	cursor.moveToNext();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	/**
	 * Reads only the first row and returns null when the cursor is empty; the caller owns and
	 * closes the cursor.
	 */
	private DiscountByQty readFromCursor(Cursor cursor) {
		DiscountByQty obj = null;
		int count = cursor.getCount();
        if (count > 0) {
        	cursor.moveToFirst();
            obj = new DiscountByQty();
            obj.setId(cursor.getInt(cursor.getColumnIndex("id")));
            String updateTimeString = cursor.getString(cursor.getColumnIndex("update_time"));
            try {
				// A ParseException is only logged, so the header is still returned with this field
				// unset.
				obj.setUpdateTime(dateTimeFormat.parse(updateTimeString));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing update time "+updateTimeString);
			}
            // The deleted flag is stored as an integer, and any nonzero value reads as true.
            obj.setDeleted(cursor.getInt(cursor.getColumnIndex("deleted")) != 0);
            int itemId = cursor.getInt(cursor.getColumnIndex("article_id"));
            obj.setArticle(articleRepository.findById(itemId));
            String startDateString = cursor.getString(cursor.getColumnIndex("start_date"));
            try {
				obj.setStartDate(dateFormat.parse(startDateString));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing start date "+startDateString);
			}
            String stopDateString = cursor.getString(cursor.getColumnIndex("stop_date"));
            try {
				obj.setStopDate(dateFormat.parse(stopDateString));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing stop date "+stopDateString);
			}
            obj.setVersion(cursor.getLong(cursor.getColumnIndex("version")));
            
            // This runs after setId because loadLines queries by header.getId().
            loadLines(obj);
        }
		return obj;
	}
	
	/**
	 * The same formatted date fills both placeholders, so the range is inclusive and a discount
	 * matches on its own start and stop days. If several rows match, only the first is read.
	 * Exceptions propagate, but the cursor is still closed.
	 */
	public DiscountByQty findByArticle(Article article, Date date) {
		Log.v(getClass().getName(), "find DiscountByQty by artcile id: "+article.getId());
		DiscountByQty obj = null;
		String selectQuery = "SELECT * FROM DISCOUNTBYQTY WHERE article_id = ? AND deleted = 0 and start_date <= ? and stop_date >= ?" ;
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(article.getId()), dateFormat.format(date), dateFormat.format(date)});
			obj = readFromCursor(cursor);
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return obj;
	}
	
	public DiscountByQty findById(long id, boolean includeDeleted) {
		Log.v(getClass().getName(), "find DiscountByQty by id: "+id);
		DiscountByQty obj = null;
		String condition = " id = ? ";
		// When includeDeleted is true, a soft-deleted header is returned as well.
		if (!includeDeleted) {
			condition += "AND deleted = 0 ";
		}
		String selectQuery = "SELECT * FROM DISCOUNTBYQTY WHERE "+condition;
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery(selectQuery, new String[] {String.valueOf(id)});
			obj = readFromCursor(cursor);
		} finally {
			if (cursor != null) cursor.close();
		}
		
		return obj;
	}
	
	public void insert(DiscountByQty obj) {
		ContentValues cv = obj.getValue();
		// An id of 0 lets SQLite assign one; any other id is written explicitly.
		if (obj.getId() != 0) cv.put("id", obj.getId());
		long rowId = db.insert("DISCOUNTBYQTY", null, cv);
        // SQLiteDatabase.insert returns -1 on failure; the method then stops without writing
        // lines, and obj keeps its old id.
        if (rowId == -1) {
        	Log.e(getClass().getName(), "DiscountByQty header could not be inserted, lines not saved");
        	return;
        }
        obj.setId((int) rowId);
        for (DiscountByQtyLine line : obj.getLines()) {
        	cv = line.getValue();
        	// The new row id links each line to this header; line insert results are not checked.
        	cv.put("header_id", rowId);
        	db.insert("DISCOUNTBYQTYLINE", null, cv);
        	Log.v(getClass().getName(), "line "+line.getLineNo()+" inserted");
        }
        Log.v(getClass().getName(), "DiscountByQty No: "+obj.getId()+" saved successfully");
	}
	
	/**
	 * Counts non-deleted headers whose date range covers currentDate, for any article. An
	 * exception leaves count at 0, so the result is false.
	 */
	public boolean hasActive(Date currentDate) {
		Log.v(getClass().getName(), "find DiscountByQty is active by docdate: "+dateFormat.format(currentDate));
		int count = 0;
		String selectQuery = "SELECT * FROM DISCOUNTBYQTY WHERE deleted = 0 and start_date <= ? and stop_date >= ?" ;
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery(selectQuery, new String[] {dateFormat.format(currentDate), dateFormat.format(currentDate)});
			count = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) cursor.close();
		}
		
		return count > 0;
	}
	
	public void update(DiscountByQty obj) {
		ContentValues cv = obj.getValue();
		int res = db.update("DISCOUNTBYQTY", cv, "id=?", new String[] {String.valueOf(obj.getId())});
		// The old lines are removed so the re-inserted set exactly mirrors obj.getLines(); an
		// empty list leaves the header with no lines.
		db.delete("DISCOUNTBYQTYLINE", "header_id=?", new String[] {String.valueOf(obj.getId())});
		for (DiscountByQtyLine line : obj.getLines()) {
        	cv = line.getValue();
        	cv.put("header_id", obj.getId());
        	db.insert("DISCOUNTBYQTYLINE", null, cv);
        	Log.v(getClass().getName(), "line "+line.getLineNo()+" update");
        }
        Log.v(getClass().getName(), "update DiscountByQty");
        Log.v(getClass().getName(), "num of row affected: "+res);
	}

	public void setArticleRepository(ArticleDao articleRepository) {
		this.articleRepository = articleRepository;
	}
}
