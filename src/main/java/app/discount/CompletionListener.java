package app.discount;

/**
 * Outcome callbacks: success, failure or cancel.
 */
public interface CompletionListener {
    public void onSuccess();
    public void onFailure();
    public void onCancel2();
}
