/*
 * Stores string key/value pairs in the LOCALVAR SQLite table. findByKey reads a row by its keyvar
 * column. saveValue calls findByKey first, then inserts a new row when the key is absent or
 * updates the row found by its id, so repeated saves of a key rewrite that row instead of adding
 * another. isRegistered and setRegistered keep a boolean flag under the "REGISTERED" key as the
 * text "TRUE" or "FALSE".
 */
package app.data.localvar;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallalin.ireappro.model.LocalVar;

import java.text.SimpleDateFormat;

public class LocalVarStore {
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public SQLiteDatabase database;
	
	public LocalVarStore(SQLiteDatabase database) {
		super();
		this.database = database;
	}
	
	/**
	 * Returns null when no row matches; if several rows match, only the first one the cursor
	 * yields is used. The key is set from the argument, not read back from the row.
	 */
	public LocalVar findByKey(String theKey){
		String query = "SELECT * FROM LOCALVAR l WHERE l.keyvar = ?";
		LocalVar result = null;
		Cursor cursor = null;
		try{
			cursor = database.rawQuery(query, new String[] {theKey});
			int count = cursor.getCount();
			new StringBuilder().append(count).append(" row(s) retrieved");
			if(count > 0){
				cursor.moveToFirst();
				result = new LocalVar();
				result.setId(cursor.getInt(cursor.getColumnIndex("id")));
				result.setLocalKey(theKey);
				result.setLocalValue(cursor.getString(cursor.getColumnIndex("value")));
			}
		}finally{
			// The cursor is closed in the finally block, so it is released even when a column
			// lookup throws.
			if(cursor != null) cursor.close();
		}
		return result;
	}
	
	public boolean isRegistered(){
		LocalVar lv = this.findByKey("REGISTERED");
		if(lv == null){
			return false;
		}else{
			// Case is ignored, so "true" also counts; any other value, including null, gives
			// false.
			if("TRUE".equalsIgnoreCase(lv.getLocalValue())) return true;
			
			return false;
		}
	}
	
	public void saveValue(String key, String value){
		LocalVar lv = this.findByKey(key);
		if(lv == null){
			new StringBuilder().append("localvar with key: ").append(key).append(" not found, create it!");
			ContentValues values = new ContentValues();
			values.put("keyvar", key);
			values.put("value", value);
			long id = this.database.insert("LOCALVAR", null, values);
			new StringBuilder().append("local var insert success, generated id: ").append(id);
		}else{
			new StringBuilder().append("localvar with key: ").append(key).append(" already exist, update it");
			lv.setLocalValue(value);
			ContentValues values = lv.getValue();
			// The update targets the id that findByKey read, not the keyvar column.
			int updated = this.database.update("LOCALVAR", values, "id=?", 
									new String[]{String.valueOf(lv.getId())});
			new StringBuilder().append("num of row affected: ").append(updated);
		}
	}
	
	public void setRegistered(boolean flag){
		if(flag){
			saveValue("REGISTERED", "TRUE");
		}else{
			saveValue("REGISTERED", "FALSE");
		}
	}
}
