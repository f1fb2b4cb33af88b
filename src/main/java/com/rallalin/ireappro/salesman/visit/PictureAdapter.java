/*
 * Shows image files as thumbnails and reports the tapped file through OnPictureClickListener.
 * paths holds file system paths. onBindViewHolder decodes each existing file into a Bitmap and
 * hands it to Glide with a center crop, and a path with no file behind it shows the
 * ic_take_a_picture drawable instead.
 */
package com.rallalin.ireappro.salesman.visit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rallalin.ireappro.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import com.bumptech.glide.request.RequestOptions;

public class PictureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private final OnPictureClickListener listener;
    private final Context context;
    private final LayoutInflater inflater;
    private final List<String> paths;

    public PictureAdapter(Context context, List<String> paths, OnPictureClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.paths = paths;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PictureViewHolder pictureViewHolder = (PictureViewHolder) holder;
        final String path = paths.get(position);
        File imgFile = new File(path);
        // The file is decoded only when it exists on disk; decodeFile can still return null for a
        // file it cannot read as an image.
        if (imgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (bitmap != null)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            // The placeholder is shown in the ImageView while Glide loads the bitmap into it.
            Glide.with(context)
                    .load(bitmap)
                    .apply(new RequestOptions().centerCrop().placeholder(R.drawable.ic_take_a_picture))
                    .into(pictureViewHolder.image);
        } else {
            Glide
                    .with(context)
                    .load(R.drawable.ic_take_a_picture)
                    .into(pictureViewHolder.image);
        }

        // The listener gets the File built from the path, also when no file exists at that path.
        pictureViewHolder.image.setOnClickListener(view -> onPictureClick(imgFile, view));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // infalte the item Layout
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_salesman_visit_picture_adapter, viewGroup, false);
        return new PictureViewHolder(v); // pass the view to View Holder
    }

    /**
     * Forwards only the file; the clicked view is not passed on.
     */
    private void onPictureClick(File image, View view) {
        listener.onPictureSelected(image);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    /**
     * Each position is its own view type, so holders are only reused for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public interface OnPictureClickListener {
        void onPictureSelected(File file);
    }

    public static class PictureViewHolder extends RecyclerView.ViewHolder {
        ImageView image;

        public PictureViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.picture);
        }
    }
}
