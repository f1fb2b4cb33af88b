package app.subscription;

/** Receives the voucher code entered in VoucherDialog. */
public interface VoucherListener {
    void onVoucherSubmitted(String voucherCode);
}
