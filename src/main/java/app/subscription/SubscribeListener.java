package app.subscription;

/** Receives the way to subscribe picked in SubscribeDialog: 1 in-app, 2 voucher, 3 pending payment. */
public interface SubscribeListener {
    void onOptionSelected(int option);
}
