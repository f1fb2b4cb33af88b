/*
 * Callback receiving a single int position chosen by the caller.
 */
package app.ui;

public interface PositionListener {
    void onPosition(int position);
}
