/*
 * Declares completion and failure callbacks for a print job.
 */
package app.print;

public interface PrintCallback {

	void onComplete();

	void onFailure();

}
