/*
 * Callback that resumes a flow with the chosen payment type.
 */
package app.ui;

public interface ContinueListener {
public void proceed(String paymentType);
}
