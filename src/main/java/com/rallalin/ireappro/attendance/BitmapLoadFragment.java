/*
 * Loads a bitmap from a file path on a background AsyncTask and reports the result to the hosting
 * activity through LoadCallback. The fragment is retained across configuration changes, so a
 * running task survives an activity restart. onAttach rebinds the callback to the new activity and
 * onDetach clears it. The state field allows only one load at a time and is reset to idle when the
 * task finishes.
 */
package com.rallalin.ireappro.attendance;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.model.ProgressMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * A retained fragment that provides easy asynchronous loading for
 * a specific bitmap.
 */
public class BitmapLoadFragment extends Fragment {
    private LoadCallback callback;
    private LoadTask task;
    /**
     * STATE_IDLE or STATE_BUSY; it goes busy in startLoading and back to idle in onPostExecute.
     */
    private int state;
    public final int STATE_BUSY = 0;
    public final int STATE_IDLE = 1;

    public BitmapLoadFragment() {
        state = STATE_IDLE;
    }

    /**
     * Starts loading the bitmap from the given file in the background.
     *
     * @param file The file to load.
     * @return true if loading was successfully started
     */
    public boolean startLoading(String file) {
        if (state == STATE_IDLE) {
            task = new LoadTask(file);
            task.execute();
            state = STATE_BUSY;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement LoadCallback, otherwise this cast throws
        // ClassCastException on attach.
        callback = (LoadCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference means a result that arrives while no activity is attached is
        // dropped. The state still returns to idle.
        callback = null;
    }

    public interface LoadCallback {
        void onLoadStarted();
        void onBitmapLoaded(Bitmap bitmap);
    }


    private class LoadTask extends AsyncTask<Void, ProgressMessage, Bitmap> {
        private final String path;

        public LoadTask(String path) {
            this.path = path;
        }

        @Override
        protected Bitmap doInBackground(Void... none) {

            // Returns null when the file is missing or cannot be decoded, and onBitmapLoaded then
            // receives null.
            File f = new File(path);
            if(f.exists()){
                Bitmap bitmap =  BitmapFactory.decodeFile(path);
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                if (bitmap!=null){
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }

                return bitmap;
            } else{
                return null;
            }

        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onLoadStarted();
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The state is reset before the callback runs, so the callback may start the next load
            // right away.
            state = STATE_IDLE;
            if (callback != null) {
                callback.onBitmapLoaded(result);
            }

        }
    }
}
