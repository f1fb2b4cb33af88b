package app.ui;

/**
 * Receives the value picked in a dialog (DiscountDialog: the discount amount) with a second value.
 */
public interface LocationPickListener {
    void onLocationPicked(double value, double longitude);
}
