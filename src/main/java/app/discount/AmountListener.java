/*
 * Callback that receives a new quantity value whenever an amount changes.
 */
package app.discount;

public interface AmountListener {
	public void onAmountChanged(double quantity);
}
