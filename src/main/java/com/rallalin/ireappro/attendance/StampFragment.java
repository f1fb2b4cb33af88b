/*
 * Draws comma-separated text lines onto a copy of a bitmap on a background AsyncTask and hands the
 * stamped bitmap to the hosting activity through StampCallback. For a full-size image, the copy is
 * first rotated according to the EXIF orientation of the file at filePath; thumbnails skip this
 * step. The text sits over a semi-transparent band at the bottom, and the font size and margins
 * depend on whether the image is a thumbnail. The fragment is retained across configuration
 * changes and allows only one stamping task at a time.
 */
package com.rallalin.ireappro.attendance;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.ProgressMessage;

import java.io.IOException;

import imaging.ImageRotator;

/**
 * A retained fragment that provides easy asynchronous processing for stamping
 * text onto a bitmap.
 */
public class StampFragment extends Fragment {
    /**
     * Rebound in onAttach and cleared in onDetach, so results are only delivered while an activity
     * is attached.
     */
    private StampCallback callback;
    private StampTask task;
    private int state;
    public final int STATE_BUSY = 0;
    public final int STATE_IDLE = 1;

    public StampFragment() {
        state = STATE_IDLE;
    }

    /**
     * Starts stamping the supplied bitmap in the background.
     *
     * @param bitmap The bitmap to stamp.
     * @return true if stamping was successfully started
     */
    public boolean startStamping(Context context, Bitmap bitmap, String text, boolean isThumbnail, String filePath) {
        if (state == STATE_IDLE) {
            task = new StampTask(context, bitmap, text,isThumbnail,filePath);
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
        // The hosting activity must implement StampCallback, or attaching throws
        // ClassCastException.
        callback = (StampCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    public interface StampCallback {
        void onStampStarted();
        void onStamped(Bitmap bitmap);
    }


    private class StampTask extends AsyncTask<Void, ProgressMessage, Bitmap> {
        private Bitmap bitmap;
        private Context context;
        private String text;
        private boolean thumbnail;
        private String imagePath;

        public StampTask(Context context, Bitmap bitmap, String text, boolean isThumbnail, String imagePath) {
            this.context = context;
            this.bitmap = bitmap;
            this.text = text;
            this.thumbnail = isThumbnail;
            this.imagePath = imagePath;
        }

        @Override
        protected Bitmap doInBackground(Void... none) {

            // Screen density scales the text size: with density 2.0 a thumbnail gets 6 px text and
            // a full image 80 px.
            float sc = context.getResources().getDisplayMetrics().density;
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // Bitmap.copy needs a non-null config, and getConfig can return null, so ARGB_8888 is
            // used in that case.
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }

           // The copy is mutable because a Canvas can only draw on a mutable bitmap; the caller's
           // bitmap is left untouched.
           Bitmap newBitmap = bitmap.copy(bitmapConfig,true);;

            if (!thumbnail) {
                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(this.imagePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // When the EXIF data cannot be read, the orientation counts as undefined and the
                // copy is not rotated; only 90, 180 and 270 degrees are handled.
                int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED) : ExifInterface.ORIENTATION_UNDEFINED;

                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:

                        newBitmap = ImageRotator.rotate(newBitmap, 90);

                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:

                        newBitmap = ImageRotator.rotate(newBitmap, 180);

                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:

                        newBitmap = ImageRotator.rotate(newBitmap, 270);

                        break;
                }
            }

            Canvas myCanvas = new Canvas(newBitmap);
            Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            myPaint.setColor(Color.WHITE);
            if(thumbnail) {
                int textSize = (int)(sc*3);
                myPaint.setTextSize(textSize);
            }else{
                int textSize = (int)(sc*40);
                myPaint.setTextSize(textSize);
            }
            if(!thumbnail) myPaint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
            Rect bounds = new Rect();
            // Counts the parts of the text split on ", ", each drawn as its own line; e.g. "Ann,
            // 08:00, Office" gives 3.
            int namountChar = 0;

            // One text line per comma-separated part
            for (String word: text.split(", ")) {
                namountChar++;
            }

            // The height of the whole text measured as one string serves as the line height for
            // placing the block.
            myPaint.getTextBounds(text, 0, text.length(), bounds);
            // With bitmap height 1000, line height 50 and 3 lines, the first baseline is at 1000 -
            // 150 - 100 = 750. The background band starts one line height higher, at 700, so it
            // also covers the first line above its baseline, and it reaches the bottom edge.
            int yPosition = newBitmap.getHeight() - (bounds.height()*namountChar) - 100;
            int xPosition = 20;
            if(thumbnail) {
                yPosition = newBitmap.getHeight() - (bounds.height() * namountChar ) - 5;
                xPosition = 5;
            }


            Paint p = new Paint();
            p.setColor(context.getResources().getColor(R.color.transparentBlack));
            myCanvas.drawRect(0, thumbnail?newBitmap.getHeight() - (bounds.height()*(namountChar + 1)) - 5 :newBitmap.getHeight() - (bounds.height()*(namountChar + 1)) - 100, newBitmap.getWidth(), newBitmap.getHeight(), p);
            for (String word: text.split(", ")) {
                myCanvas.drawText(word, xPosition, yPosition, myPaint);

                // Each following line moves down by the font's full height (descent minus ascent),
                // not by the measured bounds height.
                yPosition += myPaint.descent() - myPaint.ascent();
            }


            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M){
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return newBitmap;
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onStampStarted();
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if (callback != null) {
                callback.onStamped(result);
            }
            // The state is reset after the callback runs, so a startStamping call made inside
            // onStamped still returns false.
            state = STATE_IDLE;
        }
    }
}
