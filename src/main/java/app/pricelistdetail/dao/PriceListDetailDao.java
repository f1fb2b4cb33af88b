/*
 * Maps rows of the ZALRIRO table to PriceListDetail objects and back. Each lookup runs a
 * parameterized query, passes the cursor to readDetail, and closes the cursor afterwards.
 * readDetail fills the detail from the first row and loads its price list and article through the
 * two injected DAOs. insert and update take their column values from the model's getValue.
 */
package app.pricelistdetail.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.PriceList;
import com.rallalin.ireappro.model.PriceListDetail;

import app.article.ArticleDao;
import app.pricelist.PriceListDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Reads and writes rows of the ZALRIRO table. Call setPriceListDao and setArticleDao
 * before any find method, because readDetail resolves the header and the article through them and
 * the constructor sets only the database.
 */
public class PriceListDetailDao {
	/**
	 * Supplied by the constructor and used for every query and write. This class never opens or
	 * closes it.
	 */
	private SQLiteDatabase database;

    private PriceListDao priceListDao;
    private ArticleDao articleDao;
    @SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public PriceListDetailDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Returns null when the cursor is empty. Otherwise it reads only the first row, so any further
	 * matching rows are ignored. Each call also issues one lookup through priceListDao and one
	 * through articleDao.
	 */
	private PriceListDetail readDetail(Cursor cursor) {
		PriceListDetail detail = null;

		int numOfRow = cursor.getCount();
		if (numOfRow > 0) {
			cursor.moveToFirst();

			detail = new PriceListDetail();
			detail.setId(cursor.getInt(cursor.getColumnIndex("id")));

            Long headerId = cursor.getLong(cursor.getColumnIndex("header_id"));
            PriceList header = priceListDao.findById(headerId);

			int articleId = cursor.getInt(cursor.getColumnIndex("article_id"));
			Article article = articleDao.findById(articleId);
			detail.setHeader(header);
            detail.setArticle(article);

			detail.setNormalPrice(cursor.getDouble(cursor.getColumnIndex("normal_price")));

			// Any nonzero value counts as deleted: 1 gives true and 0 gives false.
			if (cursor.getInt(cursor.getColumnIndex("deleted")) != 0)
				detail.setDeleted(true);
			else
				detail.setDeleted(false);

			detail.setCreateBy(cursor.getString(cursor.getColumnIndex("create_by")));

			// Read with the date-time pattern getValue writes, so the time of day is kept. On a
			// ParseException the time stays unset and is only logged.
			String createTimeStr = cursor.getString(cursor.getColumnIndex("create_time"));
			try {
				detail.setCreateTime(dateTimeFormat.parse(createTimeStr));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing create time "
						+ createTimeStr);
			}

			detail.setUpdateBy(cursor.getString(cursor.getColumnIndex("update_by")));

			String updateTimeStr = cursor.getString(cursor.getColumnIndex("update_time"));
			try {
				detail.setUpdateTime(dateTimeFormat.parse(updateTimeStr));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing update time "
						+ updateTimeStr);
			}
		}
		return detail;
	}

    /**
     * Rows flagged as deleted are filtered out, so a soft-deleted detail yields null here. header
     * and article must be non-null because their getters are called before the query runs.
     */
    public PriceListDetail findByHeaderAndArticle(PriceList header, Article article) {
        Log.v(getClass().getName(), "find price list detail by header: " + header.getName());

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from ZALRIRO where header_id = ? and article_id = ? and deleted = 0", new String[]{String.valueOf(header.getId()), String.valueOf(article.getId())});
            return readDetail(cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Unlike findByHeaderAndArticle, this query has no deleted filter, so a soft-deleted row is
     * still returned, with deleted set to true.
     */
    public PriceListDetail findById(long id) {
        Log.v(getClass().getName(), "find price list detail by id: " + id);

        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from ZALRIRO where id = ?", new String[]{String.valueOf(id)});
            return readDetail(cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

	public void insert(PriceListDetail detail) {
		ContentValues value = detail.getValue();
		// An id of 0 is treated as unassigned and left out, so the table supplies the id. A
		// nonzero id is written explicitly.
		if (detail.getId() != 0) {
			value.put("id", detail.getId());
		}
		// SQLiteDatabase.insert returns -1 on failure, so a failed insert leaves the detail's id
		// at -1. The cast to int truncates row ids above the int range.
		long lastId = database.insert("ZALRIRO", null, value);
        detail.setId((int) lastId);
	}

	/**
	 * Rows are matched by the detail's id. If no row has that id, nothing changes and 0 is logged.
	 */
	public void update(PriceListDetail detail) {
		ContentValues value = detail.getValue();
		int affectedRow = database.update("ZALRIRO", value,
				"id=?", new String[] { String.valueOf(detail.getId()) });
		Log.v(getClass().getName(), "num of row affected: " + affectedRow);
	}

	public void setArticleDao(ArticleDao articleDao) {
		this.articleDao = articleDao;
	}

	public void setPriceListDao(PriceListDao priceListDao) {
		this.priceListDao = priceListDao;
	}
}
