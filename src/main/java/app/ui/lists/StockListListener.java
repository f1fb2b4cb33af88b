/*
 * Callback that receives the stock list chosen in a selection dialog.
 */
package app.ui.lists;

import com.rallalin.ireappro.model.StockList;

public interface StockListListener
{
    void onStockListSelected(StockList stockList);
}
