/*
 * Shows video on the TextureView with id surface inside the given parent. A Surface is made from
 * the SurfaceTexture when it becomes available and released when it is destroyed; creation is
 * reported to the OnSurfaceListener. setMediaPlayer hands that Surface to the player, making one
 * on the spot if the texture is already available. setScale applies a scale matrix about the
 * centre for fit and crop and clears the transform otherwise, then sizes the view to the
 * container, centred.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.evrimex.sayler.mediacenter.R;

public class TextureScaleView extends ScaleView implements TextureView.SurfaceTextureListener, View.OnClickListener
{
    protected static final String TAG = TextureScaleView.class.getSimpleName();

    private TextureView mTextureView;
    private Surface           mSurface;

    TextureScaleView (View parent)
    {
        mTextureView = (TextureView)parent.findViewById(R.id.surface);
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setOnClickListener(this);
    }

    @Override
    public void onClick (View v)
    {
        click(v);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        Log.i(TAG, "onSurfaceTextureAvailable(" + (surface != null) + ")");

        // Kept for setMediaPlayer; a later setMediaPlayer call uses this Surface and does not make
        // a new one.
        mSurface = new Surface(surface);

        Log.i(TAG, "onSurfaceTextureisValid(" + mSurface.isValid() + ")");

        surfaceCreated();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        Log.i(TAG, "onSurfaceTextureDestroyed");

        mSurface.release();
        // Cleared so that a later setMediaPlayer call can build a new Surface from a new texture.
        mSurface = null;

        // Returning true lets the framework release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        Log.i(TAG, "onSurfaceTextureSizeChanged(" + (surface != null) + ")");
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {

    }

    @Override
    public void setMediaPlayer (MediaPlayer mp)
    {
        // Covers a call that comes before onSurfaceTextureAvailable but after the texture exists.
        // If the texture is not yet available, mSurface stays null and is passed on as null.
        if (mSurface == null && mTextureView.isAvailable())
        {
            mSurface = new Surface(mTextureView.getSurfaceTexture());
        }

        mp.setSurface(mSurface);
    }

    @Override
    public void setScale(int containerWidth, int containerHeight, int videoWidth, int videoHeight, int zoom)
    {
        switch (zoom)
        {
            case IVideoView.ZOOM_FIT:
            case IVideoView.ZOOM_CROP:
            {
                // The height the video would have at full container width. Container 1920x1080
                // with video 640x480 gives 1920 * 480 / 640 = 1440.
                int videoHeightTo = containerWidth * videoHeight / videoWidth;
                float scaleX;
                float scaleY;

                scaleX = 1.0f;
                scaleY = 1.0f;

                // Too tall: crop stretches vertically by 1440 / 1080 ≈ 1.33 and cuts off the
                // overflow, while fit narrows to 1920 + (1080 - 1440) * 640 / 480 = 1440 wide, a
                // scaleX of 0.75.
                if (videoHeightTo > containerHeight)
                {
                    if (zoom == IVideoView.ZOOM_CROP)
                        scaleY = (float)videoHeightTo / (float)containerHeight;
                    else
                    {
                        int videoWidthTo = containerWidth + (containerHeight - videoHeightTo) * videoWidth / videoHeight;
                        scaleX = (float)videoWidthTo / (float)containerWidth;
                    }
                }
                else if (videoHeightTo < containerHeight)
                {
                    scaleY = (float)videoHeightTo / (float)containerHeight;
                }

                Log.i(TAG, "Scale " + videoWidth + "x" + videoHeight + " to " + containerWidth + "x" + containerHeight +
                    " scaleX " + scaleX + " scaleY " + scaleY);

                final Matrix matrix = new Matrix();
                // The factors are relative to the full container size, and the pivot at the centre
                // keeps the scaled picture centred.
                matrix.setScale(scaleX, scaleY, containerWidth / 2, containerHeight / 2);

                mTextureView.setTransform(matrix);

                break;
            }
            default:
            {
                // Any other zoom value removes the transform, so the picture fills the view as
                // laid out.
                mTextureView.setTransform(null);
                break;
            }
        }

        // Applied in every case, so the view always spans the container and sits centred in it.
        mTextureView.setLayoutParams(new FrameLayout.LayoutParams(containerWidth, containerHeight, Gravity.CENTER));
    }
}
