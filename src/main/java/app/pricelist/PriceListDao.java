/*
 * Reads and writes rows of the PRICELIST SQLite table as PriceList objects, using a database
 * handle supplied by the caller. Query methods run raw SQL, then map cursor rows by column name,
 * turning the deleted integer into a boolean and parsing the create and update time strings with
 * one shared yyyy-MM-dd formatter. A time string that fails to parse is logged and left unset, and
 * the read continues. Inserting writes the row id returned by SQLite back onto the object.
 */
package app.pricelist;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.PriceList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PriceListDao {
    private SQLiteDatabase database;
    /**
     * This one formatter instance is shared by every read, and SimpleDateFormat is not
     * thread-safe, so one dao should not map rows from several threads at once.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public PriceListDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Maps only the first row of the cursor and returns null when the cursor is empty; it leaves
     * the cursor open for the caller to close.
     */
    private PriceList readPriceList(Cursor c) {
        PriceList project;

        int rows = c.getCount();

        if (rows > 0) {
            c.moveToFirst();
            project = new PriceList();
            project.setId(c.getInt(c.getColumnIndex("id")));
            project.setName(c.getString(c.getColumnIndex("name")));
            int deleted = c.getInt(c.getColumnIndex("deleted"));
            // Any nonzero value counts as deleted, not just 1.
            if (deleted != 0) {
                project.setDeleted(true);
            } else {
                project.setDeleted(false);
            }

            project.setCreateBy(c.getString(c.getColumnIndex("create_by")));
            String createTime = c.getString(c.getColumnIndex("create_time"));
            try {
                project.setCreateTime(dateFormat.parse(createTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing create time " + createTime);
            }

            project.setUpdateBy(c.getString(c.getColumnIndex("update_by")));
            String updateTime = c.getString(c.getColumnIndex("update_time"));
            try {
                project.setUpdateTime(dateFormat.parse(updateTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing update time " + updateTime);
            }

        } else {
            project = null;
        }

        return project;
    }

    /**
     * Maps every row in cursor order and closes the cursor itself; with zero rows the loop never
     * runs and an empty list comes back.
     */
    private List<PriceList> readPriceLists(Cursor c){

        List<PriceList> listData = new ArrayList<>();
        int rows = c.getCount();

        c.moveToFirst();

        for (int i = 0; i < rows; i++){
            PriceList listData1 = new PriceList();
            listData1.setId(c.getInt(c.getColumnIndex("id")));
            listData1.setName(c.getString(c.getColumnIndex("name")));
            int deleted = c.getInt(c.getColumnIndex("deleted"));
            if (deleted != 0) {
                listData1.setDeleted(true);
            } else {
                listData1.setDeleted(false);
            }

            listData1.setCreateBy(c.getString(c.getColumnIndex("create_by")));
            String createTime = c.getString(c.getColumnIndex("create_time"));
            try {
                listData1.setCreateTime(dateFormat.parse(createTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing create time " + createTime);
            }

            listData1.setUpdateBy(c.getString(c.getColumnIndex("update_by")));
            String updateTime = c.getString(c.getColumnIndex("update_time"));
            try {
                listData1.setUpdateTime(dateFormat.parse(updateTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing update time " + updateTime);
            }

             listData.add(listData1);
            // Advancing at the end of each pass keeps the row count and the cursor position in
            // step.
            c.moveToNext();
        }
        c.close();

        return listData;
    }

    public List<PriceList> listActive() {
        List<PriceList> priceList = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Only rows with deleted = 0 are returned, in ascending id order.
            cursor = database.rawQuery("SELECT * FROM PRICELIST WHERE deleted = 0 ORDER BY id", null);

            priceList.addAll(readPriceLists(cursor));

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return priceList;
    }

    public PriceList findById(long id) {
        Log.v(this.getClass().getName(), "find pricel list by id: " + id);


        Cursor cursor = null;
        try {
            // The id is bound as a query parameter rather than joined into the SQL text.
            cursor = database.rawQuery("select * from PRICELIST where id = ?", new String[]{String.valueOf(id)});

            PriceList project = readPriceList(cursor);

            return project;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void insertPriceList(PriceList priceList) {
        ContentValues initialValues = priceList.getValue();
        // A zero id is treated as unset and left out of the values being inserted.
        if (priceList.getId() != 0)
            initialValues.put("id", priceList.getId());
        long lastId = database.insert("PRICELIST", null, initialValues);

        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value is
        // narrowed to int and stored.
        priceList.setId((int) lastId);
    }

    public void updatePriceList(PriceList pricelist){
        ContentValues values = pricelist.getValue();
        // Rows are matched by id; num is zero when no row has that id.
        int num = database.update("PRICELIST", values, "id=?", new String[]{String.valueOf(pricelist.getId())});
        Log.v(getClass().getName(), "num of row affected: " + num);
    }

}
