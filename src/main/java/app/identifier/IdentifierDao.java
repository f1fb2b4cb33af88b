/*
 * Stores and looks up rows of the IDENTIFIER table through a caller-supplied SQLiteDatabase.
 * insertIdentifier writes one row and copies the generated key back onto the object.
 * identifierExists reports whether a type, mobile id and random value triple is already recorded,
 * so a caller can reject a repeat before inserting anything.
 */
package app.identifier;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.Identifier;

public class IdentifierDao {

    private final SQLiteDatabase database;

    public IdentifierDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Runs in its own transaction. insertOrThrow raises on a constraint or write error, so the
     * catch rethrows and endTransaction rolls the row back. The row id is narrowed to int before
     * it is stored.
     */
    public void insertIdentifier(final Identifier identifier) {
        database.beginTransaction();
        try {
            ContentValues values = identifier.getValue();
            long id = database.insertOrThrow("IDENTIFIER", null, values);
            Log.v(getClass().getName(), "Identifier row inserted, last ID: " + id);
            identifier.setId((int)id);
            database.setTransactionSuccessful();
            Log.v(getClass().getName(), "Identifier id: " + id + " saved successfully");
        } catch (Exception e) {
            new StringBuilder().append("Failed add identifier object: ").append(e.getMessage());
            throw e;
        }
        finally {
            this.database.endTransaction();
        }
    }

    /**
     * All three values must match one row; any match at all makes the result true.
     */
    public boolean identifierExists(final String type, final String mobileId, final String randomValue) {
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("SELECT id FROM IDENTIFIER WHERE type = ? AND mobile_id = ? AND random_value = ? ", new String[]{type, mobileId, randomValue});
            int count = cursor.getCount();
            return count > 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

}
