package app.discount;

/**
 * Outcome callbacks: success, failure or a status check.
 */
public interface CompletionListener {
    public void onSuccess();
    public void onFailure();
    public void onCheckStatus();
}
