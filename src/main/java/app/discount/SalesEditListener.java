/*
 * Listener for changes made while editing a sale line and for picking an article from a grid.
 */
package app.discount;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.User;

/**
 * Each callback carries the line's price, quantity, price type, note, teams and discount type/version.
 */
public interface SalesEditListener {
	public void onSalesUpdated(double price, double qty, int priceType, String note, User team1, User team2, String discountType, long discountVersion);
	public void onDiscountChanged(double price, double qty, int priceType, String note, User team1, User team2, String discountType, long discountVersion);
	/**
	 * Like the other two callbacks, but with revisedPrice passed next to the original price.
	 */
	public void onTotalsChanged(double price, double revisedPrice, double qty, int priceType, String note, User team1, User team2, String discountType, long discountVersion);
	public void onGridArticleSelected(Article article);
}
