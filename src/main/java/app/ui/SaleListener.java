/*
 * Two sale callbacks; the second also carries a discount value.
 */
package app.ui;

public interface SaleListener {
    void onSale(int qty, double amount, String reference);

    void onDiscountedSale(int qty, double amount, double discount, String referenceNo);
}
