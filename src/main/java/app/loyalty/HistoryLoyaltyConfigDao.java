/*
 * Maps rows of the HISTORY_LOYALTY_CONFIG table to HistoryLoyaltyConfig objects through a
 * caller-supplied SQLiteDatabase. findById reads one row by id, and insert adds one and writes the
 * new row id back into the object.
 */
package app.loyalty;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallalin.ireappro.model.HistoryLoyaltyConfig;

import java.text.SimpleDateFormat;

public class HistoryLoyaltyConfigDao {

	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public SQLiteDatabase database;

	public HistoryLoyaltyConfigDao(SQLiteDatabase database) {
		super();
		this.database = database;
	}



	/**
	 * Returns null when no row matches. The cursor is closed in the finally block on both paths,
	 * and also when a column lookup throws.
	 */
	public HistoryLoyaltyConfig findById(long id) {
		String where = "SELECT * FROM HISTORY_LOYALTY_CONFIG WHERE id = ?";
		Cursor cursor = database.rawQuery(where,
				new String[] { String.valueOf(id) });
		try {
			int count = cursor.getCount();
			new StringBuilder().append(count).append(" row(s) retrieved");
			if (count > 0) {
				cursor.moveToFirst();
				HistoryLoyaltyConfig data = new HistoryLoyaltyConfig();
				data.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
				data.setAccumulatedAmount(cursor.getDouble(cursor
						.getColumnIndexOrThrow("accumulated_amount")));
				data.setAccumulatedPoint(cursor.getInt(cursor
						.getColumnIndexOrThrow("accumulated_point")));
				data.setRedeemAmount(cursor.getDouble(cursor
						.getColumnIndexOrThrow("redeem_amount")));
				data.setRedeemPoint(cursor.getDouble(cursor
						.getColumnIndexOrThrow("redeem_point")));
				return data;
			}

		} finally {
			cursor.close();
		}
		return null;

	}

	public void insert(HistoryLoyaltyConfig data) {
		ContentValues values = data.getValue();
		// A zero id is treated as unset, so the id column is left out and its value is left to the
		// table.
		if (data.getId() != 0) {
			values.put("id", data.getId());
		}
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, so a failed insert
		// leaves the object with id -1; the long is narrowed to int.
		data.setId(((int) database.insert("HISTORY_LOYALTY_CONFIG", null,
				values)));
	}

}
