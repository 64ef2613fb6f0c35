/*
 * Binds the app to a native media library: nearly every member is a static native method, so
 * callers reach native code directly through these declarations. initNativeLibraries loads the
 * shared libraries once per process and then calls init with a context. A native method called
 * before its library has loaded throws UnsatisfiedLinkError, so that call has to come first. The
 * few Java-bodied methods only adapt arguments: the getURL overloads pull a string out of a file
 * object, and the short loadBitmap turns downscaling off.
 */
package com.evrimex.sayler.mediacenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.Demo;
import com.evrimex.sayler.mediacenter.util.Update;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("ALL")
public class LibIMC {

    public static final int RECORD_ERR_URL = -1;
    public static final int RECORD_ERR_BEGIN = -2;
    public static final int RECORD_ERR_END = -3;

    protected final static String TAG = LibIMC.class.getSimpleName();
    /**
     * Guarded by the LibIMC.class lock in initNativeLibraries and set only after every library has
     * loaded and init has returned, so a load that throws leaves it false and a later call retries
     * from the first library.
     */
    private static boolean hasNativeLoaded = false;

    public static native String addOptions(String path, HashMap<String, String> options );
    public static native int addRecord( String title, String url, String begin, String end,
                                        int weekdays, String device);
    public static native void addRunable(String name, String pref);
    public static native void cancelRecord(long sid );
    public static native void clear(int type);
    public static native void convprop(String name);
    public static native void event(String event);
    public static native HashMap<String, String> get(String path, long id);
    public static native Demo getDemos();
    public static native ArrayList<Device> getDevices();
    public static native String getLabel(String path);
    public static native String getMimeType(String path);
    public static native String getNativeURL(String url, boolean recording, String device, HashMap<String, String> options);
    public static native ArrayList<Record> getRecords();
    public static native int getTime(String path);
    public static native int getTimePercent(String path);
    public static native int getTrack(String path);
    public static native int getType(String path);
    /**
     * Passes the item's path, not a URL, to the native String overload; the File overload below
     * uses getURL instead.
     */
    public static String getURL(FileItem item, HashMap<String, String> options) {
		return getURL(item.getPath(), options);
	}
    public static String getURL(File item, HashMap<String, String> options) {
		return getURL(item.getURL(), options);
	}
    public static native String getURL(String uri, HashMap<String, String> options);
    public static native Update getUpdate();
    public static native String getVLC(String url, boolean recording, String device, HashMap<String, String> options, boolean isLive, ArrayList<FileItem> slaves);
    public static native String getVLCSlave(String url);
    public static native int getView(String path, int defaultView);
    public static native String getprop(String name, boolean fallback);
    public static native boolean info();
    public static native void init( Context context );
    public static native void install(String dev);
    public static native void interrupt();
    public static native boolean isFolder(String uri);
    public static native boolean isPrepareable(String uri);
    public static native boolean isRunable(String name, String pref);
    public static native String join(HashMap<String,String> options);
    /**
     * Shorthand that keeps the full-size image by passing false for bDownScale.
     */
    public static Object loadBitmap(String location, boolean cacheOnly) {
        return loadBitmap(location, cacheOnly, false);
    }
    public static native Object loadBitmap(String location, boolean cacheOnly, boolean bDownScale );
    public static native byte[] loadFile(String filename);
    public static native String loadText(String url);
    public static native Object meta(String url);
    public static native boolean move(String url, long id, long before);
    public static native void onConfigurationChanged( Context context );
    public static native void onSharedPreferenceChanged(SharedPreferences shared, String key);
    public static native void prepare( File file );
    public static native void putTime(String path, int time, int total);
    public static native void putView(String path, int view);
    public static native void release();
    public static native boolean remove(String path, long id);
    public static native boolean remove( String path, long[] ids );
    public static native boolean remove(String url[]);
    public static native void removeRecord( long id );
    public static native void removeRunable(String name, String pref);
    public static native String replace(String url, String template, int start, int end);
    public static native void reset();
    public static native void resumeRecord( long id );
    public static native boolean rooted();
    public static native boolean set(String path, long id, HashMap<String, String> data );
    public static native void setPlaying( int mode, String path );
    public static native void setPlayingDuration( int duration );
    public static native void setPlayingList( ArrayList<String> list );
    public static native void setPlayingPosition( int pos );
    public static native void setPlayingState( int state );
    public static native void setTrack(String path, int select);
	public static native void setprop(String name, String value, boolean fallback);
	public static native HashMap<String,String> split(String url );
    public static native void sysevent(HashMap<String, String> data);
    public static native boolean update(Update update);

	/**
	 * Package-private; Mediacenter.onCreate calls it with the application itself as context.
	 */
	static void initNativeLibraries( Context context ) {

        // Taken before the lock, so the logged time includes any wait for another thread that is
        // loading; a repeat call skips the block and logs only that wait.
        long begin = System.currentTimeMillis();

        synchronized( LibIMC.class ) {

            if(false == hasNativeLoaded) {

                // Keep this load order: c++_shared first and mediacenter_evrimex last.
                System.loadLibrary("c++_shared");

                // Each name maps to lib<name>.so in the app's native library directory; a library
                // loaded before one it links against can fail with UnsatisfiedLinkError.
                System.loadLibrary("uchardet_evrimex");

                System.loadLibrary("iconv_evrimex");

                System.loadLibrary("avutil_evrimex");
                System.loadLibrary("avcodec_evrimex");
                System.loadLibrary("avformat_evrimex");
                System.loadLibrary("swresample_evrimex");

                System.loadLibrary("microhttpd_evrimex");

                System.loadLibrary("mediacenter_evrimex");

                // Runs inside the lock and before the flag is set, so no second thread can call
                // init at the same time.
                init(context);

                hasNativeLoaded = true;
            }
        }

        long takes = System.currentTimeMillis() - begin;

        Log.i(TAG, "Initialized per " + takes + " ms");
	}
}
