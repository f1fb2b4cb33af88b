/*
 * Manages permission data: role-to-action links in ROLEACTION, checks of whether a user may
 * perform an action in a store, and wholesale replacement of all actions, roles and links. The
 * check looks up the user's role for the store through RoleDao, then looks for a ROLEACTION row
 * pairing that role with the action id. replaceSecurity empties three tables and refills them
 * inside one transaction using ActionDao and RoleDao. Both DAOs must be set through their setters
 * before use.
 */
package app.db.security;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.db.action.ActionDao;
import role.RoleDao;

import com.rallalin.ireappro.model.Action;
import com.rallalin.ireappro.model.Role;
import com.rallalin.ireappro.model.RoleAction;
import com.rallalin.ireappro.model.Security;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.User;

import java.text.SimpleDateFormat;

public class SecurityDao {
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public SQLiteDatabase database;

	private ActionDao actionDao;
	private RoleDao roleDao;

	public SecurityDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Keeps a nonzero id and otherwise lets SQLite assign one; a failed insert leaves the id at
	 * -1, which replaceSecurity checks.
	 */
	public void insertRoleAction(RoleAction roleAction) {
		ContentValues values = roleAction.getValue();

		if (roleAction.getId() != 0)
			values.put("id", roleAction.getId());

		long rowInserted = database.insert("ROLEACTION", null, values);

		new StringBuilder().append("RoleAction row inserted, last ID: ")
			.append(rowInserted);
		roleAction.setId((int) rowInserted);
	}
	
	/**
	 * Returns false when the user has no role for the store (logged as an error) or when no row
	 * links that role to actionId; one or more matching rows give true.
	 */
	public boolean hasActionPermission(User user, Store store, int actionId) {
		Role role = roleDao.findRole(user, store);
		if (role == null) {
			Log.e(getClass().getName(), "Undefined role for store: " 
					+ store.getName() + ", user: " + user.getEmail());
			return false;
		}
		
		Cursor c = null;
        try {
        	c = database.rawQuery("SELECT * FROM ROLEACTION WHERE role_id = ? and action_id = ?", 
        			new String[] { String.valueOf(role.getId()), String.valueOf(actionId) });
        	
        	int total = c.getCount();
        	new StringBuilder().append(total).append(" row(s) retrieved");
        	if (total > 0) {
        		// Returning inside try still runs the finally block, so the cursor is closed.
        		return true;
        	}
        } finally {
        	if (c != null)
        		c.close();
        }
		
		return false;
	}

	/**
	 * Empties ACTION, ROLE and ROLEACTION, then inserts actions, roles and role actions in that
	 * order. An id of -1 after any insert throws, which skips setTransactionSuccessful, so
	 * endTransaction rolls back the deletes as well; the exception is logged and rethrown.
	 */
	public void replaceSecurity(Security security) throws Exception {
		
		database.beginTransaction();
		try {
			// truncate all tables first
			database.delete("ACTION", null, null);
			database.delete("ROLE", null, null);
			database.delete("ROLEACTION", null, null);
			
			// insert actions
			for (Action action : security.getActions()) {
				
				actionDao.insertAction(action);
				// An id of -1 is taken as a failed insert and aborts the whole replacement.
				if (action.getId() == -1) throw new Exception("failed inserting action row");
			}
			
			// insert roles
			for (Role role : security.getRoles()) {
				
				roleDao.insertRole(role);
				if (role.getId() == -1) throw new Exception("failed inserting role row");
			}
			
			// insert role actions
			for (RoleAction roleAction : security.getRoleActions()) {
				
				insertRoleAction(roleAction);
				if (roleAction.getId() == -1) throw new Exception("failed inserting role action row");
			}
			
			// Reached only when every insert passed its id check; without this call,
			// endTransaction discards all changes.
			database.setTransactionSuccessful();
		} catch(Exception ex) {
			Log.e(getClass().getName(), "error happens during updating security objects", ex);
			throw ex;
		} finally {
			database.endTransaction();
		}
	}

	public void setActionDao(ActionDao actionDao) {
		this.actionDao = actionDao;
	}

	public void setRoleDao(RoleDao roleDao) {
		this.roleDao = roleDao;
	}
}
