/*
 * Stores attendance rows and lets them be uploaded side by side. findUnsynced finds rows whose
 * check-in or check-out is not uploaded; updateSynced stamps that side's sync time and stores
 * id_server. getPending then finds uploaded rows whose side has a local picture not yet uploaded,
 * and update(attendance, type) stores that picture's URL and stamps its time. Every read goes
 * through query(), which maps each column and loads the user through userDao, so setUserDao must
 * be called before any read. Times are kept as "yyyy-MM-dd HH:mm:ss" text, which sorts and
 * compares in time order inside SQL.
 */
package app.specialpricewhs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.Attendance;
import com.rallalin.ireappro.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.database.UserDao;

/**
 * SQLite access to the ATTENDANCE table (check-in and check-out of users). type is
 * Attendance.TYPE_CHECK_IN ("In") or TYPE_CHECK_OUT ("Out") and picks the columns of that side.
 */
public class SpecialPriceWhsDao {

    public SQLiteDatabase database;
    private UserDao userDao;
    /**
     * One shared formatter writes and parses all stored times; SimpleDateFormat keeps state, so
     * calls on one instance from several threads must not overlap.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SpecialPriceWhsDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Sets the new row's id on the attendance.
     */
    public void insert(Attendance attendance) {
        ContentValues values = attendance.getValue();
        // id_server is added to the values from getValue before the insert.
        values.put("id_server", attendance.getIdServer());
        // SQLiteDatabase.insert returns -1 on failure, and the attendance then gets id -1.
        attendance.setId((int) database.insert("ATTENDANCE", null, values));
    }

    public void update(Attendance attendance) {
        // Rewrites the values from getValue on the row with the attendance's local id.
        database.update("ATTENDANCE", attendance.getValue(), "id = ?", new String[]{String.valueOf(attendance.getId())});
    }

    /**
     * Records that the side's picture was uploaded: its url from the server and the time.
     */
    public void update(Attendance attendance, String type) {
        ContentValues values = new ContentValues();
        // Any type other than TYPE_CHECK_IN, null included, selects the check-out columns; equals
        // is called on the constant, so a null type does not throw.
        boolean in = Attendance.TYPE_CHECK_IN.equals(type);
        values.put(in ? "check_in_pict_url" : "check_out_pict_url", in ? attendance.getCheckInPictUrl() : attendance.getCheckOutPictUrl());
        // Marks the picture upload with the current time, which takes that row out of getPending
        // for this side.
        values.put(in ? "sync_time_pict_check_in" : "sync_time_pict_check_out", dateTimeFormat.format(new Date()));
        database.update("ATTENDANCE", values, "id = ?", new String[]{String.valueOf(attendance.getId())});
    }

    /**
     * Records that the side was uploaded, with the id the server gave the attendance.
     */
    public void updateSynced(Attendance attendance, String type) {
        ContentValues values = new ContentValues();
        values.put("id_server", attendance.getIdServer());
        // Stamping the sync time takes the row out of findUnsynced for this side and makes it
        // eligible for getPending.
        values.put(Attendance.TYPE_CHECK_IN.equals(type) ? "sync_time_check_in" : "sync_time_check_out", dateTimeFormat.format(new Date()));
        database.update("ATTENDANCE", values, "id = ?", new String[]{String.valueOf(attendance.getId())});
    }

    /**
     * Up to limit attendances whose side (check-in, or a done check-out) is not uploaded yet.
     */
    public List<Attendance> findUnsynced(int limit, String type) {
        // A check-out is picked only once check_out_time is set, so an attendance that is still
        // open is not sent as a check-out.
        String where = Attendance.TYPE_CHECK_IN.equals(type)
                ? "sync_time_check_in IS NULL"
                : "check_out_time IS NOT NULL AND sync_time_check_out IS NULL";
        // Rows come oldest first by local id, at most limit of them.
        return query("SELECT * FROM ATTENDANCE WHERE " + where + " ORDER BY id LIMIT ?", new String[]{String.valueOf(limit)});
    }

    /**
     * Up to limit uploaded attendances whose side has a picture file not uploaded yet.
     */
    public List<Attendance> getPending(int limit, String type) {
        // A picture is picked only after its side has been uploaded, so the server already has the
        // attendance it belongs to.
        String where = Attendance.TYPE_CHECK_IN.equals(type)
                ? "sync_time_check_in IS NOT NULL AND file_name_pict_check_in IS NOT NULL AND sync_time_pict_check_in IS NULL"
                : "sync_time_check_out IS NOT NULL AND file_name_pict_check_out IS NOT NULL AND sync_time_pict_check_out IS NULL";
        return query("SELECT * FROM ATTENDANCE WHERE " + where + " ORDER BY id LIMIT ?", new String[]{String.valueOf(limit)});
    }

    /**
     * The user's latest attendance checked in today, or null.
     */
    public Attendance findByUser(User user) {
        // Midnight of today on the device clock; leftover milliseconds do not matter because the
        // format drops them. At 14:30 the lower bound is today's date followed by 00:00:00,
        // compared as text with check_in_time.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        List<Attendance> list = query("SELECT * FROM ATTENDANCE WHERE user_id = ? AND check_in_time >= ? ORDER BY id DESC LIMIT 1",
                new String[]{String.valueOf(user.getId()), dateTimeFormat.format(c.getTime())});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The user's latest attendance, whatever its day, or null.
     */
    public Attendance getLastAttendance(User user) {
        // Newest by local id, with no date limit.
        List<Attendance> list = query("SELECT * FROM ATTENDANCE WHERE user_id = ? ORDER BY id DESC LIMIT 1",
                new String[]{String.valueOf(user.getId())});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Attendances checked in from the start of fromDate to the end of toDate, newest first; all
     * users when user is null.
     */
    public List<Attendance> findByPeriod(User user, Date fromDate, Date toDate, int limit, int offset) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Widens the days to whole days: the range runs from fromDate at 00:00:00 to toDate at
        // 23:59:59, and BETWEEN includes both ends.
        String from = day.format(fromDate) + " 00:00:00";
        String to = day.format(toDate) + " 23:59:59";
        if (user == null) {
            // Ordered by check_in_time rather than id; limit and offset page through the results.
            return query("SELECT * FROM ATTENDANCE WHERE check_in_time BETWEEN ? AND ? ORDER BY check_in_time DESC LIMIT ? OFFSET ?",
                    new String[]{from, to, String.valueOf(limit), String.valueOf(offset)});
        }
        return query("SELECT * FROM ATTENDANCE WHERE user_id = ? AND check_in_time BETWEEN ? AND ? ORDER BY check_in_time DESC LIMIT ? OFFSET ?",
                new String[]{String.valueOf(user.getId()), from, to, String.valueOf(limit), String.valueOf(offset)});
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    /**
     * The cursor is closed in finally, even when a column is missing and getColumnIndexOrThrow
     * throws IllegalArgumentException.
     */
    private List<Attendance> query(String sql, String[] args) {
        List<Attendance> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = database.rawQuery(sql, args);
            while (c.moveToNext()) {
                Attendance a = new Attendance();
                a.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                a.setIdServer(c.getInt(c.getColumnIndexOrThrow("id_server")));
                a.setCreateTime(date(c, "create_time"));
                a.setUpdateTime(date(c, "update_time"));
                a.setCheckInTime(date(c, "check_in_time"));
                a.setCheckOutTime(date(c, "check_out_time"));
                a.setCheckInLat(c.getDouble(c.getColumnIndexOrThrow("check_in_lat")));
                a.setCheckInLong(c.getDouble(c.getColumnIndexOrThrow("check_in_long")));
                a.setCheckOutLat(c.getDouble(c.getColumnIndexOrThrow("check_out_lat")));
                a.setCheckOutLong(c.getDouble(c.getColumnIndexOrThrow("check_out_long")));
                a.setCheckInPictUrl(c.getString(c.getColumnIndexOrThrow("check_in_pict_url")));
                a.setCheckOutPictUrl(c.getString(c.getColumnIndexOrThrow("check_out_pict_url")));
                a.setCheckInAddress(c.getString(c.getColumnIndexOrThrow("check_in_address")));
                a.setCheckOutAddress(c.getString(c.getColumnIndexOrThrow("check_out_address")));
                a.setFileNamePictCheckIn(c.getString(c.getColumnIndexOrThrow("file_name_pict_check_in")));
                a.setFileNamePictCheckOut(c.getString(c.getColumnIndexOrThrow("file_name_pict_check_out")));
                a.setSyncTimeCheckIn(date(c, "sync_time_check_in"));
                a.setSyncTimeCheckOut(date(c, "sync_time_check_out"));
                a.setSyncTimePictUrlCheckIn(date(c, "sync_time_pict_check_in"));
                a.setSyncTimePictUrlCheckOut(date(c, "sync_time_pict_check_out"));
                // One user lookup per row through userDao, which must have been set.
                a.setUser(userDao.getUserById(c.getLong(c.getColumnIndexOrThrow("user_id")), false));
                list.add(a);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    private Date date(Cursor c, String column) {
        String text = c.getString(c.getColumnIndexOrThrow(column));
        // A null column gives a null Date.
        if (text == null) {
            return null;
        }
        try {
            return dateTimeFormat.parse(text);
        } catch (ParseException e) {
            Log.e(getClass().getName(), "bad " + column + ": " + text);
            return null;
        }
    }
}
