package app.discount;

/**
 * Callbacks for saving or updating a hold and for recalling one by its key.
 */
public interface HoldRecallListener {
	public void onHold(String holdKey, boolean isEdit, boolean print, int numberOfCopies, int printType);
	public void onRecall(String holdKey);
}
