/*
 * Stores special queries, which are SQL statements held in the SPECIALQUERY table with a status
 * and timestamps, and moves them through a lifecycle. getPublished lists rows with status PUBLISH.
 * executeAndComplete runs a given statement and marks the row COMPLETE in one transaction.
 * getCompleted lists COMPLETE rows whose syncTime is still NULL, and markSynced stamps synctime,
 * which drops the row from that list. All reads map columns the same way and turn updateTime back
 * into a Date with dateTimeFormat.
 */
package app.query;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.SpecialQuery;

import app.ui.AppDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SpecialQueryDao {

	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The same pattern writes updatetime and synctime and parses updateTime on read, so changing
	 * it would break reading rows already stored.
	 */
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public SQLiteDatabase database;

	public SpecialQueryDao(SQLiteDatabase database) {
		super();
		this.database = database;
	}

	/**
	 * Returns an empty list, never null, when nothing matches; rows come back in ascending id
	 * order.
	 */
	public List<SpecialQuery> getCompleted() {
		List<SpecialQuery> list = new ArrayList<SpecialQuery>();
		Cursor cursor = null;
		try {
			String where = "SELECT * FROM SPECIALQUERY WHERE syncTime IS NULL and status = ? ORDER BY id asc";
            String[] selectionArgs   = {"COMPLETE"};
			cursor = database.rawQuery(where, selectionArgs);
			int count = cursor.getCount();
			// On an empty result moveToFirst fails, but count is 0, so the loop body never runs.
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				SpecialQuery data = new SpecialQuery();
				SpecialQuery dt = data;
				dt.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
				dt.setQuery(cursor.getString(cursor
						.getColumnIndexOrThrow("spquery")));
				dt.setNote(cursor.getString(cursor
						.getColumnIndexOrThrow("note")));
				dt.setStatus(cursor.getString(cursor
						.getColumnIndexOrThrow("status")));
				String updateTimeString = cursor.getString(cursor
						.getColumnIndexOrThrow("updateTime"));
				// A value that does not match the pattern is logged, and the object is left with
				// no update time but is still added to the list.
				try {
					dt.setUpdateTime(dateTimeFormat.parse(updateTimeString));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing update time "
							+ updateTimeString);
				}
				list.add(data);
				cursor.moveToNext();
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	public List<SpecialQuery> getPublished() {
		List<SpecialQuery> list = new ArrayList<SpecialQuery>();
		Cursor cursor = null;
		try {
			// Here the status is a literal rather than a bound argument; rows are mapped the same
			// way as in getCompleted.
			String where = "SELECT * FROM SPECIALQUERY WHERE status = 'PUBLISH' ORDER BY id asc ";
			cursor = database.rawQuery(where, null);
			int count = cursor.getCount();
			new StringBuilder().append(count).append(" row(s) retrieved");
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				SpecialQuery data = new SpecialQuery();
				SpecialQuery dt = data;
				dt.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
				dt.setQuery(cursor.getString(cursor
						.getColumnIndexOrThrow("spquery")));
				dt.setNote(cursor.getString(cursor
						.getColumnIndexOrThrow("note")));
				dt.setStatus(cursor.getString(cursor
						.getColumnIndexOrThrow("status")));
				String updateTimeString = cursor.getString(cursor
						.getColumnIndexOrThrow("updateTime"));
				try {
					dt.setUpdateTime(dateTimeFormat.parse(updateTimeString));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing update time "
							+ updateTimeString);
				}
				list.add(data);
				cursor.moveToNext();
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Returns the single matching row or null. The cursor is closed in finally whether a row is
	 * found, none is, or a column lookup throws.
	 */
	public SpecialQuery findById(int id) {
		String where = "SELECT * FROM SPECIALQUERY WHERE id = ?" ;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery(where,
                    new String[] { String.valueOf(id) });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				SpecialQuery data = new SpecialQuery();
				SpecialQuery dt = data;
				dt.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
				dt.setQuery(cursor.getString(cursor
						.getColumnIndexOrThrow("spquery")));
				dt.setNote(cursor.getString(cursor
						.getColumnIndexOrThrow("note")));
				dt.setStatus(cursor.getString(cursor
						.getColumnIndexOrThrow("status")));
				String updateTimeString = cursor.getString(cursor
						.getColumnIndexOrThrow("updateTime"));
				try {
					dt.setUpdateTime(dateTimeFormat.parse(updateTimeString));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing update time "
							+ updateTimeString);
				}
				return data;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public void insert(SpecialQuery dt) {
		ContentValues values = dt.getValue();
		// A zero id counts as unset and the id column is left out. The id returned by insert,
		// which is -1 on failure, is stored back into dt.
		if (dt.getId() != 0) {
			values.put("id", dt.getId());
		}
        dt.setId(((int) database.insert("SPECIALQUERY", null,
                values)));
	}

	public void executeAndComplete(SpecialQuery dt, String spQuery) {
		// markComplete runs before the statement but inside the same transaction. If execSQL
		// throws, endTransaction rolls the status change back and the row keeps its old status.
		// Only SQLException is logged and rethrown; any other exception also rolls back, because
		// setTransactionSuccessful is never reached.
		database.beginTransaction();
		try {
			markComplete(dt);
			database.execSQL(spQuery);
			Log.v(getClass().getName(), "special query success");
			database.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(AppDatabase.class.getName(), String.valueOf(e.getMessage()), e);
			throw e;
		} finally {
			database.endTransaction();
		}
	}

	public void markComplete(SpecialQuery dt) {
		// Every field from dt.getValue() is written back along with the new status and time, so
		// whatever dt holds replaces the row's values.
		ContentValues values = dt.getValue();
		values.put("status", "COMPLETE");
		// SQLite matches column names without regard to case, so updatetime here is the updateTime
		// column that the readers parse.
		values.put("updatetime", dateTimeFormat.format(new Date()));
		String whereClause = "id=?";
		// Zero rows affected, logged below, means no row has dt's id; nothing is thrown in that
		// case.
		int i = database.update("SPECIALQUERY", values, whereClause,
                new String[] { String.valueOf(dt.getId()) });
		Log.v(getClass().getName(), "num of row affected: " + i);
	}

	public void markSynced(SpecialQuery data) {
		ContentValues values = new ContentValues();
		// Only synctime is set; once it is non-null, getCompleted no longer returns this row.
		values.put("synctime", dateTimeFormat.format(new Date()));
		String whereClause = "id=?";
		int i = database.update("SPECIALQUERY", values, whereClause,
                new String[] { String.valueOf(data.getId()) });
		Log.v(getClass().getName(), "num of row affected: " + i);
	}

}
