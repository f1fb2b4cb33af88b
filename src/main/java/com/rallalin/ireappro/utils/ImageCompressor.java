package com.rallalin.ireappro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shrinks a photo to fit within the maximum width and height, keeping its aspect ratio, and writes
 * it as a JPEG into the cache folder under the same name. The original file is left as it is.
 */
public class ImageCompressor {
    private final Context context;
    private int maxWidth = 612;
    private int maxHeight = 816;

    public ImageCompressor(Context context) {
        this.context = context;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public File compress(File imageFile) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("not an image: " + imageFile);
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        File folder = new File(context.getCacheDir(), "images");
        folder.mkdirs();
        File result = new File(folder, imageFile.getName());
        try (FileOutputStream out = new FileOutputStream(result)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return result;
    }
}
