/*
 * Loads the quantity-based discount lines of one discount header from the DISCOUNTBYQTYLINE table,
 * sorted by ascending minimum quantity, and turns each row into a line model linked back to that
 * same header object. The SQLite database is supplied through the constructor and used by
 * findLines, which logs failures rather than throwing them.
 */
package discount;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.DiscountByQty;
import com.rallalin.ireappro.model.DiscountByQtyLine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DiscountByQtyLineDao {

    public SQLiteDatabase db;
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    public DiscountByQtyLineDao(SQLiteDatabase db) {
        super();
        this.db = db;
    }

    /**
     * Lines come back sorted by min_qty, so rows with min_qty 10, 5 and 20 are returned as 5, 10,
     * 20. Any exception is caught and printed, including a null header failing at getId. The list
     * then holds only the rows read before the failure, possibly none.
     */
    public List<DiscountByQtyLine> findLines(DiscountByQty header) {
        Cursor cursor = null;
        ArrayList<DiscountByQtyLine> list = new ArrayList<DiscountByQtyLine>();
        try {

            String query = "SELECT * FROM DISCOUNTBYQTYLINE WHERE header_id = ? ORDER BY min_qty asc";
            cursor = db.rawQuery(query,
                    new String[]{String.valueOf(header.getId())});

            int nRows = cursor.getCount();
            Log.v(getClass().getName(), nRows + " row(s) retrieved");
            cursor.moveToFirst();

            for (int i = 0; i < nRows; i++) {

                DiscountByQtyLine row = new DiscountByQtyLine();
                row.setHeader(header);
                row.setId(cursor.getLong(cursor.getColumnIndex("id")));
                row.setLineNo(cursor.getInt(cursor.getColumnIndex("line_no")));
                // A null column skips its setter, so the model keeps its own default for that
                // field.
                if (!cursor.isNull(cursor.getColumnIndex("min_qty")))
                    row.setMinQty(cursor.getDouble(cursor.getColumnIndex("min_qty")));
                if (!cursor.isNull(cursor.getColumnIndex("discount_percentage")))
                    row.setDiscountPercentage(cursor.getDouble(cursor.getColumnIndex("discount_percentage")));
                if (!cursor.isNull(cursor.getColumnIndex("discount_amount")))
                    row.setDiscountAmount(cursor.getDouble(cursor.getColumnIndex("discount_amount")));
                list.add(row);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (null != cursor)
                cursor.close();
        }
        return list;
    }

}
