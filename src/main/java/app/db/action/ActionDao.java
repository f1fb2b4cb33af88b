/*
 * Reads and writes rows of the ACTION table through a SQLiteDatabase supplied by the caller. Both
 * list methods run a query ordered by id, walk the cursor by its row count and copy id and name
 * into new Action objects, closing the cursor in a finally block; insertAction writes an Action's
 * values and stores the new row id back on it.
 */
package app.db.action;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallalin.ireappro.model.Action;
import com.rallalin.ireappro.model.Role;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ActionDao {
	
	public SQLiteDatabase database;
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public ActionDao(SQLiteDatabase database) {
		this.database = database;
	}
	
	public List<Action> listActionsForRole(Role role) {
		
		List<Action> list = new ArrayList<Action>();
		Cursor c = null;
		try {
			// Only actions linked to the role through ROLEACTION are returned, with the role id
			// bound as a string parameter; a role with no links yields an empty list.
			c = this.database.rawQuery(
					"SELECT a.id, a.name FROM ROLEACTION ra " +
					"JOIN ACTION a ON (ra.action_id = a.id) " +
					"WHERE ra.role_id = ? " +
					"ORDER BY a.id", 
					new String[] { String.valueOf(role.getId()) });
			
			int rowCount = c.getCount();
			
			// The loop runs getCount times, so on an empty result no row is ever read.
			c.moveToFirst();
			
			for (int i=0; i < rowCount; i++) {
				Action a = new Action();
				
				a.setId(c.getInt(c.getColumnIndex("id")));
				a.setName(c.getString(c.getColumnIndex("name")));
				list.add(a);
				
				c.moveToNext();
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return list;
	}
	
	public List<Action> listAllActions() {
		List<Action> list = new ArrayList<Action>();
		Cursor c = null;
		try {
			c = this.database.rawQuery("SELECT * FROM ACTION ORDER BY id", null);
			int rowCount = c.getCount();
			
			c.moveToFirst();
			
			for (int i=0; i < rowCount; i++) {
				Action a = new Action();
				
				a.setId(c.getInt(c.getColumnIndex("id")));
				a.setName(c.getString(c.getColumnIndex("name")));
				list.add(a);
				
				c.moveToNext();
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		
		return list;
	}
	
	public void insertAction(Action action) {
		ContentValues v = action.getValue();
		// An id of 0 counts as unset and is left for SQLite to assign, while any other id is
		// written explicitly; insert returns -1 on failure, and that then becomes the Action's id.
		if (action.getId() != 0) {
			v.put("id", action.getId());
		}
		long id = this.database.insert("ACTION", null, v);
		action.setId((int)id);
	}


}
