/*
 * Reads and writes loyalty point settings in the LOYALTYCONFIG table of the SQLite database given
 * at construction. loadConfig maps the first row into a LoyaltyConfig, or returns null when the
 * table is empty, and hasConfig only tells whether any row exists. saveConfig inserts a new row
 * and writes the new row id back into the object, while updateConfig rewrites rows from the
 * object's values. Update times are stored as text in "yyyy-MM-dd HH:mm:ss" form.
 */
package app.loyalty.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.LoyaltyConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class LoyaltyConfigDao {

    public SQLiteDatabase db;

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public LoyaltyConfigDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Reads only the first row the query returns. Columns are looked up with
     * getColumnIndexOrThrow, so a missing column throws IllegalArgumentException instead of
     * reading index -1.
     */
    public LoyaltyConfig loadConfig() {
        LoyaltyConfig loyaltyConfig = null;
        Cursor c = null;
        String sql = "SELECT * FROM LOYALTYCONFIG";
        c = db.rawQuery(sql, null);
        try {
            int rows = c.getCount();
            if (rows > 0) {
                c.moveToFirst();
                loyaltyConfig = new LoyaltyConfig();
                loyaltyConfig.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                loyaltyConfig.setAccumulatedAmount(c.getDouble(c.getColumnIndexOrThrow("accumulated_amount")));
                loyaltyConfig.setAccumulatedPoint(c.getInt(c.getColumnIndexOrThrow("accumulated_point")));
                loyaltyConfig.setRedeemAmount(c.getDouble(c.getColumnIndexOrThrow("redeem_amount")));
                loyaltyConfig.setRedeemPoint(c.getInt(c.getColumnIndexOrThrow("redeem_point")));

                String updateTime = c.getString(c.getColumnIndexOrThrow("update_time"));
                try {
                    // update_time is written and read with the date-and-time format. A failed
                    // parse leaves the update time unset and still returns the config.
                    loyaltyConfig.setUpdateTime(dateTimeFormat.parse(updateTime));
                } catch (ParseException ex) {
                    Log.e(this.getClass().getName(), "error parsing counter date " + updateTime);
                }
                int deleted = c.getInt(c.getColumnIndexOrThrow("deleted"));
                // The flag is stored as an integer, and any nonzero value, such as 1 or -1, counts
                // as deleted.
                if(deleted != 0){
                    loyaltyConfig.setDeleted(true);
                }else{
                    loyaltyConfig.setDeleted(false);
                }

                loyaltyConfig.setVersion(c.getLong(c.getColumnIndexOrThrow("version")));
            }

        } finally {

            if (c != null) {
                c.close();
            }
        }
        return loyaltyConfig;
    }

    /**
     * The update time must be non-null, since formatting a null Date throws NullPointerException.
     */
    public void saveConfig(LoyaltyConfig loyaltyConfig) {

        ContentValues values = loyaltyConfig.getValue();
        // An id of 0 is left out so SQLite assigns a new row id. A nonzero id is inserted as given
        // and clashes with an existing row of that id.
        if (loyaltyConfig.getId() != 0) {
            values.put("id", loyaltyConfig.getId());
        }
        values.put("update_time", dateTimeFormat.format(loyaltyConfig.getUpdateTime()));
        long id = db.insert("LOYALTYCONFIG",
                null,
                values);
        // insert returns -1 when the row cannot be written, and that -1 is then stored as the id.
        loyaltyConfig.setId((int) id);
    }

    public boolean hasConfig(){
        boolean exists = false;
        Cursor c = null;
        try{
            // LIMIT 1 keeps the check to at most one row, whatever the table size.
            String sql = "SELECT * from LOYALTYCONFIG LIMIT 1";
            c = db.rawQuery(sql, null);
            int rows = c.getCount();
            if(rows > 0){
                exists = true;
            }
        }finally{
            if(c != null){
                c.close();
            }
        }
        return exists;
    }

    public void updateConfig(LoyaltyConfig loyaltyConfig){
        ContentValues values = loyaltyConfig.getValue();
        // With no where clause every row of LOYALTYCONFIG is updated. update_time is written only
        // if getValue supplies it, since nothing here adds it.
        int rows = db.update("LOYALTYCONFIG", values, null, null);
        String tag = getClass().getName();
        Log.v(tag, "num of row affected: " + rows);
    }
}
