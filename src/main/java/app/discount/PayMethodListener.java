package app.discount;

import com.rallalin.ireappro.model.PayMethod;

/**
 * Called only when the tapped row's name matched a stored pay method.
 */
public interface PayMethodListener {
	public void onPayMethodSelected(PayMethod payMethod);
}
