/*
 * Keeps per-article monthly quantity balances in the INVBAL table of the shared SQLite database.
 * Rows are written one at a time from InvBalance values or in bulk from DTOs, and have their sync
 * time set or cleared. They are read back as InvBalance objects, each with its Article looked up
 * through the ArticleDao. setArticles must be called before find, findUnsynced or findMismatched,
 * since each of them dereferences that field. A row with a null synctime counts as unsynced, and
 * findMismatched compares the stored balances with monthly sums taken from the invtrans table.
 */
package app.invbalance;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.article.ArticleDao;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.InvBalance;
import com.rallalin.ireappro.model.InvBalanceDTO;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SqliteInvBalanceDao implements InvBalanceDao {
	private ArticleDao articles;
	public SQLiteDatabase db;
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	
	public SqliteInvBalanceDao(SQLiteDatabase db) {
		this.db = db;
	} // ctor
	

	
	/**
	 * Removes every INVBAL row inside one transaction, so the table is left either full or empty.
	 */
	public void deleteAll() {
		db.beginTransaction();
		try {
			db.delete("INVBAL", null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Bulk-loads balances in one transaction with a single precompiled statement; if any row
	 * throws, endTransaction runs without success and none of the rows are kept.
	 */
	public void insertAll(List<InvBalanceDTO> list) {
		db.beginTransaction();
		SQLiteStatement statement = null;
		try {
			// INSERT OR IGNORE skips, without error, any row that breaks a table constraint, so
			// loading a duplicate leaves the stored row as it was.
			statement = db.compileStatement("INSERT OR IGNORE INTO INVBAL (mon, year, docdate, article_id, quantity, createtime, synctime) VALUES (?, ?, ?, ?, ?, ?, ?)");
			for(InvBalanceDTO b:list) {
				// Clearing the bindings keeps values from the previous row from leaking into the
				// next one.
				statement.clearBindings();
				statement.bindLong(1, b.getMon());
				statement.bindLong(2, b.getYear());
				statement.bindString(3, dateFormat.format(b.getDocDate()));
				statement.bindLong(4, b.getArticleId());
				statement.bindDouble(5, b.getQuantity());
				statement.bindString(6, dateTimeFormat.format(b.getCreateTime()));
				// Rows loaded here get the current time as their sync time, so findUnsynced does
				// not return them.
				statement.bindString(7, dateTimeFormat.format(new Date()));
				statement.execute();
			} // for
			db.setTransactionSuccessful();
		}
		finally {
			if (statement != null) {
				statement.close();
			}
			db.endTransaction();
		}
	} // insertAll()

	
	@Override
	public void insert(InvBalance balance) {
		// Writes every column InvBalance.getValue() supplies; the id of the new row is only
		// logged.
		ContentValues values = balance.getValue();		
		long rowId = db.insert("INVBAL", null, values);
		Log.v(getClass().getName(), "InvBalance row inserted, last ID: " + rowId);
		
	} // insert()




	@Override
	public void update(InvBalance balance) {
		ContentValues values = balance.getValue();
		// Matches on id, so a balance whose id has no row updates 0 rows and raises no error.
		int rows = db.update("INVBAL", values, "id=?", new String[] { String.valueOf(balance.getId())});
		Log.v(getClass().getName(), "num of row affected: " + rows);
	} // update()
	
	@Override
	public void clearSyncTime(InvBalance balance) {
		// Setting synctime to NULL is what makes the row show up in findUnsynced again.
		ContentValues values = new ContentValues();
		values.putNull("synctime");
		int rows = db.update("INVBAL", values, "id=?", new String[] { String.valueOf(balance.getId())});
		Log.v(getClass().getName(), "num of row affected: " + rows);
	} // clearSyncTime()
	
	/**
	 * Stamps the row with the current time, which drops it from findUnsynced.
	 */
	public void markSynced(InvBalance balance) {
		ContentValues values = new ContentValues();
		values.put("synctime", dateTimeFormat.format(new Date()));
		int rows = db.update("INVBAL", values, "id=?", new String[] {String.valueOf((balance.getId()))});
		Log.v(getClass().getName(), "num of row affected: " + rows);
	}



	
	
	/**
	 * Adds two sums for one article: this year's rows with a month up to and including the date's
	 * month, plus every row from earlier years. Calendar.MONTH counts from 0, so a date in March
	 * queries months 0 to 2 of its year, then adds all rows whose year is at most the year before.
	 */
	public double totalQuantityUpTo(Article article, Date date) {
		double prevTotal = 0;
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int mon = cal.get(Calendar.MONTH);
		int year = cal.get(Calendar.YEAR);
		
		Cursor cursor = null;
		try {			
			// total this year, but before this month
			cursor = db.rawQuery("SELECT sum(quantity) as total from INVBAL where article_id = ? and mon <= ? and year = ?", 
					new String[] { 
						String.valueOf(article.getId()), 
						String.valueOf(mon),
						String.valueOf(year)
					});
			// An aggregate query returns one row even when no balance matches.
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				prevTotal += cursor.getDouble(cursor.getColumnIndexOrThrow("total"));
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		
		// The second query reuses the cursor variable, whose first value was already closed in the
		// block above.
		try {
			// total from previous years
			
			cursor = db.rawQuery("SELECT sum(quantity) as total from INVBAL where article_id = ? and year <= ?", 
					new String[] { 
						String.valueOf(article.getId()), 
						String.valueOf(year-1)
					});
			
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				prevTotal += cursor.getDouble(cursor.getColumnIndexOrThrow("total"));
			}
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return prevTotal;
	}
	
	public void setArticles(ArticleDao articles) {
		this.articles = articles;
	}
	
	@Override
	public InvBalance find(Article article, int mon, int year) throws Exception {
		Log.v(getClass().getName(), "article id: " + article.getId() + ", mon: " + mon + ", year: " + year);
		InvBalance inv = null;
		Cursor cursor = null;
		try {
			
			cursor = db.rawQuery("SELECT * from INVBAL where article_id = ? and mon = ? and year = ?", 
				new String[] { 
					String.valueOf(article.getId()),
					String.valueOf(mon),
					String.valueOf(year)					
				}
			);
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				inv = new InvBalance();
				int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
				inv.setId(id);
				inv.setMon(cursor.getInt(cursor.getColumnIndexOrThrow("mon")));
				inv.setYear(cursor.getInt(cursor.getColumnIndexOrThrow("year")));
				
				String dsDate = cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
				String dCreated = cursor.getString(cursor.getColumnIndexOrThrow("createtime"));
				try {
					// The stored docdate must match yyyy-MM-dd, or the ParseException is turned
					// into a plain Exception carrying the raw text.
					inv.setDocDate(dateFormat.parse(dsDate));
				}
				catch(ParseException e) {
					Log.e(getClass().getName(), "error parsing inv balance date " + dsDate);
					throw new Exception("error parsing document date: " + dsDate);
				}
				
				try {
					inv.setCreateTime(dateTimeFormat.parse(dCreated));
				}
				catch(ParseException e) {
					Log.e(getClass().getName(), "error parsing create time: " + dCreated);
					throw new Exception("error parsing create time: " + dCreated);
				}
								
				inv.setQuantity(cursor.getDouble(cursor.getColumnIndexOrThrow("quantity")));
				
				// article
				int articleID = cursor.getInt(cursor.getColumnIndexOrThrow("article_id"));
				// Each balance carries a full Article object, so an article id with no article
				// fails the whole lookup instead of returning a partial balance.
				Article a = articles.findById(articleID);
				if (a == null) {
					Log.e(getClass().getName(), "article not found, id: " + articleID);
					throw new Exception("article not found, id: " + articleID);
				}
				else
					inv.setArticle(a);				
			} // count > 0
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return inv;		
	} // find()

	
	/**
	 * Builds an InvBalance for every row whose synctime is NULL, reading the same columns in the
	 * same way as find. The first row that fails, through a date parse or a missing article, stops
	 * the scan and the exception is thrown again after logging.
	 */
	public List<InvBalance> findUnsynced() throws Exception {
		List<InvBalance> list = new ArrayList<InvBalance>();
		Cursor cursor = null;
		int id = 0;
		
		try {
			cursor = db.rawQuery("SELECT * FROM INVBAL i WHERE i.synctime IS NULL", null);
			int count = cursor.getCount();
			// The loop runs exactly count times and advances with moveToNext at the end of each
			// pass, so an empty result skips the loop.
			cursor.moveToFirst();
			
			for (int i = 0; i < count; i++) {
				InvBalance inv = new InvBalance();
				
				id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
				inv.setId(id);				
				inv.setMon(cursor.getInt(cursor.getColumnIndexOrThrow("mon")));
				inv.setYear(cursor.getInt(cursor.getColumnIndexOrThrow("year")));
				
				String dsDate = cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
				String dCreated = cursor.getString(cursor.getColumnIndexOrThrow("createtime"));
				try {
					inv.setDocDate(dateFormat.parse(dsDate));
				}
				catch(ParseException e) {
					Log.e(getClass().getName(), "error parsing inv balance date " + dsDate);
					throw new Exception("error parsing document date: " + dsDate);
				}
				
				try {
					inv.setCreateTime(dateTimeFormat.parse(dCreated));
				}
				catch(ParseException e) {
					Log.e(getClass().getName(), "error parsing create time: " + dCreated);
					throw new Exception("error parsing create time: " + dCreated);
				}
								
				inv.setQuantity(cursor.getDouble(cursor.getColumnIndexOrThrow("quantity")));
				
				// article
				int articleID = cursor.getInt(cursor.getColumnIndexOrThrow("article_id"));
				Article a = articles.findById(articleID);
				if (a == null) {
					Log.e(getClass().getName(), "article not found, id: " + articleID);
					throw new Exception("article not found, id: " + articleID);
				}
				else
					inv.setArticle(a);
				
				list.add(inv);
				cursor.moveToNext();
			} // for
		}
		catch(Exception e) {
			// The logged id is the last id read before the failure.
			Log.e(getClass().getName(), "error processing inventory balance id: " + String.valueOf(id));
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return list;
	} // findUnsynced()
	
	/**
	 * find cached inv balances that does not match with total inventory transactions. 
	 */
	public List<InvBalance> findMismatched() throws Exception {
		// Rows come from grouping invtrans by article, year and month and joining them to INVBAL.
		// A group is returned when its sum differs from the stored quantity or when it has no
		// stored row at all. For example, transactions of 10 and -4 for one article in one month
		// sum to 6; a stored balance of 8, or no stored balance, returns a balance holding 6. The
		// balances built here have no id or create time set.
		List<InvBalance> list = new ArrayList<InvBalance>();
		Cursor cursor = null;
		int id = 0;
		
		try {
			// Year is taken from strftime as text and month is cast to an integer; docdate is not
			// grouped on, so SQLite takes it from one of the group's rows.
			String sql = "select t.article_id, t.year, t.mon, t.quantity, t.docdate from (select article_id, strftime(\"%Y\", docdate) as year , CAST(strftime(\"%m\", docdate) as INTEGER) as mon, sum(quantity) as quantity, docdate from invtrans group by article_id, year, mon) as t LEFT join INVBAL as b on t.article_id = b.article_id and t.year = b.year and t.mon = b.mon WHERE t.quantity <> b.quantity or b.id is NULL;";
			cursor = db.rawQuery(sql, null);
			int count = cursor.getCount();
			cursor.moveToFirst();
			
			for (int i = 0; i < count; i++) {
				InvBalance inv = new InvBalance();
				
				inv.setMon(cursor.getInt(cursor.getColumnIndexOrThrow("mon")));
				inv.setYear(cursor.getInt(cursor.getColumnIndexOrThrow("year")));								
				inv.setQuantity(cursor.getDouble(cursor.getColumnIndexOrThrow("quantity")));
				
				// article
				int articleID = cursor.getInt(cursor.getColumnIndexOrThrow("article_id"));
				Article a = articles.findById(articleID);
				if (a == null) {
					Log.e(getClass().getName(), "article not found, id: " + articleID);
					throw new Exception("article not found, id: " + articleID);
				}
				else
					inv.setArticle(a);
				
				// The docdate comes from the invtrans rows and must parse as yyyy-MM-dd.
				String dsDate = cursor.getString(cursor.getColumnIndexOrThrow("docdate"));								
				try {
					inv.setDocDate(dateFormat.parse(dsDate));
				}
				catch(ParseException e) {
					Log.e(getClass().getName(), "error parsing inv balance date " + dsDate);
					throw new Exception("error parsing document date: " + dsDate);
				}
				
				list.add(inv);
				cursor.moveToNext();
			} // for
		}
		catch(Exception e) {
			Log.e(getClass().getName(), "error processing inventory balance id: " + String.valueOf(id));
			throw e;
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
		
		return list;
	}

} // SqliteInvBalanceDao
