/*
 * Stores location records in SALESMAN_LOCATION_HISTORY and hands back those not yet uploaded. A
 * record counts as unsynced while its sync_time is NULL: findUnsynced reads these lowest id first
 * in batches, and markSynced stamps the current time into sync_time so later reads skip it. insert
 * runs inside a transaction and throws when SQLite rejects the row, which leaves nothing written.
 */
package salesman.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.SalesmanLocationHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SalesmanLocationHistoryStore {
	public SQLiteDatabase database;
	
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public SalesmanLocationHistoryStore(SQLiteDatabase database){
		this.database = database;
	}
	
	/**
	 * Reads every row of the cursor into a list and closes the cursor itself, so a caller cannot
	 * read from it afterwards; getColumnIndexOrThrow fails at once if a column is missing.
	 */
	private List<SalesmanLocationHistory> toHistoryList(Cursor cursor) {
		List<SalesmanLocationHistory> histories = new ArrayList<SalesmanLocationHistory>();
		int num = cursor.getCount();
		new StringBuilder().append(num).append(" row(s) retrieved");
		cursor.moveToFirst();
		for (int i = 0; i < num; i++) {
			SalesmanLocationHistory history = new SalesmanLocationHistory();
			history.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
			history.setMobileId(cursor.getString(cursor.getColumnIndexOrThrow("mobile_id")));
			history.setLat(cursor.getDouble(cursor.getColumnIndexOrThrow("lat")));
			history.setLon(cursor.getDouble(cursor.getColumnIndexOrThrow("lon")));
			history.setLocalTime(cursor.getLong(cursor.getColumnIndexOrThrow("local_time")));
			histories.add(history);
			cursor.moveToNext();
		}
		cursor.close();
		return histories;
	}
	
	public List<SalesmanLocationHistory> findUnsynced(int limit){
		List<SalesmanLocationHistory> objects;
		Cursor cursor = null;
		try {
			// Ordering by id returns the oldest unsynced records first, e.g. limit 50 gives at
			// most the 50 lowest ids that still lack sync_time.
			String sql = "SELECT * FROM SALESMAN_LOCATION_HISTORY s WHERE s.sync_time IS NULL ORDER BY s.id ASC LIMIT ?";
			cursor = database.rawQuery(sql, new String[] {String.valueOf(limit)});
			objects = new ArrayList<SalesmanLocationHistory>(toHistoryList(cursor));
		} finally {
			if (cursor != null){
				cursor.close();
			}
		}
		return objects;
	}
	
	public void insert(SalesmanLocationHistory object) throws Exception{
		database.beginTransaction();
		try {
			ContentValues values = object.getValue();
			long rowId = database.insert("SALESMAN_LOCATION_HISTORY", null, values);
			// database.insert returns -1 on failure; that case becomes an exception so the
			// transaction is not marked successful.
			if (rowId != -1){
				Log.v(getClass().getName(), "Sales row inserted, last ID: " + rowId);
				object.setId(rowId);
				// Only this call commits the insert; if it is not reached, endTransaction in the
				// finally block rolls the insert back.
				database.setTransactionSuccessful();
				Log.v(getClass().getName(), "Sales Order Mapping No: " + object.getLocalTime());
			}else{
				throw new Exception("failed insert salesman location history: " + object.getLocalTime());
			}
		}catch(Exception e){
			new StringBuilder().append("failed add sales order mapping object: ").append(e.getMessage());
			throw e;
		}finally{
			database.endTransaction();
		}
	}
	
	public void markSynced(SalesmanLocationHistory object){
		ContentValues values = new ContentValues();
		// The stamp uses the yyyy-MM-dd HH:mm:ss pattern in the device's default time zone.
		values.put("sync_time", dateTimeFormat.format(new Date()));
		
		// Only sync_time changes, and the row is found by id, so the object must already carry its
		// stored id, as set by insert or read by findUnsynced.
		int rowAff = database.update("SALESMAN_LOCATION_HISTORY", values, "id=?", new String[] {String.valueOf(object.getId())});
		Log.v(getClass().getName(), "num of row affected: " + rowAff);
	}
}
