package app.callback;

import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.PointTrx;
import com.rallalin.ireappro.model.Sales;

/**
 * Host of a payment form: posts a sale that redeems points, and is told when the sale is saved.
 */
public interface PaymentCallback {
    public void onPaymentComplete(boolean sendToPrint, Sales sales, PayMethod payMethod, int copies);
    public void postSalesWithPoints(Sales sales, PointTrx trx);
}
