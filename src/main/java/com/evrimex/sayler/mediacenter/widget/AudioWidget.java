/*
 * Plays a list of audio items through the LibIMC player and shows the title, times, seek bar,
 * tags, cover image and visualizer. Player work and most view updates run on AudioHandler: pause,
 * start, stop, seekTo and the player event methods only queue messages that the handler turns into
 * the private *AudioTrack methods. playAudio keeps the playable items and queues MSG_NEXT;
 * nextAudioTrack opens the URL, the prepare event leads to prepareAudioTrack, which plays and
 * starts a repeating MSG_INFO tick, and the complete event moves on, wrapping round. setOnCallback
 * must come first, as mCallback is used unchecked.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.Item;
import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.MediaInfo;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AudioWidget extends LinearLayout
                         implements SeekBar.OnSeekBarChangeListener {

    protected static final String TAG = AudioWidget.class.getSimpleName();
    /**
     * While any MSG_NEXT is queued the handler ignores every message it takes, MSG_NEXT included,
     * so only the last queued track change runs and whatever is handled before it for the old
     * track is dropped.
     */
    private static final int MSG_NEXT      = 100;
    private static final int MSG_PREPARE   = 101;
    private static final int MSG_INFO      = 102;
    private static final int MSG_PAUSE     = 103;
    private static final int MSG_PLAY      = 104;
    private static final int MSG_STOP      = 105;
    private static final int MSG_SEEK      = 106;
    private static final int MSG_ERROR     = 110;
    private static final int MSG_COMPLETE  = 200;
    private static final int MSG_VISUALIZE = 300;

    /**
     * Codes passed to OnCallback.onError through MSG_ERROR's arg1.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_LOADING = -1;
    public static final int ERROR_CONNECTION = -2;

    /**
     * onPrepare fires when a track is about to load, onPrepared once it plays, onError with one of
     * the codes above, and onComplete when playback ends, including after the stop button.
     */
    public interface OnCallback {
        void onPrepare();
        void onPrepared();
        void onError(int error);
        void onComplete();
    }

    /**
     * Carries one visualizer capture as a message object; the handler nulls the array once it is
     * drawn.
     */
    class Opaque {
        public byte[] capture;
        public Opaque(byte[] capture) {
            this.capture = capture;
        }
    }

    private AudioHandler mHandler;
    private OnCallback mCallback;
    /**
     * The filtered copy of the list given to playAudio; mPosition indexes it and must stay below
     * its size whenever a track method reads mArray.get(mPosition).
     */
    private ArrayList<Item> mArray = new ArrayList<Item>();

    private int mPosition = 0;
    private int mDuration = 0;
    private boolean mIsPrepared = false;
    private boolean mIsPlaying = false;
    private boolean mIsCompleted = false;
    private boolean mIsSeekable = true;
    /**
     * Set by the first playAudio call and never cleared here, so the music service pause broadcast
     * goes out once per widget.
     */
    private boolean mIsMusicServicePaused = false;

    private TextView mTitleView;
    private AudioViewVisualizer mVisualizerView;
    private RelativeLayout mSeekView;
    private TextView mElapsedView;
    private TextView mTotalView;
    private SeekBar mSeekBarView;
    private ImageButton mStopView;
    private ImageButton mPauseView;
    private ImageButton mNextView;
    private TextView mStreamTitleView;
    private TextView mInfoView;
    private ImageView mBitmapView;

    /* constructors */
    public AudioWidget(Context context) {
        super(context);
        init(context);
    }

    public AudioWidget(Context context, Handler handler) {
        super(context);
        init(context);
    }

    public AudioWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /* private */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.audiowidget, this);
        mTitleView = (TextView) findViewById(R.id.audiowidget_title);
        mVisualizerView = (AudioViewVisualizer) findViewById(R.id.audiowidget_visualizer);
        mSeekView = (RelativeLayout) findViewById(R.id.audiowidget_seek);
        mElapsedView = (TextView) findViewById(R.id.audiowidget_time);
        mTotalView = (TextView) findViewById(R.id.audiowidget_total);
        mSeekBarView = (SeekBar) findViewById(R.id.audiowidget_seekbar);
        mSeekBarView.setOnSeekBarChangeListener(this);
        mStopView = (ImageButton) findViewById(R.id.audiowidget_stop);
        mStopView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                releaseAudio();
            }
        });
        mPauseView = (ImageButton) findViewById(R.id.audiowidget_pause);
        mPauseView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The icon is swapped at once; the actual pause or play waits for the queued
                // message.
                if (isPlaying()) {
                    pause();
                    mPauseView.setImageResource(R.drawable.im_play);
                } else {
                    start();
                    mPauseView.setImageResource(R.drawable.im_pause);
                }
            }
        });
        mNextView = (ImageButton) findViewById(R.id.audiowidget_next);
        mNextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nextTrack();
            }
        });
        mStreamTitleView = (TextView) findViewById(R.id.audiowidget_stream_title);
        mInfoView = (TextView) findViewById(R.id.audiowidget_info);
        mBitmapView = (ImageView) findViewById(R.id.audiowidget_info_bitmap);
        // Created on the constructing thread, whose looper then runs every queued player step and
        // view update.
        mHandler = new AudioHandler(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The LibIMC audio listener is this widget only while it is attached; detaching sets it
        // back to null.
        LibIMC.setOnAudioPlayerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LibIMC.setOnAudioPlayerListener(null);
    }

/* ---------------------------------------------------------------------------------- */

    // Player event codes as delivered by the native library
    private void onAudioPlayerEvent(int msg, int ext, int val) {
        // No view is touched here: each event becomes a handler message or runnable. 101 leads to
        // prepare, 102 to completion, 103 to an error chosen by ext (2 loading, anything else
        // connection), and 104 reloads the stream title, hiding its view when the title is null.
        switch (msg) {
        case 101:
            mHandler.sendEmptyMessage(MSG_PREPARE);
            break;
        case 102:
            mHandler.sendEmptyMessage(MSG_COMPLETE);
            break;
        case 103:
            switch (ext) {
            case 1:
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_CONNECTION, 0));
                break;
            case 2:
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_LOADING, 0));
                break;
            default:
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_CONNECTION, 0));
                break;
            }
            break;
        case 104:
            mHandler.post(new Runnable() { public void run() {
                String title = LibIMC.getStreamTitle();
                mStreamTitleView.setText(title);
                mStreamTitleView.setVisibility((title != null) ? View.VISIBLE : View.GONE);
            }});
            break;
        }
    }

    private void onAudioPlayerVisualizer(byte[] capture) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_VISUALIZE, new Opaque(capture)));
    }

    /**
     * Static and holding the widget weakly, so queued and delayed messages such as the repeating
     * MSG_INFO do not keep a discarded widget reachable; messages handled after it is collected
     * are ignored.
     */
    static class AudioHandler extends Handler {

        WeakReference<AudioWidget> mWidgetReference;
        public AudioHandler(AudioWidget widget) {
            mWidgetReference = new WeakReference<AudioWidget>(widget);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioWidget widget = mWidgetReference.get();
            if (widget != null && !hasMessages(MSG_NEXT))
                switch (msg.what) {
                case MSG_NEXT:
                    widget.nextAudioTrack();
                    break;
                case MSG_PREPARE:
                    widget.prepareAudioTrack();
                    break;
                case MSG_INFO:
                    widget.progressAudioTrack();
                    break;
                case MSG_PAUSE:
                    widget.pauseAudioTrack();
                    break;
                case MSG_PLAY:
                    widget.playAudioTrack();
                    break;
                case MSG_STOP:
                    // Only a prepared track is stopped; an unprepared widget ignores MSG_STOP.
                    if (widget.isPrepared()) {
                        removeMessages(MSG_INFO);
                        widget.releaseAudioTrack();
                    }
                    break;
                case MSG_SEEK:
                    widget.seekAudioTrack(msg.arg1);
                    break;
                case MSG_ERROR:
                    // An error ends the progress tick before the callback is told.
                    removeMessages(MSG_INFO);
                    widget.mCallback.onError(msg.arg1);
                    break;
                case MSG_COMPLETE:
                    widget.completeAudioTrack();
                    break;
                case MSG_VISUALIZE:
                    Opaque opaque = (Opaque) msg.obj;
                    if (opaque != null) {
                        widget.mVisualizerView.update(opaque.capture);
                        opaque.capture = null;
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
                }
        }
    };

/* ---------------------------------------------------------------------------------- */

    private void nextTrack() {
        // With zero or one playable item there is nothing to move to, so playback ends; otherwise
        // mPosition advances and wraps, from 2 to 0 with three items, and the new track is queued.
        if (mArray == null || mArray.size() <= 1)
            releaseAudio();
        else {
            mPosition++;
            if (mPosition >= mArray.size())
                mPosition = 0;
            mCallback.onPrepare();
            mHandler.sendEmptyMessage(MSG_NEXT);
        }
    }

    public void release() {
        releaseAudio();
    }

    /**
     * stop only queues MSG_STOP, so onComplete reaches the callback before the player has actually
     * stopped.
     */
    public void releaseAudio() {
        stop();
        mCallback.onComplete();
    }

    public void playAudio(ArrayList<Item> array, int position) {
        if (array == null || position >= array.size())
            return;
        if (!mIsMusicServicePaused) {
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            getContext().sendBroadcast(i);
            mIsMusicServicePaused = true;
        }
        // Pending track changes and prepare events from an earlier list are dropped before the
        // list is replaced.
        mHandler.removeMessages(MSG_NEXT);
        mHandler.removeMessages(MSG_PREPARE);
        mCallback.onPrepare();
        mPosition = position;
        mArray.clear();
        mArray.addAll(array);
        // keep only playable item types
        int i = 0;
        while (i < mArray.size()) {
            Item item = mArray.get(i);
            // Only types 4 and 6 stay. mPosition drops by one for each item removed before it, so
            // it still marks the chosen item: types [1,4,2,6] with position 3 become [4,6] with
            // position 1. If the chosen item itself is removed, mPosition stays and picks the next
            // playable item after it.
            switch (item.type) {
            case 4:
            case 6:
                i++;
                break;
            default:
                mArray.remove(i);
                if (i < mPosition)
                    mPosition--;
                break;
            }
        }
        // If nothing playable remains at or after the selection, nothing is opened: the current
        // track stops, so no queued message indexes the new list, and the caller is told playback
        // ended.
        if (mPosition < mArray.size()) {
            // Shown only when there is another item to skip to.
            mNextView.setVisibility(mArray.size() > 1? View.VISIBLE : View.GONE);
            mCallback.onPrepare();
            mHandler.sendEmptyMessage(MSG_NEXT);
        } else {
            LibIMC.stop();
            mIsPrepared = false;
            mIsPlaying = false;
            mCallback.onComplete();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the progress tick's setProgress calls report fromUser false, so
        // they do not loop back into seekTo. The value is relative to the current item.
        if (fromUser)
            seekTo(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setOnCallback(OnCallback callback) {
        mCallback = callback;
    }

    public int getCurrentPosition() {
        // Both read 0 until the prepare step has run.
        return mIsPrepared ? LibIMC.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mIsPrepared ? mDuration : 0;
    }

    public boolean isPrepared() {
        return mIsPrepared;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public boolean isCompleted() {
        return mIsCompleted;
    }

    public boolean isSeekable() {
        return mIsSeekable;
    }

    public void setSeekable(boolean seekable) {
        mIsSeekable = seekable;
    }

    public void pause() {
        // These only queue a message; the work happens later on the handler and is skipped there
        // when its conditions are not met.
        mHandler.sendEmptyMessage(MSG_PAUSE);
    }

    public void stop() {
        mHandler.sendEmptyMessage(MSG_STOP);
    }

    public void start() {
        mHandler.sendEmptyMessage(MSG_PLAY);
    }

    public void seekTo(int msec) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SEEK, msec, 0));
    }

/* ---------------------------------------------------------------------------------- */

    private void nextAudioTrack() {
        // Resets the views and queued messages of the previous track first; the MSG_ERROR for a
        // null URL is queued after that reset, so it survives. Preparing is left to the
        // MSG_PREPARE that onAudioPlayerEvent queues for event 101.
        releaseAudioTrack();
        String url = LibIMC.getUrl(mArray.get(mPosition).url);
        if (url == null)
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_CONNECTION, 0));
        else
            LibIMC.open(url, 0, 0);
    }

    private void releaseAudioTrack() {
        LibIMC.stop();
        mIsPrepared = false;
        mIsPlaying = false;
        mIsCompleted = false;
        mDuration = 0;
        mElapsedView.setText("00:00");
        mTotalView.setText("00:00");
        // Reads mArray.get(mPosition), so it must not run with an empty list.
        mTitleView.setText(mArray.get(mPosition).getTitle());
        mPauseView.setImageResource(R.drawable.im_pause);
        mInfoView.setVisibility(View.GONE);
        mStreamTitleView.setText(null);
        mStreamTitleView.setVisibility(View.GONE);
        mBitmapView.setVisibility(View.GONE);
        mSeekBarView.setMax(0);
        mSeekBarView.setProgress(0);
        // Queued progress, event and visualizer messages of the old track are removed so they
        // cannot act on the next one; NEXT, PAUSE, PLAY and SEEK messages are kept.
        mHandler.removeMessages(MSG_INFO);
        mHandler.removeMessages(MSG_PREPARE);
        mHandler.removeMessages(MSG_ERROR);
        mHandler.removeMessages(MSG_COMPLETE);
        mHandler.removeMessages(MSG_VISUALIZE);
        mVisualizerView.update(null);
    }

    private void prepareAudioTrack() {
        mDuration = LibIMC.getDuration();
        // A duration of 0 hides the seek controls and also keeps progressAudioTrack from starting
        // its tick.
        mSeekView.setVisibility(mDuration > 0 ? View.VISIBLE : View.GONE);
        updateAudioInfo();
        // An item index of 0 or more is its start offset in the opened stream, so playback starts
        // there.
        if (mArray.get(mPosition).index >= 0)
            LibIMC.seekTo(mArray.get(mPosition).index);
        LibIMC.play();
        mIsPrepared = true;
        mIsPlaying = true;
        mCallback.onPrepared();
        progressAudioTrack();
    }

    private void progressAudioTrack() {
        // Runs while prepared with a known duration, rescheduling itself at the end, normally
        // every 1000 ms.
        if (mIsPrepared && mDuration != 0) {
            int delay = 1000;
            int position = getCurrentPosition();
            int duration = getDuration();
            int size = mArray.size();
            int index = mArray.get(mPosition).index;
            // With several items in one stream, the display covers the current item's segment,
            // from its index to the next larger index or the end. Example: duration 600000, items
            // at 0, 180000 and 400000; at 250000 with mPosition 1 it shows 70000 of 220000, and at
            // 220000 mPosition moves to 2, its title is shown and the next tick comes after 100
            // ms.
            if (size > 1 && index >= 0 && index < duration) {
                position -= index;
                if (mPosition < size - 1 && mArray.get(mPosition + 1).index > index)
                    duration = mArray.get(mPosition + 1).index - index;
                else
                    duration = duration - index;
                if (position >= duration) {
                    mPosition++;
                    if (mPosition >= size)
                        mPosition = 0;
                    mTitleView.setText(mArray.get(mPosition).getTitle());
                    delay = 100;
                }
            }
            // A position before the segment start is shown as 0.
            if (position < 0)
                position = 0;
            mElapsedView.setText(Util.getDuration(position));
            mTotalView.setText(Util.getDuration(duration));
            mSeekBarView.setMax(duration);
            mSeekBarView.setProgress(position);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INFO), delay);
        }
    }

    private void pauseAudioTrack() {
        // Acts only when prepared and LibIMC.getState() returns 1; removing MSG_INFO stops the
        // progress tick while paused.
        if (mIsPrepared && LibIMC.getState() == 1) {
            LibIMC.pause();
            mIsPlaying = false;
            mHandler.removeMessages(MSG_INFO);
        }
    }

    private void playAudioTrack() {
        // The counterpart of pause: only for state 2, and an immediate MSG_INFO restarts the tick.
        if (mIsPrepared && LibIMC.getState() == 2) {
            LibIMC.play();
            mIsPlaying = true;
            mHandler.sendEmptyMessage(MSG_INFO);
        }
    }

    private void seekAudioTrack(int msec) {
        if (mIsPrepared) {
            // msec is relative to the current item, so its index is added back: index 180000 and
            // msec 30000 seek to 210000. Targets at or past mDuration are ignored.
            int index = mArray.get(mPosition).index;
            if (index >= 0)
                msec += index;
            if (msec < mDuration) {
                // The pending tick is removed before a new one is sent, so only one MSG_INFO chain
                // runs.
                mHandler.removeMessages(MSG_INFO);
                mIsCompleted = false;
                LibIMC.seekTo(msec);
                LibIMC.play();
                mIsPlaying = true;
                mHandler.sendEmptyMessage(MSG_INFO);
            }
        }
    }

    private void completeAudioTrack() {
        // Goes through nextTrack, so a single item ends playback with onComplete while a longer
        // list wraps to its start.
        mIsCompleted = true;
        mVisualizerView.update(null);
        nextTrack();
    }

    private void updateAudioInfo() {
        mInfoView.setText(null);
        mInfoView.setVisibility(View.GONE);
        mBitmapView.setImageBitmap(null);
        mBitmapView.setVisibility(View.GONE);
        MediaInfo mi = LibIMC.getAudioInfo();
        if (mi != null) {
            StringBuilder builder = new StringBuilder();
            Context ctx = getContext();
            if (mi.title != null) {
                builder.append(mi.title);
                builder.append("\n");
            }
            if (mi.artist != null) {
                builder.append(ctx.getString(R.string.artist));
                builder.append(" ");
                builder.append(mi.artist);
                builder.append("\n");
            }
            if (mi.album != null) {
                builder.append(ctx.getString(R.string.album));
                builder.append(" ");
                builder.append(mi.album);
                builder.append("\n");
            }
            if (mi.genre != null) {
                builder.append(ctx.getString(R.string.genre));
                builder.append(" ");
                builder.append(mi.genre);
                // Genre and year share one line, four spaces apart; the newline follows the year
                // when there is one, otherwise the genre.
                if (mi.date == null)
                    builder.append("\n");
            }
            if (mi.date != null) {
                if (mi.genre != null)
                    builder.append("    ");
                builder.append(ctx.getString(R.string.year));
                builder.append(" ");
                builder.append(mi.date);
                builder.append("\n");
            }
            if (mi.codec != null) {
                builder.append(mi.codec);
                builder.append("\n");
            }
            // The info view stays hidden when no field was set, the image view when there is no
            // bitmap, and with a null MediaInfo both stay hidden from the reset above.
            if (builder.length() > 0) {
                mInfoView.setText(builder.toString());
                mInfoView.setVisibility(View.VISIBLE);
            }
            if (mi.bitmap != null) {
                mBitmapView.setImageBitmap(mi.bitmap);
                mBitmapView.setVisibility(View.VISIBLE);
            }
        }
    }
}
