/*
 * Shows video on the SurfaceView with id surface inside the given parent. It registers itself as
 * the view's click listener and as the holder callback, so taps and surface creation reach the
 * OnSurfaceListener through the base class. setMediaPlayer binds the holder as the player's
 * display, and setScale fixes the holder's buffer size to the chosen dimensions.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.evrimex.sayler.mediacenter.R;

public class SurfaceScaleView extends ScaleView implements View.OnClickListener, SurfaceHolder.Callback
{
    protected static final String TAG = SurfaceScaleView.class.getSimpleName();

    private SurfaceView    mSurfaceView;
    private SurfaceHolder mSurfaceHolder;

    SurfaceScaleView (View parent)
    {
        mSurfaceView = (SurfaceView)parent.findViewById(R.id.surface);
        mSurfaceView.setOnClickListener(SurfaceScaleView.this);
        mSurfaceView.setClickable(true);

        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void onClick (View v)
    {
        click(v);
    }

    @Override
    public void setMediaPlayer (MediaPlayer mp)
    {
        mp.setDisplay(mSurfaceHolder);
    }

    @Override
    public void setScale (int containerWidth, int containerHeight, int videoWidth, int videoHeight, int zoom)
    {
        int w;
        int h;

        // 0 (stretch): fill the container, 2: fit the width, otherwise: fit inside the container
        switch (zoom)
        {
            case IVideoView.ZOOM_STRETCH:
            {
                w = containerWidth;
                h = containerHeight;
                break;
            }
            case IVideoView.ZOOM_CROP:
            {
                // Fills the width and keeps the aspect ratio, so the height may exceed the
                // container. Container 1920x1080 with video 640x480 gives 1920x1440.
                w = containerWidth;
                h = videoWidth > 0 ? containerWidth * videoHeight / videoWidth : 0;
                break;
            }
            default:
            {
                w = containerWidth;
                // A zero video dimension gives a 0 size instead of dividing by zero. For the same
                // example the height is first 1440, which is over 1080.
                h = (videoHeight > 0 && videoWidth > 0) ? (w * videoHeight) / videoWidth : 0;

                // Too tall, so the height is capped and the width derived from it: h = 1080, w =
                // 1080 * 640 / 480 = 1440.
                if (h > containerHeight)
                {
                    h = containerHeight;
                    w = (videoHeight > 0 && videoWidth > 0) ? (h * videoWidth) / videoHeight : 0;
                }

                break;
            }

        }

        // Sets the size of the surface's buffer; the result of every case lands here.
        mSurfaceHolder.setFixedSize(w, h);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.i(TAG, "surfaceCreated");

        // Passes surface creation on to the OnSurfaceListener through the base class.
        surfaceCreated();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.i(TAG, "surfaceDestroyed");
    }
}
