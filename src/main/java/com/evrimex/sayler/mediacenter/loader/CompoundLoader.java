/*
 * Loads an image from a URL, scales it to a fixed size, caches it and shows it as the left
 * compound drawable of a TextView. The constructor stamps the view with the URL under a keyed tag
 * and holds the view weakly. doInBackground fetches and scales the image into the drawable field.
 * onPostExecute applies it only if the view still exists and still carries the same URL tag, so a
 * view reused for another item never gets a stale icon.
 */
package com.evrimex.sayler.mediacenter.loader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.util.AsyncTask;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Util;

import java.lang.ref.WeakReference;

public class CompoundLoader extends AsyncTask {
    protected static final String TAG = CompoundLoader.class.getSimpleName();
    private BitmapDrawable drawable;
    private WeakReference<TextView> viewReference;
    private int width;
    private int height;
    /**
     * The URL is both the load key and the tag value compared in onPostExecute; volatile makes its
     * value visible across threads.
     */
    private volatile String url;

    /**
     * @param url    The resource URL to load the image from
     * @param view   The TextView that receives the image, held weakly
     * @param width  The target image width
     * @param height The target image height
     */
    public CompoundLoader(String url, TextView view, int width, int height) {
        this.url = url;
        view.setTag(R.drawable.im_icon, url);
        viewReference = new WeakReference<TextView>(view);
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean doInBackground() {
        boolean status = false;
        // The second argument is the flag that ImageLoader exposes through setCache; here it is
        // fixed at false.
        Bitmap bitmap = (Bitmap) LibIMC.loadBitmap(url, false);

        if (bitmap != null) {
            bitmap = Util.scaleBitmap(bitmap, width, height);
            // A null from either loading or scaling leaves status false and drawable null, so
            // nothing is cached.
            if (bitmap != null) {
                BitmapCache.put(url, bitmap, width, height);
                drawable = new BitmapDrawable(Mediacenter.getAppResources(),
                        bitmap);
                status = true;
            }
        }

        return status;
    }

    @Override
    public void onPostExecute() {
        TextView view = viewReference.get();
        if (view != null) {
            String tag = (String) view.getTag(R.drawable.im_icon);
            // Every new loader built for this view rewrites the tag, so a mismatch means a newer
            // request owns the view and this result is dropped; a null tag also fails the match.
            if (url.equals(tag)) {
                // When drawable is null this call removes any existing left drawable.
                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null,
                        null, null);
                view.setCompoundDrawablePadding(8);
            } else {
                Log.w(TAG, "Compound view tag " + tag + " <> " + url);
            }
        } else {
            Log.w(TAG, "Compound view destroyed for " + url);
        }
    }
}
