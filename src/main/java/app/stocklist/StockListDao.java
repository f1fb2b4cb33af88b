/*
 * Stores stock list headers in the STOCKLIST table and their lines in STOCKLISTLINE, all through
 * one shared SQLiteDatabase. Each finder joins a header to its STORE row and builds a StockList
 * with a nested Store from the cursor; most finders then run further queries per header through
 * loadLines and countLines. insert and update write the header first and then its lines, tied by
 * header_id, while the mark methods change only status and timestamp columns. setArticleDao must
 * be called before any method that loads lines, because loadLines resolves each line's article
 * through it.
 */
package app.stocklist;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.article.ArticleDao;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.StockList;
import com.rallalin.ireappro.model.Store;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds no cache: every call goes to the database, so two calls return separate StockList objects
 * even for the same row.
 */
public class StockListDao {
	/**
	 * Public and not final, so whoever holds this DAO can swap the database; every query and write
	 * reads this field at call time.
	 */
	public SQLiteDatabase database;
	/**
	 * Stays null until setArticleDao is called, and loadLines dereferences it, so readStockLists,
	 * findPublished and findById depend on that call.
	 */
	private ArticleDao articleDao;

	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Writes and reads every updatetime, createtime and synctime value as text in the pattern
	 * yyyy-MM-dd HH:mm:ss, so stored values must keep that layout to parse back.
	 */
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * The article DAO is not a constructor argument and must be supplied separately through
	 * setArticleDao.
	 */
	public StockListDao(SQLiteDatabase database) {
		this.database = database;
	}
	
	/**
	 * Shared row mapper for findAll and findDeleted; the caller owns the cursor and closes it. The
	 * query must alias the store columns as stname, staddress and so on, since getColumnIndex
	 * looks them up by those names.
	 */
	private List<StockList> readStockLists(Cursor cursor) {
		List<StockList> stocklists = new ArrayList<StockList>();
		// Loops a fixed count of rows instead of testing moveToNext, so with zero rows the body
		// never runs and an empty list is returned.
		int numrows = cursor.getCount();
	    cursor.moveToFirst();
	    
	    for (int i = 0; i < numrows; i++) {
	    	StockList stocklist = new StockList();
	       	stocklist.setId(cursor.getInt(cursor.getColumnIndex("id")));
	    	stocklist.setDescription(cursor.getString(cursor.getColumnIndex("description")));
	    	stocklist.setStatus(cursor.getString(cursor.getColumnIndex("status")));
	    	String updateTime = cursor.getString(cursor.getColumnIndex("updatetime"));
	    	String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
	    	try {
				// Timestamps are written and read with dateTimeFormat, so the time of day is kept.
				stocklist.setUpdateTime(dateTimeFormat.parse(updateTime));
			} catch (ParseException e) {
				// A parse failure only logs and leaves the update time unset on the object; the
				// row is still added.
				Log.e(getClass().getName(), "error parsing sales date " + updateTime);
			}
	    	try {
	    		stocklist.setCreateTime(dateTimeFormat.parse(createTime));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing sales date " + createTime);
			}
	       	// SQLite has no boolean type, so the flag is stored as an integer: 0 gives false and
	       	// any other value, such as 1, gives true.
	       	int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
	    	if(deleted !=0){
	    		stocklist.setDeleted(true);
	    	}else{
	    		stocklist.setDeleted(false);
	    	}
	    	// The store id comes from the header's own store_id column, while the other store
	    	// fields come from the joined STORE row under their st-prefixed aliases.
	    	Store store = new Store();
	    	store.setId(cursor.getInt(cursor.getColumnIndex("store_id")));
			store.setName(cursor.getString(cursor.getColumnIndex("stname")));
			store.setAddress(cursor.getString(cursor.getColumnIndex("staddress")));
			store.setCity(cursor.getString(cursor.getColumnIndex("stcity")));
			store.setState(cursor.getString(cursor.getColumnIndex("ststate")));
			store.setCountry(cursor.getString(cursor.getColumnIndex("stcountry")));
			store.setPostal(cursor.getString(cursor.getColumnIndex("stpostal")));
			store.setPhone(cursor.getString(cursor.getColumnIndex("stphone")));
			store.setFax(cursor.getString(cursor.getColumnIndex("stfax")));
			store.setStatus(cursor.getString(cursor.getColumnIndex("ststatus")));
			stocklist.setStore(store);
	    	// Both calls query STOCKLISTLINE once more for each header, so a list of N headers
	    	// costs about 2N extra queries.
	    	loadLines(stocklist);
	        // countLines counts raw line rows, while loadLines skips lines whose article is
	        // missing. With 3 stored lines and one missing article, the list holds 2 lines but
	        // totalLines is 3.
	        stocklist.setTotalLines(countLines(stocklist));
	    	// The totals are read from columns stored on the header, not summed from the loaded
	    	// lines.
	    	stocklist.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("total_quantity")));
	        stocklist.setTotalCost(cursor.getDouble(cursor.getColumnIndex("total_cost")));
	        stocklists.add(stocklist);
			cursor.moveToNext();
	    }
		return stocklists;
	}
	
	/**
	 * Soft delete: the row stays, and clearing synctime makes it match the synctime-is-null filter
	 * in findDeleted.
	 */
	public void markDeleted(StockList stockList) {
		ContentValues cv = new ContentValues();
	    cv.putNull("synctime");
	   	cv.put("status","DELETED");
	   	cv.put("updatetime",dateTimeFormat.format(new Date()));
	   	int num = database.update("STOCKLIST", cv, "id=?", new String[]{String.valueOf(stockList.getId())});
	   	Log.v(getClass().getName(), "num of row affected: "+num);
		
	}

	/**
	 * count(*) always yields one row, so the result is 0 when no line rows exist; the header id
	 * must already be set, since it is the only filter.
	 */
	public int countLines(StockList stocklist) {
		String sql = "SELECT count(*) as size FROM STOCKLISTLINE WHERE header_id = ? ORDER BY lineno";
		int total = 0;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(sql, new String[] { String.valueOf(stocklist.getId()) });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				total = cursor.getInt(cursor.getColumnIndex("size"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return total;
	}

	/**
	 * Maps rows inline in the same way as readStockLists, loading lines and the line count for
	 * each header. No ORDER BY is given, so the row order is whatever SQLite returns.
	 */
	public List<StockList> findPublished() {
		List<StockList> stocklists = new ArrayList<StockList>();
		Cursor cursor = null;
		try {
			String query = "SELECT t1.*, t2.name as stname, t2.address as staddress, t2.city as stcity, t2.state as ststate, " +
	                "t2.country as stcountry, t2.postal as stpostal, t2.phone as stphone, t2.fax as stfax, t2.status as ststatus " +
	                "FROM STOCKLIST t1 JOIN STORE t2 ON (t1.store_id = t2.id) " +
	                "WHERE t1.status = ?";
			// The status is passed as a bound argument rather than spliced into the SQL text.
			cursor = database.rawQuery(query, new String[] { "PUBLISHED" });
			int numrows = cursor.getCount();
			cursor.moveToFirst(); 
	
			for (int i = 0; i < numrows; i++) { 
				StockList stocklist = new StockList();
	        	stocklist.setId(cursor.getInt(cursor.getColumnIndex("id")));
	        	stocklist.setDescription(cursor.getString(cursor.getColumnIndex("description")));
	        	stocklist.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				String updateTime = cursor.getString(cursor.getColumnIndex("updatetime"));
				String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
				try {
					stocklist.setUpdateTime(dateTimeFormat.parse(updateTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing sales date " + updateTime);
				}
		    	try {
		    		stocklist.setCreateTime(dateTimeFormat.parse(createTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing sales date " + createTime);
				}
	        	int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
	        	if(deleted !=0){
	        		stocklist.setDeleted(true);
	        	}else{
	        		stocklist.setDeleted(false);
	        	}
	        	Store store = new Store();
            	store.setId(cursor.getInt(cursor.getColumnIndex("store_id")));
    			store.setName(cursor.getString(cursor.getColumnIndex("stname")));
    			store.setAddress(cursor.getString(cursor.getColumnIndex("staddress")));
    			store.setCity(cursor.getString(cursor.getColumnIndex("stcity")));
    			store.setState(cursor.getString(cursor.getColumnIndex("ststate")));
    			store.setCountry(cursor.getString(cursor.getColumnIndex("stcountry")));
    			store.setPostal(cursor.getString(cursor.getColumnIndex("stpostal")));
    			store.setPhone(cursor.getString(cursor.getColumnIndex("stphone")));
    			store.setFax(cursor.getString(cursor.getColumnIndex("stfax")));
    			store.setStatus(cursor.getString(cursor.getColumnIndex("ststatus")));
    			stocklist.setStore(store);
    			loadLines(stocklist);
    			stocklist.setTotalLines(countLines(stocklist));
    	    	stocklist.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("total_quantity")));
			    stocklist.setTotalCost(cursor.getDouble(cursor.getColumnIndex("total_cost")));
			    stocklists.add(stocklist);
				cursor.moveToNext();
		    }
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stocklists;
	}
		
	/**
	 * Returns null when no header with this id joins to a store; a header whose store_id has no
	 * STORE row is also not found, because of the inner join.
	 */
	public StockList findById(int id) {
		Log.v(getClass().getName(), "find stocklist by id: " + id);
		StockList stocklist = null;
		Cursor cursor = null;
		try {
			String sql = "SELECT t1.*, t2.name as stname, t2.address as staddress, t2.city as stcity, t2.state as ststate, " +
	                "t2.country as stcountry, t2.postal as stpostal, t2.phone as stphone, t2.fax as stfax, t2.status as ststatus " +
	                "FROM STOCKLIST t1 JOIN STORE t2 ON (t1.store_id = t2.id) " +
	                "WHERE t1.id = ?";
			cursor = database.rawQuery(sql, new String[] { String.valueOf(id) });
			int numrows = cursor.getCount();
	        // Only the first row is read; the id filter matches at most one header when id is
	        // unique.
	        if (numrows > 0) {
	        	cursor.moveToFirst(); 
	        	stocklist = new StockList();
	        	stocklist.setId(cursor.getInt(cursor.getColumnIndex("id")));
	        	stocklist.setDescription(cursor.getString(cursor.getColumnIndex("description")));
	        	stocklist.setStatus(cursor.getString(cursor.getColumnIndex("status")));
	        	// Unlike the list finders, this path parses only updatetime and does not set
	        	// totalLines; it does load the lines.
	        	int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
	           	String updateTime = cursor.getString(cursor.getColumnIndex("updatetime"));
	           	try {
					stocklist.setUpdateTime(dateTimeFormat.parse(updateTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing sales date " + updateTime);
				}
	        	if(deleted !=0){
	        		stocklist.setDeleted(true);
	        	}else{
	        		stocklist.setDeleted(false);
	        	}
	        	Store store = new Store();
	        	store.setId(cursor.getInt(cursor.getColumnIndex("store_id")));
				store.setName(cursor.getString(cursor.getColumnIndex("stname")));
				store.setAddress(cursor.getString(cursor.getColumnIndex("staddress")));
				store.setCity(cursor.getString(cursor.getColumnIndex("stcity")));
				store.setState(cursor.getString(cursor.getColumnIndex("ststate")));
				store.setCountry(cursor.getString(cursor.getColumnIndex("stcountry")));
				store.setPostal(cursor.getString(cursor.getColumnIndex("stpostal")));
				store.setPhone(cursor.getString(cursor.getColumnIndex("stphone")));
				store.setFax(cursor.getString(cursor.getColumnIndex("stfax")));
				store.setStatus(cursor.getString(cursor.getColumnIndex("ststatus")));
				stocklist.setStore(store);
				stocklist.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("total_quantity")));
			    stocklist.setTotalCost(cursor.getDouble(cursor.getColumnIndex("total_cost")));
				loadLines(stocklist);
	        }
			} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stocklist;
	}

	/**
	 * Returns USED headers in ascending id order without loading lines or counting them, so
	 * getLines on the results holds nothing from this call.
	 */
	public List<StockList> findUsed() {
		List<StockList> stocklists = new ArrayList<StockList>();
		Cursor cursor = null;
		try {
			String sql = "SELECT t1.*, t2.name as stname, t2.address as staddress, t2.city as stcity, t2.state as ststate, " +
	                "t2.country as stcountry, t2.postal as stpostal, t2.phone as stphone, t2.fax as stfax, t2.status as ststatus " +
	                "FROM STOCKLIST t1 JOIN STORE t2 ON (t1.store_id = t2.id) " +
	                "WHERE t1.status = ? ORDER BY t1.id";
			cursor = database.rawQuery(sql, new String[] { "USED" });
			int numrows = cursor.getCount();
	        cursor.moveToFirst(); 
	        
			for (int i = 0; i < numrows; i++) {  
				StockList stocklist = new StockList();
	        	stocklist.setId(cursor.getInt(cursor.getColumnIndex("id")));
	        	stocklist.setDescription(cursor.getString(cursor.getColumnIndex("description")));
	        	stocklist.setStatus(cursor.getString(cursor.getColumnIndex("status")));
	        	int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
	           	String updateTime = cursor.getString(cursor.getColumnIndex("updatetime"));
	           	try {
					stocklist.setUpdateTime(dateTimeFormat.parse(updateTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing sales date " + updateTime);
				}
	        	// synctime may be SQL NULL, so it is checked with isNull before reading. Any
	        	// exception while parsing it is caught and logged, and the sync time is left
	        	// unset.
	        	if(!cursor.isNull(cursor.getColumnIndex("synctime"))){
	        		String syncTime = cursor.getString(cursor.getColumnIndex("synctime"));
	           		if(syncTime !=null){
	           			try {
	           				stocklist.setSyncTime(dateTimeFormat.parse(syncTime));
	           			} catch (Exception e) {
	           				Log.e(getClass().getName(), "error parsing sync time " + syncTime);
	           			}
	           		}
	        	}
	        	if(deleted !=0){
	        		stocklist.setDeleted(true);
	        	}else{
	        		stocklist.setDeleted(false);
	        	}
	        	Store store = new Store();
	        	store.setId(cursor.getInt(cursor.getColumnIndex("store_id")));
				store.setName(cursor.getString(cursor.getColumnIndex("stname")));
				store.setAddress(cursor.getString(cursor.getColumnIndex("staddress")));
				store.setCity(cursor.getString(cursor.getColumnIndex("stcity")));
				store.setState(cursor.getString(cursor.getColumnIndex("ststate")));
				store.setCountry(cursor.getString(cursor.getColumnIndex("stcountry")));
				store.setPostal(cursor.getString(cursor.getColumnIndex("stpostal")));
				store.setPhone(cursor.getString(cursor.getColumnIndex("stphone")));
				store.setFax(cursor.getString(cursor.getColumnIndex("stfax")));
				store.setStatus(cursor.getString(cursor.getColumnIndex("ststatus")));
				stocklist.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("total_quantity")));
			    stocklist.setTotalCost(cursor.getDouble(cursor.getColumnIndex("total_cost")));
				stocklist.setStore(store);
				stocklists.add(stocklist);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stocklists;
	}

	/**
	 * Every list that is not marked deleted, newest first.
	 */
	public List<StockList> findAll() {
		// Every header whose status differs from DELETED, newest id first. A row with a NULL
		// status is also left out, because NULL <> 'DELETED' is not true in SQL.
		Cursor cursor = null;
		try {
			String sql = "SELECT t1.*, t2.name as stname, t2.address as staddress, t2.city as stcity, t2.state as ststate, " +
			    "t2.country as stcountry, t2.postal as stpostal, t2.phone as stphone, t2.fax as stfax, t2.status as ststatus " +
			    "FROM STOCKLIST t1 JOIN STORE t2 ON (t1.store_id = t2.id) " +
			    "WHERE t1.status <> ? ORDER BY t1.id DESC";
			cursor = database.rawQuery(sql, new String[] { "DELETED" });
			// Returning inside try still runs the finally block, so the cursor is closed after
			// readStockLists has copied every row into objects.
			return readStockLists(cursor);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Deleted headers whose synctime is still NULL, oldest id first; markDeleted clears synctime,
	 * so this returns lists deleted since their last sync.
	 */
	public List<StockList> findDeleted() {
		List<StockList> stocklists = new ArrayList<StockList>();
		Cursor cursor = null;
		try {
			String sql = "SELECT t1.*, t2.name as stname, t2.address as staddress, t2.city as stcity, t2.state as ststate, " +
			    "t2.country as stcountry, t2.postal as stpostal, t2.phone as stphone, t2.fax as stfax, t2.status as ststatus " +
			    "FROM STOCKLIST t1 JOIN STORE t2 ON (t1.store_id = t2.id) " +
			    "WHERE t1.status = ? and t1.synctime is null ORDER BY t1.id";
			cursor = database.rawQuery(sql, new String[] { "DELETED" });
			List<StockList> stockList = readStockLists(cursor);
			stocklists.addAll(stockList);
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return stocklists;
	}

	/**
	 * A nonzero id is written explicitly; an id of 0 is left out, so SQLite assigns the next
	 * rowid.
	 */
	public void insert(StockList stocklist) {
		ContentValues values = stocklist.getValue(); 
		if (stocklist.getId() != 0) {
			values.put("id", stocklist.getId());
		}
		// insert returns the new rowid, or -1 on failure. On failure no line is saved.
		long lastid = database.insert("STOCKLIST", null, values);
		if (lastid == -1) {
			Log.e(getClass().getName(), "StockList header could not be inserted, lines not saved");
			return;
		}
		// The long rowid is cast to int and written back, so the caller's object carries the
		// stored id afterwards.
		stocklist.setId((int) lastid);
		List<StockList.Line> stocklistLines = stocklist.getLines();
		for (StockList.Line stocklistline : stocklistLines) {
			values = stocklistline.getValue();
			// Each line gets the new header's rowid as header_id; this is the key that loadLines,
			// countLines, delete and update use to find lines.
			values.put("header_id", lastid);
			// The result of each line insert is not checked, so a failed line only goes unlogged
			// while the loop goes on with the rest.
			database.insert("STOCKLISTLINE", null, values);
			Log.v(getClass().getName(), "line " + stocklistline.getLineNo()
					+ " inserted");
		}
		Log.v(getClass().getName(), "StockList No: " + stocklist.getId()
				+ " saved successfully");
	}

	/**
	 * Appends to the list returned by getLines rather than replacing it, so calling this twice on
	 * the same object duplicates the lines.
	 */
	public void loadLines(StockList stocklist) {
		Cursor cursor = null; 
		try {
			cursor = database.rawQuery("SELECT * FROM STOCKLISTLINE WHERE header_id = ? ORDER BY lineno",
			new String[] { String.valueOf(stocklist.getId())});
			int numrows = cursor.getCount();
			Log.v(getClass().getName(), numrows + " row(s) retrieved");
			cursor.moveToFirst();
			for (int i = 0; i < numrows; i++) {
				StockList.Line line = new StockList.Line();
				// Each line points back to the StockList that owns it, which forms a parent-child
				// cycle between the objects.
				line.setHeader(stocklist);
				line.setLineNo(cursor.getInt(cursor.getColumnIndex("lineno")));
				int articleId = cursor.getInt(cursor.getColumnIndex("article_id"));
				// Runs one article lookup per line row, so a list with 20 lines makes 20 extra
				// queries.
				Article article = articleDao.findById(articleId);
				// lines whose article no longer exists are skipped
				if(null == article){
					// Moving the cursor before continue is needed; without it, the next pass would
					// read the same row again.
					cursor.moveToNext();
					continue;
				}
				line.setArticle(article);
				line.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				line.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
				stocklist.getLines().add(line);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Hard delete, unlike markDeleted: the lines go first, so no line row is left with a header_id
	 * whose header is gone.
	 */
	public void delete(StockList stockList) {
		database.delete("STOCKLISTLINE", "header_id=?", new String[] { String.valueOf(stockList.getId()) });
		int num = database.delete("STOCKLIST", "id=?", new String[] { String.valueOf(stockList.getId()) });
		Log.v(getClass().getName(), "num of row affected: " + num);
	}

	/**
	 * Replaces the header's columns and then all of its lines, so lines dropped from the in-memory
	 * list disappear from the table.
	 */
	public void update(StockList stocklist) {
		ContentValues cv =  stocklist.getValue();
		// The header update must match an existing id; with no match, num is 0, but the lines
		// below are still deleted and reinserted under that id.
		int num = database.update("STOCKLIST", cv, "id=?", new String[]{String.valueOf(stocklist.getId())});
		// All stored lines are removed before the current lines are reinserted, so line numbers
		// come only from the in-memory list.
		database.delete("STOCKLISTLINE", "header_id = ?",new String[]{String.valueOf(stocklist.getId())});
		List<StockList.Line> stocklistLines = stocklist.getLines();
		for (StockList.Line stockListLine : stocklistLines) {
			cv = stockListLine.getValue();
			cv.put("header_id",stocklist.getId());
			database.insert("STOCKLISTLINE",null,cv);
			Log.v(getClass().getName(), "line "+ stockListLine.getLineNo() +" update");
		}
		Log.v(getClass().getName(), "update Stock List");
		Log.v(getClass().getName(), "num of row affected: " + num);
	}

	/**
	 * Changes only status and updatetime; synctime is kept, unlike in markDeleted.
	 */
	public void markUsed(StockList stocklist) {
		ContentValues cv =  new ContentValues();
		cv.put("status", "USED");
		cv.put("updatetime",dateTimeFormat.format(new Date()));
		int affected = database.update("STOCKLIST", cv, "id=?",
				new String[]{String.valueOf(stocklist.getId())});
		Log.v(getClass().getName(), "update status Stock List ");
		Log.v(getClass().getName(), "num of row affected: " + affected);
		
	}

	/**
	 * Stamps synctime with the current time and sets POSTED; updatetime is left as it was.
	 */
	public void markPosted(StockList stocklist) {
		ContentValues cv = new ContentValues();
        cv.put("synctime", dateTimeFormat.format(new Date()));
        cv.put("status", "POSTED");
        int num = database.update("STOCKLIST", cv, "id=?", new String[]{String.valueOf(stocklist.getId())});
        Log.v(getClass().getName(), "num of row affected: "+ num);
		
	}

	/**
	 * Must be called before readStockLists, findPublished, findById or loadLines, all of which
	 * reach articleDao through loadLines.
	 */
	public void setArticleDao(ArticleDao dao) {
		this.articleDao = dao;
	}

	
}
