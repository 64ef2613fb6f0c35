/*
 * Abstract base for a video player view; subclasses implement the playback, track, recording and
 * menu-navigation operations, and listeners receive its event callbacks. The base holds the
 * scaling mode: the default mode is read from the "scaling" app preference at construction,
 * nextZoom cycles stretch, fit and crop, and subclasses apply the mode in applyVideoScale. It also
 * builds single-choice dialogs for audio and subtitle tracks from the subclass's lists, and saves
 * whether the chosen subtitle row was 0 in preferences.
 */
package com.evrimex.sayler.mediacenter.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.ArrayList;

public abstract class IVideoView extends FrameLayout {
	public static final int TRACK_TYPE_NONE = 0;
	public static final int TRACK_TYPE_AUDIO = 1;
	public static final int TRACK_TYPE_SUBTITLE = 2;

	public static final int ZOOM_STRETCH = 0;
	public static final int ZOOM_FIT = 1;
	public static final int ZOOM_CROP = 2;

	public static final int ERROR_CONNECTION = 101;
	public static final int ERROR_LOADING = 102;
	public static final int MAX_TRIES_COUNT = 3;

	protected int mZoom = ZOOM_STRETCH;
	/**
	 * mZoomDefault holds the preference-derived mode; mZoom itself starts at stretch and changes
	 * only through nextZoom or setZoom.
	 */
	protected int mZoomDefault = ZOOM_STRETCH;

	public static interface OnEventListener {
		public void onClick(final View view);

		public void onComplete(final int time, final int length);

		public void onError(final int error, final int time, final int length);

		public void onLengthChanged(final int length);

		public void onPrepared(final String title, final String url);

		public void onSurfaceCreated();

		public void onTimeChanged(final int time, final int length);

		public void onTrackChanged(final int status);

		public void onVideoSizeChanged(final int width, final int height);
	}

	/**
	 * Each track entry appears as one row of a selection dialog, labelled by getTitle.
	 */
	public static abstract class TrackDescription {
		public abstract int getIndex();

		public abstract String getTitle();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public IVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public IVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public IVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IVideoView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// A missing preference counts as "crop"; any value other than "fit" or "crop" leaves the
		// default at stretch.
		String scaling = Mediacenter.getAppPreferences().getString("scaling", "crop");

		if ("fit".equals(scaling)) {
			mZoomDefault = ZOOM_FIT;
		} else if ("crop".equals(scaling)) {
			mZoomDefault = ZOOM_CROP;
		}
	}

	protected abstract void applyVideoScale();

	public void choiceAudioTrack(final Context context) {
		final ArrayList<TrackDescription> audio_tracks = getAudioTracks();

		// An empty track list shows no dialog.
		if (audio_tracks.size() > 0) {
			String[] names = new String[audio_tracks.size()];
			for (int index = 0; index < audio_tracks.size(); index++) {
				names[index] = audio_tracks.get(index).getTitle();
			}

			AlertDialogBuilder builder = new AlertDialogBuilder(context);
			// The checked row is getAudioTrack(), so it has to be a position in getAudioTracks'
			// order. A choice passes the row position, not the TrackDescription index, to
			// setAudioTrack.
			builder.setTitle(R.string.audio_track).setIcon(R.drawable.ic_action_audio).setSingleChoiceItems(names, getAudioTrack(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setAudioTrack(which);
				}
			}).show();
		}
	}

	public void choiceSubtitle(final Context context) {
		final ArrayList<TrackDescription> spu_tracks = getSubtitles();

		if (spu_tracks.size() > 0) {
			String[] names = new String[spu_tracks.size()];
			for (int index = 0; index < spu_tracks.size(); index++) {
				names[index] = spu_tracks.get(index).getTitle();
			}

			AlertDialogBuilder builder = new AlertDialogBuilder(context);
			builder.setTitle(R.string.subtitles).setIcon(R.drawable.ic_action_subtitle).setSingleChoiceItems(names, getSubtitle(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setSubtitle(which);

					final SharedPreferences pref = Mediacenter.getAppPreferences();
					// Row 0 is treated as subtitles off. The stored flag defaults to true and is
					// written only when it changes, e.g. choosing row 2 with nothing stored writes
					// false.
					final boolean value = (which == 0);

					if (pref.getBoolean("subtitles_disabled", true) != value) {
						final SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean("subtitles_disabled", value);
						editor.apply();
					}
				}
			}).show();
		}
	}

	public abstract int getAudioTrack();

	public abstract ArrayList<TrackDescription> getAudioTracks();

	public abstract int getCurrentPosition();

	public abstract int getDuration();

	public int getNextScallingId() {
		int id;
		// This returns the icon for the mode that the next nextZoom call would switch to.
		switch (getNextZoom()) {
			default:
			case ZOOM_STRETCH:
				id = R.drawable.ic_action_stretch;
				break;

			case ZOOM_FIT:
				id = R.drawable.ic_action_center;
				break;

			case ZOOM_CROP:
				id = R.drawable.ic_action_crop;
				break;
		}

		return id;
	}

	public int getNextZoom() {
		int zoom;

		// An unknown mZoom is treated like fit, so the next mode is crop.
		switch (mZoom) {
			case ZOOM_STRETCH:
				zoom = ZOOM_FIT;
				break;

			default:
			case ZOOM_FIT:
				zoom = ZOOM_CROP;
				break;

			case ZOOM_CROP:
				zoom = ZOOM_STRETCH;
				break;
		}

		return zoom;
	}

	public abstract int getSubtitle();

	public abstract ArrayList<TrackDescription> getSubtitles();

	public abstract String getVideoCodec();

	public abstract int getVideoHeight();

	@SuppressLint("DefaultLocale")
	public String getVideoInfo() {
		String codec = getVideoCodec();
		// The codec is uppercased and placed before the size, e.g. "H264 1920x1080"; with no codec
		// only "1920x1080" is returned.
		return (codec != null) ? String.format("%s %dx%d", codec.toUpperCase(), getVideoWidth(), getVideoHeight()) : String.format("%dx%d", getVideoWidth(), getVideoHeight());
	}

	public abstract int getVideoWidth();

	public abstract boolean isCompleted();

	public abstract boolean isNavMenu();

	public abstract boolean isPlaying();

	public abstract boolean isPrepared();

	public abstract boolean isRecording();

	public abstract boolean isVideoSizeKnown();

	public abstract boolean navigateMenu(int action);

	public int nextZoom() {
		// This is the same cycle as getNextZoom, but an mZoom outside the three constants stays
		// unchanged and is simply applied again.
		switch (mZoom) {
			case ZOOM_STRETCH:
				mZoom = ZOOM_FIT;
				break;

			case ZOOM_FIT:
				mZoom = ZOOM_CROP;
				break;

			case ZOOM_CROP:
				mZoom = ZOOM_STRETCH;
				break;
		}

		// The mode is applied after every change so the subclass updates the picture, and the new
		// mode is returned.
		applyVideoScale();

		return mZoom;
	}

	public abstract void pause();

	public abstract void play();

	/**
	 * Plays without recording and with no device.
	 */
	public void playVideo(final String title, String url) {
		playVideo(title, url, false, null);
	}

	public abstract void playVideo(final String title, String url, boolean recording, String device);

	public abstract void release();

	public abstract void seekTo(int time);

	public abstract void setAudioTrack(int id);

	public abstract void setLive();

	public abstract void setOnEventListener(OnEventListener listener);

	public abstract void setSlaves(ArrayList<FileItem> items);

	public abstract void setSubtitle(int id);

	public void setZoom(int zoom) {
		// The value is stored without a range check and then applied.
		mZoom = zoom;
		applyVideoScale();
	}

	public abstract void stop();
}
