/*
 * Callback that gets a chosen file's Uri together with its file name.
 */
package app.discount;

import android.net.Uri;

public interface FileSelectListener {
	public void onFileSelected(Uri uri, String filename);
}
