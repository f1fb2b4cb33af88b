/*
 * Callback that receives the sales order chosen in the picker dialog.
 */
package app.discount;

import com.rallalin.ireappro.model.SalesOrder;

public interface SalesRefreshListener {
    public void onOrderSelected(SalesOrder data);
}
