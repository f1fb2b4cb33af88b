/*
 * Reads and writes salesman device records in the SALESMANDEVICE table. findByMobileId runs the
 * query and hands the cursor to readDevice, which builds the model and resolves its store and
 * warehouse through the lookup DAO. setLookup must therefore be called before any search that
 * finds a row. insert and deleteAll write to the table directly.
 */
package salesman;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallalin.ireappro.model.SalesmanDevice;

import app.store.data.SqliteStoreDao;

import java.text.SimpleDateFormat;

public class SalesmanDeviceDao {

    public SQLiteDatabase db;
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    private SqliteStoreDao lookup;

    public SalesmanDeviceDao(SQLiteDatabase db) {
        super();
        this.db = db;
    }

    /**
     * Rows flagged deleted are skipped, and if several live rows share the mobile id, only the
     * first one returned is read. The cursor is closed even when reading throws.
     */
    public SalesmanDevice findByMobileId(String id) {
        SalesmanDevice device = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from SALESMANDEVICE where mobile_id = ? and deleted = 0",
                    new String[]{id});
            device = readDevice(cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return device;

    }


    private SalesmanDevice readDevice(Cursor cursor) {

        SalesmanDevice device = null;

        int nRows = cursor.getCount();
        if (nRows > 0) {

            cursor.moveToFirst();

            device = new SalesmanDevice();
            device.setId(cursor.getInt(cursor
                    .getColumnIndexOrThrow("id")));

            device.setMobileId(cursor.getString(cursor
                    .getColumnIndexOrThrow("mobile_id")));
            device.setDeleted(cursor.getInt(cursor
                    .getColumnIndexOrThrow("deleted")) != 0);

            int storeId = cursor.getInt(cursor
                    .getColumnIndexOrThrow("store_id"));
            // The store id here and the warehouse id below both resolve through the same
            // lookup.findById call.
            device.setStore(lookup.findById(storeId));

            int whsId = cursor.getInt(cursor
                    .getColumnIndexOrThrow("warehouse_id"));
            device.setWhs(lookup.findById(whsId));


        }
        return device;
    }


    public void insert(SalesmanDevice device) {

        ContentValues values = device.getValue();
        // A zero id leaves the column out so SQLite assigns one. db.insert returns -1 on failure,
        // and that value then becomes the device id.
        if (device.getId() != 0)
            values.put("id", device.getId());
        long id = db.insert("SALESMANDEVICE", null, values);
        device.setId((int) id);
    }

    public void deleteAll() {
        // A null where clause removes every row, including those flagged deleted.
        db.delete("SALESMANDEVICE",null,null);
    }

    public void setLookup(SqliteStoreDao lookup) {
        this.lookup = lookup;
    }
}
