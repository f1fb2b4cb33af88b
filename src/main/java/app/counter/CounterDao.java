package app.counter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.Counter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SQLite access to the COUNTER table: per document type and day, the last document number given
 * out. Documents are numbered lastno + 1 and the counter is advanced once the document is saved.
 */
public class CounterDao {

    public SQLiteDatabase database;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public CounterDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * The counter of the type for the day of the date (time of day ignored), or null.
     */
    public Counter findByTransTypeAndDate(String transType, Date date) {
        List<Counter> list = query("SELECT * FROM COUNTER WHERE transtype = ? AND docdate = ?",
                new String[]{transType, dateFormat.format(date)});
        return list.isEmpty() ? null : list.get(0);
    }

    public Counter getCounter(String transType, Date date) {
        return findByTransTypeAndDate(transType, date);
    }

    public Counter findCounter(String transType, Date date) {
        return findByTransTypeAndDate(transType, date);
    }

    public Counter findByTypeAndDate(String transType, Date date) {
        return findByTransTypeAndDate(transType, date);
    }

    public Counter find(String transType, Date date) {
        return findByTransTypeAndDate(transType, date);
    }

    public List<Counter> findAll() {
        return query("SELECT * FROM COUNTER ORDER BY id", null);
    }

    /**
     * Sets the new row's id on the counter.
     */
    public void insert(Counter counter) {
        counter.setId((int) database.insert("COUNTER", null, counter.getValue()));
    }

    public void insertCounter(Counter counter) {
        insert(counter);
    }

    public void save(Counter counter) {
        insert(counter);
    }

    public void saveCounter(Counter counter) {
        insert(counter);
    }

    public void delete(Counter counter) {
        database.delete("COUNTER", "id = ?", new String[]{String.valueOf(counter.getId())});
    }

    /**
     * Advances the day's counter of the type by one; the first document of a day starts it at 1.
     */
    public void increment(String transType, Date date) {
        Counter counter = findByTransTypeAndDate(transType, date);
        if (counter == null) {
            counter = new Counter();
            counter.setTransType(transType);
            counter.setDocDate(date);
            counter.setLastNo(1);
            insert(counter);
        } else {
            counter.setLastNo(counter.getLastNo() + 1);
            database.update("COUNTER", counter.getValue(), "id = ?", new String[]{String.valueOf(counter.getId())});
        }
    }

    public void incrementCounter(String transType, Date date) {
        increment(transType, date);
    }

    private List<Counter> query(String sql, String[] args) {
        List<Counter> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = database.rawQuery(sql, args);
            while (c.moveToNext()) {
                Counter counter = new Counter();
                counter.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                counter.setTransType(c.getString(c.getColumnIndexOrThrow("transtype")));
                counter.setLastNo(c.getInt(c.getColumnIndexOrThrow("lastno")));
                try {
                    counter.setDocDate(dateFormat.parse(c.getString(c.getColumnIndexOrThrow("docdate"))));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "bad docdate in counter " + counter.getId());
                }
                list.add(counter);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }
}
