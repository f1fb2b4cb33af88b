package app.subscription;

/** Receives the number of months picked for a payment outside the app store. */
public interface MonthsSelectionListener {
    void onMonthsSelected(int months);
}
