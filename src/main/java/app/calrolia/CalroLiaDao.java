package app.calrolia;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.CalroLia;

public interface CalroLiaDao {
	public void insert(CalroLia balance);
	public void update(CalroLia balance);
	public void clearSyncTime(CalroLia balance);
	/**
	 * SqliteCalroLiaDao returns null here when no balance exists for the article, month and
	 * year.
	 */
	public CalroLia find(Article article, int mon, int year) throws Exception;

}
