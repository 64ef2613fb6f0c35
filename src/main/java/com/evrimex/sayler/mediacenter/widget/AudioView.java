/*
 * Shows and controls playback of an audio playlist through one AudioPlayer, with metadata,
 * artwork, time labels, a seek bar and a visualizer. pause, start, seekTo, stop and player events
 * post messages to MainHandler, whose handleMessage does the work on the looper of the thread that
 * built the view. The usual path runs from playAudio opening a url, through EVENT_PREPARED leading
 * to prepareAudioTrack, to a MSG_INFO loop that refreshes progress until completion calls
 * nextTrack or stop. setOnCallback must come first, since mCallback is used unchecked.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileUtils;
import com.evrimex.sayler.mediacenter.media.AudioPlayer;
import com.evrimex.sayler.mediacenter.media.Info;
import com.evrimex.sayler.mediacenter.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AudioView extends RelativeLayout implements SeekBar.OnSeekBarChangeListener, AudioPlayer.OnAudioPlayerListener {
    public static final int ERROR_CONNECTION = -2;
    public static final int ERROR_LOADING = -1;
    public static final int NO_ERROR = 0;

    /**
     * MSG_NEXT has a special role: while one is queued, MainHandler discards every other message
     * it receives.
     */
    private static final int MSG_COMPLETE = 200;
    private static final int MSG_ERROR = 110;
    private static final int MSG_INFO = 102;
    private static final int MSG_NEXT = 100;
    private static final int MSG_PAUSE = 103;
    private static final int MSG_PLAY = 104;
    private static final int MSG_PREPARE = 101;
    private static final int MSG_SEEK = 106;
    private static final int MSG_STOP = 105;
    private static final int MSG_VISUALIZE = 300;

    protected static final String TAG = AudioView.class.getSimpleName();

    private ImageView mBitmapView;
    private OnCallback mCallback;
    private TextView mCodecView;
    private TextView mElapsedView;
    private MainHandler mHandler;
    private TextView mInfoView;
    private ImageButton mNextView;
    private ImageButton mPauseView;
    private SeekBar mSeekBarView;
    private RelativeLayout mSeekView;
    private TextView mStreamTitleView;
    private TextView mTitleView;
    private TextView mTotalView;
    private VisualizerView mVisualizerView;

    /**
     * One player serves every track; a track change pauses it and opens the new url on it instead
     * of creating another.
     */
    private AudioPlayer mAudioPlayer = new AudioPlayer();
    private ArrayList<FileItem> mPlayList = new ArrayList<FileItem>();
    /**
     * Index of the current item in mPlayList; reading the current title or start offset assumes
     * the index is in range.
     */
    private int mPosition = 0;
    private int mDuration = 0;
    private boolean mIsPrepared = false;
    private boolean mIsPlaying = false;
    private boolean mIsCompleted = false;
    private boolean mIsSeekable = true;
    /**
     * Set after the first pause broadcast and never cleared in this class, so that broadcast goes
     * out at most once per view.
     */
    private boolean mIsMusicServicePaused = false;
    private File.OnItemAcceptedCallback mOnItemAcceptedCallback = new File.OnItemAcceptedCallback() {
        public boolean onItemAccepted(FileItem item) {
            // only audio item types are kept in the playlist
            switch (item.getType()) {
                case FileItem.TYPE_STREAM:
                case FileItem.TYPE_AUDIO:
                    return true;
            }

            return false;
        }
    };

    public AudioView(Context context) {
        super(context);
        init(context);
    }

    public AudioView(Context context, Handler handler) {
        super(context);
        init(context);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @TargetApi(21)
    public AudioView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    /**
     * Marks completion before moving on; with one item or fewer, nextTrack posts a stop instead.
     */
    private void completeAudioTrack() {
        mIsCompleted = true;
        nextTrack();
    }

    private void init(Context context) {
        inflate(context, R.layout.audioview, this);
        mTitleView = (TextView) findViewById(R.id.audioview_title);
        mVisualizerView = (VisualizerView) findViewById(R.id.audioview_visualizer);
        mCodecView = (TextView) findViewById(R.id.audioview_codec);
        mSeekView = (RelativeLayout) findViewById(R.id.audioview_seek);
        mElapsedView = (TextView) findViewById(R.id.audioview_time);
        mTotalView = (TextView) findViewById(R.id.audioview_total);
        mSeekBarView = (SeekBar) findViewById(R.id.audioview_seekbar);
        mSeekBarView.setOnSeekBarChangeListener(this);
        ((ImageButton) findViewById(R.id.audioview_stop)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                stop();
            }
        });
        mPauseView = (ImageButton) findViewById(R.id.audioview_pause);
        // The icon shows what the next press will do; isPlaying reads a flag that changes only
        // once the posted message is handled.
        mPauseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPlaying()) {
                    pause();
                    mPauseView.setImageResource(R.drawable.ic_action_play);
                } else {
                    start();
                    mPauseView.setImageResource(R.drawable.ic_action_pause);
                }
            }
        });
        mNextView = (ImageButton) findViewById(R.id.audioview_next);
        mNextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                nextTrack();
            }
        });
        mStreamTitleView = (TextView) findViewById(R.id.audioview_stream_title);
        mInfoView = (TextView) findViewById(R.id.audioview_info);
        mBitmapView = (ImageView) findViewById(R.id.audioview_bitmap);
        mHandler = new MainHandler(this);
    }

    /**
     * Runs from MSG_NEXT after nextTrack has moved mPosition. Releasing without stopping leaves
     * the player paused so open can reuse it; a url LibIMC cannot resolve goes through the handler
     * as ERROR_CONNECTION, like a player error.
     */
    private void nextAudioTrack() {
        String url;

        releaseAudioTrack(false);
        url = LibIMC.getURL(mPlayList.get(mPosition), null);
        if (!TextUtils.isEmpty(url)) {
            mAudioPlayer.open(url, 0, 0);
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_CONNECTION, 0));
        }
    }

    /**
     * Wraps around: with three items and mPosition 2 the next index is 0. onPrepare is called at
     * once, while loading waits for the queued MSG_NEXT.
     */
    private void nextTrack() {
        if (mPlayList != null && mPlayList.size() > 1) {
            mPosition++;
            if (mPosition >= mPlayList.size()) mPosition = 0;
            mCallback.onPrepare();
            mHandler.sendEmptyMessage(MSG_NEXT);
        } else {
            stop();
        }
    }

    /**
     * Wraps the capture so it can travel as the message object and reach the visualizer on the
     * handler's thread.
     */
    private void onAudioPlayerVisualizer(byte[] capture) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_VISUALIZE, new VisualBuffer(capture)));
    }

    /**
     * Only a prepared, started player is paused; removing MSG_INFO halts the progress loop until
     * playAudioTrack restarts it.
     */
    private void pauseAudioTrack() {
        if (mIsPrepared && mAudioPlayer.getState() == AudioPlayer.STATE_STARTED) {
            mAudioPlayer.pause();
            mIsPlaying = false;
            mHandler.removeMessages(MSG_INFO);
        }
    }

    private void playAudioTrack() {
        if (mIsPrepared && mAudioPlayer.getState() == AudioPlayer.STATE_PAUSED) {
            mAudioPlayer.play();
            mIsPlaying = true;
            mHandler.sendEmptyMessage(MSG_INFO);
        }
    }

    /**
     * Handles EVENT_PREPARED, and a duration of zero or less hides the seek row. An item with a
     * start offset begins playback at that offset. The flags are set before onPrepared and before
     * the first refresh, which does nothing unless mIsPrepared is true.
     */
    private void prepareAudioTrack() {
        FileItem item;

        mDuration = mAudioPlayer.getDuration();
        mSeekView.setVisibility(mDuration > 0 ? VISIBLE : GONE);
        updateAudioInfo();
        item = mPlayList.get(mPosition);
        if (item.getStart() >= 0) mAudioPlayer.seekTo(item.getStart());
        mAudioPlayer.play();
        mIsPrepared = true;
        mIsPlaying = true;
        mCallback.onPrepared();
        progressAudioTrack();
    }

    /**
     * Refreshes the labels and seek bar, then schedules itself through MSG_INFO, so the loop lasts
     * as long as the track is prepared with a nonzero duration.
     */
    private void progressAudioTrack() {
        int elapsed, start, total;
        int delay = 1000;

        if (mIsPrepared && mDuration != 0) {
            elapsed = getCurrentPosition();
            total = getDuration();
            int size = mPlayList.size();
            start = mPlayList.get(mPosition).getStart();
            // items with a start offset are tracks inside a single file
            if (size > 1 && start >= 0 && start < total) {
                elapsed -= start;
                if (mPosition < size - 1 && mPlayList.get(mPosition + 1).getStart() > start)
                    total = mPlayList.get(mPosition + 1).getStart() - start;
                else
                    total -= start;
                if (elapsed >= total) {
                    mPosition++;
                    if (mPosition >= size) mPosition = 0;
                    mTitleView.setText(mPlayList.get(mPosition).getTitle());
                    delay = 100;
                }
            }

            // The player position can lie before the item's start offset, which would give a
            // negative time.
            if (elapsed < 0) elapsed = 0;
            mElapsedView.setText(Util.getDuration(elapsed));
            mTotalView.setText(Util.getDuration(total));
            // The seek bar works in item-relative units; seekAudioTrack turns them back into file
            // positions by adding the start offset.
            mSeekBarView.setMax(total);
            mSeekBarView.setProgress(elapsed);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INFO), delay);
        }
    }

    /**
     * Resets flags, labels, artwork and the seek bar, and drops pending info, prepare, error,
     * complete and visualize messages so nothing from the old track reaches the next. Queued next,
     * play, pause, seek and stop messages survive. stopPlayback picks a full stop over a pause
     * that keeps the player reusable. The title read needs mPosition to be a valid playlist index.
     */
    @SuppressLint("SetTextI18n")
    private void releaseAudioTrack(boolean stopPlayback) {
        if (stopPlayback) {
            mAudioPlayer.stop();
        } else {
            mAudioPlayer.pause();
        }
        mIsPrepared = false;
        mIsPlaying = false;
        mIsCompleted = false;
        mDuration = 0;
        mElapsedView.setText("00:00");
        mTotalView.setText("00:00");
        mTitleView.setText(mPlayList.get(mPosition).getTitle());
        mPauseView.setImageResource(R.drawable.ic_action_pause);
        mCodecView.setVisibility(GONE);
        mInfoView.setVisibility(GONE);
        mStreamTitleView.setText(null);
        mStreamTitleView.setVisibility(GONE);
        mBitmapView.setVisibility(GONE);
        mSeekBarView.setMax(0);
        mSeekBarView.setProgress(0);
        mHandler.removeMessages(MSG_INFO);
        mHandler.removeMessages(MSG_PREPARE);
        mHandler.removeMessages(MSG_ERROR);
        mHandler.removeMessages(MSG_COMPLETE);
        mHandler.removeMessages(MSG_VISUALIZE);
        mVisualizerView.update(null);
    }

    /**
     * The position is relative to the item: with a start of 60000, a seek to 5000 goes to 65000.
     * Targets at or past the duration are ignored; an accepted seek also resumes playback and
     * clears the completed flag.
     */
    private void seekAudioTrack(int position) {
        int start;

        if (!mIsPrepared) return;
        start = mPlayList.get(mPosition).getStart();
        if (start >= 0) position += start;
        if (position < mDuration) {
            mHandler.removeMessages(MSG_INFO);
            mIsCompleted = false;
            mAudioPlayer.seekTo(position);
            mAudioPlayer.play();
            mIsPlaying = true;
            mHandler.sendEmptyMessage(MSG_INFO);
        }
    }

    /**
     * Clears every metadata view first so nothing from the previous track stays visible, then
     * fills in only what the player reports. Artist and title share a line, a title alone gets its
     * own line, and genre and year share a line separated by four spaces.
     */
    private void updateAudioInfo() {
        Context context;
        Info info;
        StringBuilder sb;

        mCodecView.setText(null);
        mCodecView.setVisibility(GONE);
        mInfoView.setText(null);
        mInfoView.setVisibility(GONE);
        mBitmapView.setImageBitmap(null);
        mBitmapView.setVisibility(GONE);

        info = mAudioPlayer.getInfo();
        if (info != null) {
            sb = new StringBuilder();
            context = getContext();
            if (info.artist != null) {
                sb.append(context.getString(R.string.artist));
                sb.append(" ");
                sb.append(info.artist);
                if (info.title != null) {
                    sb.append(" - ");
                    sb.append(info.title);
                }
                sb.append("\n");
            } else if (info.title != null) {
                sb.append(info.title);
                sb.append("\n");
            }
            if (info.album != null) {
                sb.append(context.getString(R.string.album));
                sb.append(" ");
                sb.append(info.album);
                sb.append("\n");
            }
            if (info.genre != null) {
                sb.append(context.getString(R.string.genre));
                sb.append(" ");
                sb.append(info.genre);
                if (info.date == null) sb.append("\n");
            }
            if (info.date != null) {
                if (info.genre != null) sb.append("    ");
                sb.append(context.getString(R.string.year));
                sb.append(" ");
                sb.append(info.date);
                sb.append("\n");
            }
            if (info.codec != null) {
                mCodecView.setText(info.codec);
                mCodecView.setVisibility(VISIBLE);
            }
            if (sb.length() > 0) {
                mInfoView.setText(sb.toString());
                mInfoView.setVisibility(VISIBLE);
            }
            if (info.bitmap != null) {
                mBitmapView.setImageBitmap(info.bitmap);
                mBitmapView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Absolute position in the file, not relative to an item's start offset; 0 until prepared.
     */
    public int getCurrentPosition() {
        return mIsPrepared ? mAudioPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mIsPrepared ? mDuration : 0;
    }

    /**
     * True from a completion event until the next release or accepted seek.
     */
    public boolean isCompleted() {
        return mIsCompleted;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public boolean isPrepared() {
        return mIsPrepared;
    }

    public boolean isSeekable() {
        return mIsSeekable;
    }

    /**
     * Player events reach this view only while it is attached; the listener is removed again on
     * detach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAudioPlayer.setOnAudioPlayerListener(this);
    }

    /**
     * Turns player events into handler work. An unsupported format becomes ERROR_LOADING and every
     * other error becomes ERROR_CONNECTION.
     */
    public void onAudioPlayerEvent(int event, int arg1, int arg2) {
        switch (event) {
            case AudioPlayer.EVENT_PREPARED: // prepared
                mHandler.sendEmptyMessage(MSG_PREPARE);
                break;
            case AudioPlayer.EVENT_COMPLETE: // completed
                mHandler.sendEmptyMessage(MSG_COMPLETE);
                break;
            case AudioPlayer.EVENT_ERROR: // error
                switch (arg1) {
                    case AudioPlayer.ERROR_FORMAT_UNSUPPORTED:
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_LOADING, 0));
                        break;
                    default:
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, ERROR_CONNECTION, 0));
                        break;
                }
                break;
            case AudioPlayer.EVENT_INFO: // stream title changed
                // The handler runs a posted Runnable without going through handleMessage, so this
                // title update is not dropped while a MSG_NEXT is queued.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String title = mAudioPlayer.getStreamTitle();
                        mStreamTitleView.setText(title);
                        mStreamTitleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
                    }
                });
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAudioPlayer.setOnAudioPlayerListener(null);
    }

    /**
     * Only user drags seek, so the updates progressAudioTrack makes to the seek bar do not feed
     * back into a seek.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) seekTo(progress);
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Like start and seekTo, this only queues a message, so the flags change after the handler
     * runs it.
     */
    public void pause() {
        mHandler.sendEmptyMessage(MSG_PAUSE);
    }

    /**
     * Starts a new file and its playlist: udp and rtp urls drop the playlist, and other urls keep
     * only audio and stream items. Any queued MSG_NEXT is removed so an earlier skip cannot
     * replace the new file. The next button appears only for more than one item. A null or
     * unresolvable url goes to onError directly, not through the handler.
     */
    public void playAudio(File file) {
        File clone = file.clonePlayList();
        String url = clone.getURL();
        Log.i(TAG, "playAudio " + url);

        if (url != null) {
            if (FileUtils.hasScheme(url, "udp,rtp")) {
                clone.removePlaylist();
            } else {
                clone.reducePlaylist(mOnItemAcceptedCallback);
            }
            mPlayList = clone.getPlaylist();
            mPosition = clone.getSelectedItemPosition();

            if (!mIsMusicServicePaused) {
                // Asks a music service listening for this broadcast to pause, so its playback does
                // not overlap this one.
                Intent intent = new Intent("com.android.music.musicservicecommand");
                intent.putExtra("command", "pause");
                getContext().sendBroadcast(intent);
                mIsMusicServicePaused = true;
            }

            releaseAudioTrack(false);
            mHandler.removeMessages(MSG_NEXT);
            mCallback.onPrepare();
            mNextView.setVisibility(mPlayList.size() > 1 ? VISIBLE : GONE);
            url = LibIMC.getURL(url, null);
            if (!TextUtils.isEmpty(url)) {
                mAudioPlayer.open(url, 0, 0);
            } else {
                mCallback.onError(ERROR_CONNECTION);
            }
        } else {
            mCallback.onError(ERROR_CONNECTION);
        }
    }

    /**
     * Stops the player directly, bypassing the handler and leaving flags and views unchanged.
     */
    public void release() {
        mAudioPlayer.stop();
    }

    public void seekTo(int position) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SEEK, position, 0));
    }

    public void setOnCallback(OnCallback callback) {
        mCallback = callback;
    }

    public void setSeekable(boolean seekable) {
        mIsSeekable = seekable;
    }

    public void start() {
        mHandler.sendEmptyMessage(MSG_PLAY);
    }

    /**
     * onComplete runs at once, before the handler has processed the queued stop.
     */
    public void stop() {
        mHandler.sendEmptyMessage(MSG_STOP);
        mCallback.onComplete();
    }

    /**
     * onPrepare comes before a track loads, onPrepared once it plays, onError with
     * ERROR_CONNECTION or ERROR_LOADING, and onComplete when stop is requested.
     */
    public interface OnCallback {
        void onComplete();

        void onError(int error);

        void onPrepare();

        void onPrepared();
    }

    /**
     * Holds the view weakly so the self-rescheduling MSG_INFO loop does not keep a discarded view
     * alive. The no-argument Handler binds to the creating thread's looper.
     */
    static class MainHandler extends Handler {
        WeakReference<AudioView> _reference;

        MainHandler(AudioView view) {
            _reference = new WeakReference<AudioView>(view);
        }

        public void handleMessage(Message msg) {
            AudioView view = _reference.get();
            // While another MSG_NEXT is queued, each message handled here is discarded rather than
            // deferred, an earlier MSG_NEXT included, so rapid skips load only the final position.
            if (view == null || hasMessages(MSG_NEXT)) return;
            switch (msg.what) {
                case MSG_COMPLETE:
                    view.completeAudioTrack();
                    break;
                case MSG_ERROR:
                    removeMessages(MSG_INFO);
                    view.mCallback.onError(msg.arg1);
                    break;
                case MSG_INFO:
                    view.progressAudioTrack();
                    break;
                case MSG_NEXT:
                    view.nextAudioTrack();
                    break;
                case MSG_PAUSE:
                    view.pauseAudioTrack();
                    break;
                case MSG_PLAY:
                    view.playAudioTrack();
                    break;
                case MSG_PREPARE:
                    view.prepareAudioTrack();
                    break;
                case MSG_SEEK:
                    view.seekAudioTrack(msg.arg1);
                    break;
                case MSG_STOP:
                    // A track still loading is stopped too; only before any playAudio is there
                    // nothing to stop.
                    if (view.mPlayList.isEmpty()) return;
                    removeMessages(MSG_INFO);
                    // A full stop, unlike the pause-only release before a track change.
                    view.releaseAudioTrack(true);
                    break;
                case MSG_VISUALIZE:
                    view.mVisualizerView.update(((VisualBuffer) msg.obj).capture);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Carries one visualizer capture as a message object.
     */
    static class VisualBuffer {
        byte[] capture;

        VisualBuffer(byte[] capture) {
            this.capture = capture;
        }
    }
}
