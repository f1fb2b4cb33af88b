/*
 * Reads and updates rows of the POINTTRX SQLite table. queryUnsynced selects rows whose synctime
 * is null, lowest id first, and readTrxs turns the cursor into PointTrx objects. markSynced stamps
 * a row's synctime with the current time, which removes it from later queryUnsynced results. Dates
 * are stored as text, in yyyy-MM-dd form for trxDate and in yyyy-MM-dd HH:mm:ss form for
 * createTime and synctime.
 */
package point.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.identifier.IdentifierDao;
import com.rallalin.ireappro.model.PointTrx;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PointTrxDao {

	private SQLiteDatabase database;

	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public PointTrxDao(SQLiteDatabase database) {
		this.database = database;
	}

    private IdentifierDao listener;
	
	public void setListener(IdentifierDao listener) {
		this.listener = listener;
	}
	
	/**
	 * Walks exactly getCount rows from the first, mapping columns by name; getColumnIndexOrThrow
	 * throws if a column is missing. A date that fails to parse is logged and left unset on the
	 * object, and the row is still returned.
	 */
	private List<PointTrx> readTrxs(Cursor cursor) {
		List<PointTrx> trxs = new ArrayList<>();
		int rowCount = cursor.getCount();
		
		StringBuilder stbuild = new StringBuilder();
		stbuild.append(rowCount).append(" row(s) retrieved");
		cursor.moveToFirst();
		for (int i = 0; i < rowCount; i++) {
			PointTrx t = new PointTrx();
			t.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
			t.setTrxType(cursor.getString(cursor.getColumnIndexOrThrow("trxType")));
			t.setDocNum(cursor.getString(cursor.getColumnIndexOrThrow("docNum")));
			t.setPoint(cursor.getInt(cursor.getColumnIndexOrThrow("point")));
			t.setCreateBy(cursor.getString(cursor.getColumnIndexOrThrow("createBy")));
			String tmpTrxDate = cursor.getString(cursor.getColumnIndexOrThrow("trxDate"));
			String tmpCreateTime = cursor.getString(cursor.getColumnIndexOrThrow("createTime"));
			try {
				t.setTrxDate(dateFormat.parse(tmpTrxDate));
			} catch (ParseException e) {
				Log.e(this.getClass().getName(), "error parsing point trx date " + tmpTrxDate);
			}
			try {
				t.setCreateTime(dateTimeFormat.parse(tmpCreateTime));
			} catch (ParseException e) {
				Log.e(this.getClass().getName(), "error parsing create time " + tmpCreateTime);
			}
			
			trxs.add(t);
			cursor.moveToNext();
		}
		return trxs;
	}
	
	public List<PointTrx> queryUnsynced(int limit) {
		List<PointTrx> records = new ArrayList<>();
		Cursor cursor = null;
		try {
			// At most limit rows come back in ascending id order. For example, with limit 50 and
			// 120 unsynced rows, the 50 lowest ids are returned and the rest wait for later calls.
			// The finally block closes the cursor even if reading throws.
			cursor = database.rawQuery("SELECT * FROM POINTTRX WHERE synctime IS NULL ORDER BY id LIMIT ?",
					new String[] { 
						String.valueOf(limit)
				});
			records.addAll(readTrxs(cursor));
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return records;
	}
	
	public void markSynced(PointTrx t) {
		ContentValues vals = new ContentValues();
		// synctime uses the same date-time pattern as createTime.
		vals.put("synctime", dateTimeFormat.format(new Date()));
		int r = database.update("POINTTRX", vals, "id=?", new String[] {
			String.valueOf(t.getId())
		});
		// r is the number of updated rows: 0 means no row had this id, and that outcome is only
		// logged.
		Log.v(this.getClass().getName(), "num of row affected: " + r);
	}
	
}
