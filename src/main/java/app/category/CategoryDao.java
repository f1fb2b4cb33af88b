/*
 * Maps CATEGORY rows to Category objects through one private helper that reads id and name and
 * closes its cursor in a finally block. The single lookups return the first match or null. findAll
 * and getCategories return every row ordered by name. save only calls insert and never update,
 * while update rewrites the row with the matching id.
 */
package app.category;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallalin.ireappro.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite access to the CATEGORY table.
 */
public class CategoryDao {

    public SQLiteDatabase database;

    public CategoryDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Every category, by name.
     */
    public List<Category> findAll() {
        return query("SELECT * FROM CATEGORY ORDER BY name", null);
    }

    public List<Category> getCategories() {
        return findAll();
    }

    public Category findById(int id) {
        List<Category> list = query("SELECT * FROM CATEGORY WHERE id = ?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    public Category findByName(String name) {
        List<Category> list = query("SELECT * FROM CATEGORY WHERE name = ?", new String[]{name});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A category with id 0 gets the next free id, which is set on it.
     */
    public void insert(Category category) {
        android.content.ContentValues values = category.getValue();
        // A zero id is left out so SQLite assigns the row id, and a nonzero id is written as
        // given.
        if (category.getId() != 0) {
            values.put("id", category.getId());
        }
        // database.insert returns -1 on failure, and that value then becomes the category's id.
        category.setId((int) database.insert("CATEGORY", null, values));
    }

    public void save(Category category) {
        insert(category);
    }

    public void update(Category category) {
        // Only the row whose id matches is changed, and an id with no row changes nothing.
        database.update("CATEGORY", category.getValue(), "id = ?", new String[]{String.valueOf(category.getId())});
    }

    private List<Category> query(String sql, String[] args) {
        List<Category> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                Category category = new Category();
                category.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                category.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                list.add(category);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }
}
