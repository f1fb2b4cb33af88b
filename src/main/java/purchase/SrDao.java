/*
 * Reads and writes in-app purchase records in the INAPPPURCHASE SQLite table through a database
 * handle supplied by the caller. Lookups take the row with the highest ID, optionally filtered by
 * code, and map it with readPurchase. insert writes the entity's values and stores the resulting
 * row id back into it. update and markSynced stamp the sync time from the local clock.
 */
package purchase;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.InAppPurchase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SrDao {
	// The database instance
	public SQLiteDatabase db;
	
	/**
	 * SimpleDateFormat keeps parse state, so these shared instances must not be used from two
	 * threads at once; both use the default time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// Constructor
	public SrDao(SQLiteDatabase db) {
		this.db = db;
	}
	
	/**
	 * Retrieves the latest row from the INAPPPURCHASE table
	 * @return Purchase Entity representing the row from the table
	 */
	public InAppPurchase findLatest() {
		InAppPurchase purchase = null;
		Cursor ds_cursor = null;

		try {
			// Highest ID first, so the first row is the newest; null is returned for an empty
			// table.
			String sql = "SELECT * FROM INAPPPURCHASE p ORDER BY ID DESC";
			ds_cursor = db.rawQuery(sql, null);
			int cnt = ds_cursor.getCount();
			new StringBuilder().append(cnt).append(" row(s) retrieved");
			if (cnt > 0) {
				ds_cursor.moveToFirst();
				purchase = readPurchase(ds_cursor);
			}
		} finally {
			if (ds_cursor != null)
				ds_cursor.close();
		}
		return purchase;
	}
	
	/**
	 * Retrieves the latest row with the given code from the INAPPPURCHASE table
	 * @param code purchase code
	 * @return Purchase Entity representing the row from the table
	 */
	public InAppPurchase findByCode (String code) {
		InAppPurchase purchase = null;
		Cursor ds_cursor = null;
		
		try {
			String sql = "SELECT * FROM INAPPPURCHASE p WHERE p.code = ? ORDER BY ID DESC";
			// code is bound as a query parameter; null is returned when no row has it.
			ds_cursor = db.rawQuery(sql, new String[] {code});
			int cnt = ds_cursor.getCount();
			new StringBuilder().append(cnt).append(" row(s) retrieved");
			if (cnt > 0) {
				ds_cursor.moveToFirst();
				purchase = readPurchase(ds_cursor);
			}
		} finally {
			if (ds_cursor != null)
				ds_cursor.close();
		}
		return purchase;
	}

	/**
	 * Inserts a row into the INAPPPURCHASE table
	 * @param rows Purchase Entity representing a row of data
	 */
	public void insert(InAppPurchase rows) {
		ContentValues purchaseValues = rows.getValue();
		// An id of 0 lets SQLite assign one; any other id is written explicitly, so reusing a
		// stored id makes the insert fail.
		if (rows.getId() != 0)
			purchaseValues.put("id", rows.getId());
		
		// Insert row into the purchase table
		long lastId = db.insert("INAPPPURCHASE", null, purchaseValues);
		new StringBuilder().append("last ID: ").append(lastId);
		// db.insert returns -1 when the row could not be written, and that value is stored as the
		// id.
		rows.setId((int)lastId);
	}
	
	public InAppPurchase readPurchase(Cursor cursor) {
		InAppPurchase row = new InAppPurchase();
		
		// Columns are found by name, so the query must return id, code, orderid and the three date
		// columns.
		row.setId(cursor.getInt(cursor.getColumnIndex("id")));
		row.setCode(cursor.getString(cursor.getColumnIndex("code")));
		row.setOrderId(cursor.getString(cursor.getColumnIndex("orderid")));
		
		String s = cursor.getString(cursor.getColumnIndex("purchasedate"));
		try {
			// Dates are read with the date-only pattern. DateFormat.parse ignores trailing text,
			// so a value with a time part gives midnight of that day. A parse failure is logged
			// and leaves that date unset.
			row.setPurchaseDate(dateFormat.parse(s));
		} catch (ParseException e) {
			Log.e(this.getClass().getName(), "error parsing purchase date: " + s);
		}
		
		s = cursor.getString(cursor.getColumnIndex("applydate"));
		try {
			row.setApplyDate(dateFormat.parse(s));
		} catch (ParseException e) {
			Log.e(this.getClass().getName(), "error parsing apply date: " + s);
		}
		
		s = cursor.getString(cursor.getColumnIndex("activeuntil"));
		try {
			row.setActiveUntil(dateFormat.parse(s));
		} catch (ParseException e) {
			Log.e(this.getClass().getName(), "error parsing active until date: " + s);
		}
		
		return row;
	}
	public void update(InAppPurchase p, boolean updateSync) {
		ContentValues val = p.getValue();
		// synctime is added only when asked, in the date-and-time pattern; the other columns come
		// from getValue every time.
		if (updateSync) {
			val.put("synctime", dateTimeFormat.format(new Date()));
		}
		// Matches on id alone; n is 0 when no row has it, and nothing else reacts to that.
		int n = db.update("INAPPPURCHASE", val, "id=?", new String[] {String.valueOf(p.getId())});
		Log.v(this.getClass().getName(), "num of row affected: " + n);
	}
	public void markSynced(InAppPurchase p) {
		// Only synctime is written, so the other stored columns keep their values.
		ContentValues val = new ContentValues();
		val.put("synctime", dateTimeFormat.format(new Date()));
		int n = db.update("INAPPPURCHASE", val, "id=?", new String[] {String.valueOf(p.getId())});
		Log.v(this.getClass().getName(), "num of row affected: " + n);
	}
}
