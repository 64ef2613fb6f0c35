/*
 * Shows one picture, or a slideshow of a playlist, full screen. onCreate takes a playlist or a
 * single URI from the intent and calls nextPicture, which loads the bytes on a background thread,
 * decodes a GIF as a Movie and anything else as a Bitmap scaled to the display, and hands the
 * result to setBitmap on the UI thread. While the slideshow is playing, setBitmap posts
 * mNextPicture on mHandler, and that runnable advances mSelection and calls nextPicture again, so
 * the two form a loop. Key and click handlers step through the list, toggle pause, and show a top
 * bar that hides after three seconds; a wake lock is held from onResume to onPause.
 */
package com.evrimex.sayler.mediacenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileUtils;
import com.evrimex.sayler.mediacenter.util.Util;
import com.evrimex.sayler.mediacenter.widget.GifView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PictureViewer extends Activity implements android.view.View.OnClickListener {
	/**
	 * Used as the log tag and as the wake lock tag.
	 */
	protected static final String TAG = PictureViewer.class.getSimpleName();

	private ImageView mPictureView;
	private GifView mGifView;
	private TextView mTitleView;
	private RelativeLayout mTopView;
	private ImageButton mPauseView;
	private ProgressBar mProgressBar;
	/**
	 * Stays 0 until onCreate reads the display size; a zero width or height makes nextPicture skip
	 * scaling.
	 */
	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;

	private PowerManager.WakeLock mWake;

	/**
	 * Index into mItems of the picture shown; it stays -1 when the intent carried only a URI.
	 */
	private int mSelection = -1;
	/**
	 * Starts true, so a slideshow shows its first picture and waits until the pause button is
	 * pressed before it advances.
	 */
	private boolean mPaused = true;
	/**
	 * URL of the picture last requested; setBitmap compares it with the view tag before applying a
	 * result.
	 */
	private volatile String mURL;
	private ArrayList<FileItem> mItems;
	/**
	 * Slideshow interval in milliseconds, e.g. a photo_interval of "5" gives 5000.
	 */
	private int mDelay;
	/**
	 * Bound to the main looper, so mNextPicture and mHideTop run on the UI thread along with the
	 * view changes they make.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onBackPressed() {
		// The first Back only hides the top bar; a second Back leaves the viewer.
		if (mTopView.getVisibility() == View.VISIBLE) {
			mTopView.setVisibility(View.INVISIBLE);
		} else {
			mHandler.removeCallbacksAndMessages(null);
			// With a playlist of two or more, the caller receives the path of the current item as
			// the result intent's action.
			if (mItems != null && mItems.size() > 1)
				setResult(RESULT_OK, new Intent().setAction(mItems.get(mSelection).getPath()));
			super.onBackPressed();
		}
	}

	/**
	 * Steps forward with wrap-around: with 5 items, selection 4 becomes 5 and is reset to 0.
	 */
	private Runnable mNextPicture = new Runnable() {

		@Override
		public void run() {
			mSelection++;
			if (mSelection >= mItems.size())
				mSelection = 0;
			mURL = mItems.get(mSelection).getPath();
			mTitleView.setText(mItems.get(mSelection).getTitle());
			nextPicture();
		}

	};

	/**
	 * Requires mURL to be set first; a null mURL finishes the activity instead of loading
	 * anything.
	 */
	private void nextPicture() {
		if (mURL != null) {
			mProgressBar.setVisibility(View.VISIBLE);
			final WeakReference<PictureViewer> wr = new WeakReference<PictureViewer>(PictureViewer.this);
			// Copied into finals so the thread works with the values at the time of the call, even
			// if the user moves on.
			final String url = mURL;
			final int width = mDisplayWidth;
			final int height = mDisplayHeight;
			// setBitmap applies a result only while this tag equals mURL.
			mPictureView.setTag(R.drawable.im_icon, url);
			new Thread() {
				@Override
				public void run() {
					// Asks for a garbage collection before a possibly large image is decoded.
					System.gc();
					byte[] data = LibIMC.loadFile(url);
					if (data != null) {
						// Chosen by file extension alone; a GIF is decoded as a Movie so GifView
						// can animate it.
						if (FileUtils.hasExt(url, "gif")) {
							final Movie movie = Movie.decodeByteArray(data, 0, data.length);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									PictureViewer viewer = wr.get();
									if (viewer != null)
										viewer.setBitmap(null, movie);
								}
							});
						} else {
							final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
							final Bitmap bm;
							// The product is zero when either dimension is 0, for example before
							// the display was measured, and the decoded bitmap is then used
							// unscaled; a failed decode stays null.
							if (bitmap != null && (width * height != 0))
								bm = Util.scaleBitmap(bitmap, width, height);
							else
								bm = bitmap;

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									PictureViewer viewer = wr.get();
									if (viewer != null)
										viewer.setBitmap(bm, null);
								}
							});
						}
					} else {
						// A failed load still reaches setBitmap, which clears the image, hides the
						// progress bar and can schedule the next picture.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								PictureViewer viewer = wr.get();
								if (viewer != null)
									viewer.setBitmap(null, null);
							}
						});
					}
				}
			}.start();
		} else {
			finish();
		}
	}

	/**
	 * A null bitmap clears the ImageView; the GIF view is shown only when a movie is given.
	 */
	private void setBitmap(Bitmap bitmap, Movie movie) {
		String tag = (String) mPictureView.getTag(R.drawable.im_icon);
		if (mURL.equals(tag)) {
			mProgressBar.setVisibility(View.GONE);
			mPictureView.setImageBitmap(bitmap);
			mGifView.setVisibility(movie != null ? View.VISIBLE : View.INVISIBLE);
			mGifView.setMovie(movie);
			// A GIF stays up for one play of its animation (movie.duration() ms). Other images,
			// and a GIF with no animation time, stay for mDelay.
			if (mItems != null && mItems.size() > 1 && !mPaused)
				mHandler.postDelayed(mNextPicture, movie != null && movie.duration() > 0 ? movie.duration() : mDelay);
		}
	}

	/**
	 * Posted 3000 ms after the top bar is shown.
	 */
	private Runnable mHideTop = new Runnable() {

		@Override
		public void run() {
			mTopView.setVisibility(View.INVISIBLE);
		}
	};

	@Override
	public void onClick(View v) {
		// The pause button toggles the slideshow only when there are at least two items; any other
		// click shows the top bar.
		switch (v.getId()) {
		case R.id.pause:
			if (mItems != null && mItems.size() > 1) {
				if (mPaused) {
					// Resuming waits a full mDelay before the first advance.
					mHandler.postDelayed(mNextPicture, mDelay);
				} else {
					// Pausing cancels the pending advance, so the current picture stays up.
					mHandler.removeCallbacks(mNextPicture);
				}
				mPaused = !mPaused;
				// The icon is changed only while the button is visible; it is hidden when there
				// are fewer than two items.
				if (mPauseView.getVisibility() == View.VISIBLE)
					mPauseView.setImageResource(mPaused ? R.drawable.ic_action_play : R.drawable.ic_action_pause);
			}
			break;
		default:
			// Removing before posting restarts the three-second timer instead of stacking a second
			// hide.
			mHandler.removeCallbacks(mHideTop);
			mTopView.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mHideTop, 3000);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.hideSystemUiBar(this);

		setContentView(R.layout.picture_viewer);

		mPictureView = (ImageView)findViewById(R.id.picture);
		mGifView = (GifView)findViewById(R.id.gifview);
		mTopView = (RelativeLayout)findViewById(R.id.top);
		mTitleView = (TextView)findViewById(R.id.title);
		mPauseView = (ImageButton)findViewById(R.id.pause);
		mProgressBar = (ProgressBar)findViewById(R.id.progress);
		mPictureView.setOnClickListener(this);
		mPauseView.setOnClickListener(this);

		SharedPreferences pref = Mediacenter.getAppPreferences();
		// The preference holds seconds as a string; the default "3" gives 3000 ms.
		mDelay = Integer.valueOf(pref.getString("photo_interval", "3")) * 1000;

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		mDisplayWidth = size.x;
		mDisplayHeight = size.y;
		Log.i(TAG, "Display: width = " + mDisplayWidth + ", height = " + mDisplayHeight);

		Intent intent = getIntent();
		File file = FileUtils.getExtraFile(intent);
		if (file != null) {
			// && binds tighter than ||, so photos are kept, and streams are kept only with an http
			// or https scheme.
			file.reducePlaylist(new File.OnItemAcceptedCallback() {
				@Override
				public boolean onItemAccepted(FileItem item) {
					return item.getType() == FileItem.TYPE_PHOTO ||
							item.getType() == FileItem.TYPE_STREAM &&
							FileUtils.hasScheme(item.getPath(), "http,https");
				}
			});
			mItems = file.getPlaylist();
			mSelection = file.getSelectedItemPosition();
			mURL = file.getURL();
			mTitleView.setText(file.getTitle());
			nextPicture();
		} else {
			String url = intent.getDataString();
			if (url != null) {
				mURL = url;
				// The title is the last path segment, e.g. "dir/pic.jpg" gives "pic.jpg".
				int index = url.lastIndexOf('/');
				mTitleView.setText(index >= 0 ? url.substring(index + 1) : url);
				nextPicture();
			} else {
				// With neither a file extra nor a data URI there is nothing to show.
				finish();
			}
		}

		// A single picture has nothing to pause.
		if (mItems == null || mItems.size() < 2) {
			mPauseView.setVisibility(View.GONE);
		}

		PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (power != null) {
			// Acquired without a timeout in onResume and released in onPause, so the screen stays
			// on only while the viewer is in the foreground.
			mWake = power.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the top bar is visible, keys get the default handling and each one restarts the
		// hide timer.
		if (mTopView.getVisibility() == View.VISIBLE) {
			mHandler.removeCallbacks(mHideTop);
			mHandler.postDelayed(mHideTop, 3000);
			return super.onKeyDown(keyCode, event);
		}

		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			mHandler.removeCallbacks(mHideTop);
			mTopView.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mHideTop, 3000);
			break;
		// UP advances exactly as the timer does, after cancelling the pending timed advance.
		case KeyEvent.KEYCODE_DPAD_UP:
			if (mItems != null &&  mItems.size() > 1) {
				mHandler.removeCallbacks(mNextPicture);
				mNextPicture.run();
			}
			break;
		// DOWN steps back with wrap-around: from 0 it goes to the last item.
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if (mItems != null && mItems.size() > 1) {
				mHandler.removeCallbacks(mNextPicture);
				mSelection--;
				if (mSelection < 0) mSelection = mItems.size() - 1;
				mURL = mItems.get(mSelection).getPath();
				mTitleView.setText(mItems.get(mSelection).getTitle());
				nextPicture();
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWake != null)
			mWake.release();
	}

	@Override
	protected void onDestroy() {
		// However the viewer ends, a pending advance or top-bar hide must not run after it, and
		// a picture still loading schedules no next one.
		mHandler.removeCallbacksAndMessages(null);
		mPaused = true;
		super.onDestroy();
	}

	@SuppressLint("WakelockTimeout")
	@Override
	protected void onResume() {
		super.onResume();
		if (mWake != null)
			mWake.acquire();
	}
}
