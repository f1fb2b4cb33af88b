/*
 * Reads and writes special-price rows in two parallel SQLite tables, SPECIALPRICE and
 * SPECIALPRICE_WHS, through the database handle passed to the constructor. Each find method looks
 * up one row by article id and maps it to a SpecialPrice bound to the given article, returning
 * null when none matches. Insert stores the object's ContentValues and writes the new row id back
 * into the object, and update rewrites the row whose id matches. The two method families differ
 * only in the table they use.
 */
package app.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.article.ArticleDao;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.SpecialPrice;

import java.text.SimpleDateFormat;

public class SpecialPriceDao {
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat dateTimeFormat;

    public SQLiteDatabase db;
    private ArticleDao dbHelper;

    @SuppressLint("SimpleDateFormat")
    public SpecialPriceDao(SQLiteDatabase database) {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The handle is used as given; this class neither opens nor closes it.
        db = database;
    }

    /**
     * Requires a non-null article, since its id is read for the log line before the query runs.
     */
    public SpecialPrice findSpecialPrice(Article article) {
        Cursor cursor = null;
        SpecialPrice price = null;
        Log.v(getClass().getName(), "find special price by article: " + article.getId());
        try {
            cursor = db.rawQuery("SELECT t1.* FROM SPECIALPRICE t1 WHERE t1.article_id = ?",
                    new String[]{String.valueOf(article.getId())});
            int count = cursor.getCount();
            new StringBuilder().append(count).append(" row(s) retrieved");
            // Only the first row is mapped when several rows share the article id; with no rows
            // the method returns null.
            if (count > 0) {
                cursor.moveToFirst();
                price = new SpecialPrice();
                price.setId(cursor.getInt(cursor.getColumnIndexOrThrow("")));
                price.setNormalPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("normalprice")));
                price.setPromoPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("promoprice")));
                price.setWholesalePrice(cursor.getDouble(cursor.getColumnIndexOrThrow("wholesaleprice")));
                price.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("wholesalepromoprice")));
                // The deleted column is stored as an integer: any nonzero value, such as 1, maps
                // to true and 0 maps to false.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) != 0) {
                    price.setDeleted(true);
                } else {
                    price.setDeleted(false);
                }
                // The article passed in is attached as it is, rather than being read back from the
                // row.
                price.setArticle(article);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return price;
    }

    /**
     * Same lookup and mapping as findSpecialPrice, but against SPECIALPRICE_WHS.
     */
    public SpecialPrice findWholesalePrice(Article article) {
        Cursor cursor = null;
        SpecialPrice price = null;
        Log.v(getClass().getName(), "find special price by article: " + article.getId());
        try {
            cursor = db.rawQuery("SELECT t1.* FROM SPECIALPRICE_WHS t1 WHERE t1.article_id = ?",
                    new String[]{String.valueOf(article.getId())});
            int count = cursor.getCount();
            new StringBuilder().append(count).append(" row(s) retrieved");
            if (count > 0) {
                cursor.moveToFirst();
                price = new SpecialPrice();
                price.setId(cursor.getInt(cursor.getColumnIndexOrThrow("")));
                price.setNormalPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("normalprice")));
                price.setPromoPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("promoprice")));
                price.setWholesalePrice(cursor.getDouble(cursor.getColumnIndexOrThrow("wholesaleprice")));
                price.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("wholesalepromoprice")));
                if (cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) != 0) {
                    price.setDeleted(true);
                } else {
                    price.setDeleted(false);
                }
                price.setArticle(article);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return price;
    }

    public void insertSpecialPrice(SpecialPrice specialPrice) {
        ContentValues values = specialPrice.getValue();
        // SQLiteDatabase.insert returns -1 on failure, so a failed insert leaves the object's id
        // at -1. A row id above Integer.MAX_VALUE would be truncated by the int cast.
        long rowId = db.insert("SPECIALPRICE", null, values);
        new StringBuilder().append("Special price row inserted, last ID: ").append(rowId);
        specialPrice.setId((int) rowId);
    }

    /**
     * Same as insertSpecialPrice, but into SPECIALPRICE_WHS.
     */
    public void insertWholesalePrice(SpecialPrice specialPrice) {
        ContentValues values = specialPrice.getValue();
        long rowId = db.insert("SPECIALPRICE_WHS", null, values);
        new StringBuilder().append("Special price row inserted, last ID: ").append(rowId);
        specialPrice.setId((int) rowId);
    }

    public void updateSpecialPrice(SpecialPrice specialPrice) {
        ContentValues values = specialPrice.getValue();
        // Matches on the object's id, so the object must already hold the id from a find or
        // insert. When no row matches, zero rows are updated and that count is only logged.
        int affectedRows = db.update("SPECIALPRICE", values, "id=?", new String[]{String.valueOf(specialPrice.getId())});
        Log.v(getClass().getName(), "num of row affected: " + affectedRows);
    }

    /**
     * Same id-based update, against SPECIALPRICE_WHS.
     */
    public void updateWholesalePrice(SpecialPrice specialPrice) {
        ContentValues values = specialPrice.getValue();
        int affectedRows = db.update("SPECIALPRICE_WHS", values, "id=?", new String[]{String.valueOf(specialPrice.getId())});
        Log.v(getClass().getName(), "num of row affected: " + affectedRows);
    }

    public void setDbHelper(ArticleDao articleDao) {
        dbHelper = articleDao;
    }
}
