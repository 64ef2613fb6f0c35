/*
 * Java side of a native audio player. The constructor calls native_init and finalize calls
 * native_finalize; playback, seeking, state queries, stream metadata and listener registration are
 * all native methods. Callers open a stream with open(url, offset, size), control it with play,
 * pause, seekTo and stop, and receive event codes through OnAudioPlayerListener.
 */
package com.evrimex.sayler.mediacenter.media;

/**
 * Native audio player
 */
public class AudioPlayer {
	/**
	 * Error codes are negative, apart from the non-negative state and event codes.
	 */
	public static final int ERROR_LOADING = -1;
	public static final int ERROR_FORMAT_UNSUPPORTED = -2;

	private long mInstance = 0;

	public static final int STATE_IDLE = 0;
	public static final int STATE_STARTED = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_COMPLETED = 3;
	public static final int STATE_ERROR = 4;

	// event
	public static final int EVENT_PREPARE = 100;
	public static final int EVENT_PREPARED = 101;
	public static final int EVENT_COMPLETE = 102;
	public static final int EVENT_ERROR = 103;
	public static final int EVENT_INFO = 104;

	public AudioPlayer() {
		native_init();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// super.finalize runs first; this is the only Java call to native_finalize.
		native_finalize();
	}

	public native void play();

	public native void pause();

	public native void stop();

	public native void seekTo(int msec);

	public native int getState();

	public native int getDuration();

	public native int getCurrentPosition();

	public native String getStreamTitle();

	public native Info getInfo();

	public native void open(String url, int offset, int size);

	public interface OnAudioPlayerListener {
		public abstract void onAudioPlayerEvent(int event, int arg1, int arg2);
	}

	public native void setOnAudioPlayerListener(OnAudioPlayerListener listener);

	private native void native_init();

	private native void native_finalize();

}
