package listener;

import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.PointTrx;
import com.rallalin.ireappro.model.Sales;

/**
 * Host of the QRIS confirmation form: uploads a sale that redeems points, and is told when the sale is saved.
 */
public interface PaymentListener {
    public void onUploadSales(Sales sales, PointTrx pointTrx);
    public void onPrintFinished(boolean printed, Sales sales, PayMethod payMethod, int copies);
}
