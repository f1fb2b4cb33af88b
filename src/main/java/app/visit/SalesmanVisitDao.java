/*
 * Maps rows of the SALESMAN_VISIT and SALESMAN_VISIT_PICTURE SQLite tables to visit and picture
 * objects and writes them back. Each finder runs a raw query, passes the cursor to a private
 * reader that builds the objects, and closes the cursor in a finally block. The readers fill in
 * each visit's user, partner and schedule through three injected DAOs, and each picture's visit
 * through findById. insert and update store a visit and its pictures inside one transaction, and
 * markSynced and markPictureSynced stamp sync_time after an upload. Timestamps are stored as text
 * in the two shared formats.
 */
package app.visit;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.data.partner.PartnerDao;
import app.database.UserDao;
import app.schedule.SalesmanScheduleDao;

import com.rallalin.ireappro.model.SalesmanVisit;
import com.rallalin.ireappro.model.SalesmanVisitPicture;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SalesmanVisitDao {

    /**
     * Database handle shared by every query and write here; this class never opens or closes it,
     * so its lifecycle belongs to the caller.
     */
    public SQLiteDatabase database;
    /**
     * Day-only format used for doc_date. Its zero-padded year-month-day text sorts in date order,
     * which is what lets findByDocDateRange compare dates as plain strings.
     */
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Format for create, update, check-in, check-out and sync timestamps. Both formats are mutable
     * SimpleDateFormat instances shared by all methods, so one DAO instance should not be used
     * from several threads at once.
     */
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * These three repositories stay null until their setters run. readVisit and readVisitList call
     * all three for every row, so they must be set before any finder returns a visit, or a
     * NullPointerException follows.
     */
    private UserDao userRepository;
    private PartnerDao partnerRepository;
    private SalesmanScheduleDao scheduleRepository;

    /**
     * Only the database is taken here; the repositories are supplied separately through the
     * setters at the end.
     */
    public SalesmanVisitDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Builds a visit from the first row only and returns null when the cursor is empty. A
     * timestamp that fails to parse is logged, and its field is left unset rather than aborting
     * the read.
     */
    private SalesmanVisit readVisit(Cursor cursor) {
        SalesmanVisit salesmanVisit = null;
        String strTime;
        int total = cursor.getCount();
        String message = total + " row(s) retrieved article";
        if (total > 0) {
            // A cursor from rawQuery starts before the first row, so it must be moved before any
            // getter is called.
            cursor.moveToFirst();
            salesmanVisit = new SalesmanVisit();
            salesmanVisit.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            salesmanVisit.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow("id_server")));
            // create_time and update_time are parsed without an empty check, unlike the check and
            // sync times below.
            strTime = cursor.getString(cursor.getColumnIndexOrThrow("create_time"));
            try {
                salesmanVisit.setCreateTime(dateTimeFormat.parse(strTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing create time " + strTime);
            }
            strTime = cursor.getString(cursor.getColumnIndexOrThrow("update_time"));
            try {
                salesmanVisit.setUpdateTime(dateTimeFormat.parse(strTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing update time " + strTime);
            }
            strTime = cursor.getString(cursor.getColumnIndexOrThrow("check_in"));
            // A visit that has not started or finished has no check_in or check_out. A null or
            // empty value leaves the field null without logging a parse error.
            if (strTime != null && !strTime.isEmpty()) {
                try {
                    salesmanVisit.setCheckIn(dateTimeFormat.parse(strTime));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing check in time " + strTime);
                }
            }
            strTime = cursor.getString(cursor.getColumnIndexOrThrow("check_out"));
            if (strTime != null && !strTime.isEmpty()) {
                try {
                    salesmanVisit.setCheckOut(dateTimeFormat.parse(strTime));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing check out time " + strTime);
                }
            }
            salesmanVisit.setCheckInLat(cursor.getDouble(cursor.getColumnIndexOrThrow("check_in_lat")));
            salesmanVisit.setCheckInLong(cursor.getDouble(cursor.getColumnIndexOrThrow("check_in_long")));
            salesmanVisit.setCheckOutLat(cursor.getDouble(cursor.getColumnIndexOrThrow("check_out_lat")));
            salesmanVisit.setCheckOutLong(cursor.getDouble(cursor.getColumnIndexOrThrow("check_out_long")));

            int userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
            // Each of the three lookups below runs its own query. Reading one visit therefore
            // costs up to three extra database round trips.
            salesmanVisit.setUser(userRepository.getUserById(userId, false));

            int partnerId = cursor.getInt(cursor.getColumnIndexOrThrow("partner_id"));
            salesmanVisit.setPartner(partnerRepository.findPartnerById(partnerId));

            // schedule_id is read as a long because the schedule repository looks up by long id.
            long scheduleId = cursor.getLong(cursor.getColumnIndexOrThrow("schedule_id"));
            salesmanVisit.setSchedule(scheduleRepository.findById(scheduleId));

            salesmanVisit.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
            salesmanVisit.setDocNum(cursor.getString(cursor.getColumnIndexOrThrow("doc_num")));

            // doc_date is parsed with the day-only format, so the resulting Date carries no time
            // of day.
            strTime = cursor.getString(cursor.getColumnIndexOrThrow("doc_date"));
            try {
                salesmanVisit.setDocDate(dateFormat.parse(strTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing sales date " + strTime);
            }

            strTime = cursor.getString(cursor.getColumnIndexOrThrow("sync_time"));
            if (strTime != null && !strTime.isEmpty()) {
                try {
                    salesmanVisit.setSyncTime(dateTimeFormat.parse(strTime));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing sync time " + strTime);
                }
            }

        }
        return salesmanVisit;
    }

    /**
     * Repeats the mapping of readVisit for every row, so a column change must be made in both
     * readers. The list is empty when the cursor has no rows.
     */
    private List<SalesmanVisit> readVisitList(Cursor cursor) {
        List<SalesmanVisit> salesmanVisitList = new ArrayList<>();
        int total = cursor.getCount();
        String message = total + " row(s) retrieved";
        String strTime;
        SalesmanVisit salesmanVisit;
        // On an empty cursor this move fails, but the loop below then runs zero times, so nothing
        // is read from an invalid position.
        cursor.moveToFirst();
        // The loop is bounded by the row count taken up front, not by the result of moveToNext.
        for (int row = 0; row < total; row++) {
            salesmanVisit = new SalesmanVisit();
            salesmanVisit.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            salesmanVisit.setIdServer(cursor.getInt(cursor.getColumnIndexOrThrow("id_server")));
            strTime = cursor.getString(cursor.getColumnIndexOrThrow("create_time"));
            try {
                salesmanVisit.setCreateTime(dateTimeFormat.parse(strTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing create time " + strTime);
            }
            strTime = cursor.getString(cursor.getColumnIndexOrThrow("update_time"));
            try {
                salesmanVisit.setUpdateTime(dateTimeFormat.parse(strTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing update time " + strTime);
            }
            strTime = cursor.getString(cursor.getColumnIndexOrThrow("check_in"));
            if (strTime != null && !strTime.isEmpty()) {
                try {
                    salesmanVisit.setCheckIn(dateTimeFormat.parse(strTime));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing check in time " + strTime);
                }
            }
            strTime = cursor.getString(cursor.getColumnIndexOrThrow("check_out"));
            if (strTime != null && !strTime.isEmpty()) {
                try {
                    salesmanVisit.setCheckOut(dateTimeFormat.parse(strTime));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing check out time " + strTime);
                }
            }
            salesmanVisit.setCheckInLat(cursor.getDouble(cursor.getColumnIndexOrThrow("check_in_lat")));
            salesmanVisit.setCheckInLong(cursor.getDouble(cursor.getColumnIndexOrThrow("check_in_long")));
            salesmanVisit.setCheckOutLat(cursor.getDouble(cursor.getColumnIndexOrThrow("check_out_lat")));
            salesmanVisit.setCheckOutLong(cursor.getDouble(cursor.getColumnIndexOrThrow("check_out_long")));

            int userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));
            salesmanVisit.setUser(userRepository.getUserById(userId, false));

            int partnerId = cursor.getInt(cursor.getColumnIndexOrThrow("partner_id"));
            salesmanVisit.setPartner(partnerRepository.findPartnerById(partnerId));

            long scheduleId = cursor.getLong(cursor.getColumnIndexOrThrow("schedule_id"));
            salesmanVisit.setSchedule(scheduleRepository.findById(scheduleId));

            salesmanVisit.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
            salesmanVisit.setDocNum(cursor.getString(cursor.getColumnIndexOrThrow("doc_num")));

            strTime = cursor.getString(cursor.getColumnIndexOrThrow("doc_date"));
            try {
                salesmanVisit.setDocDate(dateFormat.parse(strTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing sales date " + strTime);
            }

            strTime = cursor.getString(cursor.getColumnIndexOrThrow("sync_time"));
            if (strTime != null && !strTime.isEmpty()) {
                try {
                    salesmanVisit.setSyncTime(dateTimeFormat.parse(strTime));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing sync time " + strTime);
                }
            }
            salesmanVisitList.add(salesmanVisit);
            // Advancing after the add keeps the cursor in step with the row counter.
            cursor.moveToNext();
        }
        return salesmanVisitList;
    }

    /**
     * Builds pictures from every row. sync_time is not read here, so the loaded pictures never
     * carry it.
     */
    private List<SalesmanVisitPicture> readPictureList(Cursor cursor) {
        List<SalesmanVisitPicture> salesmanVisitList = new ArrayList<>();
        int total = cursor.getCount();
        String message = total + " row(s) retrieved";
        String strTime;
        SalesmanVisitPicture salesmanVisitPicture;
        cursor.moveToFirst();
        for (int row = 0; row < total; row++) {
            salesmanVisitPicture = new SalesmanVisitPicture();
            salesmanVisitPicture.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            salesmanVisitPicture.setCreateBy(cursor.getString(cursor.getColumnIndexOrThrow("create_by")));
            strTime = cursor.getString(cursor.getColumnIndexOrThrow("create_time"));
            try {
                salesmanVisitPicture.setCreateTime(dateTimeFormat.parse(strTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing create time " + strTime);
            }
            int salesmanVisitId = cursor.getInt(cursor.getColumnIndexOrThrow("visit_id"));
            // Each picture triggers a full findById, which in turn runs the user, partner and
            // schedule lookups. Ten pictures cost ten visit queries plus their lookups, and a
            // missing visit row yields a null visit.
            salesmanVisitPicture.setVisit(findById(salesmanVisitId));
            salesmanVisitPicture.setFilePathName(cursor.getString(cursor.getColumnIndexOrThrow("file_path_name")));
            salesmanVisitPicture.setPictureUrl(cursor.getString(cursor.getColumnIndexOrThrow("picture_url")));
            salesmanVisitPicture.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));

            salesmanVisitList.add(salesmanVisitPicture);
            cursor.moveToNext();
        }
        return salesmanVisitList;
    }

    /**
     * Returns one page of visits whose doc_date lies within both bounds inclusive, compared as day
     * strings.
     */
    public List<SalesmanVisit> findByDocDateRange(long userId, Date dateStart, Date dateEnd, int limit, int offset) {
        List<String> params = new ArrayList<>();

        // The always-true term lets every filter after it begin with AND, whether or not the user
        // filter is added.
        String query = " (1=1) ";
        query += " AND doc_date >= ? and doc_date <= ? ";
        params.add(dateFormat.format(dateStart));
        params.add(dateFormat.format(dateEnd));
        // 0 means all users
        if (userId != 0) {
            query += " AND user_id = ? ";
            params.add(String.valueOf(userId));
        }
        // bound to the LIMIT and OFFSET placeholders, in that order
        params.add(String.valueOf(limit));
        params.add(String.valueOf(offset));

        // The order of args must match the placeholders: the two dates, the user when given,
        // then the limit and the offset.
        String[] args = new String[params.size()];
        // rawQuery takes a String array, so the collected values are copied in order. For example,
        // userId 0 gives four args, while userId 7 gives five, with "7" in third place.
        for (int i = 0; i < params.size(); i++) {
            args[i] = params.get(i);
        }

        // Ordering by id keeps pages stable between calls. With limit 20 and offset 40, rows 41
        // through 60 in id order are returned.
        query = "SELECT * FROM SALESMAN_VISIT WHERE " + query + " ORDER BY id LIMIT ? OFFSET ?";
        List<SalesmanVisit> all = new ArrayList<SalesmanVisit>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, args);
            all.addAll(readVisitList(cursor));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return all;
    }

    /**
     * Returns null when no row has this local id. readVisit reads only the first row, so at most
     * one visit comes back.
     */
    public SalesmanVisit findById(long id) {
        Log.v(getClass().getName(), "find salesman visit by id: " + id);
        SalesmanVisit salesmanVisit = null;
        String query = "SELECT * FROM SALESMAN_VISIT WHERE id = ?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{String.valueOf(id)});
            salesmanVisit = readVisit(cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return salesmanVisit;
    }

    /**
     * A visit in progress is one that has been checked in but not yet checked out. If several rows
     * match, only the first row the cursor yields is read.
     */
    public SalesmanVisit findInProgress() {
        Log.v(getClass().getName(), "find salesman visit in progress ");
        SalesmanVisit salesmanVisit = null;
        String query = "SELECT * FROM SALESMAN_VISIT WHERE check_in IS NOT NULL AND check_out IS NULL";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            salesmanVisit = readVisit(cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return salesmanVisit;
    }

    /**
     * Matches doc_date exactly against the day string of the given date. Passing false appends
     * DESC, so the newest ids come first.
     */
    public List<SalesmanVisit> findByDocDate(Date todayDate, boolean ascending) {
        String query = "SELECT * FROM SALESMAN_VISIT WHERE doc_date = ? ORDER BY id" + (ascending ? "" : " DESC");
        List<SalesmanVisit> all = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{dateFormat.format(todayDate)});
            all.addAll(readVisitList(cursor));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return all;
    }

    /**
     * Picks finished visits that have not been uploaded yet, oldest id first, at most total rows.
     * Visits still in progress are held back until checkout.
     */
    public List<SalesmanVisit> findUnsynced(int total) {
        String query = "SELECT * FROM SALESMAN_VISIT WHERE sync_time IS NULL and check_out IS NOT NULL  ORDER BY id LIMIT ?";
        List<SalesmanVisit> all = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{String.valueOf(total)});
            all.addAll(readVisitList(cursor));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return all;
    }

    /**
     * A picture qualifies only while its own sync_time is null and its visit's sync_time is set.
     * markSynced must therefore run on a visit before its pictures show up here.
     */
    public List<SalesmanVisitPicture> findUnsyncedPictures(int total) {
        String query = "SELECT p.* FROM SALESMAN_VISIT_PICTURE as p " +
                "JOIN SALESMAN_VISIT as v on p.visit_id = v.id " +
                "WHERE p.sync_time IS NULL and v.sync_time IS NOT NULL " +
                "ORDER BY p.id LIMIT ?";
        List<SalesmanVisitPicture> all = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{String.valueOf(total)});
            all.addAll(readPictureList(cursor));
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return all;
    }

    /**
     * Stores the visit, its pictures and the schedule status change as one unit: if any step
     * throws, endTransaction rolls back every one of them.
     */
    public void insert(SalesmanVisit salesmanVisit) throws Exception {
        database.beginTransaction();
        try {
            ContentValues values = salesmanVisit.getValue();
            long insertId = database.insert("SALESMAN_VISIT", null, values);
            // SQLiteDatabase.insert returns -1 on failure instead of throwing, so the failure is
            // turned into an exception that skips setTransactionSuccessful.
            if (insertId == -1) {
                throw new Exception("failed insert salesman visit: " + salesmanVisit.getNote());
            } else {
                Log.v(getClass().getName(), "Salesman visit row inserted, last ID: " + insertId);
                // The new row id is written back onto the object so the caller can refer to the
                // stored visit.
                salesmanVisit.setId(insertId);

                for (SalesmanVisitPicture salesmanVisitPicture : salesmanVisit.getPictureList()) {
                    ContentValues pictureValues = salesmanVisitPicture.getValue();
                    // visit_id and create_time are set here, overriding whatever the picture's own
                    // values held, so each picture points at the row just inserted and is stamped
                    // with the current time.
                    pictureValues.put("visit_id", insertId);
                    pictureValues.put("create_time", dateTimeFormat.format(new Date()));
                    long visitPictureInsertId = database.insert("SALESMAN_VISIT_PICTURE", null, pictureValues);
                    if (visitPictureInsertId == -1) {
                        throw new Exception("failed insert salesman visit picture: " + salesmanVisitPicture.getFilePathName());
                    } else {
                        Log.v(getClass().getName(), "Salesman visit picture row inserted, last ID: " + visitPictureInsertId);
                    }
                }
                if (salesmanVisit.getSchedule() != null) {
                    // the schedule is consumed by this visit
                    ContentValues updatedSchedule = new ContentValues();
                    updatedSchedule.put("status", "USED");
                    String whereClause = "id=?";
                    String[] args = new String[]{String.valueOf(salesmanVisit.getSchedule().getId())};
                    int rowsAffected = database.update("SALESMAN_SCHEDULE", updatedSchedule, whereClause, args);
                    Log.v(getClass().getName(), "num of row affected: " + rowsAffected);
                }
                // Reached only after the visit, every picture and the schedule update have all
                // gone through; without this call, endTransaction discards them all.
                database.setTransactionSuccessful();
                Log.v(getClass().getName(), "Salesman Visit No: " + salesmanVisit.getNote());
            }

        } catch (Exception e) {
            String message = "failed add salesman visit object: " + e.getMessage();
            // The exception is rethrown unchanged, and the finally block still ends the
            // transaction.
            throw e;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Rewrites the visit row matching the object's id, then adds its pictures, all in one
     * transaction. An id that matches no row updates zero rows, which is only logged, and the
     * pictures are still inserted.
     */
    public void update(SalesmanVisit salesmanVisit) throws Exception {
        database.beginTransaction();
        try {
            ContentValues values = salesmanVisit.getValue();
            String whereClause = "id=?";
            String[] args = new String[]{String.valueOf(salesmanVisit.getId())};
            int rowsAffected = database.update("SALESMAN_VISIT", values, whereClause, args);
            Log.v(getClass().getName(), "num of row affected: " + rowsAffected);

            // Every picture in the list is inserted as a new row and none is updated. A picture
            // already stored by insert and passed again here gets a second row.
            for (SalesmanVisitPicture salesmanVisitPicture : salesmanVisit.getPictureList()) {
                ContentValues pictureValues = salesmanVisitPicture.getValue();
                pictureValues.put("visit_id", salesmanVisit.getId());
                pictureValues.put("create_time", dateTimeFormat.format(new Date()));
                long visitPictureInsertId = database.insert("SALESMAN_VISIT_PICTURE", null, pictureValues);
                if (visitPictureInsertId == -1) {
                    throw new Exception("failed insert salesman visit picture: " + salesmanVisitPicture.getFilePathName());
                } else {
                    Log.v(getClass().getName(), "Salesman visit picture row inserted, last ID: " + visitPictureInsertId);
                }
            }

            // As in insert, the visit change and the new pictures are committed together only if
            // no picture insert failed.
            database.setTransactionSuccessful();
            Log.v(getClass().getName(), "Salesman Visit No: " + salesmanVisit.getNote());
        } catch (Exception e) {
            String message = "failed add salesman visit object: " + e.getMessage();
            throw e;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Records the server id and the current time as sync_time. This drops the visit from
     * findUnsynced and makes its pending pictures eligible for findUnsyncedPictures. It runs
     * outside any transaction.
     */
    public void markSynced(SalesmanVisit salesmanVisit) {
        ContentValues values = new ContentValues();
        values.put("id_server", salesmanVisit.getIdServer());
        values.put("sync_time", dateTimeFormat.format(new Date()));
        String whereClause = "id=?";
        String[] args = new String[]{String.valueOf(salesmanVisit.getId())};
        int rowsAffected = database.update("SALESMAN_VISIT", values, whereClause, args);
        Log.v(getClass().getName(), "num of row affected: " + rowsAffected);
    }

    /**
     * Stores the picture URL held on the object along with the current sync_time, which removes
     * the picture from findUnsyncedPictures.
     */
    public void markPictureSynced(SalesmanVisitPicture salesmanVisitPicture) {
        ContentValues values = new ContentValues();
        values.put("sync_time", dateTimeFormat.format(new Date()));
        values.put("picture_url", salesmanVisitPicture.getPictureUrl());
        String whereClause = "id=?";
        String[] args = new String[]{String.valueOf(salesmanVisitPicture.getId())};
        int rowsAffected = database.update("SALESMAN_VISIT_PICTURE", values, whereClause, args);
        Log.v(getClass().getName(), "num of row affected: " + rowsAffected);
    }

    /**
     * This setter and the two that follow supply the lookups that readVisit and readVisitList
     * need; all three must be called before reading visits.
     */
    public void setPartnerRepository(PartnerDao partnerRepository) {
        this.partnerRepository = partnerRepository;
    }

    public void setScheduleRepository(SalesmanScheduleDao scheduleRepository) {
        this.scheduleRepository = scheduleRepository;
    }

    public void setUserRepository(UserDao userRepository) {
        this.userRepository = userRepository;
    }

}
