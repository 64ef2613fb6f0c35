/*
 * Loads a bitmap by URL into an ImageView, optionally scaling it and rounding its corners when the
 * target is a PosterView. resize and setCache return this for chaining and must be called before
 * the task runs, since doInBackground reads width, height and cacheOnly. The constructor tags the
 * view with the URL under a resource key. onPostExecute sets the bitmap only if that tag still
 * matches, then drops its own reference to the bitmap.
 */
package com.evrimex.sayler.mediacenter.loader;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.util.AsyncTask;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Util;
import com.evrimex.sayler.mediacenter.widget.PosterView;

import java.lang.ref.WeakReference;

public class ImageLoader extends AsyncTask {
    protected static final String TAG = ImageLoader.class.getSimpleName();
    private Bitmap bitmap;
    private WeakReference<ImageView> viewReference;
    private boolean rounded;
    private boolean cacheOnly = false;
    /**
     * Width and height of 0 mean no scaling; resize sets them.
     */
    private int width = 0;
    private int height = 0;
    private volatile String url;

    /**
     * @param url    The resource URL to load the image from
     * @param view   The ImageView that receives the image, held weakly
     */
    public ImageLoader(String url, ImageView view) {
        this.url = url;
        view.setTag(R.drawable.im_icon, url);
        viewReference = new WeakReference<ImageView>(view);
        // Rounding is decided once, from the view's type at construction.
        rounded = (view instanceof PosterView);
    }

    @Override
    protected boolean doInBackground() {
        bitmap = (Bitmap) LibIMC.loadBitmap(url, cacheOnly);
        // Scaling needs both sizes positive, so resize(200, 0) leaves the image at its loaded
        // size.
        if (bitmap != null && width > 0 && height > 0) {
            bitmap = Util.scaleBitmap(bitmap, width, height);
        }
        // Rounding runs after scaling, so the corners are cut on the final size.
        if (bitmap != null && rounded) {
            bitmap = PosterView.getRoundedCornerBitmap(bitmap);
        }
        boolean status = false;
        if (bitmap != null) {
            // The entry is cached with the requested width and height, which are 0 and 0 when
            // resize was never called.
            BitmapCache.put(url, bitmap, width, height);
            status = true;
        }
        return status;
    }

    @Override
    protected void onPostExecute() {
        ImageView view = viewReference.get();
        if (view != null) {
            String tag = (String) view.getTag(R.drawable.im_icon);
            // The tag check drops results meant for a view that a newer loader has since claimed;
            // a null tag also fails the match.
            if (url.equals(tag)) {
                view.setImageBitmap(bitmap);
            } else {
                Log.w(TAG, "ImageView tag " + tag + " <> " + url);
            }
        } else {
            Log.w(TAG, "ImageView destroyed for " + url);
        }
        // assist GC
        bitmap = null;
    }

    /**
     * Sets the target thumbnail size during the scaling phase or 0s to
     * disable
     * 
     * @param width
     * @param height
     * @return this
     */
    public ImageLoader resize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * true is passed straight through to LibIMC.loadBitmap as its second argument.
     */
    public ImageLoader setCache(boolean cacheOnly) {
        this.cacheOnly = cacheOnly;
        return this;
    }

}
