/*
 * Receives the outgoing transfer confirmed in the picker dialog.
 */
package app.transfer.ui;

import com.rallalin.ireappro.model.TransferOut;

public interface TransferOutSelectListener {
	public void accept(TransferOut transferOut);
}
