/*
 * Wraps a LibVLC MediaPlayer in a view that plays one URL at a time, with options taken from the
 * app preferences. playVideo resets state and posts nextMediaPlayer on the main handler.
 * nextMediaPlayer resolves the real URL through LibIMC, builds a Media with caching, language,
 * slave and HTTP header options, and passes it to AsyncHandler, which calls play and stop on a
 * background HandlerThread. LibVLC events come back through onEvent, which updates the shared
 * position, duration, size, track and state fields, forwards them to the OnEventListener and
 * reschedules nextMediaPlayer after failures. release tears everything down and must be the last
 * call.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileUtils;
import com.evrimex.sayler.mediacenter.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Serves as the LibVLC implementation of IVideoView, and also listens for clicks on the video
 * surfaces, player events and surface lifecycle callbacks.
 */
public class VLCVideoView extends IVideoView implements View.OnClickListener, org.videolan.libvlc.MediaPlayer.EventListener, IVLCVout.Callback {
    /**
     * TAG for logger
     */
    protected final static String TAG = VLCVideoView.class.getSimpleName();

    /**
     * What codes AsyncHandler understands: MSG_NEXT carries the Media to play in Message.obj, and
     * MSG_STOP stops the player; both run on the background looper.
     */
    private final static int MSG_NEXT = 100;
    private final static int MSG_STOP = 101;

    /**
     * Caching delays in milliseconds. getOptions overwrites them from preferences, and
     * nextMediaPlayer repeats them as per-media options.
     */
    private int mFileCaching = 1000, mNetworkCaching = 300;
    /**
     * Set only by setLive and never reset in this class; once set, EndReached is treated as
     * completion and no longer as a failed open.
     */
    private boolean mIsLive = false;
    /**
     * One-based attempt counter. playVideo resets it to 1 and each error event adds one. From the
     * third attempt on, nextMediaPlayer resolves the URL with getNativeURL, and retries end once
     * the counter passes MAX_TRIES_COUNT.
     */
    private int mRetries = 1;

    private VLCVideoLayout mVLCVideoLayout;
    private LibVLC mLibVLC;
    private MediaPlayer mMediaPlayer;

    private String mTitle;
    private String mURL;
    private String mDevice;
    private ArrayList<FileItem> mSlaves;

    private int mVideoWidth = 0, mVideoHeight = 0;
    /**
     * Positions and duration are in milliseconds. mSeekPosition is -1 when no seek is pending;
     * otherwise it holds the seekTo target until TimeChanged reports a different time.
     */
    private int mCurrentPosition = 0, mSeekPosition = -1, mDuration = 0;
    /**
     * mIsPrepared is set on the first Playing event, mIsPlayed once a positive time is reported,
     * and mIsCompleted on a successful EndReached; the Stopped event clears all three.
     */
    private boolean mIsPrepared = false, mIsPlayed = false, mIsCompleted = false;
    private boolean mRecording = false;

    private ImageView mRecordView;
    private TextView mStatsView;

    private ArrayList<IVideoView.TrackDescription> mAudioTracks = new ArrayList<>();
    private ArrayList<IVideoView.TrackDescription> mSubtitles = new ArrayList<>();

    /**
     * Title index that was current when the first menu item was activated, so BACK can return to
     * that menu; -1 means no menu was entered since playVideo.
     */
    private int mTitleIdx = -1;

    private OnEventListener mOnEventListener;

    /**
     * Makes the music pause broadcast in playVideo go out only once for the life of this view.
     */
    private boolean mIsMusicServicePaused = false;

    /**
     * Three-letter code of the device language, tried before English for both the audio and the
     * subtitle language options.
     */
    private String mLanguage = Locale.getDefault().getISO3Language();

    /**
     * Looper of the HandlerThread created in init; release quits it, which drops any pending play
     * or stop message.
     */
    private Looper mAsyncLooper;
    private AsyncHandler mAsyncHandler;
    private SharedPreferences mShared = Mediacenter.getAppPreferences();

    /**
     * Main-thread handler that runs the retry and size-polling runnables; playVideo, stop and
     * release remove all of its callbacks.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mNextMediaPlayer = new Runnable() {
        @Override
        public void run() {
            nextMediaPlayer();
        }
    };
    /**
     * Polls until the current video track reports a non-zero size, then stores it, reapplies the
     * scale, refreshes the stats and notifies the listener; it is first posted from the Vout
     * event.
     */
    private Runnable mNextVideoSize = new Runnable() {
        @Override
        public void run() {
            IMedia.VideoTrack vt = mMediaPlayer.getCurrentVideoTrack();
            if (vt != null) {
                // A zero width or height means the decoder has not filled in the track yet, so the
                // track info is refreshed once from the media before the check is repeated.
                if (vt.width * vt.height == 0) {
                    IMedia media = mMediaPlayer.getMedia();
                    if (media != null) {
                        media.getTrack(-2); // '-2' updating all tracks ...
                        media.release();
                    }
                    vt = mMediaPlayer.getCurrentVideoTrack();
                    if (vt == null) {
                        Log.e(TAG, "Picture error, getCurrentVideoTrack() is null!");
                        return;
                    }
                }
                if (vt.width * vt.height != 0) {
                    mVideoWidth = vt.width;
                    mVideoHeight = vt.height;
                    mMediaPlayer.updateVideoSurfaces();
                    applyVideoScale();
                    updateStats();

                    Log.d(TAG, "Video " + vt.codec + " size " + mVideoWidth + "x" + mVideoHeight);

                    if (mOnEventListener != null)
                        mOnEventListener.onVideoSizeChanged(mVideoWidth, mVideoHeight);
                } else {
                    Log.w(TAG, "Picture error, re-fill in future");
                    // Retries every 300 ms while the size stays zero; polling stops only when the
                    // size becomes known, when no video track exists, or when callbacks are
                    // removed.
                    mHandler.postDelayed(this, 300);
                }
            }
        }
    };

    public VLCVideoView(Context context) {
        super(context);
        init(context);
    }

    public VLCVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VLCVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VLCVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The text is only touched while the stats overlay is visible, which is the same condition
     * updateStats uses.
     */
    private void clearStats() {
        if (mStatsView.getVisibility() == VISIBLE) mStatsView.setText(null);
    }

    /**
     * Parses a numeric string preference and clamps it to 0..60000 ms. For example "90000" gives
     * 60000, "-5" gives 0, and a value that does not parse, such as "abc", is logged and gives 0.
     */
    private int getCachingValue(String key, String def) {
        int v = 0;
        try {
            v = Integer.parseInt(mShared.getString(key, def));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (v < 0) v = 0;
        else if (v > 60000) v = 60000;

        return v;
    }

    /**
     * Builds the LibVLC command-line options from preferences and the Android version. The list is
     * used once, when init creates the LibVLC instance, so a preference change applies only to a
     * view created later.
     */
    private ArrayList<String> getOptions() {
        // Stays 0 below Android 5.1, or when no AudioManager is available, and is then passed as
        // the AudioTrack session id.
        int audioSessionId = 0;
        if (Util.hasAndroid5_1()) {
            AudioManager am = (AudioManager) Mediacenter.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) audioSessionId = am.generateAudioSessionId();
        }

        ArrayList<String> args = new ArrayList<>();

        args.add("--no-audio-time-stretch"); // time stretching
        args.add("--avcodec-skiploopfilter");
        args.add("1");

        // Frame skipping
        boolean fs = mShared.getBoolean("enable_frame_skip", false);
        // With frame skipping enabled, both skip options get level 2; otherwise they get 0.
        args.add("--avcodec-skip-frame");
        args.add(fs ? "2" : "0");
        args.add("--avcodec-skip-idct");
        args.add(fs ? "2" : "0");

        // Subtitle text encoding setup
        args.add("--subsdec-encoding");
        args.add(mShared.getString("subtitle_text_encoding", ""));

        args.add("--stats");

        // The defaults are 1500 ms for files and 300 ms for network; the parsed values go through
        // getCachingValue, so they always end up within 0..60000.
        mFileCaching = getCachingValue("file_caching", "1500");
        mNetworkCaching = getCachingValue("network_caching", "300");

        args.add("--file-caching=" + mFileCaching);
        args.add("--network-caching=" + mNetworkCaching);

        args.add("--android-display-chroma");
        args.add(mShared.getString("chroma_format", "RV32"));

        args.add("--no-lua");
        args.add("--http-reconnect");
        args.add("--http-forward-cookies");

        // rescaler
        args.add("--audio-resampler");
        args.add("soxr");

        args.add("--audiotrack-session-id=" + audioSessionId);

        // Subtitles
        args.add("--freetype-rel-fontsize=" + mShared.getString("subtitles_size", "16"));
        if (mShared.getBoolean("subtitles_bold", false)) args.add("--freetype-bold");
        args.add("--freetype-color=" + mShared.getString("subtitles_color", "16777215"));
        args.add(mShared.getBoolean("subtitles_background", false) ?
                "--freetype-background-opacity=128" : "--freetype-background-opacity=0");

        // OpenGL
        String opengl = mShared.getString("opengl", "auto");
        // Any other value, including the default "auto", adds no --vout option and leaves the
        // choice of output to LibVLC.
        if ("on".equals(opengl)) args.add("--vout=gles2,none");
        else if ("off".equals(opengl)) args.add("--vout=android_display,none");

        args.add("--keystore");
        // Android 6 and later get the encrypted keystore module; older versions get the plaintext
        // one. The keystore file lives in the app-private "keystore" directory.
        args.add(Util.hasAndroid6() ? "file_crypt,none" : "file_plaintext,none");
        args.add("--keystore-file");
        args.add(new File(Mediacenter.getInstance().getDir("keystore", Context.MODE_PRIVATE), "file").getAbsolutePath());

        args.add("--no-sout-chromecast-audio-passthrough");
        args.add("--sout-keep");

        args.add("--smb-force-v1");
        args.add("--udp-caching=500");
        args.add("--tcp-caching=500");
        args.add("--realrtsp-caching=500");
        args.add("--no-sub-autodetect-file");

        // RTSP over TCP
        args.add("--rtsp-tcp");

        args.add("-vv");

        // The joined string is only used for the log line; the list itself is what LibVLC
        // receives.
        StringBuilder builder = new StringBuilder();
        for (String opt : args) {
            builder.append(opt);
            builder.append(" ");
        }
        Log.i(TAG, "libvlc args = " + builder.toString());
        return args;
    }

    /**
     * Turns an event code into the name of the static MediaPlayer.Event field with that value,
     * found by reflection, for logging only. If no field matches, the number itself is returned as
     * text.
     */
    private String getType(int type) {
        for (Field field : MediaPlayer.Event.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                try {
                    if (field.getInt(MediaPlayer.Event.class) == type) return field.getName();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return Integer.toString(type);
    }

    /**
     * Maps a LibVLC track id to its position in the given list; an unknown id or a null list gives
     * 0. For example, with ids [-1, 3, 5], id 5 gives 2 and id 7 gives 0.
     */
    private static int indexTrackId(int id, ArrayList<IVideoView.TrackDescription> items) {
        if (items != null)
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getIndex() == id) {
                    return i;
                }
            }
        return 0;
    }

    /**
     * The layout is inflated before the player so attachViews has the VLCVideoLayout to draw into.
     * The vout callback and event listener are registered before any media can play, and the
     * background looper exists before playVideo can send it messages.
     */
    private void init(Context c) {
        inflate(c, R.layout.vlc_videoview, this);
        mVLCVideoLayout = (VLCVideoLayout) findViewById(R.id.video_layout);
        mRecordView = (ImageView) findViewById(R.id.recording);
        mStatsView = (TextView) findViewById(R.id.stats);
        if (mShared.getBoolean("display_stats", false)) mStatsView.setVisibility(VISIBLE);

        // Creating LibVLC here means every playback of this view shares one instance and the
        // options read at construction.
        mLibVLC = new LibVLC(c, getOptions());

        mMediaPlayer = new MediaPlayer(mLibVLC);
        mMediaPlayer.getVLCVout().addCallback(this);
        mMediaPlayer.setEventListener(this);
        mMediaPlayer.attachViews(mVLCVideoLayout, null, true, false);


        HandlerThread ht = new HandlerThread(VLCVideoView.class.getSimpleName());
        ht.start();
        mAsyncLooper = ht.getLooper();
        // Play and stop calls on this player are made from the background thread through this
        // handler, not from the UI thread.
        mAsyncHandler = new AsyncHandler(mAsyncLooper, mMediaPlayer);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Runs one playback attempt on the main thread. It resolves mURL, creates a Media with its
     * options and external tracks, and queues it as MSG_NEXT. An empty URL or an exception is
     * reported as ERROR_CONNECTION without scheduling another attempt.
     */
    private void nextMediaPlayer() {
        HashMap<String, String> headers = new HashMap<>();
        ArrayList<FileItem> slaves = new ArrayList<>();
        String url;
        // getVLC may add entries to the local slaves list; getNativeURL cannot, so from the third
        // attempt on only slaves set through setSlaves are attached. Both calls may fill in the
        // headers map.
        if (mRetries > 2)
            url = LibIMC.getNativeURL(mURL, mRecording, mDevice, headers);
        else
            url = LibIMC.getVLC(mURL, mRecording, mDevice, headers, mIsLive, slaves);

        if (TextUtils.isEmpty(url)) {
            if (mOnEventListener != null)
                mOnEventListener.onError(ERROR_CONNECTION, 0, 0);
        } else {
            Log.i(TAG, "Try " + mRetries + ": " + url);
            try {
                Media media = new Media(mLibVLC, Uri.parse(url));
                media.addOption(":file-caching=" + mFileCaching);
                media.addOption(":network-caching=" + mNetworkCaching);
                media.addOption(":no-omxil-dr");
                // LibVLC tries the languages in order: the device language, then English, then any
                // track.
                media.addOption(":audio-language=" + mLanguage + ",eng,any");
                // The preference defaults to true, so subtitles start with track 0 unless the user
                // turns them on; ESSelected in onEvent also deselects them before preparation.
                if (mShared.getBoolean("subtitles_disabled", true))
                    media.addOption(":sub-track-id=0");
                else
                    media.addOption(":sub-language=" + mLanguage + ",eng,any");
                media.addOption(":input-fast-seek");
                media.setHWDecoderEnabled(true, false);

                // External files from setSlaves are attached only for file-like URLs, and only
                // when their path starts with the media path minus its extension.
                if (mSlaves != null && FileUtils.isFileable(mURL)) {
                    // For example, "/movies/film.mkv" gives the prefix "/movies/film", which
                    // matches "/movies/film.en.srt" and "/movies/film.ac3". A dot at index 0 or 1
                    // leaves too short a prefix, and then nothing is attached.
                    int len = mURL.lastIndexOf('.');
                    if (len > 1) {
                        String prefix = mURL.substring(0, len);
                        boolean autoload = mShared.getBoolean("subtitles_autoload", true);

                        for (FileItem item : mSlaves) {
                            if (item.getPath().startsWith(prefix)) {
                                switch (item.getType()) {
                                    case FileItem.TYPE_SUBTITLE: // subtitle
                                        if (autoload) {
                                            String external = LibIMC.getVLCSlave(item.getPath());
                                            Log.i(TAG, "Add subtitle " + item.getTitle());
                                            media.addSlave(new IMedia.Slave(IMedia.Slave.Type.Subtitle, 0, external));
                                        }
                                        break;

                                    // Audio slaves are attached whatever the subtitles_autoload
                                    // preference says; only subtitles depend on it.
                                    case FileItem.TYPE_AUDIO: { // audio track
                                        String external = LibIMC.getVLCSlave(item.getPath());
                                        Log.i(TAG, "Add audiotrack " + item.getTitle());
                                        media.addSlave(new IMedia.Slave(IMedia.Slave.Type.Audio, 0, external));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // These are the extra tracks that getVLC returned for this URL; they are attached
                // without the prefix check.
                for (FileItem item : slaves) {
                    switch (item.getType()) {
                        case FileItem.TYPE_SUBTITLE: { // subtitle
                            String external = LibIMC.getVLCSlave(item.getPath());
                            Log.i(TAG, "Add slave subtitle " + item.getPath());
                            media.addSlave(new IMedia.Slave(IMedia.Slave.Type.Subtitle, 0, external));
                            break;
                        }

                        case FileItem.TYPE_AUDIO: { // audio track
                            String external = LibIMC.getVLCSlave(item.getPath());
                            Log.i(TAG, "Add slave audio " + item.getPath());
                            media.addSlave(new IMedia.Slave(IMedia.Slave.Type.Audio, 0, external));
                            break;
                        }
                    }
                }

                // LibVLC only takes a user agent and a referrer, so headers are sorted into those
                // two. Keys are matched case-insensitively, and headers with a null value are
                // skipped.
                if (headers.size() > 0) {
                    String ua = null, ref = null;
                    StringBuilder extra = new StringBuilder();
                    for (String key : headers.keySet()) {
                        String value = headers.get(key);
                        Log.i(TAG, "DataHeader " + key + ": " + value);
                        if (value != null) {
                            String lkey = key.toLowerCase(Locale.ENGLISH);
                            if ("user-agent".equals(lkey))
                                ua = value;
                            else if ("referer".equals(lkey))
                                ref = value;
                            else {
                                extra.append("\r\n");
                                extra.append(key);
                                extra.append(": ");
                                extra.append(value);
                            }
                        }
                    }
                    if (ua != null) media.addOption(":http-user-agent=" + ua);
                    // Extra headers are appended to the referrer option
                    if (ref != null || extra.length() > 0) {
                        // For example, headers {"Cookie": "a=1"} with no referer produce
                        // ":http-referrer=/\r\nCookie: a=1".
                        if (ref == null) ref = "/";
                        if (extra.length() > 0) ref += extra.toString();
                        media.addOption(":http-referrer=" + ref);
                    }
                }

                // Queued behind any MSG_STOP already sent by playVideo, so the old media is
                // stopped before the new one is played on the same thread.
                mAsyncHandler.sendMessage(mAsyncHandler.obtainMessage(MSG_NEXT, media));
            } catch (Exception e) {
                e.printStackTrace();
                if (mOnEventListener != null)
                    mOnEventListener.onError(ERROR_CONNECTION, 0, 0);
            }
        }
    }

    /**
     * Logs player events with their key value; TimeChanged and PositionChanged are left out
     * because they arrive continuously during playback.
     */
    private void printEvent(MediaPlayer.Event event) {
        if (event.type != MediaPlayer.Event.TimeChanged && event.type != MediaPlayer.Event.PositionChanged) {
            String data = "";
            if (event.type == MediaPlayer.Event.LengthChanged) {
                data = String.valueOf(event.getLengthChanged());
            } else if (event.type == MediaPlayer.Event.Buffering) {
                data = String.valueOf(event.getBuffering());
            } else if (event.type == MediaPlayer.Event.Vout) {
                data = String.valueOf(event.getVoutCount());
            } else if (event.type == MediaPlayer.Event.ESAdded || event.type == MediaPlayer.Event.ESDeleted || event.type == MediaPlayer.Event.ESSelected) {
                if (event.getEsChangedType() == IMedia.Track.Type.Audio)
                    data = "Audio";
                else if (event.getEsChangedType() == IMedia.Track.Type.Video)
                    data = "Video";
                else if (event.getEsChangedType() == IMedia.Track.Type.Text)
                    data = "Text";
            } else if (event.type == MediaPlayer.Event.SeekableChanged) {
                data = String.valueOf(event.getSeekable());
            }
            Log.i(TAG, "event = " + getType(event.type) + " " + data);
        }
    }

    /**
     * Chooses the LibVLC scale type from mZoom and the known picture size; it is called again
     * whenever the size becomes known or playback is first prepared.
     */
    @Override
    protected void applyVideoScale() {
        switch (mZoom) {
            case ZOOM_FIT: // 16:9
                mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_16_9);
                break;

            case ZOOM_CROP: // cut edges
                // The height the picture would have if stretched to the view width. For example,
                // with a 1920x1080 view and a 1440x1080 video, h = 1920*1080/1440 = 1440, which is
                // more than 1080, and since the video is wider than tall it uses FIT_SCREEN. A
                // 1920x800 video gives h = 800 and falls through to BEST_FIT.
                int h = mVideoWidth > 0 ? (getWidth() * mVideoHeight / mVideoWidth) : 0;
                if (h > getHeight() && mVideoWidth > mVideoHeight) {
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN);
                    break;
                }

            // ZOOM_CROP falls through to here when its condition fails, and so does any unknown
            // zoom value, including when the video size is still 0.
            default:
                mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
        }
    }

    @Override
    public int getAudioTrack() {
        // Returns a position in getAudioTracks, not the LibVLC track id, so callers can use it
        // directly with setAudioTrack.
        return indexTrackId(mMediaPlayer.getAudioTrack(), mAudioTracks);
    }

    @Override
    public ArrayList<IVideoView.TrackDescription> getAudioTracks() {
        return mAudioTracks;
    }

    @Override
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    @Override
    public int getDuration() {
        return mDuration;
    }

    @Override
    public int getSubtitle() {
        return indexTrackId(mMediaPlayer.getSpuTrack(), mSubtitles);
    }

    @Override
    public ArrayList<IVideoView.TrackDescription> getSubtitles() {
        return mSubtitles;
    }

    /**
     * Returns the codec name of the current video track up to the first space, preferring codec
     * over originalCodec, or null when there is no track or no name.
     */
    @Override
    public String getVideoCodec() {
        IMedia.VideoTrack vt = mMediaPlayer.getCurrentVideoTrack();
        if (vt != null) {
            String name = vt.codec != null ? vt.codec : vt.originalCodec;
            if (name != null) {
                int idx = name.indexOf(' ');
                if (idx > 0) name = name.substring(0, idx);
                return name;
            }
        }
        return null;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public boolean isCompleted() {
        return mIsCompleted;
    }

    @Override
    public boolean isNavMenu() {
        // True only when the current title index is valid and that title is flagged as a menu,
        // which is how DVD and Blu-ray menus show up in LibVLC.
        int idx = mMediaPlayer.getTitle();

        if (idx >= 0) {
            MediaPlayer.Title[] titles = mMediaPlayer.getTitles();
            if (titles != null && idx < titles.length) return titles[idx].isMenu();
        }
        return false;
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public boolean isPrepared() {
        return mIsPrepared;
    }

    @Override
    public boolean isRecording() {
        return mRecording;
    }

    @Override
    public boolean isVideoSizeKnown() {
        return (mVideoWidth * mVideoHeight) != 0;
    }

    /**
     * Returns true when the key was used for disc menu navigation, so the caller should not handle
     * it further. Keys outside menus fall through with false, except BACK after a menu was
     * entered.
     */
    @Override
    public boolean navigateMenu(int keyCode) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
                // BACK returns to the menu title recorded on the first activation, if playback has
                // since moved to a different title; it is not consumed while still on that title.
                if (mTitleIdx != -1) {
                    int t = mMediaPlayer.getTitle();
                    if (t >= 0 && t != mTitleIdx) {
                        mMediaPlayer.setTitle(mTitleIdx);
                        ret = true; // skip
                    }
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_ENTER:
                if (isNavMenu()) {
                    // Only the first activation is recorded, so later menu levels do not overwrite
                    // the title that BACK returns to.
                    if (mTitleIdx == -1) mTitleIdx = mMediaPlayer.getTitle();
                    mMediaPlayer.navigate(MediaPlayer.Navigate.Activate);
                    ret = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (isNavMenu()) {
                    mMediaPlayer.navigate(MediaPlayer.Navigate.Up);
                    ret = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (isNavMenu()) {
                    mMediaPlayer.navigate(MediaPlayer.Navigate.Down);
                    ret = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isNavMenu()) {
                    mMediaPlayer.navigate(MediaPlayer.Navigate.Left);
                    ret = true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (isNavMenu()) {
                    mMediaPlayer.navigate(MediaPlayer.Navigate.Right);
                    ret = true;
                }
                break;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        // While a disc menu is showing, clicks on the surface are not passed on to the listener.
        if (!isNavMenu() && mOnEventListener != null) mOnEventListener.onClick(v);
    }

    @Override
    public void onEvent(final MediaPlayer.Event event) {
        printEvent(event);
        switch (event.type) {
            case MediaPlayer.Event.MediaChanged:
                break;

            case MediaPlayer.Event.Opening:
                break;

            case MediaPlayer.Event.Playing:
                // Only the first Playing event after a stop counts as preparation; resuming from
                // pause produces Playing again but changes nothing here.
                if (!mIsPrepared) {
                    mIsPrepared = true;
                    if (mOnEventListener != null) mOnEventListener.onPrepared(mTitle, mURL);

                    applyVideoScale();
                    updateStats();
                }
                break;

            case MediaPlayer.Event.Stopped:
                // Stopping resets every per-media field, including the shared track lists, so the
                // next media starts from a clean state and listeners are told the tracks are gone.
                mVideoWidth = 0;
                mVideoHeight = 0;
                mCurrentPosition = 0;
                mSeekPosition = -1;
                mDuration = 0;
                mIsPrepared = false;
                mIsPlayed = false;
                mIsCompleted = false;
                mZoom = mZoomDefault;
                mAudioTracks.clear();
                mSubtitles.clear();
                if (mOnEventListener != null) mOnEventListener.onTrackChanged(TRACK_TYPE_NONE);
                clearStats();
                break;

            case MediaPlayer.Event.Buffering:
                break;

            case MediaPlayer.Event.EndReached:
                Log.d(TAG, "MediaPlayerEndReached");
                // Reaching the end without ever reporting a positive time, on a non-live stream,
                // is treated as a failed open. It is retried after 500 ms until MAX_TRIES_COUNT is
                // passed, and then reported as an error.
                if (!mIsPlayed && !mIsLive) {
                    Log.d(TAG, "Media Player Error, re-try");
                    if (!mIsPrepared || !mIsPlayed) {
                        mRetries++;
                        if (mRetries <= MAX_TRIES_COUNT) {
                            mHandler.postDelayed(mNextMediaPlayer, 500);
                            break;
                        }
                    }
                    // The error kind depends on whether a Playing event was seen: ERROR_LOADING if
                    // it was, otherwise ERROR_CONNECTION.
                    if (mOnEventListener != null)
                        mOnEventListener.onError(mIsPrepared ? ERROR_LOADING : ERROR_CONNECTION, mCurrentPosition, mDuration);
                } else {
                    mIsCompleted = true;
                    if (mOnEventListener != null) mOnEventListener.onComplete(mCurrentPosition, mDuration);
                }
                break;

            case MediaPlayer.Event.EncounteredError:
                Log.d(TAG, "Media Player Error, re-try");
                // Retries while playback has not both started and produced time. Once real
                // playback has happened, an error is reported at once without a retry.
                if (!mIsPrepared || !mIsPlayed) {
                    mRetries++;
                    if (mRetries <= MAX_TRIES_COUNT) {
                        mHandler.postDelayed(mNextMediaPlayer, 500);
                        break;
                    }
                }
                if (mOnEventListener != null)
                    mOnEventListener.onError(mIsPrepared ? ERROR_LOADING : ERROR_CONNECTION, mCurrentPosition, mDuration);
                break;

            case MediaPlayer.Event.TimeChanged:
                // While a seek is pending, a reported time that differs from the target ends the
                // pending state; a report of 0 after a seek to a positive target is dropped, so
                // the position does not jump back to the start.
                if (mSeekPosition >= 0) {
                    long time = event.getTimeChanged();
                    if (mSeekPosition != time) { // fix time changed after seek
                        int seekTarget = mSeekPosition;
                        mSeekPosition = -1;
                        if (seekTarget > 0 && time == 0) break;
                    }
                }
                int previousPosition = mCurrentPosition;
                mCurrentPosition = (int) event.getTimeChanged();
                if (!mIsPlayed && mCurrentPosition > 0) mIsPlayed = true;
                // Listeners and stats update only when the whole second changes. For example, 1999
                // -> 2001 ms goes from second 1 to 2 and fires, while 2001 -> 2999 ms stays in
                // second 2 and does not.
                if (Math.abs(mCurrentPosition / 1000 - previousPosition / 1000) >= 1) { // update event when seconds changed
                    updateStats();
                    if (mOnEventListener != null) mOnEventListener.onTimeChanged(mCurrentPosition, mDuration);
                }
                break;

            case MediaPlayer.Event.PositionChanged:
                break;

            case MediaPlayer.Event.SeekableChanged:
                break;

            case MediaPlayer.Event.PausableChanged:
                break;

            case MediaPlayer.Event.LengthChanged:
                // Duration in milliseconds, narrowed to int as are all positions in this class.
                mDuration = (int) event.getLengthChanged();
                if (mOnEventListener != null) mOnEventListener.onLengthChanged(mDuration);
                break;

            case MediaPlayer.Event.ESAdded:
            case MediaPlayer.Event.ESDeleted:
                // Each add or removal rebuilds the whole matching list from the player, so list
                // positions can shift while the media is playing.
                if (event.getEsChangedType() == IMedia.Track.Type.Audio) {
                    setESTracks(mAudioTracks, mMediaPlayer.getAudioTracks());
                    if (mOnEventListener != null) mOnEventListener.onTrackChanged(TRACK_TYPE_AUDIO);
                } else if (event.getEsChangedType() == IMedia.Track.Type.Text) {
                    setESTracks(mSubtitles, mMediaPlayer.getSpuTracks());
                    if (mOnEventListener != null) mOnEventListener.onTrackChanged(TRACK_TYPE_SUBTITLE);
                }
                break;

            case MediaPlayer.Event.Vout:
                // A count of 0 means the video outputs are gone, and nothing is done. Otherwise
                // the surfaces are updated, and then the size is polled after 300 ms, or for menus
                // best fit is applied at once.
                if (event.getVoutCount() > 0) {
                    if (mMediaPlayer.getCurrentVideoTrack() == null) {
                        IMedia media = mMediaPlayer.getMedia();
                        media.getTrack(-2); // '-2' updating all tracks ...
                        media.release();
                    }
                    mMediaPlayer.updateVideoSurfaces();
                    if (!isNavMenu())
                        mHandler.postDelayed(mNextVideoSize, 300);
                    else
                        mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                }
                break;

            case MediaPlayer.Event.ESSelected:
                // The subtitle that LibVLC selects on its own before playback is prepared is
                // turned off when subtitles are disabled; selections made later by the user stay.
                if (!mIsPrepared && event.getEsChangedType() == IMedia.Track.Type.Text) {
                    if (mShared.getBoolean("subtitles_disabled", true)) mMediaPlayer.setSpuTrack(-1);
                }
                break;
        }
    }

    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {
        // The surfaces are children that LibVLC creates inside the layout, so click listeners can
        // only be attached once they exist.
        for (int i = 0, count = mVLCVideoLayout.getChildCount(); i < count; i++)
            mVLCVideoLayout.getChildAt(i).setOnClickListener(this);

        if (mOnEventListener != null) mOnEventListener.onSurfaceCreated();
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
    }

    @Override
    public void pause() {
        mMediaPlayer.pause();
    }

    @Override
    public void play() {
        mMediaPlayer.play();
    }

    @Override
    public void playVideo(String title, String url, boolean recording, String device) {
        Log.i(TAG, "playVideo " + url);

        // Pending retries, size polls and queued play or stop messages from the previous media are
        // dropped first. Then a fresh MSG_STOP is queued, so the old media stops before the new
        // one is queued.
        mAsyncHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        mAsyncHandler.sendEmptyMessage(MSG_STOP);

        // The broadcast asks a music player to pause, and is sent only on the first playVideo of
        // this view.
        if (!mIsMusicServicePaused) {
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            getContext().getApplicationContext().sendBroadcast(i);
            mIsMusicServicePaused = true;
        }
        mRetries = 1;
        mTitle = title;
        mURL = url;
        mRecording = recording;
        mDevice = device;
        mTitleIdx = -1;
        mRecordView.setVisibility(recording ? VISIBLE : INVISIBLE);
        // Posted rather than called directly, so the URL is resolved after this method returns, on
        // the next pass of the main looper.
        mHandler.post(mNextMediaPlayer);
    }

    @Override
    public void release() {
        // Pending work is cleared and the background looper quit before the listeners are
        // detached, so no queued play, stop or retry runs against a player that is being released.
        mHandler.removeCallbacksAndMessages(null);
        mAsyncHandler.removeCallbacksAndMessages(null);
        mAsyncLooper.quit();
        mMediaPlayer.setEventListener(null);
        mMediaPlayer.getVLCVout().removeCallback(this);
        // Release the player off the main thread
        final MediaPlayer mp = mMediaPlayer;
        final LibVLC libvlc = mLibVLC;
        new Thread() {
            @Override
            public void run() {
                mp.stop();
                mp.release();
                libvlc.release();
            }
        }.start();
    }

    @Override
    public void seekTo(int msec) {
        // Non-seekable media ignore the request. The target is kept so TimeChanged can filter out
        // stale reports.
        if (mMediaPlayer.isSeekable()) {
            mSeekPosition = msec;
            mMediaPlayer.setTime(msec);
        }
    }

    @Override
    public void setAudioTrack(int index) {
        // The index is a position in getAudioTracks; values out of range are ignored.
        if (index >= 0 && index < mAudioTracks.size()) {
            mMediaPlayer.setAudioTrack(mAudioTracks.get(index).getIndex());
        }
    }

    @Override
    public void setLive() {
        mIsLive = true;
    }

    @Override
    public void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    @Override
    public void setSlaves(ArrayList<FileItem> slaves) {
        // A null or empty list is ignored and leaves any earlier list in place for the next
        // playVideo.
        if (slaves != null && slaves.size() > 0) {
            mSlaves = slaves;
        }
    }

    @Override
    public void setSubtitle(int index) {
        if (index >= 0 && index < mSubtitles.size()) {
            mMediaPlayer.setSpuTrack(mSubtitles.get(index).getIndex());
        }
    }

    /**
     * Does the same cleanup as playVideo, but queues no new media and resets no flags, which
     * happens later when the Stopped event arrives.
     */
    @Override
    public void stop() {
        mAsyncHandler.removeCallbacksAndMessages(null);
        mAsyncHandler.sendEmptyMessage(MSG_STOP);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Refills the given list in place, so lists already returned by getAudioTracks or getSubtitles
     * show the new contents. A null array leaves the list empty.
     */
    private void setESTracks(ArrayList<IVideoView.TrackDescription> tracks, MediaPlayer.TrackDescription[] descriptions) {
        tracks.clear();
        if (descriptions != null) {
            for (MediaPlayer.TrackDescription trackDescription : descriptions) {
                tracks.add(new TrackDescription(trackDescription.id, trackDescription.name));
            }
        }
    }

    /**
     * Runs play and stop on the background looper. It holds the player through a WeakReference, so
     * a queued message does not keep the player reachable.
     */
    static class AsyncHandler extends Handler {
        WeakReference<MediaPlayer> ref;

        AsyncHandler(Looper looper, MediaPlayer player) {
            super(looper);
            ref = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the player has been garbage-collected, the message is dropped without action.
            MediaPlayer player = ref.get();
            if (player != null) {
                switch (msg.what) {
                    case MSG_NEXT:
                        player.play((IMedia) msg.obj);
                        // The player keeps its own reference; the one nextMediaPlayer made is dropped.
                        ((IMedia) msg.obj).release();
                        break;

                    case MSG_STOP:
                        player.stop();
                        break;
                }
            }
        }
    }

    /**
     * Fills the stats overlay with each track's type, language, codec and size or bitrate, the
     * playback counters, the surface size, the scale mode and the picture size. It does nothing
     * while the overlay is hidden or no media is set.
     */
    private void updateStats() {
        if (mStatsView.getVisibility() == VISIBLE) {
            IMedia media = mMediaPlayer.getMedia();
            if (media != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("Tracks:\n");
                for (int i = 0; i < media.getTrackCount(); i++) {
                    IMedia.Track track = media.getTrack(i);
                    if (track != null) {
                        sb.append("[").append(i).append("] ");
                        switch (track.type) {
                            case IMedia.Track.Type.Audio:
                                sb.append("Audio");
                                break;
                            case IMedia.Track.Type.Video:
                                sb.append("Video");
                                break;
                            case IMedia.Track.Type.Text:
                                sb.append("Text");
                                break;
                            default:
                                sb.append("Unknown");
                                break;
                        }
                        if (track.language != null) {
                            // The track language code is shown as the display name of the matching
                            // Locale in the device language.
                            String lang = new Locale(track.language).getDisplayLanguage();
                            sb.append(" [").append(lang == null ? track.language : lang).append("]");
                        }

                        if (track.codec != null) sb.append(" ").append(track.codec);
                        else if (track.originalCodec != null)
                            sb.append(" ").append(track.originalCodec);

                        if (track.type == IMedia.Track.Type.Video) {
                            IMedia.VideoTrack video = (IMedia.VideoTrack) track;
                            sb.append(" ").append(video.width).append("x").append(video.height);
                        } else if (track.type == IMedia.Track.Type.Audio) {
                            if (track.bitrate > 0) sb.append(" ").append(track.bitrate);
                        }
                        sb.append("\n");
                    }
                }
                IMedia.Stats stats = media.getStats();
                if (stats != null) {
                    sb.append("\nStats:\n");
                    sb.append("Decoded video = ").append(stats.decodedVideo).append("\n");
                    sb.append("Displayed pictures = ").append(stats.displayedPictures).append("\n");
                    sb.append("Lost pictures = ").append(stats.lostPictures).append("\n");
                    sb.append("Decoded audio = ").append(stats.decodedAudio).append("\n");
                    sb.append("Played audio buffers = ").append(stats.playedAbuffers).append("\n");
                    sb.append("Lost audio buffers = ").append(stats.lostAbuffers).append("\n");
                    sb.append("Read bytes = ").append(stats.readBytes).append("\n");
                }
                SurfaceView sv = mMediaPlayer.getVideoView();
                if (sv != null)
                    sb.append("\nSurface size ").append(sv.getWidth()).append("x").append(sv.getHeight());
                sb.append("\nScale = ");
                if (mMediaPlayer.getVideoScale() == MediaPlayer.ScaleType.SURFACE_BEST_FIT)
                    sb.append("Best");
                else if (mMediaPlayer.getVideoScale() == MediaPlayer.ScaleType.SURFACE_FILL)
                    sb.append("Fill");
                else if (mMediaPlayer.getVideoScale() == MediaPlayer.ScaleType.SURFACE_FIT_SCREEN)
                    sb.append("Fit");
                else if (mMediaPlayer.getVideoScale() == MediaPlayer.ScaleType.SURFACE_16_9)
                    sb.append("16:9");
                else if (mMediaPlayer.getVideoScale() == MediaPlayer.ScaleType.SURFACE_4_3)
                    sb.append("4:3");
                else if (mMediaPlayer.getVideoScale() == MediaPlayer.ScaleType.SURFACE_ORIGINAL)
                    sb.append("Original");
                else
                    sb.append("Any");
                sb.append("\nPicture size ").append(mVideoWidth).append("x").append(mVideoHeight);
                mStatsView.setText(sb.toString());

                // The Media returned by getMedia is released here once its tracks and stats have
                // been read.
                media.release();
            }
        }
    }

    /**
     * Pairs a LibVLC track id with its name; getIndex returns the id, which setAudioTrack and
     * setSubtitle pass back to the player.
     */
    static class TrackDescription extends IVideoView.TrackDescription {
        int id;
        String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public int getIndex() {
            return id;
        }

        @Override
        public String getTitle() {
            // Id -1 is the "off" entry LibVLC lists among the tracks, and it is shown with the
            // localized disabled label instead of its own name.
            return id == -1 ? Mediacenter.getInstance().getString(R.string.disabled) : name;
        }
    }
}
