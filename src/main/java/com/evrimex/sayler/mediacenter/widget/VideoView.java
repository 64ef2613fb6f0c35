/*
 * Plays a URL through an Android MediaPlayer inside a view, chooses audio and subtitle tracks, and
 * reports progress, size, tracks, completion and errors to an OnEventListener. MediaPlayer
 * callbacks do no work themselves. Each sends a message to VideoHandler, which runs the matching
 * private step: load, prepare, size poll, progress tick, completion or error retry. Loading takes
 * two passes: the first releases the old player, possibly on a worker thread while the handler is
 * paused, and re-sends its message; a later pass creates the new player. Flags, track lists and
 * the duration are shared state, and releaseMediaPlayer clears them all before each load.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.EventHandler;
import com.evrimex.sayler.mediacenter.util.Util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * View that backs IVideoView with the platform MediaPlayer and acts as its own listener for every
 * player callback it registers. The listener set through setOnEventListener is called without null
 * checks, so it must be set before a surface is created or a video is played.
 */
@TargetApi(16)
public class VideoView extends IVideoView
		implements ScaleView.OnSurfaceListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnTimedTextListener {

	protected static final String TAG = VideoView.class.getSimpleName();

	/**
	 * mTrackEngine holds one of these values, chosen in prepareTracks and reset to NOP on release.
	 * With NOP, setAudioTrack and setSubtitle only record the index and do not touch the player.
	 */
	private static final int TRACK_ENGINE_NOP = 0; // no tracks
	private static final int TRACK_ENGINE_JELLY_BEAN = 1; // selectTrack/deselectTrack
	private static final int TRACK_ENGINE_MELE = 2; // switchTrack

	/**
	 * MSG_NEXT and MSG_RELOAD both run a load. While a MSG_NEXT is still queued, handleEvent drops
	 * every other message.
	 */
	private static final int MSG_NEXT = 100;
	private static final int MSG_PREPARED = 101;
	private static final int MSG_COMPLETED = 102;
	private static final int MSG_ERROR = 103;
	private static final int MSG_INFO = 104;
	private static final int MSG_VIDEOSIZE = 105;
	private static final int MSG_RELOAD = 106;

	private Context mContext;
	private OnEventListener mOnEventListener;

	private ScaleView mScaleView;
	private ImageView mRecordView;
	private TextView mTextView;
	private MediaPlayer mMediaPlayer;

	/**
	 * Counts load attempts for the current URL. playVideo resets it to 1, and errorMediaPlayer
	 * raises it before the player is prepared.
	 */
	private int mRetries = 1;
	private String mTitle;
	private String mURL;
	private int mDuration = 0;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private boolean mIsPrepared = false;
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsPlaying = false;
	private boolean mIsCompleted = false;

	private VideoHandler mHandler;

	private int mTrackEngine = TRACK_ENGINE_NOP;
	/**
	 * Entries store the player's own track index. mAudioTrack and mSubtitle hold positions in
	 * these lists, not player track indexes.
	 */
	private ArrayList<IVideoView.TrackDescription> mAudioTracks = new ArrayList<IVideoView.TrackDescription>();
	/**
	 * Position 0 is always the "disabled" entry added in init; releaseMediaPlayer keeps it and
	 * removes the rest.
	 */
	private ArrayList<IVideoView.TrackDescription> mSubtitles = new ArrayList<IVideoView.TrackDescription>();
	private int mAudioTrack = 0;
	private int mSubtitle = 0;

	/**
	 * Zoom level per URL, written by applyVideoScale and read back by nextMediaPlayer when the
	 * same URL is loaded again.
	 */
	private HashMap<String, Integer> mZoomStack = new HashMap<String, Integer>();

	private String mDevice;
	private boolean mRecording = false;
	private boolean mIsMusicServicePaused = false;
	/**
	 * Set to false for the rest of the view's life once the reflective getTrackList probe throws,
	 * so later loads skip it.
	 */
	private boolean mIsMeleSupport = true;
	/**
	 * Only the first playVideo call delays MSG_NEXT by 500 ms; every later call queues it at once.
	 */
	private boolean mIsSurfaceDelayed = false;

	/**
	 * Three-letter ISO language code of the default locale, compared against track languages to
	 * pick an audio track when none was stored for the URL.
	 */
	private String mLanguage;

	public VideoView(Context context) {
		super(context);
		mLanguage = Locale.getDefault().getISO3Language();
		init(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLanguage = Locale.getDefault().getISO3Language();
		init(context);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mLanguage = Locale.getDefault().getISO3Language();
		init(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public VideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		mLanguage = Locale.getDefault().getISO3Language();
		init(context);
	}

	public void setOnEventListener(OnEventListener l) {
		mOnEventListener = l;
	}

	/**
	 * The "surface" preference chooses the TextureView layout when true, otherwise the SurfaceView
	 * layout. Both are wrapped in a ScaleView that reports surface creation back to this view.
	 */
	private void init(Context context) {
		mContext = context.getApplicationContext();
		if (Mediacenter.getAppPreferences().getBoolean("surface", false)) {
			inflate(context, R.layout.textureview, this);
			mScaleView = new TextureScaleView(this);
		} else {
			inflate(context, R.layout.videoview, this);
			mScaleView = new SurfaceScaleView(this);
		}
		mScaleView.setOnSurfaceListener(this);
		mRecordView = (ImageView) findViewById(R.id.recording);
		mTextView = (TextView) findViewById(R.id.text);
		// Seeds the permanent "off" subtitle entry at position 0; its track index 0 is never sent
		// to the player.
		mSubtitles.add(new TrackDescription(0, context.getString(R.string.disabled), null));
		mHandler = new VideoHandler(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	@Override
	public void onSurfaceCreated() {
		mOnEventListener.onSurfaceCreated();
	}

	/**
	 * Self-rescheduling one-second progress tick. It stops once mIsPrepared is false. Callers
	 * remove pending MSG_INFO before calling it so that only one tick chain runs.
	 */
	private void progressMediaPlayer() {
		if (mIsPrepared) {
			mOnEventListener.onTimeChanged(getCurrentPosition(), mDuration);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INFO), 1000);
		}
	}

	/**
	 * Polls the player every 200 ms until both dimensions are positive. The first success sets
	 * mIsVideoSizeKnown, so later size messages do nothing. Tracks are therefore read only after a
	 * non-zero frame size has been reported.
	 */
	private void videoSizedMediaPlayer() {
		if (mIsPrepared && !mIsVideoSizeKnown) {
			mVideoWidth = mMediaPlayer.getVideoWidth();
			mVideoHeight = mMediaPlayer.getVideoHeight();
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				mIsVideoSizeKnown = true;
				Log.i(TAG, "Frame " + mVideoWidth + "x" + mVideoHeight);
				applyVideoScale();
				prepareTracks();
				mOnEventListener.onVideoSizeChanged(mVideoWidth, mVideoHeight);
			} else {
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_VIDEOSIZE), 200);
			}
		}
	}

	@Override
	protected void applyVideoScale() {
		if (mIsVideoSizeKnown) {
			mScaleView.setScale(getWidth(), getHeight(), mVideoWidth, mVideoHeight, mZoom);
			mZoomStack.put(mURL, mZoom);
		}
	}

	private void completeMediaPlayer() {
		// Stops the progress tick; mIsCompleted stays set until seekTo or a release clears it.
		mHandler.removeMessages(MSG_INFO);
		mIsPlaying = false;
		mIsCompleted = true;
		mOnEventListener.onComplete(getCurrentPosition(), mDuration);
	}

	/**
	 * Before preparation, an error triggers a reload while mRetries stays within MAX_TRIES_COUNT.
	 * For example, the first error raises mRetries from 1 to 2 and reloads if 2 is within the
	 * limit. Once prepared, or once tries run out, the error is reported: MEDIA_ERROR_UNSUPPORTED
	 * as ERROR_LOADING, and anything else as ERROR_CONNECTION.
	 */
	private void errorMediaPlayer(int what) {
		if (!mIsPrepared) {
			mRetries++;
			if (mRetries <= MAX_TRIES_COUNT) {
				mHandler.sendEmptyMessage(MSG_RELOAD);
				return;
			}
		}
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				mOnEventListener.onError(ERROR_LOADING, getCurrentPosition(),
						mDuration);
				break;
			default:
				mOnEventListener.onError(ERROR_CONNECTION, getCurrentPosition(),
						mDuration);
				break;
		}
	}

	/**
	 * Runs after prepareAsync finishes. It starts playback at once, schedules the first size check
	 * 300 ms later and starts the progress tick.
	 */
	private void prepareMediaPlayer() {
		mIsPrepared = true;
		mDuration = mMediaPlayer.getDuration();
		mOnEventListener.onPrepared(mTitle, mURL);
		mOnEventListener.onLengthChanged(mDuration);
		mIsPlaying = true;
		mMediaPlayer.start();
		mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_VIDEOSIZE), 300);
		progressMediaPlayer();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void prepareTracks() {
		if (mMediaPlayer != null) {
			mAudioTrack = 0;
			int selection = LibIMC.getTrack(mURL); // by user selected track
			try {

				// JELLY BEAN

				MediaPlayer.TrackInfo[] info = mMediaPlayer.getTrackInfo();
				if (info != null) {
					mTrackEngine = TRACK_ENGINE_JELLY_BEAN;
					for (int t = 0; t < info.length; t++) {
						int type = info[t].getTrackType();
						Log.i(TAG, "trackType = " + type);
						if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
							String language = info[t].getLanguage();
							StringBuilder sb = new StringBuilder();
							if (Util.hasAndroid4_4()) {
								MediaFormat format = info[t].getFormat();
								if (format != null) {
									Log.i(TAG, "Format found");
									// Builds the description from the format, for example 44100 Hz
									// and 2 channels gives "44 kHz 2 ch", since the rate is
									// divided by 1000 as an integer.
									int rate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ?
											format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0;
									if (rate > 0) {
										sb.append(String.valueOf(rate / 1000));
										sb.append(" kHz");
									}
									int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ?
											format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 0;
									if (channels > 0) {
										if (sb.length() > 0) {
											sb.append(" ");
										}
										sb.append(String.valueOf(channels));
										sb.append(" ch");
									}
								}
							}
							mAudioTracks.add(new TrackDescription(t, language, sb.toString()));
							Log.i(TAG, "language = " + language);
							if (selection < 0) { // no track chosen by user yet
								if (mLanguage.equals(language)) {
									Log.i(TAG, "selectTrack " + String.valueOf(t + 1) + "/" +
											String.valueOf(info.length));
									// selection is a position in mAudioTracks, not the player
									// track index t.
									selection = mAudioTracks.size() - 1;
								}
							}
						} else if (type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT ||
								(Util.hasAndroid5_1() &&
										type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)) {
							mSubtitles.add(new TrackDescription(t, info[t].getLanguage(), null));
							// Every subtitle track found is deselected, so none shows until
							// setSubtitle picks one.
							mMediaPlayer.deselectTrack(t); // no subtitles
						}
					}
				} else {
					Log.e(TAG, "getTrackInfo() null!");
				}
			} catch (Exception e) {
			}

			// MELE

			// When getTrackInfo succeeds, the vendor probe is skipped.
			if (mIsMeleSupport && mTrackEngine != TRACK_ENGINE_JELLY_BEAN) {
				// Reflective vendor probe: it needs a getTrackList method returning more than one
				// entry. Each entry's name bytes are decoded with its own charset field.
				try {
					Method m = MediaPlayer.class.getMethod("getTrackList");
					Object[] trackList = (Object[]) m.invoke(mMediaPlayer);
					if (trackList != null && trackList.length > 1) {
						mTrackEngine = TRACK_ENGINE_MELE;
						for (int t = 0; t < trackList.length; t++) {
							Field name = trackList[t].getClass().getField("name");
							Field charset = trackList[t].getClass().getField("charset");
							String language = new String((byte[]) name.get(trackList[t]),
									(String) charset.get(trackList[t]));
							mAudioTracks.add(new TrackDescription(t, language, null));
							Log.i(TAG, "language = " + language);
							if (selection < 0) { // no track chosen by user yet
								if (mLanguage.equals(language)) {
									Log.i(TAG, "switchTrack " + String.valueOf(t + 1) + "/" +
											String.valueOf(trackList.length));
									selection = mAudioTracks.size() - 1;
								}
							}
						}
					}
				} catch (Exception e) {
					mIsMeleSupport = false;
				}
			}

			// An index that is still negative is ignored by setAudioTrack, leaving mAudioTrack at
			// 0.
			setAudioTrack(selection);
			mOnEventListener.onTrackChanged(TRACK_TYPE_AUDIO);
			mOnEventListener.onTrackChanged(TRACK_TYPE_SUBTITLE);
		}
	}

	/**
	 * Drops every pending message and clears all playback and track state before touching the
	 * player. It returns true only when a release thread was started. The handler then re-sends
	 * its load message, and because mMediaPlayer is already null, that pass returns false and
	 * loads.
	 */
	private boolean releaseMediaPlayer(boolean async) {

		mHandler.removeMessages(MSG_NEXT);
		mHandler.removeMessages(MSG_PREPARED);
		mHandler.removeMessages(MSG_ERROR);
		mHandler.removeMessages(MSG_COMPLETED);
		mHandler.removeMessages(MSG_VIDEOSIZE);
		mHandler.removeMessages(MSG_INFO);
		mHandler.removeMessages(MSG_RELOAD);

		mDuration = 0;
		mVideoWidth = 0;
		mVideoHeight = 0;
		mIsPrepared = false;
		mIsPlaying = false;
		mIsVideoSizeKnown = false;
		mIsCompleted = false;

		mTrackEngine = TRACK_ENGINE_NOP;
		mAudioTracks.clear();
		mAudioTrack = 0;
		// Keeps the "disabled" subtitle entry at position 0.
		while (mSubtitles.size() > 1) {
			mSubtitles.remove(1);
		}
		mSubtitle = 0;
		mOnEventListener.onTrackChanged(TRACK_TYPE_NONE);

		if (mMediaPlayer != null) {
			if (async) {
				// The field is cleared before the thread starts, so no other method can reach the
				// player being released.
				final MediaPlayer mp = mMediaPlayer;
				mMediaPlayer = null;
				Log.i(TAG, "pause processing of messages");
				mHandler.pause();
				// The thread holds the handler only weakly. If the handler has been collected,
				// processing is not resumed and only a warning is logged.
				final WeakReference<VideoHandler> reference = new WeakReference<VideoHandler>(mHandler);
				new Thread() {

					public void run() {
						Log.i(TAG, "release MediaPlayer asynchronously");
						LibIMC.interrupt();
						mp.stop();
						mp.release();
						VideoHandler handler = reference.get();
						if (handler != null) {
							Log.i(TAG, "resume processing of messages");
							handler.resume();
						} else {
							Log.w(TAG, "resume processing of messages failed, handler destroyed!");
						}
					}

				}.start();
				return true;
			} else {
				// Synchronous path: the player is reset and released on the caller's thread, and
				// the method returns false.
				Log.i(TAG, "release MediaPlayer");
				LibIMC.interrupt();
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void nextMediaPlayer() {

		mZoom = mZoomDefault;
		if (mZoomStack.containsKey(mURL)) {
			mZoom = mZoomStack.get(mURL);
		}

		HashMap<String, String> headers = new HashMap<String, String>();
		String url = LibIMC.getNativeURL(mURL, mRecording, mDevice, headers);
		if (!TextUtils.isEmpty(url)) {
			Log.i(TAG, "Try " + mRetries + ": " + url);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(VideoView.this);
			mMediaPlayer.setOnVideoSizeChangedListener(VideoView.this);
			mMediaPlayer.setOnCompletionListener(VideoView.this);
			mMediaPlayer.setOnInfoListener(VideoView.this);
			mMediaPlayer.setOnErrorListener(VideoView.this);
			mMediaPlayer.setOnTimedTextListener(VideoView.this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				for (String key : headers.keySet()) {
					Log.i(TAG, "DataHeader " + key + ": " + headers.get(key));
				}
				mMediaPlayer.setDataSource(mContext, Uri.parse(url), headers);
				mScaleView.setMediaPlayer(mMediaPlayer);
				mMediaPlayer.setScreenOnWhilePlaying(true);
				mMediaPlayer.prepareAsync();
			} catch (Exception e) {
				e.printStackTrace();
				mOnEventListener.onError(ERROR_CONNECTION, 0, 0);
			}
		} else {
			mOnEventListener.onError(ERROR_CONNECTION, 0, 0);
		}
	}

	public boolean navigateMenu(int keyCode) {
		return false;
	}

	@Override
	public void onClick(View v) {
		mOnEventListener.onClick(this);
	}


	// IVideoView

	public void setSlaves(ArrayList<FileItem> parts) {
	}

	@Override
	public void setLive() {
	}

	@Override
	public boolean isRecording() {
		return mRecording;
	}

	@Override
	public boolean isPlaying() {
		return mIsPlaying;
	}

	@Override
	public boolean isPrepared() {
		return mIsPrepared;
	}

	@Override
	public boolean isVideoSizeKnown() {
		return mIsVideoSizeKnown;
	}

	@Override
	public boolean isNavMenu() {
		return false;
	}

	@Override
	public boolean isCompleted() {
		return mIsCompleted;
	}

	@Override
	public int getDuration() {
		// mMediaPlayer is null after a release, and mIsPrepared is cleared at the same time, so
		// these guards keep the getters away from it.
		return mIsPrepared ? mDuration : 0;
	}

	@Override
	public int getCurrentPosition() {
		return mIsPrepared ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getVideoWidth() {
		return mVideoWidth;
	}

	@Override
	public int getVideoHeight() {
		return mVideoHeight;
	}

	@Override
	public String getVideoCodec() {
		return null;
	}

	@Override
	public ArrayList<IVideoView.TrackDescription> getAudioTracks() {
		return mAudioTracks;
	}

	@Override
	public int getAudioTrack() {
		return mAudioTrack;
	}

	@Override
	public ArrayList<IVideoView.TrackDescription> getSubtitles() {
		return mSubtitles;
	}

	@Override
	public int getSubtitle() {
		return mSubtitle;
	}

	@Override
	public void playVideo(String title, String url, boolean recording, String device) {
		releaseMediaPlayer(true);

		Log.i(TAG, "playVideo " + mURL);
		if (!mIsMusicServicePaused) {
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			mContext.sendBroadcast(i);
			mIsMusicServicePaused = true;
		}

		mRetries = 1;
		mTitle = title;
		mURL = url;
		mRecording = recording;
		mDevice = device;
		mRecordView.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);

		if (!mIsSurfaceDelayed) {
			mIsSurfaceDelayed = true;
			mHandler.sendEmptyMessageDelayed(MSG_NEXT, 500);
		} else {
			mHandler.sendEmptyMessage(MSG_NEXT);
		}
	}

	@Override
	public void play() {
		// Only acts when the player is prepared and paused; MSG_INFO is removed first so the
		// restarted tick is the only one.
		if (mIsPrepared && !mIsPlaying) {
			mHandler.removeMessages(MSG_INFO);
			mMediaPlayer.start();
			mIsPlaying = true;
			progressMediaPlayer();
		}
	}

	@Override
	public void pause() {
		if (mIsPrepared && mIsPlaying) {
			mMediaPlayer.pause();
			mIsPlaying = false;
			mHandler.removeMessages(MSG_INFO);
		}
	}

	@Override
	public void stop() {
		releaseMediaPlayer(true);
	}

	@Override
	public void release() {
		releaseMediaPlayer(false);
	}

	@Override
	public void seekTo(int millis) {
		if (mIsPrepared) {
			mHandler.removeMessages(MSG_INFO);
			mIsCompleted = false;
			mMediaPlayer.seekTo(millis);
			mMediaPlayer.start();
			mIsPlaying = true;
			progressMediaPlayer();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void setAudioTrack(int index) {
		if (mIsPrepared && index >= 0 && index < mAudioTracks.size()) {
			try {
				switch (mTrackEngine) {
					case TRACK_ENGINE_JELLY_BEAN:
						Log.i(TAG, "selectTrack " + mAudioTracks.get(index).getIndex());
						mMediaPlayer.selectTrack(mAudioTracks.get(index).getIndex());
						break;
					case TRACK_ENGINE_MELE:
						Method m = MediaPlayer.class.getMethod("switchTrack", int.class);
						Log.i(TAG, "switchTrack " + String.valueOf(index + 1) + "/" +
								String.valueOf(mAudioTracks.size()));
						m.invoke(mMediaPlayer, mAudioTracks.get(index).getIndex());
						break;
				}
				mAudioTrack = index;
				LibIMC.setTrack(mURL, index); // do not set if exceptions occurs
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void setSubtitle(int index) {
		// Only the JELLY_BEAN engine changes the player; position 0 deselects the currently
		// selected subtitle, if there is one. Under the other engines the index is only recorded.
		if (mIsPrepared && index >= 0 && index < mSubtitles.size()) {
			try {
				switch (mTrackEngine) {
					case TRACK_ENGINE_JELLY_BEAN:
						if (index == 0) {
							if (mSubtitle > 0) {
								Log.i(TAG, "deselectTrack " +
										String.valueOf(mSubtitles.get(mSubtitle).getIndex()));
								mMediaPlayer.deselectTrack(mSubtitles.get(mSubtitle).getIndex());
							}
						} else {
							Log.i(TAG, "selectTrack " + mSubtitles.get(index).getIndex());
							mMediaPlayer.selectTrack(mSubtitles.get(index).getIndex());
							if (Util.hasAndroid5_1()) {
								int selected =
										mMediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
								Log.i(TAG, "selected = " + selected);
							}
						}
						break;
				}
				mSubtitle = index;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mHandler.sendEmptyMessage(MSG_COMPLETED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		mHandler.removeMessages(MSG_INFO);
		mHandler.sendMessage(mHandler.obtainMessage(MSG_ERROR, what, extra));
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				Log.w(TAG, "MEDIA_INFO_BUFFERING_START");
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				Log.w(TAG, "MEDIA_INFO_BUFFERING_END");
				break;
			case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
				Log.w(TAG, "MEDIA_INFO_NOT_SEEKABLE");
				break;
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mHandler.sendEmptyMessage(MSG_PREPARED);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mHandler.sendEmptyMessage(MSG_VIDEOSIZE);
	}

	@Override
	public void onTimedText(MediaPlayer mp, final TimedText text) {
		Log.i(TAG, "onTimedText()");
		mHandler.post(new Runnable() {

			public void run() {
				if (text != null) {
					if (text.getText() != null) {
						String value = text.getText().trim();
						Log.i(TAG, "value = " + value);
						mTextView.setVisibility(View.VISIBLE);
						mTextView.setText(value);
					}
				} else {
					mTextView.setVisibility(View.INVISIBLE);
				}
			}

		});
	}

	/**
	 * Holds the view weakly, so queued messages do not keep a discarded view alive.
	 */
	static class VideoHandler extends EventHandler {

		WeakReference<VideoView> _view;

		VideoHandler(VideoView view) {
			_view = new WeakReference<VideoView>(view);
		}

		public void handleEvent(Message msg) {
			VideoView view = _view.get();
			if (view != null) {
				// Checks for another queued MSG_NEXT, which means a newer load is waiting and will
				// release the player. That makes the current message obsolete, including an
				// earlier MSG_NEXT.
				if (hasMessages(MSG_NEXT)) {
					return;
				}
				switch (msg.what) {
					case MSG_NEXT:
					case MSG_RELOAD:
						// A true result means release is still running on its thread; re-sending
						// the same message retries the load afterwards.
						if (view.releaseMediaPlayer(true)) {
							sendEmptyMessage(msg.what);
						} else {
							view.nextMediaPlayer();
						}
						break;
					case MSG_PREPARED:
						view.prepareMediaPlayer();
						break;
					case MSG_COMPLETED:
						view.completeMediaPlayer();
						break;
					case MSG_ERROR:
						view.errorMediaPlayer(msg.arg1);
						break;
					case MSG_INFO:
						view.progressMediaPlayer();
						break;
					case MSG_VIDEOSIZE:
						view.videoSizedMediaPlayer();
						break;
					default:
						super.handleMessage(msg);
						break;
				}
			}
		}
	}

	/**
	 * index is the player's track index, or the position in the vendor track list.
	 */
	static class TrackDescription extends IVideoView.TrackDescription {

		int index;
		String language;
		String descr;

		TrackDescription(int index, String language, String descr) {
			this.index = index;
			this.language = language;
			this.descr = descr;
		}

		@Override
		public int getIndex() {
			return index;
		}

		@Override
		public String getTitle() {
			// The title is the display name of the language, prefixed by the description when one
			// exists. For example, descr "48 kHz 2 ch" gives "48 kHz 2 ch (<language name>)".
			String title = new java.util.Locale(language).getDisplayLanguage();
			if (title == null) {
				title = language;
			}
			if (descr != null && !TextUtils.isEmpty(descr)) {
				title = descr + " (" + title + ")";
			}
			return title;
		}

	}

}
