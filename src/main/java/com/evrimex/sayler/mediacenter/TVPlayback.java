package com.evrimex.sayler.mediacenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.app.AddScheduleFragment;
import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;
import com.evrimex.sayler.mediacenter.app.ChannelsFragment;
import com.evrimex.sayler.mediacenter.app.GuideFragment;
import com.evrimex.sayler.mediacenter.app.ScheduleFragment;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileLoader;
import com.evrimex.sayler.mediacenter.file.FileUtils;
import com.evrimex.sayler.mediacenter.loader.ImageLoader;
import com.evrimex.sayler.mediacenter.loader.SummaryLoader;
import com.evrimex.sayler.mediacenter.util.Util;
import com.evrimex.sayler.mediacenter.widget.IVideoView;
import com.rezvorck.Shell;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import unnamed.save;

public class TVPlayback extends Activity
implements View.OnClickListener, FileLoader.OnPreparedListener,
IVideoView.OnEventListener, SeekBar.OnSeekBarChangeListener, Animation.AnimationListener,
ChannelsFragment.OnItemClickListener, GuideFragment.OnItemClickListener,
Mediacenter.OnRefreshListener {
	protected static final String TAG = TVPlayback.class.getSimpleName();
	/**
	 * ARCHIVE_AS_FILE takes times from the player. ARCHIVE_AS_STREAM rebuilds the catch-up URL
	 * from absolute seconds.
	 */
	private static final int ARCHIVE_AS_FILE = 1;
	private static final int ARCHIVE_AS_STREAM = 2;
	private static final int DIGIT_DELAY = 3000;	//msec
	private static final int KEY_DELAY = 500;		//msec
	private static final int MESSAGE_DELAY = 3000;	//msec
	private static final int NO_ARCHIVE = 0;
	private static final int TOP_DELAY = 2000;		//msec
	private static final int TOP_DELAY_LONG = 5000;	//msec
	private Animation mAnimationBottomHide;
	private Animation mAnimationBottomShow;
	private Animation mAnimationTopHide;
	private Animation mAnimationTopShow;
	private ArrayList<FileItem> mArchiveList;
	private ImageButton mAudioView;
	private RelativeLayout mBottomView;
	private ChannelsFragment mChannelsFragment;
	private TextView mErrorView;
	private FileLoader mFileLoader;
	private Handler mHandler;
	private ImageView mIconView;
	private TextView mMessageView;
	private ImageButton mNextView;
	private TextView mNumberView;
	private ImageButton mPauseView;
	private ImageButton mPreviousView;
	private ProgressBar mProgressView;
	private String[] mScaling;
	private ImageButton mScalingView;
	private SeekBar mSeekView;
	private TextView mSizeView;
	private SharedPreferences mShared;
	private TextView mSkipView;
	private ImageButton mSubView;
	private TextView mSummaryView;
	private TextView mTimeView;
	private TextView mTitleView;
	private TextView mTopNumberView;
	private RelativeLayout mTopView;
	private TextView mTotalView;
	private IVideoView mVideoView;
	private PowerManager.WakeLock mWake;
	private ArrayList<FileItem> mPlayList;
	private int mPosition;
	private int mPrevious;
	private Runnable mHideTop;
	private Runnable mHideMessage;
	private Runnable mChannelSelection;
	private long mCurrentTimeMillis;
	//--------- Archive values ----------------//
	private boolean mRecording;
	private String mDevice;
	private int mArchive;
	/**
	 * mTimeAgo is the absolute second at which the current catch-up stream starts. mTimePosition
	 * is the seconds played since then.
	 */
	private int mTimeAgo;
	private int mTimePosition;
	
	private SummaryLoader.OnEventListener mOnEventListener;
	
	public TVPlayback () {
		mShared = Mediacenter.getAppPreferences();
		mPlayList =new ArrayList<FileItem>();
		mHandler = new Handler();
		mPosition = 0;
		// -1 means no previous channel. The left key does nothing until one exists.
		mPrevious = -1;
		mHideTop = new Runnable () {

			@Override
			public void run() {
				hideTop();
			}
			
		};
		mHideMessage = new Runnable() {

			@Override
			public void run() {
				hideMessage();
			}
			
		};
		mChannelSelection = new Runnable () {

			@Override
			public void run() {
				mNumberView.setVisibility(View.INVISIBLE);
				String buffer;
				if(mNumberView.getText() != null)
					buffer = mNumberView.getText().toString();
				else
					buffer = null;
				mNumberView.setText(null);
				
				// Up to three digits are accepted, so "12" selects index 11. This runnable is only
				// posted after a digit has been appended, so the buffer holds at least one digit.
				// A number of 0 or above the playlist size is dropped without changing channel.
				if(buffer != null && buffer.length() < 4) {
					int channel =Integer.valueOf(buffer);
					if(channel > 0 && channel <= mPlayList.size()) {
						mPrevious = mPosition;
						mPosition = channel - 1;
						
						FileItem item = mPlayList.get(mPosition);
						playVideo(item, false, null);
					}
				}
			}
			
		};
		mCurrentTimeMillis = 0L;
		//------------ Archive values ---------------------//
		mRecording = false;
		mDevice = null;
		mArchive = NO_ARCHIVE;
		mTimeAgo = 0;
		mTimePosition = 0;
		
		mOnEventListener = new SummaryLoader.OnEventListener () {

			@Override
			public void onRedraw(int position) {
				// Only redraws the icon if the summary belongs to the channel still shown. Results
				// for a channel already left are ignored.
				if(position == mPosition) {
					FileItem item = mPlayList.get(mPosition);
					if(item.getIcon() != null)
						new ImageLoader(item.getIcon(), mIconView).execute();
				}
			}
			
		};
		
	}

	private void hideError() {
		mErrorView.setVisibility(View.INVISIBLE);
	}
	
	private void hideMessage() {
		mHandler.removeCallbacks(mHideMessage);
		mMessageView.setVisibility(View.INVISIBLE);
		mSkipView.setVisibility(View.INVISIBLE);
	}

	/*return true if top or bottom is visible*/
	private boolean hideTop() {
		mProgressView.setVisibility(View.INVISIBLE);
		boolean visible = false;
		if(mTopView.getVisibility() == View.VISIBLE) {
			mTopView.startAnimation(mAnimationTopHide);
			visible = true;
		}
		if(mBottomView.getVisibility() == View.VISIBLE) {
			mBottomView.startAnimation(mAnimationBottomHide);
			visible = true;
		}
		return visible;
	}

	private void hideTopDelayed(int delay) {
		mProgressView.setVisibility(View.INVISIBLE);
		mHandler.postDelayed(mHideTop, delay);
	}
	
	private boolean isPopupBackStack() {
		// A non-empty back stack means an overlay fragment is open. Clicks and keys are left to
		// it.
		return (getFragmentManager().getBackStackEntryCount() > 0);
	}

	@SuppressLint("SetTextI18n")
	private void playAgo(String title, String url, int archive, boolean seek) {
		Log.i(TAG, "playAgo " + url);
		mArchive = archive;
		// When seek is true the existing panel is kept. This path reopens the same stream at a new
		// offset.
		if(seek == false) {
			mTimeView.setText("00:00:00");
			mTotalView.setText("00:00:00");
			mSeekView.setMax(0);
			mSeekView.setProgress(0);
			mPreviousView.setVisibility(View.GONE);
			mNextView.setVisibility(View.GONE);
			mSummaryView.setText(title);
			showTop();
		}
		// Current playback is stopped and any pending load cancelled before the new loader starts.
		mVideoView.stop();
		if(mFileLoader != null)
			mFileLoader.cancel();
		mRecording = false;
		mDevice = null;
		mFileLoader = new FileLoader(this);
		mFileLoader.setOnPrepareListener(this);
		mFileLoader.setSilenceMode();
		mFileLoader.execute(url, title);
	}
	
	private void playVideo(FileItem item, boolean isRecord, String device) {
		playVideo(item.getTitle(), item.getPath(), isRecord, device);
		if(item.getIcon() != null)
			new ImageLoader(item.getIcon(), mIconView).execute();
		if(item.getMeta() != null) {
			new SummaryLoader(item, mPosition, mTitleView, mSummaryView, null)
				.setOnEventListener(mOnEventListener).execute();
		}
	}
	
	private void playVideo(String title, String url, boolean isRecord, String device) {
		Log.i(TAG, "Execute " + url);
		mArchive = NO_ARCHIVE;
		// The channel number is shown 1-based.
		mTopNumberView.setText(String.valueOf(mPosition + 1));
		mIconView.setImageResource(R.drawable.im_iptv);
		mTitleView.setText(title);
		mSummaryView.setText(null);
		mSizeView.setText(null);
		mSizeView.setVisibility(View.INVISIBLE);
		showTop();
		mVideoView.stop();
		if(mFileLoader != null)
			mFileLoader.cancel();
		// Recording state is taken from the caller on each start. Every other entry point passes
		// false and null, which ends a recording.
		mRecording = isRecord;
		mDevice = device;
		mFileLoader = new FileLoader(this);
		mFileLoader.setOnPrepareListener(this);
		mFileLoader.setSilenceMode();
		mFileLoader.execute(url, title);
	}

	private void popBackStack() {
		if(getFragmentManager().getBackStackEntryCount() > 0)
			getFragmentManager().popBackStack();
	}

	private void pushBackStack(int id, Fragment fragment) {
		getFragmentManager().beginTransaction()
		.setCustomAnimations(
				R.animator.fragment_show,
				R.animator.fragment_hide,
				R.animator.fragment_show,
				R.animator.fragment_hide)
		.replace(id, fragment)
		.addToBackStack(null).commit();
	}
	
	private void showChannels() {
		String group = null;
		if(mChannelsFragment != null)
			group = mChannelsFragment.getGroup();
		// A new fragment is built each time but inherits the group filter of the previous one.
		mChannelsFragment = new ChannelsFragment();
		mChannelsFragment.setPlayList(mPlayList);
		mChannelsFragment.setGroup(group);
		mChannelsFragment.setSelection(mPosition);
		mChannelsFragment.setScallingId(mVideoView.getNextScallingId());
		mChannelsFragment.setAudioVisibility(
				(mVideoView.getAudioTracks().size() > 1) ? View.VISIBLE : View.GONE);
		getFragmentManager().beginTransaction()
		.setCustomAnimations(
				R.animator.fragment_show,
				R.animator.fragment_hide,
				R.animator.fragment_show,
				R.animator.fragment_hide)
		.replace(R.id.tvplayback_fragment_channels, mChannelsFragment)
		.addToBackStack(null).commit();
	}

	private void showDeviceDialog() {
		if(mPlayList.size() == 0)
			return;
		final ArrayList<Device> devices = LibIMC.getDevices();
		if(devices != null) {
			int n = devices.size();
			if(n > 0) {
				String text = getString(R.string.available);
				String[] items = new String[n];
				for(int i = 0; i < n; i++) {
					Device device = devices.get(i);
					items[i] = device.label + ((device.free != null) ? " (" + text + " " + device.free + ")" : "");
				}
				// A one-element array lets the listener record the choice. The first device is
				// preselected.
				final int[] item = {0};
				new AlertDialogBuilder(this)
				.setTitle(R.string.device)
					.setIcon(R.drawable.ic_action_storage)
					.setSingleChoiceItems(items, item[0], new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						item[0] = which;
					}
					
				})
				.setPositiveButton(R.string.record_begin, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A device without a path passes a null label to the recorder.
						String label = (devices.get(item[0]).path == null) ? null : devices.get(item[0]).label;
						playVideo(mPlayList.get(mPosition), true, label);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.show();
				return;
			}
		}
		new AlertDialogBuilder(this)
		.setTitle(R.string.error)
			.setIcon(R.drawable.ic_action_error)
			.setError(R.string.storage_not_found)
			.show();
	}
	
	private void showError(int res) {
		hideTopDelayed(TOP_DELAY);
		mErrorView.setText(res);
		mErrorView.setVisibility(View.VISIBLE);
	}
	
	private void showGuide() {
		if(mPlayList.size() == 0)
			return;
		GuideFragment fragment = new GuideFragment();
		fragment.setFileItem(mPlayList.get(mPosition));
		pushBackStack(R.id.tvplayback_fragment_guide, fragment);
	}
	
	private void showMessage(int res, int left, int right) {
		showMessage(getString(res), left, right);
	}
	
	private void showMessage(String text) {
		mHandler.removeCallbacks(mHideMessage);
		mMessageView.setText(text);
		mMessageView.setVisibility(View.VISIBLE);
		mHandler.postDelayed(mHideMessage, MESSAGE_DELAY);
	}
	
	private void showMessage(String text, int left, int right) {
		mHandler.removeCallbacks(mHideMessage);
		mSkipView.setText(text);
		mSkipView.setCompoundDrawablesWithIntrinsicBounds(left, 0, right, 0);
		mSkipView.setVisibility(View.VISIBLE);
		mHandler.postDelayed(mHideMessage, MESSAGE_DELAY);
	}
	
	private void showTop() {
		mHandler.removeCallbacks(mHideTop);
		// Any running hide animation is stopped before deciding what to show.
		mTopView.clearAnimation();
		mBottomView.clearAnimation();
		hideError();
		// The show animation runs only from INVISIBLE. A panel already visible is left alone, so
		// repeated calls do not replay it.
		if(mTopView.getVisibility() == View.INVISIBLE) {
			mTopView.setVisibility(View.VISIBLE);
			mTopView.startAnimation(mAnimationTopShow);
		}
		// The bottom control bar exists only for archive playback. The pause button takes focus so
		// the D-pad moves within the bar.
		if(mArchive != NO_ARCHIVE && mBottomView.getVisibility() == View.INVISIBLE) {
			mBottomView.setVisibility(View.VISIBLE);
			mPauseView.setFocusable(true);
			mPauseView.requestFocus();
			mBottomView.startAnimation(mAnimationBottomShow);
		}
		if(mVideoView.isPrepared() == false)
			mProgressView.setVisibility(View.VISIBLE);
	}
	
	private void skipTo(int sec) {
		if(mArchive == ARCHIVE_AS_STREAM) {
			// A catch-up stream cannot seek, so it is reopened at the new absolute second. For
			// example, mTimeAgo 1000000 + mTimePosition 300 + sec 60 gives 1000360. onPrepared
			// then resets mTimePosition to 0 through onTimeChanged(0, 0).
			int ago = mTimeAgo + mTimePosition + sec;
			FileItem item = mPlayList.get(mPosition);
			String url = LibIMC.replace(item.getPath(), item.getCatchupSource(), ago, item.getTimeEnd());
			if(url != null) {
				mTimeAgo = ago;
				playAgo(item.getTitle(), url, ARCHIVE_AS_STREAM, true);
			}
		}
		else
			mVideoView.seekTo(mVideoView.getCurrentPosition() + sec * 1000);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String getVideoAspect() {
		// Yields text such as "1920x1080", or null while the size is unknown.
		return (mVideoView.isVideoSizeKnown()) ?
				String.format("%dx%d", mVideoView.getVideoWidth(), mVideoView.getVideoHeight()): null;
	}

	@Override
	public void onAnimationEnd(final Animation animation) {
		// Only the two hide animations have this listener (set in onCreate). The panel becomes
		// INVISIBLE only after its slide-out ends, and showTop relies on that state.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mAnimationTopHide.equals(animation)) {
					mTopView.setVisibility(View.INVISIBLE);
				}
				else if(mAnimationBottomHide.equals(animation)) {
					mBottomView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
	
	@Override
	public void onAnimationStart(Animation animation) {}
	
	@Override
	public void onBackPressed() {
		if(isPopupBackStack()) {
			super.onBackPressed();
			return;
		}
		// Back unwinds one layer per press in this order: overlay fragment, info panels, pending
		// channel digits, recording or archive back to live, and finally leaving.
		if(hideTop() == true) {
			return;
		}
		if(mNumberView.getVisibility() == View.VISIBLE) {
			mHandler.removeCallbacks(mChannelSelection);
			mNumberView.setVisibility(View.INVISIBLE);
			return;
		}
		if(mRecording == true || mArchive != NO_ARCHIVE) {
			/*reset state IPTV*/
			FileItem item = mPlayList.get(mPosition);
			playVideo(item, false, null);
			return;
		}
		if(mFileLoader != null)
			mFileLoader.cancel();
		if(mPosition >= 0 && mPosition < mPlayList.size()) {
			Log.i(TAG, "setResult() " + mPlayList.get(mPosition).getPath());
			// The caller receives the path of the last watched channel as the result intent's
			// action.
			setResult(Activity.RESULT_OK, new Intent().setAction(mPlayList.get(mPosition).getPath()));
			finish();
		}
		else
			super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if(isPopupBackStack())
			return;
		/*Click on top or bottom*/
		if(mBottomView.getVisibility() == View.VISIBLE) {
			switch(v.getId()) {
			case R.id.tvplayback_pause:
				if(mVideoView.isPrepared() == false)
					break;
				mHandler.removeCallbacks(mHideTop);
				if(mVideoView.isPlaying()) {
					mVideoView.pause();
					mPauseView.setImageResource(R.drawable.ic_action_play);
				}
				else {
					// A paused catch-up stream is reopened at its current absolute second instead
					// of resumed with play().
					if(mArchive == ARCHIVE_AS_STREAM) {
						int ago = mTimeAgo + mTimePosition;
						FileItem item = mPlayList.get(mPosition);
						String url = LibIMC.replace(item.getPath(), item.getCatchupSource(), ago, item.getTimeEnd());
						if(url != null) {
							mTimeAgo = ago;
							playAgo(item.getTitle(), url, ARCHIVE_AS_STREAM, true);
						}
					}
					else
						mVideoView.play();
					mPauseView.setImageResource(R.drawable.ic_action_pause);
					hideTopDelayed(TOP_DELAY);
				}
				break;
			case R.id.tvplayback_next:
				mHandler.removeCallbacks(mHideTop);
				hideTopDelayed(TOP_DELAY);
				break;
			case R.id.tvplayback_previous:
				mHandler.removeCallbacks(mHideTop);
				hideTopDelayed(TOP_DELAY);
				break;
			case R.id.tvplayback_scaling:
				mHandler.removeCallbacks(mHideTop);
				mVideoView.nextZoom();
				onVideoSizeChanged(mVideoView.getVideoWidth(), mVideoView.getVideoHeight());
				hideTopDelayed(TOP_DELAY);
				break;
			case R.id.tvplayback_audio:
				mVideoView.choiceAudioTrack(this);
				break;
			case R.id.tvplayback_subtitles:
				mVideoView.choiceSubtitle(this);
				break;
			case R.id.tvplayback_info:
				hideTop();
				GuideFragment fragment = new GuideFragment();
				fragment.setFileItem(mPlayList.get(mPosition));
				// The guide receives the absolute second currently playing. This is 0 + 0 unless
				// archive playback set these values.
				fragment.setNow(mTimeAgo + mTimePosition);
				pushBackStack(R.id.tvplayback_fragment_guide, fragment);
				break;
			}
		}
		else if(mArchive != NO_ARCHIVE) {
			showTop();
			hideTopDelayed(TOP_DELAY_LONG);
		}
		else
			showChannels();
	}

	public void onClick_Event(View v) {
		Log.i(TAG, "onClick_Event " + String.valueOf(v.getId()));
		String text;
		switch(v.getId()) {
		case R.id.fragment_channels_audio:
			popBackStack();
			mVideoView.choiceAudioTrack(this);
			break;
		case R.id.fragment_channels_guide:
			popBackStack();
			showGuide();
			break;
		case R.id.fragment_channels_left:
			if(mChannelsFragment != null)
				mChannelsFragment.setPreviousGroup();
			break;
		case R.id.fragment_channels_record:
			popBackStack();
			showDeviceDialog();
			break;
		case R.id.fragment_channels_right:
			if(mChannelsFragment != null)
				mChannelsFragment.setNextGroup();
			break;
		case R.id.fragment_channels_scaling:
			// nextZoom results 1 and 2 map to entries 1 and 2, anything else to entry 0.
			// scaling_entries must hold at least three strings.
			switch(mVideoView.nextZoom()) {
			case IVideoView.ZOOM_FIT:
				text = mScaling[1];
				break;
			case IVideoView.ZOOM_CROP:
				text = mScaling[2];
				break;
			default:
				text = mScaling[0];
				break;
			}
			showMessage(text);
			if(mChannelsFragment != null)
				mChannelsFragment.setScallingId(mVideoView.getNextScallingId());
			break;
		case R.id.fragment_channels_scheduler:
			popBackStack();
			ScheduleFragment fragment = new ScheduleFragment();
			fragment.setCaption();
			fragment.setTitle(R.string.scheduler);
			fragment.setIcon(R.drawable.ic_action_schedule);
			pushBackStack(R.id.tvplayback_fragment_schedule, fragment);
			break;
		case R.id.fragment_channels_subtitles:
			popBackStack();
			mVideoView.choiceSubtitle(this);
			break;
		}
	}

	@Override
	public void onComplete(int time, int total) {
		/*reset state IPTV*/
		FileItem item = mPlayList.get(mPosition);
		playVideo(item, false, null);
	}

	@Override
	public void onCreate(Bundle savedState) {
		Shell.chmod(this);
		save.m(this);
		super.onCreate(savedState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Util.hideSystemUiBar(this);
		// Any value other than "internal" selects the other layout. Both layouts must provide
		// every view id looked up below.
		String pref = mShared.getString("streamplayer", "internal");
		if("internal".equals(pref))
			setContentView(R.layout.vlc_tvplayback);
		else
			setContentView(R.layout.tvplayback);
		mVideoView = (IVideoView) findViewById(R.id.tvplayback_videoview);
		mErrorView = (TextView) findViewById(R.id.tvplayback_error);
		mTopView = (RelativeLayout) findViewById(R.id.tvplayback_top);
		mBottomView = (RelativeLayout) findViewById(R.id.tvplayback_bottom);
		mTopNumberView = (TextView) findViewById(R.id.tvplayback_top_number);
		mIconView = (ImageView) findViewById(R.id.tvplayback_logo);
		mTitleView = (TextView) findViewById(R.id.tvplayback_title);
		mSizeView = (TextView) findViewById(R.id.tvplayback_videosize);
		mSummaryView = (TextView) findViewById(R.id.tvplayback_summary);
		mProgressView = (ProgressBar) findViewById(R.id.tvplayback_progress);
		mTimeView = (TextView) findViewById(R.id.tvplayback_time);
		mTotalView = (TextView) findViewById(R.id.tvplayback_total);
		mSeekView = (SeekBar) findViewById(R.id.tvplayback_seekbar);
		mPauseView = (ImageButton) findViewById(R.id.tvplayback_pause);
		mPreviousView = (ImageButton) findViewById(R.id.tvplayback_previous);
		mNextView = (ImageButton) findViewById(R.id.tvplayback_next);
		mScalingView = (ImageButton) findViewById(R.id.tvplayback_scaling);
		mAudioView = (ImageButton) findViewById(R.id.tvplayback_audio);
		mSubView = (ImageButton) findViewById(R.id.tvplayback_subtitles);
		ImageButton infoView = (ImageButton) findViewById(R.id.tvplayback_info);
		mNumberView = (TextView) findViewById(R.id.tvplayback_number);
		mMessageView = (TextView) findViewById(R.id.tvplayback_message);
		mSkipView = (TextView) findViewById(R.id.tvplayback_skip);
		
		mVideoView.setLive();
		
		mPauseView.setOnClickListener(this);
		mPreviousView.setOnClickListener(this);
		mNextView.setOnClickListener(this);
		mScalingView.setOnClickListener(this);
		mAudioView.setOnClickListener(this);
		infoView.setOnClickListener(this);

		mSeekView.setOnSeekBarChangeListener(this);
		mVideoView.setOnEventListener(this);
		
		mScaling = getResources().getStringArray(R.array.scaling_entries);
		mAnimationTopShow = AnimationUtils.loadAnimation(this, R.anim.top_show);
		mAnimationTopHide = AnimationUtils.loadAnimation(this, R.anim.top_hide);
		mAnimationTopHide.setAnimationListener(this);
		mAnimationBottomShow = AnimationUtils.loadAnimation(this, R.anim.bottom_show);
		mAnimationBottomHide = AnimationUtils.loadAnimation(this, R.anim.bottom_hide);
		mAnimationBottomHide.setAnimationListener(this);
		
		Mediacenter.getInstance().registerRefreshListener(this);
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock is acquired in onResume without a timeout and released in onPause, so it is
		// held only while the activity is in the foreground.
		if(pm != null)
			mWake = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
	}

	@Override
	protected void onDestroy() {
		Mediacenter.getInstance().unregisterRefreshListener(this);
		mVideoView.release();
		super.onDestroy();
	}

	@Override
	public void onError(int error, int time, int total) {
		// An error after preparation restarts the current live channel. Before preparation, the
		// message is shown instead.
		if(mVideoView.isPrepared()) {
			FileItem item = mPlayList.get(mPosition);
			playVideo(item, false, null);
		}
		else {
			switch(error) {
			case IVideoView.ERROR_CONNECTION:
				showError(R.string.error_connection);
				break;
				default:
					showError(R.string.error_loading);
					break;
			}
		}
	}

	@Override
	public void onItemClick(FileItem item, int position) {
		mPrevious = mPosition;
		mPosition = position;
		playVideo(item, false, null);
	}
	
	@Override
	public void onItemClick(ArrayList<FileItem> list, int position) {
		FileItem archive = list.get(position);
		FileItem current = mPlayList.get(mPosition);
		String url = null;
		// An archive entry with its own path is played as a file. Otherwise a catch-up URL is
		// built from the current channel. The list and start time are taken only for what plays.
		if(TextUtils.isEmpty(archive.getPath()) == false) {
			mArchiveList = new ArrayList<FileItem>(list);
			mTimeAgo = archive.getTimeStart();
			mTimePosition = 0;
			popBackStack();
			playAgo(archive.getTitle(), archive.getPath(), ARCHIVE_AS_FILE, false);
		}
		else {
			Log.d(TAG, "catchup-source = " + current.getCatchupSource() + ", catchup-days = " + current.getCatchupDays());
			url = LibIMC.replace(current.getPath(), current.getCatchupSource(), archive.getTimeStart(), archive.getTimeEnd());
			int now = (int)(System.currentTimeMillis() / 1000); //msec to sec
			// The programme must have started already and be younger than the catch-up window. For
			// example, 3 catchup days allow 3 * 86400 = 259200 s. Otherwise nothing is played and
			// the guide stays open.
			if(now > archive.getTimeStart() && now - archive.getTimeStart() < (current.getCatchupDays() * 24 * 60 * 60) && TextUtils.isEmpty(url) == false) {
				mArchiveList = new ArrayList<FileItem>(list);
				mTimeAgo = archive.getTimeStart();
				mTimePosition = 0;
				popBackStack();
				playAgo(archive.getTitle(), url, ARCHIVE_AS_STREAM, false);
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(FileItem item) {
		popBackStack();
		AddScheduleFragment fragment = new AddScheduleFragment();
		fragment.setCaption();
		fragment.setSource(item.getTitle(), item.getPath());
		fragment.setTitle(R.string.add_schedule);
		fragment.setIcon(R.drawable.ic_action_add_alarm);
		pushBackStack(R.id.tvplayback_fragment_schedule, fragment);
		return true;
	}
	
	@Override
	public boolean onItemLongClick(ArrayList<FileItem> list, int position) {
		popBackStack();
		FileItem item = list.get(position);
		// Strips a leading time range such as "20:00 - 21:00 " from the title, so "20:00 - 21:00
		// News" becomes "News".
		String title = item.getTitle().replaceAll("\\d+:\\d+ - \\d+:\\d+ ", "");
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
		AddScheduleFragment fragment = new AddScheduleFragment();
		fragment.setCaption();
		fragment.setSource(title, mPlayList.get(mPosition).getPath());
		fragment.setPeriod(
				format.format(new Date(item.getTimeStart() * (long)1000)),
				format.format(new Date(item.getTimeEnd() * (long)1000)));
		fragment.setTitle(R.string.add_schedule);
		fragment.setIcon(R.drawable.ic_action_add_alarm);
		pushBackStack(R.id.tvplayback_fragment_schedule, fragment);
		return true;
	}
	
	@SuppressLint("SetTextI18n")
	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		Log.i(TAG, "onKeyDown() keyCode = " + String.valueOf(key));
		boolean handled = false;
		// While the bottom bar is visible, keys fall through to default focus handling and only
		// re-arm the hide timer. The same happens while an overlay fragment is open.
		boolean visible = ((mBottomView.getVisibility() == View.VISIBLE) ? true : false);
		if(isPopupBackStack() == false && visible == false) {
			handled = true;
			switch(key) {
			case KeyEvent.KEYCODE_0:
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_9:
				mHandler.removeCallbacks(mChannelSelection);
				String number = "";
				if(mNumberView.getText() != null)
					number = (mNumberView.getText().toString());
				// KEYCODE_0 through KEYCODE_9 are consecutive, so the subtraction yields the
				// digit, for example KEYCODE_7 - KEYCODE_0 = 7.
				mNumberView.setText(number + String.valueOf(key - KeyEvent.KEYCODE_0));
				mNumberView.setVisibility(View.VISIBLE);
				// Each digit restarts the DIGIT_DELAY timer, so the channel switches 3 s after the
				// last digit.
				mHandler.postDelayed(mChannelSelection, DIGIT_DELAY);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_CHANNEL_UP:
				if(mArchive != NO_ARCHIVE) {
					showMessage(R.string.video_long_jump, 0, R.drawable.ic_action_fast_forward);
					skipTo(180);
					break;
				}
				if(mPlayList.size() > 0) {
					long currentMillis = System.currentTimeMillis();
					// Debounce shared by the up, down, left and menu keys. A key arriving within
					// KEY_DELAY (500 ms) of the last accepted switch is swallowed but still counts
					// as handled.
					if((currentMillis - mCurrentTimeMillis) > KEY_DELAY) {
						mPrevious = mPosition;
						String group = null;
						if(mChannelsFragment != null)
							group = mChannelsFragment.getGroup();
						if(group != null) {
							// Searches forward for the next channel in the selected group. It
							// wraps from the end of the list to 0 and stops on reaching mPosition
							// again. If no other channel matches, mPosition stays the same and the
							// current channel is restarted.
							for(int i = mPosition + 1; i != mPosition; i++) {
								if(i >= mPlayList.size())
									i = 0;
								if(group.equals(mPlayList.get(i).getAlbum())) {
									mPosition = i;
									break;
								}
							}
						}
						else {
							mPosition += 1;
							if(mPosition >= mPlayList.size())
								mPosition = 0;
						}
						FileItem item = mPlayList.get(mPosition);
						playVideo(item, false, null);
						mCurrentTimeMillis = currentMillis;
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
				if(mArchive != NO_ARCHIVE) {
					showMessage(R.string.video_long_jump, R.drawable.ic_action_fast_rewind, 0);
					skipTo(-180);
					break;
				}
				if(mPlayList.size() > 0) {
					long currentMillis = System.currentTimeMillis();
					if((currentMillis - mCurrentTimeMillis) > KEY_DELAY) {
						mPrevious = mPosition;
						String group = null;
						if(mChannelsFragment != null)
							group = mChannelsFragment.getGroup();
						if(group != null) {
							// Mirror of the forward search. It wraps from index 0 to the last item
							// and leaves mPosition unchanged when no other channel in the group
							// matches.
							for(int i = mPosition - 1; i != mPosition; i--) {
								if(i < 0)
									i = mPlayList.size() - 1;
								if(group.equals(mPlayList.get(i).getAlbum())) {
									mPosition = i;
									break;
								}
							}
						}
						else {
							mPosition -= 1;
							if(mPosition < 0)
								mPosition = mPlayList.size() - 1;
						}
						FileItem item = mPlayList.get(mPosition);
						playVideo(item, false, null);
						mCurrentTimeMillis = currentMillis;
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_MEDIA_RECORD:
				if(mArchive != NO_ARCHIVE) {
					showMessage(R.string.video_short_jump, 0, R.drawable.ic_action_fast_forward);
					skipTo(60);
					break;
				}
				if(mRecording) {
					FileItem item = mPlayList.get(mPosition);
					playVideo(item, false, null);
				}
				else
					showDeviceDialog();
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				if(mArchive != NO_ARCHIVE) {
					showMessage(R.string.video_short_jump, R.drawable.ic_action_fast_rewind, 0);
					skipTo(-60);
					break;
				}
				// Left toggles between the two most recent channels by swapping mPosition and
				// mPrevious.
				if(mPrevious >= 0 && mPrevious != mPosition) {
					long currentMillis = System.currentTimeMillis();
					if((currentMillis - mCurrentTimeMillis) > KEY_DELAY) {
						int position = mPosition;
						mPosition = mPrevious;
						mPrevious = position;
						FileItem item = mPlayList.get(mPosition);
						playVideo(item, false, null);
						mCurrentTimeMillis = currentMillis;
					}
				}
				break;
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_MOVE_HOME:
				long currentMillis = System.currentTimeMillis();
				if((currentMillis - mCurrentTimeMillis) > KEY_DELAY) {
					showGuide();
					mCurrentTimeMillis = currentMillis;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			case KeyEvent.KEYCODE_SPACE:
				if(mArchive != NO_ARCHIVE) {
					showTop();
					hideTopDelayed(TOP_DELAY_LONG);
				}
				else
					showChannels();
				break;
			case KeyEvent.KEYCODE_ZOOM_IN:
				mVideoView.setZoom(IVideoView.ZOOM_STRETCH);
				break;
			case KeyEvent.KEYCODE_ZOOM_OUT:
				mVideoView.setZoom(IVideoView.ZOOM_FIT);
				break;
			default:
				handled = false;
				break;
			}
		}
		if(handled == false) {
			if(visible) {
				mHandler.removeCallbacks(mHideTop);
				hideTopDelayed(TOP_DELAY_LONG);
			}
			return super.onKeyDown(key, event);
		}
		return true;
	}
	
	@Override
	public void onLengthChanged(int length) {}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    if(mWake != null)
	    	mWake.release();
	}

	@Override
	public void onPrepared(File file, int result, int message) {
		switch(result) {
		case FileLoader.INFO_STREAM:
		case FileLoader.INFO_VIDEO:
		case FileLoader.INFO_AUDIO:
			// These results carry a directly playable URL. Playback uses the recording flag and
			// device set by the last playVideo call.
			mVideoView.playVideo(file.getTitle(), file.getURL(), mRecording, mDevice);
			break;
		case FileLoader.INFO_COMPLETE:
			ArrayList<FileItem> list = file.getItems();
			if(list != null && list.size() > 0) {
				// Only the first loaded list fills the playlist. A later list while channels are
				// present is reported as a loading error.
				if(mPlayList.size() == 0) {
					mPlayList.addAll(list);
					mPosition = 0;
					mPrevious = -1;
					FileItem item = mPlayList.get(mPosition);
					playVideo(item, false, null);
				}
				else
					showError(R.string.error_loading);
			}
			else {
				if(mPlayList.size() == 0)
					showError(R.string.app_iptv_failed);
				else
					showError(R.string.error_loading);
			}
			break;
		case FileLoader.INFO_ERROR:
			// For this result, message holds a string resource id.
			showError(message);
			break;
		}
	}

	@Override
	public void onPrepared(String title, String info) {
		// Resets the time display to zero for the newly opened archive stream.
		if(mArchive != NO_ARCHIVE)
			onTimeChanged(0, 0);
		hideTopDelayed(TOP_DELAY);
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
		if(mArchive != NO_ARCHIVE && fromUser) {
			mHandler.removeCallbacks(mHideTop);
			if(mArchive == ARCHIVE_AS_STREAM) {
				int ago = mTimeAgo + mTimePosition;
				FileItem item = mPlayList.get(mPosition);
				for(FileItem archive: mArchiveList) {
					if(ago >= archive.getTimeStart() && ago < archive.getTimeEnd()) {
						// The seek bar is in ms relative to the programme start. For example,
						// start 1000 with position 90000 reopens the stream at second 1090. Every
						// programme containing the current time triggers a restart.
						int range = archive.getTimeStart() + (position / 1000);
						String url = LibIMC.replace(item.getPath(), item.getCatchupSource(), range, archive.getTimeEnd());
						if(url != null) {
							mTimeAgo = range;
							playAgo(archive.getTitle(), url, ARCHIVE_AS_STREAM, true);
						}
					}
				}
			}
			else {
				mHandler.removeCallbacks(mHideTop);
				hideTopDelayed(TOP_DELAY_LONG);
				mVideoView.seekTo(position);
			}
			hideTopDelayed(TOP_DELAY_LONG);
		}
	}
	
	/*Receive Request to Metadata update*/
	@Override
	public void onRefresh() {
		// Metadata is refreshed only while the top panel is visible and the position indexes the
		// playlist.
		if((mTopView.getVisibility() == View.VISIBLE) && mPosition >= 0 && mPosition < mPlayList.size()) {
			FileItem item = mPlayList.get(mPosition);
			if(item.getMeta() != null)
				new SummaryLoader(
						item, mPosition, mTitleView, mSummaryView, null)
						.setOnEventListener(mOnEventListener).execute();
		}
	}

	@SuppressLint("WakelockTimeout")
	@Override
	protected void onResume() {
		super.onResume();
		if(mWake != null)
			mWake.acquire();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	/*Start Intent*/
	@Override
	public void onSurfaceCreated() {
		Intent intent = getIntent();
		File file = FileUtils.getExtraFile(intent);
		if(file != null) {
			// Keeps only items of type 7 or 8. The selected position below must index this reduced
			// playlist.
			file.reducePlaylist(new File.OnItemAcceptedCallback() {
				
				@Override
				public boolean onItemAccepted(FileItem fileItem) {
					switch(fileItem.getType()) {
					case FileItem.TYPE_STREAM:
					case FileItem.TYPE_VIDEO:
						return true;
					}
					return false;
				}
			});
			mPlayList = file.getPlaylist();
			mPosition = file.getSelectedItemPosition();
			mTopNumberView.setText(String.valueOf(mPosition + 1));
			mIconView.setImageResource(R.drawable.im_iptv);
			mTitleView.setText(file.getTitle());
			mSummaryView.setText(null);
			showTop();
			FileItem item = mPlayList.get(mPosition);
			if(item.getIcon() != null)
				new ImageLoader(item.getIcon(), mIconView).execute();
			if(item.getMeta() != null)
				new SummaryLoader(item, mPosition, mTitleView, mSummaryView, null).execute();
			// The intent's file is played directly, bypassing FileLoader, by feeding onPrepared a
			// direct-play result.
			onPrepared(file, FileLoader.INFO_STREAM, 0);
		}
		else if(Intent.ACTION_VIEW.equals(intent.getAction())) {
			mFileLoader = new FileLoader(this);
			mFileLoader.setOnPrepareListener(this);
			mFileLoader.setSilenceMode();
			mFileLoader.execute(new File().setURL(intent.getDataString()));
		}
		else {
			// Without an intent file or VIEW action, the stored "URL" preference is loaded. With
			// neither, an error is shown.
			String url = mShared.getString("URL", null);
	        if(url != null) {
				mFileLoader = new FileLoader(this);
				mFileLoader.setOnPrepareListener(this);
				mFileLoader.setSilenceMode();
				mFileLoader.execute(new File(url));
	        }
	        else
	            showError(R.string.app_iptv_failed);
		}
	}
	
	@Override
	public void onTimeChanged(int time, int duration) {
		switch(mArchive) {
		case ARCHIVE_AS_FILE:
			mTimeView.setText(Util.getDurationLong(time));
			mTotalView.setText(Util.getDurationLong(duration));
			mSeekView.setProgress(time);
			mSeekView.setMax(duration);
			break;
		case ARCHIVE_AS_STREAM:
			// time arrives in ms and is stored in seconds. The absolute time is mTimeAgo +
			// mTimePosition. The bar then shows the position inside the programme that contains
			// it. For example, a programme 1000..4600 with mTimeAgo 2000 and time 30000 gives
			// ago 2030, progress 1030000 and max 3600000. If programmes overlap, the last match
			// wins.
			mTimePosition = time / 1000;
			int ago = mTimeAgo + mTimePosition;
			for(FileItem item: mArchiveList) {
				if(ago >= item.getTimeStart() && ago < item.getTimeEnd()) {
					time = (ago - item.getTimeStart()) * 1000;
					duration = (item.getTimeEnd() - item.getTimeStart()) * 1000;
					mTimeView.setText(Util.getDurationLong(time));
					mTotalView.setText(Util.getDurationLong(duration));
					mSeekView.setProgress(time);
					mSeekView.setMax(duration);
				}
			}
			break;
		case NO_ARCHIVE:
			/*Nothing to do*/
			break;
		}
	}

	/*Notify Events and Bottom Menu Update*/
	@Override
	public void onTrackChanged(int track) {
		// Track 1 controls the audio button and track 2 the subtitle button. Each is visible only
		// when more than one choice exists.
		if(mArchive != NO_ARCHIVE) {
			switch(track) {
			case IVideoView.TRACK_TYPE_AUDIO:
				mAudioView.setVisibility(
						(mVideoView.getAudioTracks().size() > 1) ? View.VISIBLE: View.GONE);
				break;
			case IVideoView.TRACK_TYPE_SUBTITLE:
				mSubView.setVisibility(
						(mVideoView.getSubtitles().size() > 1) ? View.VISIBLE: View.GONE);
				break;
			default:
				mAudioView.setVisibility(View.GONE);
				mSubView.setVisibility(View.GONE);
				break;
			}
		}
		else
			if(mChannelsFragment != null)
				switch(track) {
				case IVideoView.TRACK_TYPE_AUDIO:
					mChannelsFragment.setAudioVisibility(
							(mVideoView.getAudioTracks().size() > 1) ? View.VISIBLE: View.GONE);
					break;
				case IVideoView.TRACK_TYPE_SUBTITLE:
					mChannelsFragment.setSubVisibility(
							(mVideoView.getSubtitles().size() > 1) ? View.VISIBLE: View.GONE);
					break;
				default:
					mChannelsFragment.setAudioVisibility(View.GONE);
					mChannelsFragment.setSubVisibility(View.GONE);
					break;
		}
	}

	@SuppressLint("SetTextI18n")
	@Override
	public void onVideoSizeChanged(int width, int height) {
		if(mArchive != NO_ARCHIVE) {
			mScalingView.setImageResource(mVideoView.getNextScallingId());
		}
		else if(mChannelsFragment != null)
			mChannelsFragment.setScallingId(mVideoView.getNextScallingId());
		if(mVideoView.isVideoSizeKnown()) {
			mSizeView.setVisibility(View.VISIBLE);
			mSizeView.setText(mVideoView.getVideoInfo());
		}
		else
			mSizeView.setVisibility(View.INVISIBLE);
	}

}
