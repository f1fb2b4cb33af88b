/*
 * Receives the transfer request chosen and checked in the request dialog.
 */
package app.transfer.ui2;

import com.rallalin.ireappro.model.TransferRequest;

public interface TransferRequestListener {

    public void onRequestSelected(TransferRequest request);
}
