package app.picture;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Shows one attendance picture: the file kept on this device when it is still there, otherwise
 * the uploaded copy at its URL.
 */
public class PictureDialog extends Dialog {

    public PictureDialog(Context context, String url, String fileName) {
        super(context);
        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        setContentView(imageView);
        File file = fileName == null ? null : new File(fileName);
        if (file != null && file.exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        } else if (url != null) {
            Glide.with(context).load(url).into(imageView);
        }
    }
}
