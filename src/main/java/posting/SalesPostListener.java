package posting;

import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.PointTrx;
import com.rallalin.ireappro.model.Sales;

/**
 * Host of the credit payment form: posts a sale that redeems points, and is told when the sale is saved.
 */
public interface SalesPostListener {
    public void onSalesPosted(boolean printed, Sales sales, PayMethod payMethod, int copies);
    public void postSalesWithPoints(Sales sales, PointTrx trx);
}
