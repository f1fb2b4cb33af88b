/*
 * Reads and writes payment-method rows in the PAYMETHOD table of a SQLite database handed in by
 * the caller. Each read runs a raw query, copies the id, name, type and description columns into a
 * PayMethod, turns the integer deleted column into a boolean, and closes the cursor in a finally
 * block. The two list readers leave out the row named CASH, and getActive also drops rows whose
 * deleted value is not 0. Writes take their column values from PayMethod.getValue, and update
 * matches the row by id.
 */
package app.data.paymethod;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.PayMethod;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PayMethodDao
{
    /**
     * Database that every query and write runs against; it is stored as given and is never opened
     * or closed here.
     */
    public SQLiteDatabase database;
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public PayMethodDao(SQLiteDatabase database)
    {
        this.database = database;
    }

    /**
     * Returns the first row whose name equals the argument, or null when none matches; if several
     * rows share the name, only the first is read.
     */
    public PayMethod findByName(String name)
    {
        PayMethod method = null;
        Cursor cursor = null;
        try
        {
            cursor = database.rawQuery("SELECT * FROM PAYMETHOD where name = ?", new String[]{name});
            int num = cursor.getCount();
            // With no rows the mapping is skipped and null is returned rather than an empty
            // PayMethod.
            if (num > 0)
            {
                cursor.moveToFirst();
                method = new PayMethod();
                method.setId(cursor.getInt(cursor.getColumnIndex("id")));
                method.setName(cursor.getString(cursor.getColumnIndex("name")));
                method.setType(cursor.getString(cursor.getColumnIndex("type")));
                method.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                // Any nonzero deleted value counts as deleted: 1 or 2 give true, and only 0 gives
                // false.
                int del = cursor.getInt(cursor.getColumnIndex("deleted"));
                if (del != 0) {
                    method.setDeleted(true);
                } else
                    method.setDeleted(false);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return method;
    }

    /**
     * Returns every payment method except the one named CASH, deleted ones included; the list is
     * empty, never null, when no rows match.
     */
    public List<PayMethod> getAll()
    {
        List<PayMethod> methods = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM PAYMETHOD where name <> 'CASH' ", null);
            int num = cursor.getCount();
            // The loop is driven by the count taken above, so with 0 rows the result of
            // moveToFirst does not matter and the body never runs; each pass ends with moveToNext
            // to reach the next row.
            cursor.moveToFirst();
            for (int i = 0; i < num; i++) {
                PayMethod method = new PayMethod();
                method.setId(cursor.getInt(cursor.getColumnIndex("id")));
                method.setName(cursor.getString(cursor.getColumnIndex("name")));
                method.setType(cursor.getString(cursor.getColumnIndex("type")));
                method.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                int del = cursor.getInt(cursor.getColumnIndex("deleted"));
                if (del != 0) {
                    method.setDeleted(true);
                } else
                    method.setDeleted(false);
                methods.add(method);
                cursor.moveToNext();
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return methods;
    }

    /**
     * Uses the same mapping as getAll, but the query keeps only rows whose deleted column is 0, so
     * every returned item has deleted set to false.
     */
    public List<PayMethod> getActive()
    {
        List<PayMethod> methods = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM PAYMETHOD where name <> 'CASH' and deleted = 0", null);
            int num = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < num; i++) {
                PayMethod method = new PayMethod();
                method.setId(cursor.getInt(cursor.getColumnIndex("id")));
                method.setName(cursor.getString(cursor.getColumnIndex("name")));
                method.setType(cursor.getString(cursor.getColumnIndex("type")));
                method.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                int del = cursor.getInt(cursor.getColumnIndex("deleted"));
                if (del != 0) {
                    method.setDeleted(true);
                } else
                    method.setDeleted(false);
                methods.add(method);
                cursor.moveToNext();
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return methods;
    }

    public void insert(PayMethod payMethod)
    {
        ContentValues values = payMethod.getValue();
        // An id of 0 is treated as unset and left out of the values; any other id is written into
        // the id column explicitly.
        if (payMethod.getId() != 0)
            values.put("id", payMethod.getId());
        database.insert("PAYMETHOD", null, values);
        Log.v(getClass().getName(), "PayMetghod No : " + payMethod.getId() + " saved successfully");
    }

    public void update(PayMethod payMethod)
    {
        ContentValues values = payMethod.getValue();
        // Only the row whose id matches is changed; an id with no row gives 0 affected rows, which
        // is logged and not reported to the caller.
        int affected = database.update("PAYMETHOD", values, "id=?", new String[]{String.valueOf(payMethod.getId())});
        Log.v(getClass().getName(), "num of row affected: " + affected);
    }
}
