/*
 * Base class for video output views. Subclasses bind a MediaPlayer to their surface and size or
 * transform it in setScale. click and surfaceCreated forward events to the OnSurfaceListener,
 * which must be set before either fires; setMediaPlayer is a no-op here.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.media.MediaPlayer;
import android.view.View;

public abstract class ScaleView
{
    protected static final String TAG = ScaleView.class.getSimpleName();

    private OnSurfaceListener mOnSurfaceListener;

    public interface OnSurfaceListener
    {
        public void onClick (View v);

        public void onSurfaceCreated ();
    }

    ScaleView ()
    {
    }

    protected void click (View v)
    {
        mOnSurfaceListener.onClick(v);
    }

    public abstract void setScale (int containerWidth, int containerHeight, int videoWidth, int videoHeight, int zoom);

    public void setMediaPlayer (MediaPlayer mp)
    {
    }

    void setOnSurfaceListener(OnSurfaceListener onSurfaceListener)
    {
        mOnSurfaceListener = onSurfaceListener;
    }

    void surfaceCreated ()
    {
        mOnSurfaceListener.onSurfaceCreated();
    }
}
