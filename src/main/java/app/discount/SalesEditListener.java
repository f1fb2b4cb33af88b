package app.discount;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.User;

/**
 * Each callback carries the creator, team, reference and project values alongside its amounts.
 */
public interface SalesEditListener {
	public void onSalesUpdated(double total, double disc, double tax, int index, String creatorUser, User team1, User team2, String salesRef, long projectId);
	public void onDiscountChanged(double dPercent, double dAmount, int index, String creatorUser, User team1, User team2, String salesRef, long projectId);
	public void onTotalsChanged(double dPercent, double dAmount,  int index, String creatorUser,User team1, User team2, String salesRef, long projectId);
	public void onArticleSelected2(Article article);
}
