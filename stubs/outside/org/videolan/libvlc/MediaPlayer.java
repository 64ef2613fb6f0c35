/*
 * Stands in for libVLC (org.videolan.libvlc), which cannot run here: its native libraries are Android-only.
 * The player decodes nothing and keeps no clock: it hands the media's location to the host's android.media.MediaPlayer
 * (made with this player, so its callbacks come on the main thread) and passes on what that player tells, as libVLC's
 * events on the main thread: LengthChanged and Playing once it plays, TimeChanged with its position while it plays,
 * after each seek (setTime) and a quarter second apart, EndReached at its end, EncounteredError when it cannot open
 * the media, and Stopped on stop(). It keeps the state it is given (media, scale, chosen tracks and title).
 * attachViews inflates the video surface (a SurfaceView, or a TextureView when asked) and the subtitles surface into
 * the layout's stubs; the IVLCVout callbacks follow the video surface.
 */
package org.videolan.libvlc;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewStub;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.IOException;
import java.util.ArrayList;

public class MediaPlayer {
    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int PositionChanged = 0x10c;
        public static final int SeekableChanged = 0x10d;
        public static final int PausableChanged = 0x10e;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;
        public static final int ESDeleted = 0x115;
        public static final int ESSelected = 0x116;

        public final int type;
        private final long arg1;

        Event(int type, long arg1) {
            this.type = type;
            this.arg1 = arg1;
        }

        public long getTimeChanged() {
            return arg1;
        }

        public long getLengthChanged() {
            return arg1;
        }

        /** Nothing buffers here (no Buffering event is sent). */
        public float getBuffering() {
            return 0f;
        }

        public int getVoutCount() {
            return (int) arg1;
        }

        public int getEsChangedType() {
            return (int) arg1;
        }

        public boolean getSeekable() {
            return arg1 != 0;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public enum ScaleType {
        SURFACE_BEST_FIT,
        SURFACE_FIT_SCREEN,
        SURFACE_FILL,
        SURFACE_16_9,
        SURFACE_4_3,
        SURFACE_ORIGINAL
    }

    public static class Navigate {
        public static final int Activate = 0;
        public static final int Up = 1;
        public static final int Down = 2;
        public static final int Left = 3;
        public static final int Right = 4;
    }

    public static class TrackDescription {
        public int id;
        public String name;
    }

    /** getTitles answers none: nothing is opened, so there are no disc titles. */
    public static class Title {
        public boolean isMenu() {
            return false;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Vout mVout = new Vout();
    private volatile EventListener mEventListener;

    private IMedia mMedia;
    private boolean mPlaying = false, mStopped = false, mReleased = false;
    /** The host's player and the media it has open; both are used on the main thread only. */
    private final android.media.MediaPlayer mHost = new android.media.MediaPlayer();
    private IMedia mOpened;
    private final Runnable mTime = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            if (mOpened != null && mHost.isPlaying()) {
                send(Event.TimeChanged, mHost.getCurrentPosition());
                mHandler.postDelayed(this, 250);
            }
        }
    };
    private ScaleType mScale = ScaleType.SURFACE_BEST_FIT;
    private int mAudioTrack = -1, mSpuTrack = -1, mTitle = -1;
    private SurfaceView mVideoView;

    public MediaPlayer(LibVLC libVLC) {
        mHost.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                synchronized (MediaPlayer.this) {
                    mPlaying = false;
                }
                send(Event.EndReached, 0);
            }
        });
        mHost.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(android.media.MediaPlayer mp) {
                send(Event.TimeChanged, mp.getCurrentPosition());
            }
        });
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * Inflates the video surface into the layout, and the subtitles surface over it when asked. There is no
     * secondary display here, so the display manager is not used.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        View video = ((ViewStub) layout.findViewById(textureView ? R.id.texture_stub : R.id.surface_stub)).inflate();
        if (video instanceof TextureView) {
            ((TextureView) video).setSurfaceTextureListener(mVout);
        } else {
            mVideoView = (SurfaceView) video;
            mVideoView.getHolder().addCallback(mVout);
        }
        if (subtitles) {
            SurfaceView surface = (SurfaceView) ((ViewStub) layout.findViewById(R.id.subtitles_surface_stub)).inflate();
            surface.setZOrderMediaOverlay(true);
            surface.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
    }

    public SurfaceView getVideoView() {
        return mVideoView;
    }

    public void updateVideoSurfaces() {
    }

    public synchronized IMedia getMedia() {
        return mMedia;
    }

    /**
     * Sets the media and plays it.
     */
    public synchronized void play(IMedia media) {
        mMedia = media;
        mPlaying = false;
        mStopped = false;
        play();
    }

    /**
     * Plays the media that is set; without one nothing happens.
     */
    public synchronized void play() {
        if (mMedia != null && !mPlaying) {
            mPlaying = true;
            mStopped = false;
            final IMedia media = mMedia;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    start(media);
                }
            });
        }
    }

    /** On the main thread: opens the media in the host's player unless it is open there, and starts it. */
    private void start(IMedia media) {
        synchronized (this) {
            if (media != mMedia || !mPlaying) return;
        }
        try {
            if (mOpened != media) {
                mHost.reset();
                mOpened = null;
                mHost.setDataSource(((Media) media).getUri().toString());
                mHost.prepare();
                mOpened = media;
                if (mHost.getDuration() > 0) send(Event.LengthChanged, mHost.getDuration());
            }
            mHost.start();
            send(Event.Playing, 0);
            mTime.run();
        } catch (IOException | RuntimeException e) {
            synchronized (this) {
                mPlaying = false;
            }
            send(Event.EncounteredError, 0);
        }
    }

    public synchronized void pause() {
        mPlaying = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOpened != null && mHost.isPlaying()) mHost.pause();
            }
        });
    }

    public synchronized void stop() {
        if (mReleased) return;
        mPlaying = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHost.reset();
                mOpened = null;
            }
        });
        if (!mStopped) {
            mStopped = true;
            send(Event.Stopped, 0);
        }
    }

    public synchronized void release() {
        stop();
        mMedia = null;
        mReleased = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHost.release();
            }
        });
    }

    public synchronized boolean isPlaying() {
        return mPlaying;
    }

    public synchronized boolean isSeekable() {
        return mMedia != null;
    }

    public synchronized void setTime(final long time) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOpened != null) mHost.seekTo((int) time);
            }
        });
    }

    public synchronized ScaleType getVideoScale() {
        return mScale;
    }

    public synchronized void setVideoScale(ScaleType type) {
        mScale = type;
    }

    /**
     * Nothing is decoded, so there is no video track.
     */
    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public TrackDescription[] getAudioTracks() {
        return new TrackDescription[0];
    }

    public TrackDescription[] getSpuTracks() {
        return new TrackDescription[0];
    }

    public synchronized int getAudioTrack() {
        return mAudioTrack;
    }

    public synchronized boolean setAudioTrack(int index) {
        mAudioTrack = index;
        return true;
    }

    public synchronized int getSpuTrack() {
        return mSpuTrack;
    }

    public synchronized boolean setSpuTrack(int index) {
        mSpuTrack = index;
        return true;
    }

    public Title[] getTitles() {
        return new Title[0];
    }

    public synchronized int getTitle() {
        return mTitle;
    }

    public synchronized void setTitle(int index) {
        mTitle = index;
    }

    /**
     * There are no disc menus to move in.
     */
    public void navigate(int navigate) {
    }

    /**
     * Hands the event to the listener on the main thread; a listener removed meanwhile gets nothing.
     */
    private void send(final int type, final long arg1) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener listener = mEventListener;
                if (listener != null) listener.onEvent(new Event(type, arg1));
            }
        });
    }

    private class Vout implements IVLCVout, SurfaceHolder.Callback, TextureView.SurfaceTextureListener {
        private final ArrayList<Callback> mCallbacks = new ArrayList<>();

        @Override
        public synchronized void addCallback(Callback callback) {
            if (!mCallbacks.contains(callback)) mCallbacks.add(callback);
        }

        @Override
        public synchronized void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            for (Callback callback : copy()) callback.onSurfacesCreated(this);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            for (Callback callback : copy()) callback.onSurfacesDestroyed(this);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            for (Callback callback : copy()) callback.onSurfacesCreated(this);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            for (Callback callback : copy()) callback.onSurfacesDestroyed(this);
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }

        private synchronized ArrayList<Callback> copy() {
            return new ArrayList<>(mCallbacks);
        }
    }
}
