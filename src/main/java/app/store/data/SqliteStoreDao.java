/*
 * Maps rows of the STORE table to Store objects and writes Store objects back to it. Every query
 * goes through readStore, which fills each column and resolves the company through companyLookup,
 * so that collaborator must be set before any find call. findAll with all set to true also loads
 * devices and tokens for each store through deviceDao and tokenProvider, so those must be set as
 * well. Each query closes its cursor in a finally block, even when reading throws.
 */
package app.store.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.company.CompanyLookup;
import app.device.db.SqliteDeviceRepository;
import app.token.TokenDao;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.Store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SqliteStoreDao implements StoreLookup {

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    public SQLiteDatabase database;

    /**
     * These collaborators are injected through the setters at the bottom, not the constructor, so
     * each stays null until its setter is called.
     */
    private CompanyLookup companyLookup;
    private SqliteDeviceRepository deviceDao;
    private TokenDao tokenProvider;

    public SqliteStoreDao(SQLiteDatabase db) {
        this.database = db;
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position the cursor first.
     * Columns are looked up by name, so the SELECT * queries must return every one of these names.
     * The company is fetched with a separate lookup for each row read.
     */
    private Store readStore(Cursor cursor) {
        Store store = new Store();
        store.setId(cursor.getInt(cursor.getColumnIndex("id")));
        store.setName(cursor.getString(cursor.getColumnIndex("name")));
        store.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        store.setCity(cursor.getString(cursor.getColumnIndex("city")));
        store.setState(cursor.getString(cursor.getColumnIndex("state")));
        store.setCountry(cursor.getString(cursor.getColumnIndex("country")));
        store.setPostal(cursor.getString(cursor.getColumnIndex("postal")));
        store.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        store.setFax(cursor.getString(cursor.getColumnIndex("fax")));
        store.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        store.setServiceChargePercentage(
                cursor.getDouble(cursor.getColumnIndex("servicechargepercentage")));
        store.setServiceChargeText(
                cursor.getString(cursor.getColumnIndex("servicechargetext"))
        );
        store.setServiceChargeTaxPercentage(
                cursor.getDouble(cursor.getColumnIndex("servicechargetaxpercentage")));
        int companyId = cursor.getInt(cursor.getColumnIndex("company_id"));
        store.setCompany(companyLookup.findById(companyId));
        return store;
    }

    @Override
    public Store findById(long id) {
        String query = "SELECT * FROM STORE s WHERE s.id = ?";
        Cursor cursor = null;
        Store store = null;

        try {
            // The id is bound as a string parameter. Only the first matching row is read, and null
            // is returned when no row matches.
            cursor = database.rawQuery(query, new String[]{String.valueOf(id)});
            int rowCount = cursor.getCount();
            if (rowCount > 0) {
                cursor.moveToFirst();
                store = readStore(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return store;
    }

    public Store findByName(String name) {
        String query = "SELECT * FROM STORE s WHERE s.name = ?";
        Cursor cursor = null;
        Store store = null;

        try {
            // Works like findById but matches on name. If several stores share a name, whichever
            // row the query returns first is used.
            cursor = database.rawQuery(query, new String[]{name});
            int rowCount = cursor.getCount();
            if (rowCount > 0) {
                cursor.moveToFirst();
                store = readStore(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return store;
    }

    public List<Store> findAll(boolean all) {
        List<Store> storeList = new ArrayList<Store>();
        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT * FROM STORE ORDER BY id", null);

            int rowCount = cursor.getCount();

            // On an empty table moveToFirst fails, but rowCount is 0, so the loop never reads and
            // an empty list is returned.
            cursor.moveToFirst();
            Store store;
            for (int i = 0; i < rowCount; ++i) {
                store = readStore(cursor);
                // When all is false, the device and token lists stay unset. When it is true, each
                // store costs two more lookups.
                if (all) {
                    List<Device> deviceList = deviceDao.findAllByStore(store);
                    store.setDevices(deviceList);
                    store.setTokenList(tokenProvider.getTokensForStore(store));
                }
                storeList.add(store);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return storeList;
    }


    public void insert(Store store) {

        ContentValues values = store.getValue();

        // An id of 0 marks an unsaved store. Leaving id out lets SQLite assign the row id, while a
        // nonzero id is stored as given.
        if (store.getId() != 0)
            values.put("id", store.getId());

        long rowId = database.insert("STORE", null, values);

        // insert returns the new row id, or -1 on failure, and that value becomes the store's id
        // after being narrowed to int.
        store.setId((int) rowId);
    }

    public void update(Store store) {

        ContentValues values = store.getValue();

        // Rows are matched by id only. A store whose id matches no row changes nothing, and the
        // logged count is 0.
        int affectedRow = database.update("STORE", values, "id=?",
                new String[] { String.valueOf(store.getId()) });

        Log.v(getClass().getName(), "num of row affected: " + affectedRow);

    }

    public void setCompanyLookup(CompanyLookup companyLookup) {
        this.companyLookup = companyLookup;
    }
    public void setDeviceDao(SqliteDeviceRepository deviceDao) {
        this.deviceDao = deviceDao;
    }
    public void setTokenProvider(TokenDao _tokenListProvider){
        tokenProvider = _tokenListProvider;
    }
}
