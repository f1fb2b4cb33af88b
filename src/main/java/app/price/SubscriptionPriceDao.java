/*
 * Reads, adds and clears rows of the SUBSCRIPTION_PRICE table through a SQLiteDatabase supplied by
 * the caller. findPrice runs a parameterized query on currency and month and maps the first row
 * with readPrice. insert stores whatever ContentValues the model builds, and deleteAll empties the
 * table.
 */
package app.price;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallalin.ireappro.model.SubscriptionPrice;

import java.text.SimpleDateFormat;

public class SubscriptionPriceDao {
	public SQLiteDatabase db;
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	public SubscriptionPriceDao(SQLiteDatabase db) {
		this.db = db;
	} // ctor
	
	/**
	 * The cursor must already be on a row. getColumnIndexOrThrow throws IllegalArgumentException
	 * if any listed column is absent from the result.
	 */
	private SubscriptionPrice readPrice(Cursor cursor) {
		SubscriptionPrice price = new SubscriptionPrice();
		
		price.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		price.setCurrency(cursor.getString(cursor.getColumnIndexOrThrow("currency")));
		price.setMonth(cursor.getInt(cursor.getColumnIndexOrThrow("month")));
		price.setPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("price")));
		price.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
		
		return price;
	}
	
	public SubscriptionPrice findPrice(String currency, int month) {
		SubscriptionPrice price = null;
		Cursor cursor = null;
		
		try {
			// Bind arguments are strings, so month goes in as its decimal text, for example 12
			// becomes "12".
			cursor = db.rawQuery("SELECT * FROM SUBSCRIPTION_PRICE WHERE currency = ? AND month = ?", new String[] { currency, String.valueOf(month) });
			int count = cursor.getCount();
			cursor.moveToFirst();
			
			// If several rows match, only the first is mapped. If none match, price stays null, so
			// callers must handle null.
			if (count > 0) {
				price = readPrice(cursor);				
			}
		} // try
		finally {
			// Runs even when the query or mapping throws, so the cursor is always released.
			if (cursor != null)
				cursor.close();
		}
		
		return price;		
	} // findPrice()
	
	public void insert(SubscriptionPrice price) {
		ContentValues values = price.getValue();
		// With a null second argument, an empty ContentValues cannot be inserted as an all-null
		// row.
		db.insert("SUBSCRIPTION_PRICE", null, values);
		
	} // insert()
	
	public void deleteAll() {
		// A null where clause removes every row.
		db.delete("SUBSCRIPTION_PRICE", null, null);
	}

}
