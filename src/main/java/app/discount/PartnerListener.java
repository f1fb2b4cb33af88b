/*
 * Callback that receives the Partner a user selected.
 */
package app.discount;

import com.rallalin.ireappro.model.Partner;

public interface PartnerListener {
	public void onPartnerSelected(Partner partner);
}
