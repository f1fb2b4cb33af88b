/*
 * Receives the total discount a dialog settles on: percentage, amount and basis.
 */
package app.discount;

public interface DiscountTotalListener {
    public void applyDiscount(double percent, double discAmount, String discBasis);
}
