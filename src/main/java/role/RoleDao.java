package role;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallalin.ireappro.model.Role;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.User;

import app.db.action.ActionDao;

/**
 * SQLite access to the ROLE table. A user's role in a store comes from the USERLISTING row for
 * the pair; roles are read with their actions when an ActionDao is set.
 */
public class RoleDao {

    public SQLiteDatabase database;
    private ActionDao actionDao;

    public RoleDao(SQLiteDatabase database) {
        this.database = database;
    }

    public Role findById(int id) {
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT * FROM ROLE WHERE id = ?", new String[]{String.valueOf(id)});
            if (!c.moveToFirst()) {
                return null;
            }
            Role role = new Role();
            role.setId(c.getInt(c.getColumnIndexOrThrow("id")));
            role.setName(c.getString(c.getColumnIndexOrThrow("name")));
            if (actionDao != null) {
                role.setActions(actionDao.listActionsForRole(role));
            }
            return role;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Every role, by name (the roles a user can be given).
     */
    public java.util.List<Role> findAll() {
        java.util.List<Role> roles = new java.util.ArrayList<>();
        Cursor c = database.rawQuery("SELECT id FROM ROLE ORDER BY name", null);
        try {
            while (c.moveToNext()) {
                roles.add(findById(c.getInt(0)));
            }
        } finally {
            c.close();
        }
        return roles;
    }

    /**
     * The user's role in the store, or null when the user has no listing there.
     */
    public Role findRole(User user, Store store) {
        Cursor c = null;
        int roleId;
        try {
            c = database.rawQuery("SELECT role_id FROM USERLISTING WHERE user_id = ? AND store_id = ?",
                    new String[]{String.valueOf(user.getId()), String.valueOf(store.getId())});
            if (!c.moveToFirst()) {
                return null;
            }
            roleId = c.getInt(0);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return findById(roleId);
    }

    /**
     * Sets the new row's id on the role; -1 when the insert failed.
     */
    public void insert(Role role) {
        ContentValues values = role.getValue();
        if (role.getId() != 0) {
            values.put("id", role.getId());
        }
        role.setId((int) database.insert("ROLE", null, values));
    }

    public void insertRole(Role role) {
        insert(role);
    }

    public void setActionDao(ActionDao actionDao) {
        this.actionDao = actionDao;
    }
}
