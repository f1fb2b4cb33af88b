/*
 * Reads and writes EXPENSEMASTER rows in a given SQLite database, mapping each row to an
 * ExpenseMaster. Lookups by id or by case-insensitive name return the first match or null, list
 * queries filter by type and deleted flag, and two queries derive a balance by joining
 * EXPENSELINETRANSACTION and subtracting summed credits from summed debits. Each read method
 * closes its cursor in a finally block, which also runs on the early returns inside the try.
 */
package expense.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.ExpenseMaster;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ExpenseMasterStore {
	/**
	 * Held as given; the store never opens or closes the database, so the caller owns its
	 * lifetime.
	 */
	public SQLiteDatabase database;
	
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public ExpenseMasterStore(SQLiteDatabase database){
		this.database = database;
	}
	
	public ExpenseMaster findById(long id){
		Cursor cursor = null;
		try {
			String query = "SELECT * FROM EXPENSEMASTER WHERE id = ?";
			cursor = database.rawQuery(query, new String[] {String.valueOf(id)});
			ExpenseMaster object;
			// With no match the count is 0, and the method falls through to return null after the
			// cursor is closed.
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				object = new ExpenseMaster();
				object.setId(cursor.getInt(cursor.getColumnIndex("id")));
				object.setType(cursor.getString(cursor.getColumnIndex("type")));
				object.setName(cursor.getString(cursor.getColumnIndex("name")));
				object.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				// The deleted column is read as an integer, and any non-zero value counts as
				// deleted.
				if (cursor.getInt(cursor.getColumnIndex("deleted")) != 0){
					object.setDeleted(true);
				}else{
					object.setDeleted(false);
				}
				return object;
			}
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
		return null;
	}
	
	public ExpenseMaster findByName(String name){
		Cursor cursor = null;
		try {
			// COLLATE NOCASE makes the match case-insensitive, so names differing only by case can
			// all match; only the first row returned is used.
			String query = "SELECT * FROM EXPENSEMASTER WHERE name = ? COLLATE NOCASE";
			cursor = database.rawQuery(query, new String[] {name});
			ExpenseMaster object;
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				object = new ExpenseMaster();
				object.setId(cursor.getInt(cursor.getColumnIndex("id")));
				object.setType(cursor.getString(cursor.getColumnIndex("type")));
				object.setName(cursor.getString(cursor.getColumnIndex("name")));
				object.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				if (cursor.getInt(cursor.getColumnIndex("deleted")) != 0){
					object.setDeleted(true);
				}else{
					object.setDeleted(false);
				}
				return object;
			}
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
		return null;
	}
	
	public List<ExpenseMaster> findByTypeAndDeleted(String type, boolean deleted){
		List<ExpenseMaster> objects = new ArrayList<ExpenseMaster>();
		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM EXPENSEMASTER where type == ? collate nocase and deleted = ? ";
			// The boolean is passed as the string 1 or 0 because rawQuery binds only strings.
			cursor = database.rawQuery(sql, new String[] {type, deleted == true ?  "1" : "0"});
			int num = cursor.getCount();
			ExpenseMaster object;
			// When nothing matches, num is 0, the loop body never runs and an empty list is
			// returned.
			cursor.moveToFirst();
			for (int i = 0;i < num; i++){
				object = new ExpenseMaster();
				object.setId(cursor.getInt(cursor.getColumnIndex("id")));
				object.setType(cursor.getString(cursor.getColumnIndex("type")));
				object.setName(cursor.getString(cursor.getColumnIndex("name")));
				object.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				if (cursor.getInt(cursor.getColumnIndex("deleted")) != 0){
					object.setDeleted(true);
				}else{
					object.setDeleted(false);
				}
				objects.add(object);
				cursor.moveToNext();
			}
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
		return objects;
	}
	
	public List<ExpenseMaster> listWithBalance(String type, boolean deleted, int limit, int offset){
		List<ExpenseMaster> objects = new ArrayList<ExpenseMaster>();
		Cursor cursor = null;
		try {
			// The LEFT JOIN keeps masters that have no transactions, for which both sums and so
			// balance are NULL. Example: debits 100 and 20 against a credit of 50 give a balance
			// of 70.
			String sqlQuery = "SELECT e.id, e.type, e.name, e.description, e.deleted, SUM(et.debit) - SUM(et.credit) as balance FROM EXPENSEMASTER as e"
					+ " LEFT JOIN EXPENSELINETRANSACTION as et ON e.id = et.acct_id WHERE e.type = ? AND e.deleted = ? GROUP BY e.id ORDER BY e.id limit ? offset ?";
	
			// limit and offset page through masters in id order, e.g. limit 20 with offset 40
			// returns the third page of 20.
			cursor = database.rawQuery(sqlQuery, new String[] {type, deleted == true ? "1" : "0", String.valueOf(limit), String.valueOf(offset)});
			int num = cursor.getCount();
			ExpenseMaster object;
			cursor.moveToFirst();
			for (int i = 0;i < num; i++){
				object = new ExpenseMaster();
				object.setId(cursor.getInt(cursor.getColumnIndex("id")));
				object.setType(cursor.getString(cursor.getColumnIndex("type")));
				object.setName(cursor.getString(cursor.getColumnIndex("name")));
				object.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				if (cursor.getInt(cursor.getColumnIndex("deleted")) != 0){
					object.setDeleted(true);
				}else{
					object.setDeleted(false);
				}
				object.setBalance(cursor.getDouble(cursor.getColumnIndex("balance")));
				objects.add(object);
				cursor.moveToNext();
			}
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
		return objects;
	}
	
	public double getBalance(ExpenseMaster expense){
		Cursor cursor = null;
		try {
			String sqlQuery = "SELECT SUM(et.debit) - SUM(et.credit) as balance FROM EXPENSEMASTER as e"
					+ " LEFT JOIN EXPENSELINETRANSACTION as et ON e.id = et.acct_id"
					+ " WHERE e.id = ? limit 1";
			
			// An aggregate without GROUP BY yields one row even when no master has this id;
			// balance is then NULL.
			cursor = database.rawQuery(sqlQuery, new String[] {String.valueOf(expense.getId())});
			if (cursor.getCount() > 0){
				cursor.moveToFirst();
				return cursor.getDouble(cursor.getColumnIndex("balance"));
			}
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
		return 0;
	}
	
	//SAVE DATA
	public void insert(ExpenseMaster object){
		ContentValues values = object.getValue();
		// An id of 0 is treated as unset so SQLite assigns one; any other id is written
		// explicitly.
		if (object.getId() != 0){
			values.put("id", object.getId());
		}
		long rowId = database.insert("EXPENSEMASTER", null, values);
		// The row id from the insert is written back into the object, which lets a later update
		// target this row; a failed insert returns -1, and that value is what gets stored.
		object.setId((int)rowId);
	}
	
	public void update(ExpenseMaster object){
		ContentValues values = object.getValue();
		// All columns from getValue() are written to the row with a matching id; if none matches,
		// nothing changes and 0 is logged.
		int rowAff = database.update("EXPENSEMASTER", values, "id=?", new String[] {String.valueOf(object.getId())});
		Log.v(getClass().getName(), "num of row affected: " + rowAff);
	}
	
	
}
