package com.telnono.free.muslimdailypro;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads one asset image through an ImageLoader and shows it in its view, if the view still waits
 * for it: the view's tag holds the asset path it waits for (a recycled view may wait for another).
 */
public class ImageLoadTask extends AsyncTask<ImageLoader, Void, BitmapDrawable> {

    private final WeakReference<ImageView> targetReference;
    private final String assetPath;

    public ImageLoadTask(ImageView target, String assetPath) {
        this.targetReference = new WeakReference<ImageView>(target);
        this.assetPath = assetPath;
    }

    @Override
    protected BitmapDrawable doInBackground(ImageLoader... loaders) {
        return loaders[0].decode(assetPath);
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        ImageView target = targetReference.get();
        if (drawable != null && target != null && assetPath.equals(target.getTag())) {
            target.setImageDrawable(drawable);
            target.setTag(null);
        }
    }
}
