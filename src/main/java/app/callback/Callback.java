/*
 * Declares one no-argument hook, notifyUpdate, for implementers to act on an update.
 */
package app.callback;

public abstract interface Callback {
	public abstract void notifyUpdate();
}
