/*
 * Declares one refresh callback, with no arguments and no result, for implementers.
 */
package app.dialog;

public interface Refreshable {
	 void refresh();
}
