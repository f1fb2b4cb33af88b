/*
 * Reads every ARTICLE row whose synctime is still null and returns each one as an inventory
 * listing. getUnsyncedListings runs one raw query on the database passed to the constructor. It
 * maps each cursor row onto an Article that holds a Category with only its id, then wraps the
 * article in an InvListing. The cursor is closed in a finally block whether the mapping succeeds
 * or throws.
 */
package app.inventory;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.InvListing;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnsyncedArticleDao
{
	public SQLiteDatabase db;
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public UnsyncedArticleDao(SQLiteDatabase db)
	{
		this.db = db;
	}
	
	public List<InvListing> getUnsyncedListings()
	{
		List<InvListing> listings = new ArrayList<InvListing>();						
		Cursor cursor = null;
		try
		{
			String sql =
				"SELECT * FROM ARTICLE a WHERE a.synctime IS NULL " +
				"ORDER BY a.id";
			cursor = db.rawQuery(sql, null);
			// ROWS fixes the loop count before the loop starts. If no row is unsynced it is 0, the
			// body never runs, and an empty list is returned.
			final int ROWS = cursor.getCount();
			new StringBuilder().append(ROWS).append(" row(s) retrieved");
			// A new cursor sits before the first row, so it must be moved onto row 0 before
			// reading. Each pass reads the current row, and moveToNext then advances to the next
			// one.
			cursor.moveToFirst();
			for (int n=0; n < ROWS; n++)
			{
				Article article = new Article();
				article.setId(cursor.getInt(cursor.getColumnIndex("id")));
				article.setItemCode(cursor.getString(cursor.getColumnIndex("itemcode")));
				article.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				article.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				article.setNormalPrice(cursor.getDouble(cursor.getColumnIndex("normalprice")));
				article.setPromoPrice(cursor.getDouble(cursor.getColumnIndex("promoprice")));
				article.setWholesalePrice(cursor.getDouble(cursor.getColumnIndex("wholesaleprice")));
				article.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndex("wholesalepromoprice")));
				article.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
				article.setNote(cursor.getString(cursor.getColumnIndex("note")));
				article.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));				
				// Only category_id is read, so the attached Category carries nothing but its id.
				Category category = new Category();
				category.setId(cursor.getInt(cursor.getColumnIndex("category_id")));
				article.setCategory(category);
				article.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				article.setUom(cursor.getString(cursor.getColumnIndex("uom")));
				
				InvListing listing = new InvListing();
				listing.setArticle(article);
				// The listing copies quantity and cost from the article. For example, a row with
				// quantity 3 and cost 2.5 gives a listing with 3 and 2.5.
				listing.setQuantity(article.getQuantity());
				listing.setCost(article.getCost());
				
				listings.add(listing);
				cursor.moveToNext();
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return listings;
	}
}
