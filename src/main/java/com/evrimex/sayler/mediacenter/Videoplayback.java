/*
 * Plays the video named by the MRL intent extra on a SurfaceView, with a wait overlay, an info
 * panel with a seek bar, and D-pad and menu key control. Once the surface exists, a VideoLoader
 * resolves the MRL through LibIMC on a background thread into a label, a playable MRL, a next
 * item, a meta string and seekable/direct flags, then hands them to playVideo on the UI thread.
 * playVideo builds a MediaPlayer and prepares it from a worker thread. onPrepared starts playback
 * and a once-per-second progress loop, which also reports the position through
 * LibIMC.notifyPlayback when meta is set. Completion, a menu double press or an empty MRL move on
 * to the next item through a new loader, or finish the activity when there is none.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * Acts as the listener for player, surface, seek bar and click callbacks, so they all run on this
 * activity and share its fields.
 */
public class Videoplayback extends Activity implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnSeekCompleteListener, View.OnClickListener, SurfaceHolder.Callback,
		MediaPlayer.OnErrorListener, SeekBar.OnSeekBarChangeListener {
	protected static final String TAG = "VideoPlayback";
	/**
	 * Intent extra key read in onCreate; its value seeds the first VideoLoader.
	 */
	public static final String MRL = "MRL";

	private LinearLayout mWait;
	private TextView mWaitName;
	private ProgressBar mWaitBar;
	private TextView mWaitError;

	private LinearLayout mInfo;
	private TextView mTitle;
	private TextView mTime;
	private TextView mTotal;
	private SeekBar mSeekbar;

	private SurfaceView mPreview = null;
	private MediaPlayer mPlayer = null;
	private SurfaceHolder mHolder = null;
	private PowerManager.WakeLock mWake;

	/**
	 * doCleanUp resets both flags for each new player, and onVideoSizeChanged starts playback only
	 * when both are true.
	 */
	private boolean mIsVideoSizeKnown = false;
	private boolean mIsVideoReadyToBePlayed = false;

	/**
	 * Runs mNotify and mNotifyHide, so progress updates and panel hiding happen on the thread that
	 * created the activity.
	 */
	private Handler mHandler = new Handler();
	private Runnable mNotify = null;
	private Runnable mNotifyHide = null;

	/**
	 * The loader in flight, if any. It is replaced when chaining to the next item, cancelled in
	 * onDestroy, and cleared after onPostExecute.
	 */
	private VideoLoader mLoader = null;
	/**
	 * This field and the five after it are written only by VideoLoader: cleared in onPreExecute
	 * and set in onPostExecute.
	 */
	private String mLabel = null;
	private String mMrl = null;
	private String mNext = null;
	private String mMeta = null;
	private boolean mSeekable = false;
	private boolean mDirect = false;

    /**
     * Time of the last menu press in ms; 0 means no press is waiting for a second one.
     */
    private long mMillis = 0;
    

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.videoplayback);
		
		mPreview = (SurfaceView)findViewById(R.id.videoSurface);
		mPreview.setOnClickListener(this);
		// Surface clicks do nothing until startVideoPlayback makes the surface clickable.
		mPreview.setClickable(false);

		mHolder = mPreview.getHolder();
		// The surfaceCreated callback is what starts the first load.
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mWait = (LinearLayout)findViewById(R.id.videoWait);
		mWaitName = (TextView)findViewById(R.id.videoWaitName);
		mWaitBar = (ProgressBar)findViewById(R.id.videoWaitBar);
		mWaitError = (TextView)findViewById(R.id.videoWaitError);

		mInfo = (LinearLayout)findViewById(R.id.videoInfo);
		mTitle = (TextView)findViewById(R.id.videoInfoTitle);
		mTime = (TextView)findViewById(R.id.videoInfoTime);
		mTotal = (TextView)findViewById(R.id.videoInfoTotal);
		mSeekbar = (SeekBar)findViewById(R.id.videoInfoSeek);
		mSeekbar.setOnSeekBarChangeListener(this);

		// StartProgressUpdate reposts this runnable, so the loop continues until the player is
		// null or the callbacks are removed.
		mNotify = new Runnable() {
			public void run() {
				StartProgressUpdate();
			}
		};

		mNotifyHide = new Runnable() {
			public void run() {
				mInfo.setVisibility(View.INVISIBLE);
			}
		};

		Intent intent = getIntent();
		// May be null; the loader then returns type 0 with no MRL, and playVideo finishes the
		// activity.
		mMrl = intent.getStringExtra(MRL);

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A screen-dim lock keeps the screen from turning off while the video plays.
		mWake = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VideoPlayback");
		// This lock is released in onBackPressed, or in onDestroy when the activity ends otherwise.
		mWake.acquire();
	}

	/**
	 * Refreshes the time labels and seek bar from the player and reports progress. It then reposts
	 * itself, so one call starts a loop that repeats every second.
	 */
	public void StartProgressUpdate() {
		if (mPlayer != null) {
			int time = mPlayer.getCurrentPosition();
			int total = mPlayer.getDuration();
			mTime.setText(Util.GetDuration(time));
			mTotal.setText(Util.GetDuration(total));
			// The seek bar range is in milliseconds, so onProgressChanged can pass its progress
			// straight to seekTo.
			mSeekbar.setMax(total);
			mSeekbar.setProgress(time);
			// Example: 30000 ms played of 120000 ms gives 25; a duration of 0 gives 0 and avoids
			// dividing by zero.
			int percent = (total == 0) ? 0 : (time * 100 / total);
			if (mMeta != null) {
				LibIMC.notifyPlayback(mMeta + "&action=update&time=" + String.valueOf(time / 1000) +
					"&percent=" + String.valueOf(percent));
			}
			mHandler.postDelayed(mNotify, 1000);
		}
	}

	/**
	 * Posts to the UI thread because the worker thread in playVideo also drives the overlay; a
	 * null text shows as an empty name.
	 */
	public void showWait(final String txt) {
		runOnUiThread(new Runnable() {
			public void run() {
				mWaitName.setText((txt == null) ? "" : txt);
				mWaitError.setVisibility(View.GONE);
				mWaitBar.setVisibility(View.VISIBLE);
				mWait.setVisibility(View.VISIBLE);
				mWait.refreshDrawableState();
			}
		});
	}

	/**
	 * Swaps the spinner for the message; it stays until something calls hideWait.
	 */
	public void showWaitError(final String txt) {
		runOnUiThread(new Runnable() {
			public void run() {
				mWaitError.setText((txt == null) ? "" : txt);
				mWaitError.setVisibility(View.VISIBLE);
				mWaitBar.setVisibility(View.GONE);
				mWait.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideWait() {
		runOnUiThread(new Runnable() {
			public void run() {
				mWait.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Drops any current player first, then either chains to the next item or creates a new player.
	 * Must run on the UI thread, as it does from onPostExecute.
	 */
	public void playVideo() {
		releaseMediaPlayer();
		doCleanUp();

		// mMrl is null when the loader found no mrl attribute.
		if (mMrl == null) {
			if (mNext != null) {
				mLoader = new VideoLoader(mNext);
				mLoader.execute();
			} else finish();
			return;
		}

		showWait(mLabel);

		mPlayer = new MediaPlayer();
		mPlayer.setOnBufferingUpdateListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnVideoSizeChangedListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setWakeMode(getApplicationContext(), PowerManager.FULL_WAKE_LOCK);

		final MediaPlayer player = mPlayer;
		new Thread(){
			public void run(){
				try {
					if (!mDirect) {
						// A handle of 0 means creation failed; the catch below shows the loading
						// error.
						long array = LibIMC.createArray(mMrl);
						if (array == 0) throw new IllegalArgumentException();
						int type = LibIMC.getArrayType(array);
						String mrl = mMrl;

						// follow types 3 and 7 through their first entry until another type is reached
						while (type == 3 || type == 7) {
							Item it = LibIMC.fetchArray(array);
							if (it == null) break;
							mrl = it.mrl;
							LibIMC.destroyArray(array);
							array = LibIMC.createArray(mrl);
							if (array == 0) break;
							type = LibIMC.getArrayType(array);
						}

						LibIMC.destroyArray(array);
						// Type 0 after resolution is reported as a connection error.
						if (type == 0) throw new IOException();

						// Uses the player created above, not the field that a release may null or a
						// later playVideo replace. Locks the same object as releaseMediaPlayer, so
						// setup and release never interleave; a released player throws
						// IllegalStateException.
						synchronized (player) {
							player.setDataSource(LibIMC.getUrlForPlaying(mrl, false));
							player.setDisplay(mHolder);
							player.prepareAsync();
						}
					} else {
						// Direct mode skips the array resolution and asks LibIMC for the URL of
						// mMrl as given.
						synchronized (player) {
							player.setDataSource(LibIMC.getUrlForPlaying(mMrl, false));
							player.setDisplay(mHolder);
							player.prepareAsync();
						}
					}
				} catch(IllegalArgumentException e) {
					showWaitError(getString(R.string.play_error_loading));
					Log.i(TAG, "========== IllegalArgumentException ===========");
					e.printStackTrace();
				} catch(IllegalStateException e) {
					showWaitError(getString(R.string.play_error_loading));
					Log.i(TAG, "========== IllegalStateException ===========");
					e.printStackTrace();
				} catch(IOException e) {
					showWaitError(getString(R.string.play_error_connection));
					Log.i(TAG, "========== IOException ===========");
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes the info panel; the next one reports the position and
		// leaves.
		if (mInfo.getVisibility() == View.VISIBLE) {
			mHandler.removeCallbacks(mNotifyHide);
			mInfo.setVisibility(View.INVISIBLE);
		} else {
			int time = (mPlayer == null) ? 0 : mPlayer.getCurrentPosition();
			// With no player, time 0 and total 1 give a percent of 0.
			int total = (mPlayer == null) ? 1 : mPlayer.getDuration();
			int percent = (total == 0) ? 0 : (time * 100 / total);
			if (mMeta != null) {
				LibIMC.notifyPlayback(mMeta + "&action=return&time=" + String.valueOf(time / 1000) +
					"&percent=" + String.valueOf(percent));
			}
			releaseMediaPlayer();
			doCleanUp();
			mWake.release();
			super.onBackPressed();
		}
	}

    /**
     * Moves by len ms from the current position, clamped at 0. Example: at 5000 ms, -10000 seeks
     * to 0. At 95000 ms of 100000, +10000 gives 105000, which is not below the total, so nothing
     * happens.
     */
    private void seekTo(int len) {
        if ((mPlayer != null) && mSeekable) {
            int time = mPlayer.getCurrentPosition();
            int total = mPlayer.getDuration();
            time = time + len;
            if (time < 0) time = 0;
            if (time < total) {
                mPlayer.seekTo(time);
                mPlayer.start();

                mHandler.removeCallbacks(mNotifyHide);
                mInfo.setVisibility(View.VISIBLE);
                mHandler.postDelayed(mNotifyHide, 5000);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, handled here or not, still reaches super.onKeyDown below.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if ((mPlayer != null) && mSeekable) {
                    // Pausing removes the progress loop so no updates are reported; resuming
                    // restarts it.
                    if (mPlayer.isPlaying()) {
                        mHandler.removeCallbacks(mNotify);
                        mPlayer.pause();
                    } else {
                        mPlayer.start();
                        StartProgressUpdate();
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                seekTo(-10*1000);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                seekTo(10*1000);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                seekTo(-60*1000);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                seekTo(60*1000);
                break;
            case KeyEvent.KEYCODE_MENU:
            {
                // a second press within two seconds skips to the next item
                long time = System.currentTimeMillis();
                // Example: presses at t and t+1500 ms skip ahead, while a press at t+2500 counts
                // as a new first press.
                if ((mMillis > 0) && (time-mMillis < 2*1000) && mSeekable && (mNext != null)) {
                    mMillis = 0;

					if (mMeta != null) {
						LibIMC.notifyPlayback(mMeta + "&action=watched");
					}
                    releaseMediaPlayer();
                    doCleanUp();
                    mHandler.removeCallbacks(mNotifyHide);
                    mInfo.setVisibility(View.INVISIBLE);
                    if (mLoader != null) {
                        // The old loader is cancelled so that its onPostExecute publishes nothing
                        // and cannot start a second player.
                        mLoader.cancel(false);
                        mLoader = null;
                    }
                    mLoader = new VideoLoader(mNext);
                    mLoader.execute();
                    // Leaves the switch, so the info panel is not shown for the skipping press.
                    break;
                }
                mMillis = time;

                mHandler.removeCallbacks(mNotifyHide);
                mInfo.setVisibility(View.VISIBLE);
                mHandler.postDelayed(mNotifyHide, 10000);
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	public void onSeekComplete(MediaPlayer mp) {
	}

	/**
	 * Reports the item as watched, then loads the next item or finishes when none is set.
	 */
	public void onCompletion(MediaPlayer mp) {
		if (mMeta != null) {
			LibIMC.notifyPlayback(mMeta + "&action=watched");
		}
		releaseMediaPlayer();
		doCleanUp();
		if (mNext != null) {
			if (mLoader != null) {
				mLoader.cancel(false);
				mLoader = null;
			}
			mLoader = new VideoLoader(mNext);
            mLoader.execute();
		} else finish();
	}

	/**
	 * Runs once prepareAsync finishes; it starts the video and the one-second progress loop.
	 */
	public void onPrepared(MediaPlayer mp) {
		if (mMeta != null) {
			LibIMC.notifyPlayback(mMeta + "&action=got");
		}

		startVideoPlayback();
		StartProgressUpdate();
	}

	/**
	 * Shows the info panel for 10 seconds, and each click restarts the timer.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.videoSurface:
				mHandler.removeCallbacks(mNotifyHide);
				mInfo.setVisibility(View.VISIBLE);
				mHandler.postDelayed(mNotifyHide, 10000);
				break;
		}
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
	}

	/**
	 * Loading starts only here, so the surface exists by the time the worker calls
	 * setDisplay(mHolder).
	 */
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		mLoader = new VideoLoader(mMrl);
		mLoader.execute();
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Starts playback only when both flags are set.
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mIsVideoSizeKnown = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
			startVideoPlayback();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A loader still running would otherwise start a new player after destruction.
		if (mLoader != null) mLoader.cancel(false);
		releaseMediaPlayer();
		doCleanUp();
		if (mWake.isHeld()) mWake.release();
	}

	/**
	 * Stops the progress loop, hides the overlay and resets the seek bar even when there is no
	 * player.
	 */
	private void releaseMediaPlayer() {
		Log.v(TAG, "releaseMediaPlayer()");
		mHandler.removeCallbacks(mNotify);
		hideWait();
		if (mPlayer != null) {
			Log.i(TAG, "releaseMediaPlayer() / player release()");
			synchronized (mPlayer) {
				mPlayer.release();
				mPlayer = null;
			}
		}
		mSeekbar.setProgress(0);
	}

	private void doCleanUp() {
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	/**
	 * Requires a prepared, non-null mPlayer; it rewinds to 0, starts, and enables surface clicks.
	 */
	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		mPlayer.seekTo(0);
		mPlayer.start();
		mPreview.setClickable(true);
		hideWait();
	}

	/**
	 * Returning false makes MediaPlayer call onCompletion afterwards, which moves on to the next
	 * item or finishes.
	 */
	public boolean onError(MediaPlayer mp, int what, int extra) {
		showWaitError(getString(R.string.error));
		return false;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Ignores the setProgress calls from StartProgressUpdate, which would otherwise seek to
		// the current position every second.
		if ((!mSeekable) || (mPlayer == null) || (fromUser == false)) return;
		mPlayer.seekTo(progress);
		mPlayer.start();
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Resolves one MRL in the background; its results reach the activity only on the UI thread in
	 * onPostExecute.
	 */
	class VideoLoader extends AsyncTask<Void, Void, Integer> {
		private String loLabel = null;
		private String loMrl = null;
		private String loNext = null;
		private String loMeta = null;
		private boolean loSeekable = false;
		private boolean loDirect = false;

		public VideoLoader(String mrl) {
			loMrl = mrl;
		}

		@Override
		protected void onPreExecute() {
			// Clears the activity's item fields so that the next item, meta and flags of the
			// previous item are not used while loading.
			mLabel = null;
			mMrl = null;
			mNext = null;
			mMeta = null;
			mSeekable = false;
			mDirect = false;
			showWait(loLabel);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			if (isCancelled()) return 0;
			int type = 0;
			if (loMrl != null) {
				long array = LibIMC.createArray(loMrl);
				// Cleared so that it holds an MRL only if type-100 attributes supply one;
				// otherwise a null MRL is published.
				loMrl = null;
				if (array != 0) {
					type = LibIMC.getArrayType(array);
					switch (type) {
					// type 100 carries the playback attributes
					case 100:
						Table table = LibIMC.getArrayAttributes(array);
						if (table != null) {
							String value;
							value = table.getValue("label");
							if (value != null) loLabel = value;
							value = table.getValue("mrl");
							if (value != null) loMrl = value;
							value = table.getValue("next");
							if (value != null) loNext = value;
							value = table.getValue("meta");
							if (value != null) loMeta = value;
							value = table.getValue("seekable");
							// Only the exact string "true" turns a flag on.
							if ((value != null) && value.equals("true")) loSeekable = true;
							value = table.getValue("direct");
							if ((value != null) && value.equals("true")) loDirect = true;
						}
						break;
					}
					LibIMC.destroyArray(array);
				}
			}
			return type;
		}

		@Override
		protected void onPostExecute(Integer result) {
			hideWait();
			// A cancelled task publishes nothing and starts no playback.
			if (!isCancelled()) {
				mLabel = loLabel;
				mMrl = loMrl;
				mNext = loNext;
				mMeta = loMeta;
				mSeekable = loSeekable;
				mDirect = loDirect;
				mTitle.setText(mLabel);
				playVideo();
				mLoader = null;
			}
		}
	}
}
