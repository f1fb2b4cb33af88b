/*
 * Reads and writes DEVICE rows in an SQLite database, turning each row into a Device whose store
 * and company are loaded through the two injected lookups. Every query binds its argument as a
 * parameter, counts the rows, maps them with toDevice and closes the cursor in finally. save
 * inserts company, store and device in one transaction, so the device row gets the ids of the rows
 * written just before it. Both lookups must be set through their setters before any read or save.
 */
package app.device.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.Store;

import app.store.data.SqliteStoreDao;
import app.company.CompanyLookup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SqliteDeviceRepository implements DeviceRepository {

    private CompanyLookup companyDao;

    private SqliteStoreDao storeDao;

    public SQLiteDatabase database;

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SqliteDeviceRepository(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Turns store_id and company_id into full objects with one extra lookup each, so every mapped
     * row costs two further queries. The cursor must already sit on a valid row.
     */
    private Device toDevice(Cursor cursor) {
        Device device = new Device();

        device.setId(cursor.getInt(cursor.getColumnIndex("id")));
        device.setMobileId(cursor.getString(cursor.getColumnIndex("mobileid")));

        int storeId = cursor.getInt(cursor.getColumnIndex("store_id"));
        device.setStore(storeDao.findById(storeId));

        int companyId = cursor.getInt(cursor.getColumnIndex("company_id"));
        device.setCompany(companyDao.findById(companyId));

        return device;
    }

    @Override
    public Device findByMobileId(String mobileId) {
        String sql = "SELECT * FROM DEVICE d WHERE d.mobileid = ?";

        Device device = null;

        Cursor cursor = null;
        try {
            // The mobile id is bound as a parameter, not spliced into the SQL. If several rows
            // match, only the first is mapped.
            cursor = database.rawQuery(sql, new String[]{ mobileId });

            int count = cursor.getCount();
            // log message is built but never written
            new StringBuilder().append(count).append(" row(s) retrieved");

            // An empty result leaves device null, so callers get null for an unknown mobile id.
            if (count > 0) {
                cursor.moveToFirst();
                device = toDevice(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return device;
    }

    public Device findById(long id) {
        String sql = "SELECT * FROM DEVICE d WHERE d.id = ?";

        Device device = null;

        Cursor cursor = null;
        try {
            // The long id is passed as text because rawQuery binds only String arguments.
            cursor = database.rawQuery(sql, new String[]{ String.valueOf(id) });

            int count = cursor.getCount();
            new StringBuilder().append(count).append(" row(s) retrieved");

            if (count > 0) {
                cursor.moveToFirst();
                device = toDevice(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return device;
    }

    public List<Device> findAllByStore(Store store) {
        String sql = "SELECT * FROM DEVICE d WHERE d.store_id = ?";

        List<Device> deviceList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{ String.valueOf(store.getId()) });

            int count = cursor.getCount();
            new StringBuilder().append(count).append(" row(s) retrieved");

            // On an empty cursor moveToFirst fails, the loop runs zero times and an empty list is
            // returned. Each pass maps the current row before advancing, so three rows yield three
            // devices.
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                deviceList.add(toDevice(cursor));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return deviceList;
    }

    /**
     * Runs the same query as findAllByStore but keeps only the first matching row, or returns null
     * when the store has no device.
     */
    public Device findByStoreId(long storeId) {

        String sql = "SELECT * FROM DEVICE d WHERE d.store_id = ?";

        Device device = null;

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, new String[]{ String.valueOf(storeId) });

            int count = cursor.getCount();
            new StringBuilder().append(count).append(" row(s) retrieved");

            if (count > 0) {
                cursor.moveToFirst();
                device = toDevice(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return device;
    }

    public void insert(Device device) {
        ContentValues values = device.getValue();

        // An id of 0 counts as unset, so SQLite assigns the key. A nonzero id is written
        // explicitly.
        if (device.getId() != 0) {
            values.put("id", device.getId());
        }

        if (device.getStore() != null) {
            values.put("store_id", device.getStore().getId());
        }

        if (device.getCompany() != null) {
            values.put("company_id", device.getCompany().getId());
        }

        // SQLiteDatabase.insert returns the new row id, or -1 on failure. That value is stored on
        // the device, and save checks it.
        long id = database.insert("DEVICE", null, values);

        new StringBuilder().append("Device row inserted, last ID: ").append(id);

        device.setId((int) id);
    }

    public void save(Device device) throws Exception {
        // If any step throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every insert made so far. For example, if the company and store are inserted but the
        // device insert returns -1, the exception leaves none of the three rows.
        database.beginTransaction();
        try {
            Company company = device.getCompany();
            company.dump();
            companyDao.insert(company);
            if (company.getId() == -1L) {
                throw new Exception("Error inserting company data");
            }

            Store store = device.getStore();
            // The store is linked to the company that was just inserted before its own insert, so
            // its row can refer to that company's id.
            store.setCompany(company);
            store.dump();
            storeDao.insert(store);
            if (store.getId() == -1L) {
                throw new Exception("Error inserting store data");
            }

            // Re-attaching store and company makes insert write their newly assigned ids into
            // store_id and company_id.
            device.setStore(store);
            device.setCompany(company);
            device.dump();
            insert(device);
            if (device.getId() == -1L) {
                throw new Exception("Error inserting device data");
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void deleteAll() {
        // A null where clause removes every row of DEVICE.
        database.delete("DEVICE", null, null);
    }

    public void setCompanyDao(CompanyLookup companyDao) {
        this.companyDao = companyDao;
    }

    public void setStoreDao(SqliteStoreDao storeDao) {
        this.storeDao = storeDao;
    }

}
