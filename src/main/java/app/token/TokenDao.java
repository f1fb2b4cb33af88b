/*
 * Loads, inserts and clears rows of the TOKEN table. Loading needs a store lookup injected through
 * setStoreLookup beforehand, because each row's store_id is turned into a Store object through it.
 * Inserting writes the token's own ContentValues and then stores the new row id back on the token.
 */
package app.token;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.Token;

import app.store.data.SqliteStoreDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TokenDao 
{
	public SQLiteDatabase db;
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private SqliteStoreDao storeLookup;
	
	public TokenDao(SQLiteDatabase db)
	{
		this.db = db;
	}	
		
	public List<Token> getTokensForStore(Store store)
	{
		List<Token> tokens = new ArrayList<Token>();				
		Cursor cursor = null;
		try
		{
			String sql =
				"SELECT * FROM TOKEN t WHERE t.store_id = ?";
			// The store id is bound as a selection argument, so it is passed to SQLite as a
			// parameter instead of being pasted into the SQL text.
			cursor = db.rawQuery(sql, new String[] {
				String.valueOf(store.getId())
			});
			final int ROWS = cursor.getCount();
			new StringBuilder().append("Token ").append(ROWS).append(" row(s) retrieved");
			cursor.moveToFirst();
			for (int n=0; n < ROWS; ++n)
			{
				Token token = new Token();
				token.setId(cursor.getInt(cursor.getColumnIndex("id")));
				token.setCode(cursor.getString(cursor.getColumnIndex("code")));
				int storeId = cursor.getInt(cursor.getColumnIndex("store_id"));
				// One lookup runs per row, so a store with five tokens triggers five findById
				// calls.
				token.setStore(storeLookup.findById(storeId));
				tokens.add(token);
				cursor.moveToNext();
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return tokens;
	}
		
	public void insertToken(Token token)
	{
		ContentValues values = token.getValue();
		// An id of 0 is left out so SQLite assigns the row id. Any other id is written exactly as
		// given.
		if (token.getId() != 0)
			values.put("id", token.getId());
		long lastId = db.insertOrThrow("TOKEN", null, values);
		new StringBuilder().append("Token row inserted, last ID: ").append(lastId);
		// SQLiteDatabase.insertOrThrow throws on failure, so only a real row id becomes the token id.
		token.setId((int)lastId);
	}
		
	public void deleteAllTokens()
	{
		// A null where clause removes every TOKEN row, for all stores.
		db.delete("TOKEN", null, null);
	}
	
	// injection
	public void setStoreLookup(SqliteStoreDao storeLookup) {
		this.storeLookup = storeLookup;
	}
}
