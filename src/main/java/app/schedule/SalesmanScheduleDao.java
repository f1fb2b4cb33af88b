/*
 * Reads and writes rows of the SALESMAN_SCHEDULE SQLite table, looked up by id or filtered by a
 * day string in yyyy-MM-dd form. Queries hand their cursor to readOne or readAll, which map rows
 * to SalesmanSchedule objects and resolve partner_id through the PartnerDao given to setPartners,
 * so setPartners must be called before any find method. Every query closes its cursor in a finally
 * block. Inserts run in a transaction that is committed only when a row was written.
 */
package app.schedule;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.data.partner.PartnerDao;

import com.rallalin.ireappro.model.SalesmanSchedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SalesmanScheduleDao {

    public SQLiteDatabase database;

    /**
     * SimpleDateFormat is not thread-safe, so these shared instances must be used from one thread
     * at a time. dateFormat both builds query parameters and parses stored schedule_date values.
     */
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private PartnerDao partners;

    public SalesmanScheduleDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Maps only the first row; an empty cursor gives null.
     */
    private SalesmanSchedule readOne(Cursor cursor) {

        SalesmanSchedule item = null;

        int size = cursor.getCount();

        if (size > 0) {
            cursor.moveToFirst();
            item = new SalesmanSchedule();
            item.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
            item.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) == 1);

            // An unparsable date is logged and the schedule time is left unset, while the rest of
            // the row is still read.
            String dateString = cursor.getString(cursor.getColumnIndexOrThrow("schedule_date"));
            try {
                item.setScheduleTime(dateFormat.parse(dateString));
            } catch (ParseException e) {
                Log.e(this.getClass().getName(), "error parsing schedule time " + dateString);
            }
            int partnerId = cursor.getInt(cursor.getColumnIndexOrThrow("partner_id"));
            item.setPartner(partners.findPartnerById(partnerId));
            item.setRemarks(cursor.getString(cursor.getColumnIndexOrThrow("remarks")));
            item.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
        }
        return item;
    }

    private List<SalesmanSchedule> readAll(Cursor cursor) {

        List<SalesmanSchedule> items = new ArrayList<>();

        int size = cursor.getCount();

        // For an empty cursor the loop body never runs, so an empty list is returned.
        cursor.moveToFirst();
        for (int i = 0; i < size; i++) {
            SalesmanSchedule item = new SalesmanSchedule();
            item.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
            item.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) == 1);

            String dateString = cursor.getString(cursor.getColumnIndexOrThrow("schedule_date"));

            try {
                item.setScheduleTime(dateFormat.parse(dateString));
            } catch (ParseException e) {
                Log.e(this.getClass().getName(), "error parsing schedule time " + dateString);
            }

            int partnerId = cursor.getInt(cursor.getColumnIndexOrThrow("partner_id"));
            item.setPartner(partners.findPartnerById(partnerId));

            item.setRemarks(cursor.getString(cursor.getColumnIndexOrThrow("remarks")));
            item.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));

            items.add(item);
            cursor.moveToNext();
        }

        return items;
    }

    /**
     * Counts by fetching every matching row and taking the cursor size. dateFormat drops the time
     * of day, so any Date on the same calendar day matches.
     */
    public int countByDate(Date date) {

        Cursor cursor = null;

        try {
            cursor = database.rawQuery("SELECT * FROM SALESMAN_SCHEDULE WHERE schedule_date = ? ORDER BY id", new String[]{dateFormat.format(date)});
            return cursor.getCount();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    public SalesmanSchedule findById(long id) {

        Log.v(this.getClass().getName(), "find salesman visit by id: " + id);

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM SALESMAN_SCHEDULE WHERE id = ?", new String[]{String.valueOf(id)});
            return readOne(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * search salesman visit object from database with paging
     *
     * @param date  date to lookup
     * @param limit number of items retrieved
     * @param start offset of the items to lookup
     * @return List<SalesmanSchedule> salesman visit objects list found on database
     */
    public List<SalesmanSchedule> findPage(Date date, int limit, int start) {
        List<SalesmanSchedule> result = new ArrayList<>();

        Cursor cursor = null;

        try {
            // Rows are sorted by status text, then by id, and start is a zero-based offset, so
            // limit 20 with start 40 returns rows 41 to 60 of that day.
            cursor = database.rawQuery("SELECT * FROM SALESMAN_SCHEDULE WHERE schedule_date = ? ORDER BY status ASC, id ASC LIMIT ? OFFSET ?", new String[]{dateFormat.format(date), String.valueOf(limit), String.valueOf(start)});
            result.addAll(readAll(cursor));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public void insert(SalesmanSchedule object) throws Exception {

        database.beginTransaction();
        try {
            ContentValues values = object.getValue();
            // SQLiteDatabase.insert returns the new row ID, or -1 on failure.
            long rows = database.insert("SALESMAN_SCHEDULE", null, values);
            if (rows != -1) {
                database.setTransactionSuccessful();
                Log.v(this.getClass().getName(), "Salesman schedule id : " + object.getId());

            } else {
                // Throwing skips setTransactionSuccessful, so endTransaction in the finally block
                // rolls the transaction back.
                throw new Exception("failed insert salesman schedule: " + object.getId());
            }
        } catch (Exception e) {
            throw e;
        } finally {
            database.endTransaction();
        }
    }

    public void setPartners(PartnerDao partnerDao) {
        this.partners = partnerDao;
    }
}
