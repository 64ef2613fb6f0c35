/*
 * Plays a full-screen playlist passed in the intent's "LIST" extra. Streams, video and audio go
 * through an IVideoView, and photos show in an ImageView as a timed slide show. Playback begins
 * once the view reports its surface. From then on nextTrack, previousTrack and playTrack move the
 * shared mPosition cursor, and each item is either handed to a FileLoader, whose
 * mOnPreparedListener decides how to play the result, or played directly by its type. Completion,
 * errors, the photo timer, hardware keys and RemotePlayer commands all lead back to those methods,
 * while LibIMC is kept told of the title, state, duration and position.
 */
package com.evrimex.sayler.mediacenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.FileLoader;
import com.evrimex.sayler.mediacenter.media.RemotePlayer;
import com.evrimex.sayler.mediacenter.util.AsyncTask;
import com.evrimex.sayler.mediacenter.util.Util;
import com.evrimex.sayler.mediacenter.widget.IVideoView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class DemoPlayback extends Activity implements IVideoView.OnEventListener, RemotePlayer.OnSendKeyListener {

	protected static final String TAG = DemoPlayback.class.getSimpleName();
	
	private Handler mHandler = new Handler();
	private ArrayList<FileItem> mArray;
	private FileLoader mFileLoader;
	private PhotoLoader mPhotoLoader;
	private PowerManager.WakeLock mWake;
	private ImageView mImageView;
	private IVideoView mVideoView;
	/**
	 * Starts at -1 so the first nextTrack lands on index 0; every track change goes through this
	 * cursor.
	 */
	private int mPosition = -1;
	/**
	 * Failures since the last item that played or showed; once it reaches the playlist size the
	 * activity finishes, so a list where every item fails ends instead of cycling.
	 */
	private int mErrors = 0;
	/**
	 * Milliseconds a photo stays before the slide show advances, taken from the "photo_interval"
	 * setting in seconds.
	 */
	private int mDelay = 0;
	private SharedPreferences mShared;
	/**
	 * Label put before titles reported to LibIMC for loader-resolved items; playTrack sets it from
	 * a title ending in ".http".
	 */
	private String mPrefix = "";
	/**
	 * Time of the previous Menu/Home press, used to detect a double press.
	 */
	private long mCurrentTimeMillis = 0;
	/**
	 * True only between the start of playback in onSurfaceCreated and onDestroy; onSendKey rejects
	 * remote keys while it is false and posts its actions to the handler rather than running them
	 * directly.
	 */
	private AtomicBoolean mValid = new AtomicBoolean(false);
	/**
	 * Visibility given to the image view when the video view reports prepared: VISIBLE for audio
	 * so the last photo stays on screen, INVISIBLE for video and streams.
	 */
	private int mVisibility = View.INVISIBLE;

	/**
	 * Posted with mDelay after a photo is shown to advance the slide show; playTrack and onDestroy
	 * remove it.
	 */
	private Runnable mNotify = new Runnable() {
		@Override
		public void run() {
			nextTrack();
		}
	};
	
	/**
	 * Receives the outcome of a FileLoader run for the current item; the status decides how the
	 * resolved file is played or whether the list moves on.
	 */
	private FileLoader.OnPreparedListener mOnPreparedListener = new FileLoader.OnPreparedListener() {
		@Override
		public void onPrepared(File file, int status, int message) {
			switch(status) {
			case FileLoader.INFO_STREAM:
			case FileLoader.INFO_VIDEO:
			case FileLoader.INFO_PLAYBACK:
				mVisibility = View.INVISIBLE;
				// The title is reported only when it differs from the URL, so a bare URL is not
				// shown as a title.
				if(!TextUtils.equals(file.getTitle(), file.getURL()))
					LibIMC.setPlaying(mPosition, mPrefix + file.getTitle());
				mVideoView.playVideo(file.getTitle(), file.getURL());
				break;
			case FileLoader.INFO_PHOTO:
				LibIMC.setPlaying(mPosition, mPrefix + file.getTitle());
				new PhotoLoader(file.getURL()).execute();
				break;
			// The item resolved to a folder-like list of child items.
			case FileLoader.INFO_COMPLETE:
				ArrayList<FileItem> items = file.getItems();
				if(items != null && items.size() > 0) {
					if(mArray.size() > 1) {
						// With subdirectory processing off, or a selection view, only the first
						// child is played in the folder's place and the list is left unchanged.
						if(!mShared.getBoolean("process_subdirectories", true) || file.getView() == FileItemList.VIEW_SELECT) {
							FileItem item = items.get(0);
							LibIMC.setPlaying(mPosition, mPrefix + item.getTitle());
							execute(item.getPath(), item.getTitle());
							break;
						}
						// Otherwise the children replace the folder in the list. Example: [A, F,
						// C] at position 1 with F giving [x, y] becomes [A, x, y, C], and position
						// drops to 0 so the following nextTrack plays x.
						ArrayList<FileItem> list = new ArrayList<FileItem>();
						list.addAll(mArray.subList(0, mPosition));
						list.addAll(items);
						list.addAll(mArray.subList(mPosition+1, mArray.size()));

						mArray = list;
						--mPosition;
						RemotePlayer.setList(mArray);
					} else {
						mArray = items;
						mPosition = -1;
						RemotePlayer.setList(mArray);
					}
				} else if(++mErrors >= mArray.size()) {
					// A folder that loads with no items counts as a failure, as 107 does.
					finish();
					break;
				}
				nextTrack();
				break;
			case FileLoader.INFO_START:
			case FileLoader.INFO_DISMISS:
				break;
			case FileLoader.INFO_AUDIO:
				mVisibility = View.VISIBLE;
				LibIMC.setPlaying(mPosition, mPrefix + file.getTitle());
				mVideoView.playVideo(file.getTitle(), file.getURL());
				break;
			case FileLoader.INFO_ERROR:
				++mErrors;
				if(mErrors >= mArray.size())
					finish();
				else
					nextTrack();
				break;
			// Any other status just skips ahead.
			default:
				nextTrack();
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate()");
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		Util.hideSystemUiBar(this);
		
		mShared = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// "internal" picks the vlc layout; both layouts are read through the same view ids.
		if("internal".equals(mShared.getString("videoplayer", "internal")))
			setContentView(R.layout.vlc_demoplayback);
		else
			setContentView(R.layout.demoplayback);

		mVideoView = (IVideoView) findViewById(R.id.demoplayback_videoview);
        mImageView = (ImageView) findViewById(R.id.demoplayback_imageview);
		
		// "3" gives 3000 ms; a non-numeric value makes Integer.valueOf throw.
		mDelay = Integer.valueOf(mShared.getString("photo_interval", "3")) * 1000;
		
		mVideoView.setOnEventListener(this);
		
		// May be null; onSurfaceCreated checks it before anything reads it.
		mArray = getIntent().getParcelableArrayListExtra("LIST");
		
		// Acquired in onResume and released in onPause, keeping the screen bright while this
		// activity is in front.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if(pm != null)
        	mWake = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
	}
	
	@Override
	protected void onDestroy() {
		// Pending slide-show advances and the loaders are stopped before the video view is
		// released, so none can reach it afterwards.
		mHandler.removeCallbacks(mNotify);

		if(mFileLoader != null)
			mFileLoader.cancel();
		if(mPhotoLoader != null)
			mPhotoLoader.cancel();
		
		// Clears what LibIMC reports as playing once the player goes away.
		LibIMC.setPlayingList(null);
		LibIMC.setPlaying(0, null);
		
		mValid.set(false);
		mVideoView.release();
		
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Shows or hides the image view as chosen when the item started, and resets the failure count
	 * because an item did play. The duration is reported in seconds.
	 */
	@Override
	public void onPrepared(String title, String url) {
		mImageView.setVisibility(mVisibility);
		mErrors = 0;
		LibIMC.setPlayingState(RemotePlayer.STATE_PLAYING);
		LibIMC.setPlayingDuration(mVideoView.getDuration() / 1000);
	}
	
	@Override
	public void onComplete(int time, int total) {
		// Moves on, wrapping back to the first item at the end, so the list loops.
		nextTrack();
	}
	
	@Override
	public void onLengthChanged(int length) {
		LibIMC.setPlayingDuration(length / 1000);
	}

	@Override
	public void onTimeChanged(int position, int length) {
		// Reported in whole seconds: 90500 ms becomes 90.
		LibIMC.setPlayingPosition(position / 1000);
	}
	
	@Override
	public void onSurfaceCreated() {
		// Playback starts here, not in onCreate; a missing or empty list clears the LibIMC state
		// and closes the activity.
		LibIMC.setPlayingState(RemotePlayer.STATE_PREPARE);

		if(mArray != null)
			Log.i(TAG, "playlist size = " + mArray.size());

		if(mArray != null && mArray.size() > 0) {
			RemotePlayer.setList(mArray);
			RemotePlayer.setListener(this);
			mValid.set(true);
			nextTrack();
		}
		else {
			LibIMC.setPlaying(0, null);
			LibIMC.setPlayingList(null);
			finish();
		}
	}

	@Override
	public void onTrackChanged(int track) {
	}

	@Override
	public void onVideoSizeChanged(int width, int height) {
	}

	/**
	 * Counts toward the failure limit like a loader error, then skips ahead or finishes.
	 */
	@Override
	public void onError(int error, int time, int total) {
		LibIMC.setPlayingState(RemotePlayer.STATE_ERROR);
		++mErrors;
		if(mErrors >= mArray.size())
			finish();
		else
			nextTrack();
	}

	/**
	 * Cancels any earlier loader so only the latest item resolves; "auto" quality is passed as
	 * "720P".
	 */
	private void execute(String file, String name) {
		if(mFileLoader != null)
			mFileLoader.cancel();
		
		String quality = mShared.getString("quality", "720P");
		
		if("auto".equals(quality))
			quality = "720P";
				
		mFileLoader = new FileLoader(this);
		mFileLoader.setOnPrepareListener(mOnPreparedListener);
		mFileLoader.setSilenceMode();
		mFileLoader.execute(new File(file, name).setQuality(quality));
	}
	
	/**
	 * Skips to previous track.
	 */
	private void previousTrack() {
		// Wraps from the first item to the last.
		--mPosition;
		
		if(mPosition < 0)
			mPosition = mArray.size() - 1;

		playTrack();
	}

	/**
	 * Skips to next track.
	 */
	private void nextTrack() {
		// Wraps past the last item back to 0.
		++mPosition;

		if(mPosition >= mArray.size())
			mPosition = 0;

		playTrack();
	}
	
	/**
	 * Plays the track.
	 */
	private void playTrack() {
		if(mFileLoader != null)
			mFileLoader.cancel();		
		// A picture still loading, or its pending advance, belongs to the track left behind.
		if(mPhotoLoader != null)
			mPhotoLoader.cancel();
		mHandler.removeCallbacks(mNotify);
		
		// mPosition must already be in range; every caller sets or wraps it first.
		FileItem item = mArray.get(mPosition);
		mPrefix = "";

		// Parse title 
		String title = item.getTitle();
		
		// A title such as "Radio.http" gives the prefix "Radio: "; index > 0 skips titles that
		// start with the dot.
		if(title != null) {
			int index = title.lastIndexOf(".");
			
			if(index > 0 && ".http".equals(title.substring(index)))
				mPrefix = title.substring(0, index) + ": ";
		}
		
		LibIMC.setPlaying(mPosition, item.getTitle());
		LibIMC.setPlayingState(RemotePlayer.STATE_PREPARE);
	
		// Paths LibIMC can prepare go through FileLoader; the rest are played straight from their
		// type.
		if(LibIMC.isPrepareable(item.getPath())) {
			execute(item.getPath(), item.getTitle());
		} else {
			switch(item.getType()) {
			case FileItem.TYPE_STREAM:
			case FileItem.TYPE_VIDEO:
				mVisibility = View.INVISIBLE;
				mVideoView.playVideo(item.getTitle(), item.getPath());
				break;
			case FileItem.TYPE_AUDIO:
				mVisibility = View.VISIBLE;
				mVideoView.playVideo(item.getTitle(), item.getPath());
				break;
			case FileItem.TYPE_PHOTO:
	            new PhotoLoader(item.getPath()).execute();
				break;
		    // An item of unknown type ends the activity.
		    default:
		    	finish();
		    	break;
			}
		}
	}

	/**
	 * Toggles playback
	 */
	private void toggle() {
		// Does nothing until the video view is prepared, so keys pressed while a photo shows or a
		// load runs are ignored.
		if(mVideoView.isPrepared()) {
			if(mVideoView.isPlaying()) {
				LibIMC.setPlayingState(RemotePlayer.STATE_PAUSED);
				mVideoView.pause();
			} else {
				LibIMC.setPlayingState(RemotePlayer.STATE_PLAYING);
				mVideoView.play();
			}
		}
	}

	/**
	 * Pauses playback
	 */
	private void pause() {
		if(mVideoView.isPrepared() && mVideoView.isPlaying()) {
			LibIMC.setPlayingState(RemotePlayer.STATE_PAUSED);
			mVideoView.pause();
		}
	}

	/**
	 * Resumes playback
	 */
	private void play() {
		if(mVideoView.isPrepared() && !mVideoView.isPlaying()) {
			LibIMC.setPlayingState(RemotePlayer.STATE_PLAYING);
			mVideoView.play();
		}
	}
	
	/**
	 * Fast forward or fast backward current stream.
	 */
	private void seekTo(int msec) {
		// Relative seek: at 10000 ms a -15000 step gives -5000, clamped to 0; a target at or past
		// the duration is dropped.
		int position = mVideoView.getCurrentPosition();
		int duration = mVideoView.getDuration();
		
		msec += position;
		
		if(msec < 0)
			msec = 0;
		
		if(msec < duration)
			mVideoView.seekTo(msec);
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean state = false;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			toggle();
			state = true;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			seekTo(-15 * 1000);
			state = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			seekTo(15 * 1000);
			state = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			seekTo(1 * 60 * 1000);
			state = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			seekTo(-1 * 60 * 1000);
			state = true;
			break;
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_MOVE_HOME:
			// Two presses within 2000 ms skip to the next track; a single press only records its
			// time.
			long currentTimeMillis = System.currentTimeMillis();
			if((currentTimeMillis - mCurrentTimeMillis) < 2000)
				nextTrack();
			mCurrentTimeMillis = currentTimeMillis;
			state = true;
			break;
		case KeyEvent.KEYCODE_ZOOM_IN:
			mVideoView.setZoom(IVideoView.ZOOM_STRETCH);
			state = true;
			break;
		case KeyEvent.KEYCODE_ZOOM_OUT:
			mVideoView.setZoom(IVideoView.ZOOM_FIT);
			state = true;
			break;
		}
		
		// Keys not handled above fall through to the default handling.
		if(!state)
			state = super.onKeyDown(keyCode, event);
		
		return state;
	}
	
	@SuppressLint("WakelockTimeout")
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mWake != null)
			mWake.acquire();
		
		mVideoView.play();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if(mWake != null)
			mWake.release();
		
		mVideoView.pause();
	}


	/**
	 * Downloads and decodes a picture off the main thread, then shows it and schedules the slide
	 * show. Its constructor clears the old image and registers itself as mPhotoLoader so playTrack
	 * and onDestroy can cancel it.
	 */
	class PhotoLoader extends AsyncTask {
		private volatile String _filepath;
		private Bitmap _bitmap;
	
		PhotoLoader(String filepath) {
			super();
			_filepath = filepath;
			mImageView.setImageBitmap(null);
			mPhotoLoader = this;
		}

		@Override
		public boolean doInBackground() {
			System.gc();
			try {
				URL myFileUrl = new URL(_filepath);
				URLConnection conn = myFileUrl.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				// An exception or undecodable data leaves _bitmap null, and onPostExecute treats
				// that as a failure.
				_bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		public void onPostExecute() {
			// A failed picture counts toward the limit; below it, the error state is reported and
			// the slide show still moves on.
			if(_bitmap == null) {
				++mErrors;
				
				if(mErrors >= mArray.size()) {
					finish();
					return;
				}
				
				LibIMC.setPlayingState(RemotePlayer.STATE_ERROR);
			} else {
				mErrors = 0;
				mImageView.setImageBitmap(_bitmap);
				// Dropped after handing it to the view so the task holds no second reference.
				_bitmap = null;
				LibIMC.setPlayingState(RemotePlayer.STATE_PLAYING);
			}
			
			// Stops any running video so the picture replaces it.
			mVideoView.stop();
			
			mImageView.setVisibility(View.VISIBLE);
			
			// If the next item is audio, it starts at once with the photo still showing; otherwise
			// a list of more than one item advances after mDelay, and a lone photo stays on
			// screen.
			if(mPosition < mArray.size() - 1 && mArray.get(mPosition+1).getType() == FileItem.TYPE_AUDIO)
				nextTrack();
			else if(mArray.size() > 1)
				mHandler.postDelayed(mNotify, mDelay);
		}
	}

	/**
	 * Returns a status at once, while the action runs later on the thread that created mHandler.
	 * Before playback starts or after onDestroy it returns ERROR_OVERFLOW, and unknown ids give
	 * ERROR_INVALID_KEY.
	 */
	@Override
	public int onSendKey(int id, int value) {
		int state = RemotePlayer.ERROR_INVALID_KEY;
		
		if(mValid.get() == false)
			state = RemotePlayer.ERROR_OVERFLOW;
		else
			switch(id) {
			case RemotePlayer.KEY_PREV:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						previousTrack();
					}});
				state = RemotePlayer.ERROR_NO;
				break;
			case RemotePlayer.KEY_NEXT:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						nextTrack();
					}});
				state = RemotePlayer.ERROR_NO;
				break;
			case RemotePlayer.KEY_STOP:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						DemoPlayback.this.finish();
					}});
				state = RemotePlayer.ERROR_NO;
				break;
			case RemotePlayer.KEY_PAUSE:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						pause();
					}});
				state = RemotePlayer.ERROR_NO;
				break;
			case RemotePlayer.KEY_PLAY:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						play();
					}});
				state = RemotePlayer.ERROR_NO;
				break;
			case RemotePlayer.KEY_SEEK:
				{
					// Value is an absolute position in seconds, converted to milliseconds.
					final int msec = value;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(mVideoView.isPrepared())
								mVideoView.seekTo(msec * 1000);
						}});
					state = RemotePlayer.ERROR_NO;
				}
				break;
			case RemotePlayer.KEY_SELECT:
				{
					final int index = value;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// The index is checked when the action runs because the list can
							// change between posting and running.
							if(index >= 0 && index < mArray.size()) {
								mPosition = index;
								playTrack();
							}
						}});
					state = RemotePlayer.ERROR_NO;
				}
				break;
			}

		return state;
	}
}
