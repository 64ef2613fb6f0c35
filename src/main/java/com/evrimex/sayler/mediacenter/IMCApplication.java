/*
 * Application-wide lifecycle glue for LibIMC. It initialises the native libraries, pushes the
 * default shared preferences into LibIMC once and again on every change, and restarts LibIMC on
 * configuration changes and on the registered media and locale broadcasts. It releases LibIMC on
 * low memory and destroys it on terminate. It also offers asset copying and synchronized string
 * preference access.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IMCApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

	protected static final String TAG = "IMCApplication";

	private SharedPreferences mShared;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "restart");
			LibIMC.restart(context);
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LibIMC.restart(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i(TAG, "onCreate");
		// initNativeLibraries is the first LibIMC call in this class; every later call here
		// happens after it.
		LibIMC.initNativeLibraries(this);

		mShared = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mShared.registerOnSharedPreferenceChangeListener(this);
		// Pushes the current preferences once at startup, because the listener only reports
		// changes made after registration.
		LibIMC.onSharedPreferenceChanged(mShared);

    	// Registers mount/unmount receiver
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    	filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    	filter.addAction(Intent.ACTION_LOCALE_CHANGED);
    	filter.addDataScheme("file");
    	registerReceiver(mReceiver, filter);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i(TAG, "onLowMemory");
		LibIMC.release();
	}

	@Override
	public void onTerminate() {
		Log.i(TAG, "onTerminate");
		unregisterReceiver(mReceiver);
		// Unregisters in the reverse order of onCreate's registration before LibIMC is destroyed.
		mShared.unregisterOnSharedPreferenceChangeListener(this);
		LibIMC.destroy();
		super.onTerminate();
	}

	/**
	 * The changed key is ignored; LibIMC always receives the whole preferences object.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Log.i(TAG, "onSharedPreferenceChanged");
		LibIMC.onSharedPreferenceChanged(mShared);
	}

	/**
	 * Copies each top-level asset into dirPath when the target is missing or its length differs
	 * from available(). A same-size asset is left as is. A failure on one entry is logged and the
	 * loop moves on to the next.
	 */
	public void copyAssetsTo(String dirPath) {
		Log.i(TAG, "copyAssetsTo " + dirPath);
		AssetManager am = getAssets();
		try {
			for (String file : am.list("")) {
				try {
					InputStream is = am.open(file);
					File path = new File(dirPath, file);
					if (!path.exists() || path.length() != is.available()) {
						byte[] b = new byte[is.available()];
						new DataInputStream(is).readFully(b);
						Log.i(TAG, "Create file " + path.getAbsolutePath());
						FileOutputStream fos = new FileOutputStream(path);
						fos.write(b);
						fos.flush();
						fos.close();
					}
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getProp and putProp share the instance lock; commit() writes synchronously before putProp
	 * returns.
	 */
	public synchronized String getProp(String name, String defValue) {
		return mShared.getString(name, defValue);
	}

	public synchronized void putProp(String name, String value) {
		SharedPreferences.Editor editor = mShared.edit();
		editor.putString(name, value);
		editor.commit();
	}

}
