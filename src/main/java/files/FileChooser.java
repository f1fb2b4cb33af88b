/*
 * Shows folder listings as a chain of dialogs and hands the path of a picked file to the listener.
 * The first folder is startPath, or the external storage root when startPath is null or empty.
 * Each tap on a folder or on ".." opens a fresh dialog for that folder through show(File). A tap
 * on anything else calls the listener and ends the walk. Set startPath before calling show().
 */
package files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A dialog that browses the device's folders from startPath (the external storage root when
 * empty) and hands the chosen file's path to the listener; ".." goes one folder up. Only files
 * are chosen ("FileOpen", the one mode used).
 */
public class FileChooser {

    public interface Listener {
        void onFileSelected(String chosenDir);
    }

    /**
     * Read only when show() is called, so changing it later does not affect a dialog already open.
     */
    public String startPath = "";
    private final Activity activity;
    private final Listener listener;

    public FileChooser(Activity activity, String mode, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show() {
        File dir = startPath == null || startPath.isEmpty() ? Environment.getExternalStorageDirectory() : new File(startPath);
        show(dir);
    }

    private void show(final File dir) {
        final List<String> names = new ArrayList<>();
        // The up entry appears only when there is a parent, so the filesystem root lists no "..".
        if (dir.getParentFile() != null) {
            names.add("..");
        }
        // list() gives null for an unreadable folder or a non-folder, and the dialog then shows
        // only "..", if present.
        String[] children = dir.list();
        if (children != null) {
            // Sorted in natural String order, which is case-sensitive, so uppercase names come
            // before lowercase ones.
            Arrays.sort(children);
            names.addAll(Arrays.asList(children));
        }
        new AlertDialog.Builder(activity).setTitle(dir.getPath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File chosen = "..".equals(names.get(which)) ? dir.getParentFile() : new File(dir, names.get(which));
                        if (chosen.isDirectory()) {
                            show(chosen);
                        } else {
                            listener.onFileSelected(chosen.getPath());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
