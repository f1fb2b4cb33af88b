package app.specialpricewhs;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.database.UserDao;

import com.rallalin.ireappro.model.Attendance;
import com.rallalin.ireappro.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Reads and writes ATTENDANCE rows. The type argument is Attendance.TYPE_CHECK_IN ("In") or
 * TYPE_CHECK_OUT ("Out") and picks the check-in or check-out columns. A row is uploaded first and
 * its picture after it; each step stamps its own sync_time column.
 */
public class SpecialPriceWhsDao {

    public SQLiteDatabase database;

    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private UserDao userDao;

    public SpecialPriceWhsDao(SQLiteDatabase database) {
        this.database = database;
    }

    private static String column(String type) {
        return Attendance.TYPE_CHECK_OUT.equals(type) ? "check_out" : "check_in";
    }

    private Date parse(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        if (value == null) {
            return null;
        }
        try {
            return dateTimeFormat.parse(value);
        } catch (ParseException e) {
            Log.e(this.getClass().getName(), "error parsing " + column + " " + value);
            return null;
        }
    }

    private List<Attendance> readAll(Cursor cursor) {
        List<Attendance> items = new ArrayList<>();
        while (cursor.moveToNext()) {
            Attendance a = new Attendance();
            a.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            a.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow("id_server")));
            a.setCreateTime(parse(cursor, "create_time"));
            a.setUpdateTime(parse(cursor, "update_time"));
            a.setCheckInTime(parse(cursor, "check_in_time"));
            a.setCheckOutTime(parse(cursor, "check_out_time"));
            a.setCheckInLat(cursor.getDouble(cursor.getColumnIndexOrThrow("check_in_lat")));
            a.setCheckInLong(cursor.getDouble(cursor.getColumnIndexOrThrow("check_in_long")));
            a.setCheckOutLat(cursor.getDouble(cursor.getColumnIndexOrThrow("check_out_lat")));
            a.setCheckOutLong(cursor.getDouble(cursor.getColumnIndexOrThrow("check_out_long")));
            a.setCheckInPictUrl(cursor.getString(cursor.getColumnIndexOrThrow("check_in_pict_url")));
            a.setCheckOutPictUrl(cursor.getString(cursor.getColumnIndexOrThrow("check_out_pict_url")));
            a.setCheckInAddress(cursor.getString(cursor.getColumnIndexOrThrow("check_in_address")));
            a.setCheckOutAddress(cursor.getString(cursor.getColumnIndexOrThrow("check_out_address")));
            a.setFileNamePictCheckIn(cursor.getString(cursor.getColumnIndexOrThrow("file_name_pict_check_in")));
            a.setFileNamePictCheckOut(cursor.getString(cursor.getColumnIndexOrThrow("file_name_pict_check_out")));
            a.setSyncTimeCheckIn(parse(cursor, "sync_time_check_in"));
            a.setSyncTimeCheckOut(parse(cursor, "sync_time_check_out"));
            a.setSyncTimePictUrlCheckIn(parse(cursor, "sync_time_pict_check_in"));
            a.setSyncTimePictUrlCheckOut(parse(cursor, "sync_time_pict_check_out"));
            a.setUser(userDao.getUserById(cursor.getLong(cursor.getColumnIndexOrThrow("user_id")), false));
            items.add(a);
        }
        cursor.close();
        return items;
    }

    private List<Attendance> query(String where, String[] args, String limit) {
        return readAll(database.query(Attendance.TABLE_NAME, null, where, args, null, null, "check_in_time DESC, id DESC", limit));
    }

    public void insert(Attendance attendance) throws Exception {
        long id = database.insertOrThrow(Attendance.TABLE_NAME, null, attendance.getValue());
        attendance.setId((int) id);
    }

    public void update(Attendance attendance) throws Exception {
        database.update(Attendance.TABLE_NAME, attendance.getValue(), "id = ?", new String[]{String.valueOf(attendance.getId())});
    }

    /**
     * The user's attendance of today (checked in since midnight), or null.
     */
    public Attendance findByUser(User user) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        List<Attendance> list = query("user_id = ? AND check_in_time >= ?",
                new String[]{String.valueOf(user.getId()), dateTimeFormat.format(today.getTime())}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The user's latest attendance, whatever its day, or null.
     */
    public Attendance getLastAttendance(User user) {
        List<Attendance> list = query("user_id = ?", new String[]{String.valueOf(user.getId())}, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Attendances checked in from the start of fromDate to the end of toDate, newest first; all
     * users when user is null.
     */
    public List<Attendance> findByPeriod(User user, Date fromDate, Date toDate, int limit, int offset) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String from = day.format(fromDate) + " 00:00:00";
        String to = day.format(toDate) + " 23:59:59";
        String page = offset + "," + limit;
        if (user == null) {
            return query("check_in_time BETWEEN ? AND ?", new String[]{from, to}, page);
        }
        return query("user_id = ? AND check_in_time BETWEEN ? AND ?", new String[]{String.valueOf(user.getId()), from, to}, page);
    }

    /**
     * Rows whose check-in (or check-out) is recorded but not yet uploaded. A check-out is only
     * uploaded after its check-in.
     */
    public List<Attendance> findUnsynced(int limit, String type) {
        String c = column(type);
        String where = c + "_time IS NOT NULL AND sync_time_" + c + " IS NULL";
        if (Attendance.TYPE_CHECK_OUT.equals(type)) {
            where += " AND sync_time_check_in IS NOT NULL";
        }
        return query(where, null, String.valueOf(limit));
    }

    /**
     * Marks the check-in (or check-out) of the row with the given local id uploaded, keeping the
     * server id the server answered with.
     */
    public void updateSynced(Attendance attendance, String type) {
        ContentValues cv = new ContentValues();
        if (attendance.getIdServer() > 0) {
            cv.put("id_server", attendance.getIdServer());
        }
        cv.put("sync_time_" + column(type), dateTimeFormat.format(new Date()));
        database.update(Attendance.TABLE_NAME, cv, "id = ?", new String[]{String.valueOf(attendance.getId())});
    }

    /**
     * Uploaded rows whose check-in (or check-out) picture is still to be sent.
     */
    public List<Attendance> getPending(int limit, String type) {
        String c = column(type);
        return query("sync_time_" + c + " IS NOT NULL AND file_name_pict_" + c + " IS NOT NULL AND sync_time_pict_" + c + " IS NULL",
                null, String.valueOf(limit));
    }

    /**
     * Marks the check-in (or check-out) picture of the row with the given local id sent, keeping
     * the picture address the server answered with.
     */
    public void update(Attendance attendance, String type) {
        String c = column(type);
        ContentValues cv = new ContentValues();
        cv.put(c + "_pict_url", Attendance.TYPE_CHECK_OUT.equals(type) ? attendance.getCheckOutPictUrl() : attendance.getCheckInPictUrl());
        cv.put("sync_time_pict_" + c, dateTimeFormat.format(new Date()));
        database.update(Attendance.TABLE_NAME, cv, "id = ?", new String[]{String.valueOf(attendance.getId())});
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }
}
