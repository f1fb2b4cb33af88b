/*
 * Callback through which a caller receives a single string result.
 */
package app.discount;

public interface TextResultListener {
    public void onResult(String value);
}
