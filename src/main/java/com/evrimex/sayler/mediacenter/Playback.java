/*
 * An Android activity that plays one video URL or walks a playlist of items, with a timed
 * on-screen control overlay. Startup happens in onSurfaceCreated, which reads the launch intent
 * and either plays at once or hands a File to execute; FileLoader then reports back through
 * onPrepared(File, int, int), which plays the result, resolves it again or expands folder listings
 * into the playlist. The video view's callbacks (onPrepared(String, String), onTimeChanged,
 * onComplete, onError) update the overlay, the LibIMC now-playing state and the stored resume
 * times. mPlayList, mSelection and mPlayFile are shared by the track navigation, back handling and
 * remote-key paths, and one Handler runs every timeout and every posted remote action.
 */
package com.evrimex.sayler.mediacenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;
import com.evrimex.sayler.mediacenter.app.DetailedFragment;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.FileLoader;
import com.evrimex.sayler.mediacenter.file.FileUtils;
import com.evrimex.sayler.mediacenter.media.RemotePlayer;
import com.evrimex.sayler.mediacenter.util.Util;
import com.evrimex.sayler.mediacenter.widget.IVideoView;

import java.util.ArrayList;

public class Playback extends Activity implements FileLoader.OnPreparedListener, View.OnClickListener, IVideoView.OnEventListener, SeekBar.OnSeekBarChangeListener, Animation.AnimationListener, RemotePlayer.OnSendKeyListener {

    /**
     * Log tag, also passed as the wake lock's tag in onCreate.
     */
    protected static final String TAG = Playback.class.getSimpleName();

    /**
     * Milliseconds the controls stay up after the last interaction; also the wait before an error
     * auto-advances to the next track.
     */
    private final static int CONTROLS_DELAY = 5000;
    /**
     * Milliseconds a toast-style message stays up, the window for a double Menu/Home press, and
     * the delay before the title bar hides once a video is prepared.
     */
    private final static int MESSAGE_DELAY = 2000;
    /**
     * Read for the keys "videoplayer" or the pref_name extra, "quality", "resumeplay",
     * "resume_limit" and "process_subdirectories".
     */
    private SharedPreferences mShared = Mediacenter.getAppPreferences();
    /**
     * Runs all the delayed hides and the posted remote actions; every caller removes a runnable
     * before posting it again, so at most one copy of each is pending.
     */
    private Handler mHandler = new Handler();

    /**
     * The loader of the current resolution; execute and onBackPressed cancel it, so only the
     * newest request reports to onPrepared.
     */
    private FileLoader mFileLoader;
    /**
     * Indexed by mSelection; set in onSurfaceCreated and replaced when a listing is expanded. An
     * empty list marks single-URL mode, in which back navigation and the resume key skip the
     * playlist.
     */
    private ArrayList<FileItem> mPlayList;
    /**
     * Base URL combined with each FileItem to build its File and its resume-time key.
     */
    private String mPlayURL;

    private IVideoView mVideoView;
    private Animation mAnimationTopShow;
    private Animation mAnimationTopHide;
    private Animation mAnimationBottomShow;
    private Animation mAnimationBottomHide;

    private Runnable mHideMessage = new Runnable() {
        @Override
        public void run() {
            hideMessage();
        }
    };
    private Runnable mHideControls = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };
    private Runnable mHideWait = new Runnable() {
        @Override
        public void run() {
            hideWait(0);
        }
    };

    private PowerManager.WakeLock mWake;
    private RelativeLayout mTopView;
    private RelativeLayout mBottomView;
    private ProgressBar mProgressView;
    private TextView mTitleView;
    private TextView mSizeView;
    private TextView mTimeView;
    private TextView mTotalView;
    private SeekBar mSeekView;
    private ImageButton mPauseView;
    private ImageButton mPreviousView;
    private ImageButton mNextView;
    private ImageButton mScalingView;
    private ImageButton mAudioView;
    private ImageButton mSubtitlesView;
    private ImageButton mInfoView;
    private TextView mMessageView;
    private TextView mErrorView;
    private String[] mScaling;
    /**
     * Supplies the title shown in the top bar; INFO_VIDEO and INFO_PLAYBACK results both replace
     * it.
     */
    private File mFile = new File();
    /**
     * The file whose next/previous links, seekability and events drive navigation; only an
     * INFO_PLAYBACK result replaces it, so a later INFO_VIDEO result leaves the navigation on the
     * last playback file.
     */
    private File mPlayFile = new File();
    /**
     * URL reported by the video view when it became ready; one of the two keys saveTime writes the
     * position under.
     */
    private String mURL;
    /**
     * Quality applied to every File before it is loaded; settled in onSurfaceCreated.
     */
    private String mQuality;
    /**
     * Current playlist index. It can drop to -1 for a moment after a folder is spliced in, and the
     * next nextTrack raises it back.
     */
    private int mSelection = 0;
    /**
     * Item passed to DetailedFragment by the info button; the button is hidden when this is null.
     */
    private FileItem mDescription;
    /**
     * Time of the first Menu/Home press still waiting for a second one; 0 means none is pending.
     */
    private long mCurrentTimeMillis = 0;
    /**
     * Posted by showError to move on after a failed load; any key press in onKeyDown removes it.
     */
    private Runnable mNextDo = new Runnable() {
        @Override
        public void run() {
            nextTrack(false);
        }
    };

    /**
     * Only starts the hide animations; onAnimationEnd sets the bars INVISIBLE once they finish.
     * The return value tells onBackPressed whether this Back press was used up closing the
     * overlay.
     */
    private boolean hideControls() {
        boolean hide = mBottomView.getVisibility() == View.VISIBLE;
        if (hide) {
            mHandler.removeCallbacks(mHideControls);
            mTopView.startAnimation(mAnimationTopHide);
            mBottomView.startAnimation(mAnimationBottomHide);
        }
        return hide;
    }

    /**
     * Cancels the pending timeout too, so a stale hide cannot fire against a later message.
     */
    private void hideMessage() {
        mHandler.removeCallbacks(mHideMessage);
        mMessageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Passing true lets the file's own next link be followed even when the file is not seekable,
     * which completion and loader results rely on.
     */
    private void nextTrack() {
        nextTrack(true);
    }

    /**
     * Reports "watched" with the current position and clears the labels before choosing what to
     * load. With one or no playlist entry and no usable next link the activity finishes. Otherwise
     * the index wraps: with three entries, selection 2 becomes 0.
     */
    private void nextTrack(boolean nonSeekable) {
        mPlayFile.event("watched", mVideoView.getCurrentPosition(), mVideoView.getDuration());
        mVideoView.stop();
        rewindTiles();
        // When a user skips (nonSeekable false) on a non-seekable file, the next link is ignored
        // and the next playlist entry is taken instead.
        if ((nonSeekable || mPlayFile.isSeekable()) && mPlayFile.getNext() != null) {
            execute(mPlayFile.getNext());
        } else {
            if (mPlayList.size() > 1) {
                mPlayFile.clear();
                if (++mSelection >= mPlayList.size()) {
                    mSelection = 0;
                }
                execute(mPlayList.get(mSelection));
            } else {
                finish();
            }
        }
        showWait();
    }

    /**
     * Pops the top fragment, such as the info panel, if any; returns whether one was popped.
     */
    private boolean popBackStack() {
        boolean hide = getFragmentManager().getBackStackEntryCount() > 0;
        if (hide) {
            getFragmentManager().popBackStack();
        }
        return hide;
    }

    /**
     * Mirrors nextTrack but never finishes: selection 0 wraps to size - 1, and with neither a
     * previous link nor a second entry nothing new is loaded.
     */
    private void previousTrack() {
        mVideoView.stop();
        rewindTiles();
        if (mPlayFile.getPrevious() != null) {
            execute(mPlayFile.getPrevious());
        } else {
            if (mPlayList.size() > 1) {
                mPlayFile.clear();
                if (--mSelection < 0) {
                    mSelection = mPlayList.size() - 1;
                }
                execute(mPlayList.get(mSelection));
            }
        }
        showWait();
    }

    /**
     * Replaces whatever is in the playback_fragment container and records it on the back stack, so
     * Back (through popBackStack) removes it with the hide animation.
     */
    private void pushBackStack(Fragment fragment) {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.fragment_show, R.animator.fragment_hide, R.animator.fragment_show, R.animator.fragment_hide)
                .replace(R.id.playback_fragment, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Button visibility follows the same tests as previousTrack and nextTrack(false): next is
     * hidden when there is no seekable next link and at most one playlist entry, so a non-seekable
     * stream with a next link in a single-item list shows no next button.
     */
    private void requestControlsStates() {
        mTitleView.setText(mFile.getTitle());
        mPauseView.setImageResource(R.drawable.ic_action_pause);
        mPreviousView.setVisibility(mPlayFile.getPrevious() == null && mPlayList.size() <= 1 ? View.GONE : View.VISIBLE);
        mNextView.setVisibility((mPlayFile.getNext() == null || !mPlayFile.isSeekable()) && mPlayList.size() <= 1 ? View.GONE : View.VISIBLE);
    }

    private boolean hasBackStack() {
        return getFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * When the controls are up, restarts their hide timer and returns true; onKeyDown then leaves
     * the key to focus navigation instead of seeking.
     */
    private boolean rewindControls() {
        boolean completed = mBottomView.getVisibility() == View.VISIBLE;
        if (completed) {
            mHandler.removeCallbacks(mHideControls);
            mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
        }
        return completed;
    }

    /**
     * Clears the labels and seekbar between tracks so the previous track's values never show while
     * the next one loads.
     */
    @SuppressLint("SetTextI18n")
    private void rewindTiles() {
        mTitleView.setText(null);
        mSizeView.setText(null);
        mSizeView.setVisibility(View.INVISIBLE);
        mTimeView.setText("00:00:00");
        mTotalView.setText("00:00:00");
        mSeekView.setMax(0);
        mSeekView.setProgress(0);
    }

    /**
     * Seeks by an offset in milliseconds, clamped at zero; a target at or past the duration is
     * ignored. At 10 s, -15000 gives -5000 and lands at 0; at 50:00 of a 50:30 video, +60000 is
     * dropped. Non-seekable files ignore all seeks.
     */
    private void seekTo(int time) {
        if (mPlayFile.isSeekable()) {
            time += mVideoView.getCurrentPosition();
            int total = mVideoView.getDuration();
            if (time < 0) {
                time = 0;
            }
            if (time < total) {
                mHandler.removeCallbacks(mHideControls);
                mVideoView.seekTo(time);
                mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
                mPauseView.setImageResource(R.drawable.ic_action_pause);
            }
        }
    }

    /**
     * Cancels a pending wait-hide so the title bar is not hidden under visible controls, and
     * focuses the pause button so the D-pad moves through the controls. Only bars that are
     * INVISIBLE are animated in, so repeated calls just restart the timer.
     */
    private void showControls() {
        mHandler.removeCallbacks(mHideWait);
        mHandler.removeCallbacks(mHideControls);
        if (mTopView.getVisibility() == View.INVISIBLE) {
            mTopView.setVisibility(View.VISIBLE);
            mTopView.startAnimation(mAnimationTopShow);
        }

        if (mBottomView.getVisibility() == View.INVISIBLE) {
            mBottomView.setVisibility(View.VISIBLE);
            mPauseView.setFocusable(true);
            mPauseView.requestFocus();
            mBottomView.startAnimation(mAnimationBottomShow);
        }
        mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
    }

    private void showMessage(int res, int left, int right) {
        showMessage(getString(res), left, right);
    }

    /**
     * left and right are drawable ids placed beside the text, 0 for none; each call restarts the
     * MESSAGE_DELAY timeout.
     */
    private void showMessage(String s, int left, int right) {
        mHandler.removeCallbacks(mHideMessage);
        mMessageView.setText(s);
        mMessageView.setCompoundDrawablesWithIntrinsicBounds(left, 0, right, 0);
        mMessageView.setVisibility(View.VISIBLE);
        mHandler.postDelayed(mHideMessage, MESSAGE_DELAY);
    }

    /**
     * Publishes the selection, title and PREPARE state to LibIMC before loading; the loader runs
     * in silence mode with mQuality set on the file, and its result comes back through
     * onPrepared(File, int, int).
     */
    public void execute(File file) {
        Log.i(TAG, "Execute " + file.getURL());
        if (mFileLoader != null) {
            mFileLoader.cancel();
        }
        LibIMC.setPlaying(mSelection, file.getTitle());
        LibIMC.setPlayingState(RemotePlayer.STATE_PREPARE);
        mFileLoader = new FileLoader(this);
        mFileLoader.setOnPrepareListener(this);
        mFileLoader.setSilenceMode();
        mFileLoader.execute(file.setQuality(mQuality));
    }

    /**
     * Builds the File from the item and the playlist base URL.
     */
    public void execute(FileItem item) {
        execute(new File(item, mPlayURL));
    }

    public void execute(String url) {
        execute(url, null);
    }

    public void execute(String url, String title) {
        execute(new File(url, title));
    }

    /**
     * Hides the error and spinner at once. The title bar is hidden after time ms, or now for 0,
     * but only when the bottom controls are not showing, since showControls keeps both bars
     * together.
     */
    public void hideWait(int time) {
        mErrorView.setVisibility(View.INVISIBLE);
        mProgressView.setVisibility(View.INVISIBLE);

        if (mBottomView.getVisibility() != View.VISIBLE) {
            if (time > 0) {
                mHandler.postDelayed(mHideWait, time);
            } else {
                mTopView.startAnimation(mAnimationTopHide);
            }
        }
    }

    /**
     * Only the two hide animations have this listener. Setting INVISIBLE at the end keeps the bar
     * on screen while it slides out, and showControls and showWait test for INVISIBLE before
     * animating in again.
     */
    @Override
    public void onAnimationEnd(final Animation animation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAnimationTopHide.equals(animation)) {
                    mTopView.setVisibility(View.INVISIBLE);
                } else if (mAnimationBottomHide.equals(animation)) {
                    mBottomView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Back first closes the controls, then a fragment, and only then leaves: the loader is
     * cancelled, "return" is reported and the resume time saved. The current item's path goes back
     * as the result action; in single-URL mode the empty list fails the range test and default
     * Back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (!hideControls() && !popBackStack()) {
            if (mFileLoader != null) {
                mFileLoader.cancel();
            }
            int time = mVideoView.getCurrentPosition();
            int total = mVideoView.getDuration();
            mPlayFile.event("return", time, total);
            saveTime(time, total);

            if (mSelection >= 0 && mSelection < mPlayList.size()) {
                Log.i(TAG, "setResult() " + mPlayList.get(mSelection).getPath());
                setResult(RESULT_OK, new Intent().setAction(mPlayList.get(mSelection).getPath()));
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Most actions remove the hide timer before acting and post it again afterwards, so the
     * controls stay up for a full CONTROLS_DELAY after each press. Any other clicked view just
     * shows the controls.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.playback_audio:
                mVideoView.choiceAudioTrack(this);
                break;
            case R.id.playback_info:
                hideControls();
                pushBackStack(DetailedFragment.newFragment(mDescription));
                break;
            case R.id.playback_next:
                mHandler.removeCallbacks(mHideControls);
                nextTrack(false);
                mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
                break;
            case R.id.playback_pause:
                // Pause toggles only once the video is prepared and seekable; the hide timer is
                // posted again only on resume, so the controls stay up while paused.
                if (mVideoView.isPrepared() && mPlayFile.isSeekable()) {
                    mHandler.removeCallbacks(mHideControls);
                    if (mVideoView.isPlaying()) {
                        LibIMC.setPlayingState(RemotePlayer.STATE_PAUSED);
                        mVideoView.pause();
                        mPauseView.setImageResource(R.drawable.ic_action_play);
                    } else {
                        LibIMC.setPlayingState(RemotePlayer.STATE_PLAYING);
                        mVideoView.play();
                        mPauseView.setImageResource(R.drawable.ic_action_pause);
                        mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
                    }
                }
                break;
            case R.id.playback_previous:
                mHandler.removeCallbacks(mHideControls);
                previousTrack();
                mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
                break;
            case R.id.playback_scaling:
                mHandler.removeCallbacks(mHideControls);
                mVideoView.nextZoom();
                // After the zoom changes, refreshes the scaling icon and size label through the
                // same handler the video view calls.
                onVideoSizeChanged(mVideoView.getVideoWidth(), mVideoView.getVideoHeight());
                mHandler.postDelayed(mHideControls, CONTROLS_DELAY);
                break;
            case R.id.playback_subtitles:
                mVideoView.choiceSubtitle(this);
                break;
            default:
                showControls();
                break;
        }
    }

    /**
     * Saves the final position before moving on with nonSeekable true, so a file's next link is
     * followed even for streams.
     */
    @Override
    public void onComplete(int time, int total) {
        saveTime(time, total);
        nextTrack();
    }

    /**
     * Playback does not start here; it waits for onSurfaceCreated. The pref_name extra names the
     * preference key (default "videoplayer"), and its value "internal", also the default, picks
     * vlc_playback; both layouts must provide every id looked up below.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Util.hideSystemUiBar(this);
        final String prefName = getIntent().getStringExtra("pref_name");

        if ("internal".equals(mShared.getString(prefName == null ? "videoplayer" : prefName, "internal"))) {
            setContentView(R.layout.vlc_playback);
        } else {
            setContentView(R.layout.playback);
        }

        mVideoView = findViewById(R.id.playback_videoview);
        mErrorView = findViewById(R.id.playback_error);
        mTopView = findViewById(R.id.playback_top);
        mBottomView = findViewById(R.id.playback_bottom);
        mProgressView = findViewById(R.id.playback_progress);
        mTitleView = findViewById(R.id.playback_title);
        mSizeView = findViewById(R.id.playback_videosize);
        mTimeView = findViewById(R.id.playback_time);
        mTotalView = findViewById(R.id.playback_total);
        mSeekView = findViewById(R.id.playback_seekbar);
        mPauseView = findViewById(R.id.playback_pause);
        mPreviousView = findViewById(R.id.playback_previous);
        mNextView = findViewById(R.id.playback_next);
        mScalingView = findViewById(R.id.playback_scaling);
        mAudioView = findViewById(R.id.playback_audio);
        mSubtitlesView = findViewById(R.id.playback_subtitles);
        mInfoView = findViewById(R.id.playback_info);
        mMessageView = findViewById(R.id.playback_message);

        mPauseView.setOnClickListener(this);
        mPreviousView.setOnClickListener(this);
        mNextView.setOnClickListener(this);
        mScalingView.setOnClickListener(this);
        mAudioView.setOnClickListener(this);
        mSubtitlesView.setOnClickListener(this);
        mInfoView.setOnClickListener(this);

        mScaling = getResources().getStringArray(R.array.scaling_entries);
        mSeekView.setOnSeekBarChangeListener(this);
        mVideoView.setOnEventListener(this);
        mAnimationTopShow = AnimationUtils.loadAnimation(this, R.anim.top_show);
        mAnimationTopHide = AnimationUtils.loadAnimation(this, R.anim.top_hide);
        // Only the hide animations need a listener, because onAnimationEnd acts on those alone.
        mAnimationTopHide.setAnimationListener(this);
        mAnimationBottomShow = AnimationUtils.loadAnimation(this, R.anim.bottom_show);
        mAnimationBottomHide = AnimationUtils.loadAnimation(this, R.anim.bottom_hide);
        mAnimationBottomHide.setAnimationListener(this);

        // Acquired in onResume and released in onPause; stays null when no power service is
        // returned, and both callers check for that.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            mWake = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        }
        rewindTiles();
    }

    /**
     * Clears the LibIMC now-playing list and entry before releasing the video view.
     */
    @Override
    protected void onDestroy() {
        LibIMC.setPlayingList(null);
        LibIMC.setPlaying(0, null);
        mVideoView.release();
        super.onDestroy();
    }

    /**
     * Saves the position only if playback had really started, so a failed open does not write a
     * zero resume point. showError then schedules the auto-advance.
     */
    @Override
    public void onError(int error, int time, int total) {
        if (mVideoView.isPrepared() && time > 0) {
            saveTime(time, total);
        }
        hideWait(0);
        showError(error == IVideoView.ERROR_CONNECTION ? R.string.error_connection : R.string.error_loading);
    }

    /**
     * Any key cancels a pending error auto-advance. With a fragment or the controls showing, keys
     * go to default handling (the controls' timer is restarted); otherwise the video view's own
     * menu gets first refusal, then the D-pad seeks one minute (up/down) or 15 s (left/right).
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        mHandler.removeCallbacks(mNextDo);

        if (hasBackStack() || rewindControls()) {
            return super.onKeyDown(keyCode, event);
        }

        if (mVideoView.isPrepared() && mVideoView.navigateMenu(keyCode)) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                showMessage(R.string.video_ffwd_min, 0, R.drawable.ic_action_fast_forward);
                seekTo(60000);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                showMessage(R.string.video_frwd_min, R.drawable.ic_action_fast_rewind, 0);
                seekTo(-60000);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                showMessage(R.string.video_frwd, R.drawable.ic_action_fast_rewind, 0);
                seekTo(-15000);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                showMessage(R.string.video_ffwd, 0, R.drawable.ic_action_fast_forward);
                seekTo(15000);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                showControls();
                break;
            case KeyEvent.KEYCODE_ZOOM_IN:
                showMessage(mScaling[0], R.drawable.ic_action_stretch, 0);
                mVideoView.setZoom(IVideoView.ZOOM_STRETCH);
                break;
            case KeyEvent.KEYCODE_ZOOM_OUT:
                showMessage(mScaling[1], R.drawable.ic_action_center, 0);
                mVideoView.setZoom(IVideoView.ZOOM_FIT);
                break;
            case KeyEvent.KEYCODE_MENU:
            // Presses at t and t + 1500 ms skip a track; a second press at t + 2500 ms instead
            // becomes the new first press. A skip resets the stamp to 0 so a third press starts
            // over.
            case KeyEvent.KEYCODE_MOVE_HOME: {
                // A second press within the delay skips to the next track
                long t = System.currentTimeMillis();
                if (mCurrentTimeMillis > 0 && t - mCurrentTimeMillis < MESSAGE_DELAY) {
                    mCurrentTimeMillis = 0;
                    nextTrack(false);
                } else {
                    mCurrentTimeMillis = t;
                }
                break;
            }
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * total is in milliseconds, so the seekbar's progress maps directly to a position; LibIMC
     * receives whole seconds.
     */
    @Override
    public void onLengthChanged(int total) {
        mTotalView.setText(Util.getDurationLong(total));
        mSeekView.setMax(total);
        LibIMC.setPlayingDuration(total / 1000);
    }

    /**
     * Releases the wake lock and pauses; onResume reverses both.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mWake != null) {
            mWake.release();
        }
        mVideoView.pause();
    }

    /**
     * FileLoader's callback; state picks how the resolved File is used, and unknown states move to
     * the next track.
     */
    @Override
    public void onPrepared(File result, int state, int message) {
        switch (state) {
            case FileLoader.INFO_COMPLETE:
                // A listing result. In single-URL mode it becomes the whole playlist, starting at
                // item 0. Otherwise it is the selected folder's contents: with
                // process_subdirectories off, its first child plays and the playlist is unchanged;
                // an empty or null listing falls through to nextTrack.
                ArrayList<FileItem> files = result.getItems();
                if (files != null) {
                    if (mPlayList.size() == 0) {
                        mPlayURL = result.getListURL();
                        mPlayList = files;
                        RemotePlayer.setList(mPlayList);
                        mSelection = 0;
                        if (mPlayList.size() > 0) {
                            mFile = new File(mPlayList.get(0), mPlayURL);
                            requestControlsStates();
                            execute(mFile);
                            break;
                        }
                    } else if (files.size() > 0) {
                        if (!mShared.getBoolean("process_subdirectories", true)) {
                            mFile = new File(files.get(0), mPlayURL);
                            execute(mFile);
                            break;
                        } else {
                            // Splices the folder's children in place of the selected entry and
                            // steps the selection back, so nextTrack's increment lands on the
                            // first child when the current file has no next link. [A, F, C] at 1
                            // with F holding [x, y] becomes [A, x, y, C] at 0, then 1 (x).
                            ArrayList<FileItem> list = new ArrayList<>();
                            list.addAll(mPlayList.subList(0, mSelection));
                            list.addAll(files);
                            list.addAll(mPlayList.subList(mSelection + 1, mPlayList.size()));
                            mPlayList = list;
                            RemotePlayer.setList(mPlayList);
                            mSelection--;
                        }
                    }
                }
                nextTrack();
                break;

            // Only the title source changes; mPlayFile keeps its links, seekability and events.
            case FileLoader.INFO_VIDEO:
                mFile = result;
                mVideoView.stop();
                requestControlsStates();
                mVideoView.playVideo(result.getTitle(), result.getURL(), false, null);
                break;

            // The result becomes the navigation file. A direct result plays now; otherwise its URL
            // is resolved again through execute with a new loader.
            case FileLoader.INFO_PLAYBACK:
                mFile = result;
                mPlayFile = result;
                mVideoView.stop();
                requestControlsStates();
                if (result.isDirectly()) {
                    mVideoView.playVideo(result.getTitle(), result.getURL());
                } else {
                    execute(result.getURL(), result.getTitle());
                }
                break;

            case FileLoader.INFO_START:
            case FileLoader.INFO_DISMISS:
                break;

            // Here message carries a string resource id for the error text.
            case FileLoader.INFO_ERROR: {
                hideWait(0);
                showError(message);
                break;
            }

            default:
                nextTrack();
                break;
        }
    }

    /**
     * Called by the video view once the stream is ready. The title bar hides MESSAGE_DELAY later,
     * "got" is reported at position 0, and url is kept as the resume key for saveTime.
     */
    @Override
    public void onPrepared(String title, String url) {
        LibIMC.setPlaying(mSelection, title);
        LibIMC.setPlayingState(RemotePlayer.STATE_PLAYING);
        LibIMC.setPlayingDuration(mVideoView.getDuration() / 1000);
        hideWait(MESSAGE_DELAY);

        int total = mVideoView.getDuration();
        int time = 0;
        mPlayFile.event("got", time, total);
        onTimeChanged(time, total);
        mURL = url;

        // Resume is offered only when enabled, when the video view's navigation menu is not
        // showing and when the file is seekable.
        if (mShared.getBoolean("resumeplay", true) && !mVideoView.isNavMenu() && mPlayFile.isSeekable()) {
            // The later of the two stored times wins: 120000 under the stream URL and 300000 under
            // the item's key offers 300000.
            int progress = LibIMC.getTime(url);
            if (mSelection >= 0 && mSelection < mPlayList.size()) {
                int t = LibIMC.getTime(mPlayList.get(mSelection).getTimeURL(mPlayURL));
                if (t > progress) {
                    progress = t;
                }
            }

            final int resume = progress;
            if (resume > 0) {
                new AlertDialogBuilder(this)
                        .setMessage(R.string.video_resume)
                        .setPositiveButton(R.string.resume, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The video view's seek is absolute, so this lands at resume
                                // however long the dialog was up.
                                mVideoView.seekTo(resume);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Only drags by the user seek; the setProgress calls from onTimeChanged arrive with fromUser
     * false, so they do not seek back into the video.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mPlayFile.isSeekable() && fromUser) {
            rewindControls();
            mVideoView.seekTo(progress);
        }
    }

    @Override
    @SuppressLint("WakelockTimeout")
    protected void onResume() {
        super.onResume();
        if (mWake != null) {
            mWake.acquire();
        }
        mVideoView.play();
    }

    /**
     * Each action is posted to mHandler instead of run here, so view work happens on the handler's
     * thread whatever thread delivers the key. ERROR_NO is returned once a known key is queued,
     * before its action runs; unknown keys get ERROR_INVALID_KEY.
     */
    @Override
    public int onSendKey(int key, final int position) {
        Log.v(TAG, "onSendKey " + key);
        switch (key) {
            case RemotePlayer.KEY_PLAY:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoView.isPrepared()) {
                            LibIMC.setPlayingState(RemotePlayer.STATE_PLAYING);
                            mVideoView.play();
                            mPauseView.setImageResource(R.drawable.ic_action_pause);
                        }
                    }
                });
                break;
            case RemotePlayer.KEY_PAUSE:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoView.isPrepared()) {
                            LibIMC.setPlayingState(RemotePlayer.STATE_PAUSED);
                            mVideoView.pause();
                            mPauseView.setImageResource(R.drawable.ic_action_play);
                        }
                    }
                });
                break;
            case RemotePlayer.KEY_NEXT:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        nextTrack(false);
                    }
                });
                break;
            case RemotePlayer.KEY_PREV:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        previousTrack();
                    }
                });
                break;
            case RemotePlayer.KEY_SEEK:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mVideoView.isPrepared()) {
                            // position arrives in seconds and the video view seeks in
                            // milliseconds.
                            mVideoView.seekTo(position * 1000);
                        }
                    }
                });
                break;
            case RemotePlayer.KEY_STOP:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                break;
            case RemotePlayer.KEY_SELECT:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // For KEY_SELECT, position is a playlist index; values outside the list
                        // are ignored.
                        if (position >= 0 && position < mPlayList.size()) {
                            mPlayFile.clear();
                            mSelection = position;
                            execute(mPlayList.get(mSelection));
                        }
                    }
                });
                break;
            default:
                return RemotePlayer.ERROR_INVALID_KEY;
        }
        return RemotePlayer.ERROR_NO;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Playback setup starts here, after the video view has a surface. With a File extra, its
     * playlist, selection, description and quality drive the session; otherwise the intent's data
     * URL plays as a single item.
     */
    @Override
    public void onSurfaceCreated() {
        RemotePlayer.setListener(this);
        showWait();
        final Intent intent = getIntent();
        File extra = FileUtils.getExtraFile(intent);

        if (extra != null) {
            // Keep only the accepted item types in the playlist
            extra.reducePlaylist(new File.OnItemAcceptedCallback() {
                @Override
                public boolean onItemAccepted(FileItem item) {
                    switch (item.getType()) {
                        case FileItem.TYPE_FOLDER:
                        case FileItem.TYPE_COLLECTION:
                        case FileItem.TYPE_PLAYLIST:
                        case FileItem.TYPE_STREAM:
                        case FileItem.TYPE_VIDEO:
                            return true;
                        default:
                            return false;
                    }
                }
            });

            // Runs after reducePlaylist, so the playlist and selection read below reflect the
            // filtered items.
            mVideoView.setSlaves(extra.getSlaves());
            mPlayURL = extra.getListURL();
            mPlayList = extra.getPlaylist();
            mSelection = extra.getSelectedItemPosition();
            mDescription = extra.getDescription();

            // Quality falls back to the "quality" preference (default "720P"), and "auto" is also
            // turned into "720P".
            mQuality = extra.getQuality();
            if (TextUtils.isEmpty(mQuality)) {
                mQuality = mShared.getString("quality", "720P");
            }
            if ("auto".equals(mQuality)) {
                mQuality = "720P";
            }
            mInfoView.setVisibility(mDescription != null ? View.VISIBLE : View.GONE);

            RemotePlayer.setList(mPlayList);
            // VIEW_PLAYBACK makes the extra the navigation file through INFO_PLAYBACK; any other
            // view goes through INFO_VIDEO and only sets the title source.
            if (extra.getView() == FileItemList.VIEW_PLAYBACK) {
                onPrepared(extra, FileLoader.INFO_PLAYBACK, 0);
            } else {
                onPrepared(extra, FileLoader.INFO_VIDEO, 0);
            }
        } else {
            //Play the file given by the intent data
            mPreviousView.setVisibility(View.GONE);
            mNextView.setVisibility(View.GONE);
            mInfoView.setVisibility(View.GONE);

            // Without a data URL there is nothing to play, and the activity ends.
            String url = intent.getDataString();
            if (url == null) {
                finish();
                return;
            }

            // Without a title extra, the last path segment is used: "a/b/movie.mkv" gives
            // "movie.mkv", while "a/b/" ends in a slash and keeps the whole URL.
            String title = intent.getStringExtra("title");
            if (title == null) {
                int pos = url.lastIndexOf('/');
                if (pos >= 0 && pos < url.length() - 1) {
                    title = url.substring(pos + 1);
                } else {
                    title = url;
                }
            }

            mPlayURL = url;
            // An empty list marks single-URL mode; a listing result in INFO_COMPLETE then becomes
            // the playlist.
            mPlayList = new ArrayList<>();
            mSelection = 0;
            // When true the URL goes straight to the video view without a FileLoader pass.
            boolean directly = intent.getBooleanExtra("directly", false);
            if (directly) {
                requestControlsStates();
                mVideoView.playVideo(title, url);
            } else {
                execute(url, title);
            }
        }
    }

    /**
     * LibIMC gets seconds from the view's own current position, while the label and seekbar use
     * the time argument in milliseconds.
     */
    @Override
    public void onTimeChanged(int time, int total) {
        LibIMC.setPlayingPosition(mVideoView.getCurrentPosition() / 1000);
        mTimeView.setText(Util.getDurationLong(time));
        mSeekView.setProgress(time);
        mPlayFile.event("update", time, total);
    }

    /**
     * Audio and subtitle buttons are shown only when there is more than one choice; any other
     * track type hides both.
     */
    @Override
    public void onTrackChanged(int type) {
        switch (type) {
            case IVideoView.TRACK_TYPE_AUDIO:
                mAudioView.setVisibility(mVideoView.getAudioTracks().size() <= 1 ? View.GONE : View.VISIBLE);
                break;
            case IVideoView.TRACK_TYPE_SUBTITLE:
                mSubtitlesView.setVisibility(mVideoView.getSubtitles().size() <= 1 ? View.GONE : View.VISIBLE);
                break;
            default:
                mAudioView.setVisibility(View.GONE);
                mSubtitlesView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The scaling button shows the icon the video view gives for its next zoom; the size label is
     * shown only once the video size is known.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        mScalingView.setImageResource(mVideoView.getNextScallingId());

        if (mVideoView.isVideoSizeKnown()) {
            mSizeView.setVisibility(View.VISIBLE);
            mSizeView.setText(mVideoView.getVideoInfo());
        } else {
            mSizeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Saves only for seekable files with resume enabled. resume_limit is in minutes: the default
     * "7" gives 420000 ms, so a 300000 ms video is not saved. A limit of 0, or a value that fails
     * to parse and leaves limit at 0, saves every video. Both keys are written so onPrepared can
     * find either.
     */
    public void saveTime(int time, int total) {
        if (mPlayFile.isSeekable() && mShared.getBoolean("resumeplay", true)) {
            int limit = 0;
            String resumeLimit = mShared.getString("resume_limit", "7");
            try {
                limit = Integer.parseInt(resumeLimit) * 60000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "limit = " + limit + ", duration = " + total);
            if (limit <= 0 || total >= limit) {
                LibIMC.putTime(mURL, time, total);
                if (mSelection >= 0 && mSelection < mPlayList.size()) {
                    LibIMC.putTime(mPlayList.get(mSelection).getTimeURL(mPlayURL), time, total);
                }
            }
        }
    }

    /**
     * error is a string resource id. If the controls are hidden, the next track is tried after
     * CONTROLS_DELAY unless a key press removes mNextDo first.
     */
    public void showError(int error) {
        LibIMC.setPlayingState(RemotePlayer.STATE_ERROR);
        mErrorView.setText(error);
        mErrorView.setVisibility(View.VISIBLE);

        if (mBottomView.getVisibility() != View.VISIBLE) {
            mHandler.postDelayed(mNextDo, CONTROLS_DELAY);
        }
    }

    /**
     * Brings the title bar in with the spinner, so the loading item's title shows; it only
     * animates when the bar is INVISIBLE.
     */
    public void showWait() {
        mProgressView.setVisibility(View.VISIBLE);
        if (mTopView.getVisibility() == View.INVISIBLE) {
            mTopView.setVisibility(View.VISIBLE);
            mTopView.startAnimation(mAnimationTopShow);
        }
    }
}
