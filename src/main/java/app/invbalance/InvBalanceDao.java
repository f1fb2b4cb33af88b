/*
 * Storage contract for monthly inventory balance rows, one per article, month and year.
 */
package app.invbalance;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.InvBalance;

public interface InvBalanceDao {
	public void insert(InvBalance balance);
	public void update(InvBalance balance);
	public void clearSyncTime(InvBalance balance);
	/**
	 * Looks up the balance row of one article for one month and year.
	 */
	public InvBalance find(Article article, int mon, int year) throws Exception;

}
