/*
 * Holds the process-wide application object that starts the native media library, relays system
 * and settings changes to it, and offers shared helpers to the rest of the app. onCreate loads
 * preferences, takes a Wi-Fi multicast lock, publishes the instance for the static accessors and
 * initializes the native side. It then pushes the current settings and registers a media mount
 * receiver, both reporting to native code as sysevent maps keyed by "type". Settings go through
 * synchronized methods that keep boolean keys boolean, and refreshes reach weakly held listeners
 * through a handler.
 */
package com.evrimex.sayler.mediacenter;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.BitmapCache;
import com.evrimex.sayler.mediacenter.util.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class Mediacenter extends Application
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static Mediacenter sInstance;

    protected final static String TAG = Mediacenter.class.getSimpleName();

    private static Handler sHandler;

    /**
     * Reports each mount change as a sysevent map with type "media"; the filter holds only the
     * mounted and unmounted actions, so any action other than mounted is sent as "unmounted".
     * onConfigurationChanged is called before the event is sent.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctx, Intent it) {

            Log.i(TAG, "onReceive");

            LibIMC.onConfigurationChanged(Mediacenter.this);

            HashMap<String, String> data = new HashMap<>();
            data.put("type", "media");
            if (Intent.ACTION_MEDIA_MOUNTED.equals(it.getAction())) {
                data.put("action", "mounted");
            } else {
                data.put("action", "unmounted");
            }

            LibIMC.sysevent(data);
        }

    };

    private boolean mIsHighlighted;
    private SharedPreferences mShared;

    /**
     * Created while the application object is built, so it posts to that thread's looper, which is
     * the main thread in a normal Android process.
     */
    private Handler _handler = new Handler();
    /**
     * Weak references, so registering does not keep a listener alive; cleared entries are skipped
     * by refreshAll but stay in the list. Guarded by the Mediacenter.class lock.
     */
    private ArrayList<WeakReference<OnRefreshListener>> _listeners = new ArrayList<WeakReference<OnRefreshListener>>();
    
    /**
     * Prefers the external cache directory, falls back to the internal one, and returns null if
     * neither exists; before onCreate sets the instance, getInstance is null and this throws
     * NullPointerException.
     */
    public static String getAppCacheDir() {

        String dir = null;
        File externalCacheDir = getInstance().getExternalCacheDir();

        if (null == externalCacheDir || null == externalCacheDir.getAbsolutePath()) {

            File cacheDir = getInstance().getCacheDir();

            if (null != cacheDir) {

                dir = cacheDir.getAbsolutePath();
            }

        } else {

            dir = externalCacheDir.getAbsolutePath();
        }

        return dir;
    }

    public static SharedPreferences getAppPreferences() {

        return getInstance().getPreferences();
    }

    public static Resources getAppResources() {
        return getInstance().getResources();
    }

    public static String getAppStorageDir() {

        String dir = null;
        File storageDir = Environment.getExternalStorageDirectory();

        if (null == storageDir || null == storageDir.getAbsolutePath()) {

            dir = getAppCacheDir();

        } else {

            dir = storageDir.getAbsolutePath();
        }

        return dir;
    }

    /**
     * From KitKat on, lists one app-specific files directory per storage volume, skipping null
     * entries for volumes not currently usable; before KitKat it returns an empty list, never
     * null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static ArrayList<String> getExternalDirs() {

        ArrayList<String> list = new ArrayList<String>();

        if (Util.hasAndroid4_4()) {

            File[] apps = getInstance().getExternalFilesDirs(null);

            if (null != apps) {

                for (File dir : apps) {

                    if (null != dir) {

                        list.add(dir.getAbsolutePath());
                    }
                }
            }
        }

        return list;
    }

    /**
     * Lazily creates one main-looper handler under the class lock, so displayMessage can be called
     * from any thread while its toast still runs on the main thread.
     */
    private static Handler getHandler() {
        synchronized (Mediacenter.class) {
            if (null == sHandler) {
                sHandler = new Handler(Looper.getMainLooper());
            }
            return sHandler;
        }
    }

    public static Mediacenter getInstance() {
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return mShared;
    }

    public static void release() {
        Log.d(TAG, "release");
        LibIMC.release();
        BitmapCache.evictAll();
    }

    private WifiManager.MulticastLock mMulticastLock;

    synchronized public void displayMessage(String text, final boolean error) {

        // "@string/foo" loses its 8-character prefix and is looked up as R.string.foo; an unknown
        // name yields null.
        if (text.startsWith("@string/")) {

            text = getString(text.substring(8));
        }

        // Needed because text is reassigned above, and the anonymous Runnable can only capture a
        // final or effectively final variable.
        final String text2 = text;

        getHandler().post(new Runnable() {

            @Override
            public void run() {

                if (error) {

                    Util.showToast(Mediacenter.getInstance(),
                            text2, Color.RED, R.drawable.ic_action_error);

                } else {

                    Util.showToast(Mediacenter.getInstance(),
                            text2, Color.WHITE, R.drawable.ic_action_warning);

                }
            }

        });
    }

    public ArrayList<FileItem> getApplications() {

        ArrayList<FileItem> arr = new ArrayList<FileItem>();

        final PackageManager pm = this.getPackageManager();

        Intent it = new Intent(Intent.ACTION_MAIN);
        it.addCategory(Intent.CATEGORY_LAUNCHER);

        final List<ResolveInfo> list = pm.queryIntentActivities(it, 0);

        Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));

        for (ResolveInfo info : list) {

            ActivityInfo aInfo = info.activityInfo;

            FileItem fit = new FileItem();

            fit.setTitle(aInfo.loadLabel(pm).toString());

            String uri = "package://" +
                    aInfo.packageName + "/" + aInfo.name;

            fit.setPath(uri);

            fit.setAlbum(aInfo.packageName);

            arr.add(fit);
        }

        return arr;
    }

    synchronized public String[] getArray(String name) {

        String[] array = null;

        try {

            // Reflects over R.array by field name; an unknown name or any other failure is logged
            // and yields null, not an empty array.
            Field field = R.array.class.getField(name);
            int id = field.getInt(null);

            array = getResources().getStringArray(id);

        } catch (Exception e) {

            e.printStackTrace();
        }

        return array;
    }

    synchronized public String getSetting(String key) {

        Map<String, ?> pref_all = getPreferences().getAll();

        // A missing key gives null here, so it falls to the string branch and returns the string
        // default; a stored Boolean comes back as "true" or "false".
        if (pref_all.get(key) instanceof Boolean) {

            boolean value;
            value = getPreferences().getBoolean(key,
                    Preferences.getDefaultBooleanValue(key));
            return value ? "true" : "false";

        } else {

            return getPreferences().getString(key,
                    Preferences.getDefaultStringValue(key));
        }
    }

    /**
     * Returns the default unless the stored value is a Boolean.
     */
    synchronized public boolean getSettingBoolean(String key) {

        Map<String, ?> pref_all = getPreferences().getAll();

        boolean def = Preferences.getDefaultBooleanValue(key);

        if (pref_all.get(key) instanceof Boolean) {

            return getPreferences().getBoolean(key, def);

        } else {

            return def;
        }
    }

    synchronized public String getString(String name) {

        String text = null;

        try {

            Field field = R.string.class.getField(name);
            int id = field.getInt(null);

            text = getString(id);

        } catch (Exception e) {

            e.printStackTrace();
        }

        return text;
    }

    public boolean isHighlighted() {

        return mIsHighlighted;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Log.i(TAG, "onConfigurationChanged");
    }

    @Override
    public void onCreate() {

        super.onCreate();

        Log.i(TAG, "onCreate");

        mShared = PreferenceManager.
                getDefaultSharedPreferences(getBaseContext());
        mShared.registerOnSharedPreferenceChangeListener(this);

        WifiManager manager =
            (WifiManager)getSystemService(Context.WIFI_SERVICE);

        if (null != manager) {

            // The lock lets Wi-Fi deliver multicast packets to this app, which the platform may
            // otherwise filter out; "ssdp" is only the lock's tag.
            mMulticastLock = manager.createMulticastLock("ssdp");
            mMulticastLock.acquire();
        }

        // Set before native initialization and the first settings push, so getInstance and the
        // static accessors built on it return this object from then on.
        sInstance = this;

        LibIMC.initNativeLibraries(this);

        // Pushes the current settings once with a null key, so the sysevent map carries "name"
        // mapped to null.
        onSharedPreferenceChanged(mShared, null);

        // Writes a default only when no string is stored; apply updates the in-memory preferences
        // at once, so the value is present when convprop is called.
        if (null == mShared.getString("webserver_password", null)) {

            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString("webserver_password", "admin");
            editor.apply();
        }

        LibIMC.convprop("webserver_password");

        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

        // Media mount intents carry a file: data URI, and a filter without a data scheme would not
        // match them, so the receiver would never fire.
        filter.addDataScheme("file");

        registerReceiver(mReceiver, filter);

        for (String dir : getExternalDirs()) {

            Log.v(TAG, "Storage " + dir);
        }

    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

        Log.w(TAG, "onLowMemory");

        release();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences shared, String key) {

        Log.i(TAG, "onSharedPreferenceChanged");

        LibIMC.onSharedPreferenceChanged( mShared, key);

        // Cached so isHighlighted is a plain field read; true when the key is unset.
        mIsHighlighted = mShared.getBoolean("highlighted", true);

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("type", "setting");
        data.put("name", key);

        LibIMC.sysevent(data);
    }

    @Override
    public void onTerminate() {

        super.onTerminate();

        Log.i(TAG, "onTerminate");

        unregisterReceiver(mReceiver);

        mShared.unregisterOnSharedPreferenceChangeListener(this);

        if (null != mMulticastLock) {

            mMulticastLock.release();
        }
    }

    public void refreshAll() {

        // Posting runs the listeners on _handler's thread whoever calls this; the walk holds the
        // class lock that registration also takes.
        _handler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (Mediacenter.class) {

                    for (Iterator<WeakReference<OnRefreshListener>> iterator = _listeners.iterator(); iterator.hasNext();) {

                        WeakReference<Mediacenter.OnRefreshListener> listenerRef = iterator.next();

                        Mediacenter.OnRefreshListener listener = listenerRef.get();

                        if ( null != listener ) {

                            listener.onRefresh();
                        }
                    }
                }
            }
        });
    }

    public void registerRefreshListener(OnRefreshListener listener) {

        if (null != listener) {

            synchronized (Mediacenter.class) {

                // Registering the same listener twice adds two entries, so it is refreshed twice
                // and needs two unregister calls.
                _listeners.add(new WeakReference<OnRefreshListener>(listener));
            }
        }
    }

    /**
     * Stores a Boolean for a key stored as one or a value of "true" or "false", so checkbox settings
     * keep the kind they are read as; a String otherwise.
     */
    synchronized public void setSetting(String key, String value) {

        SharedPreferences.Editor editor = getPreferences().edit();

        // With a stored Boolean, any text is parsed case-insensitively: "TRUE" stores true, while
        // "1" or "yes" store false. A key without a stored Boolean only becomes Boolean for
        // exactly "true" or "false".
        if (getPreferences().getAll().get(key) instanceof Boolean || "true".equals(value) || "false".equals(value)) {
            editor.putBoolean(key, Boolean.parseBoolean(value));
        } else {
            editor.putString(key, value);
        }

        editor.apply();
    }

    public void unregisterRefreshListener(OnRefreshListener listener) {

        if (null != listener) {

            synchronized (Mediacenter.class) {

                for (Iterator<WeakReference<OnRefreshListener>> iterator = _listeners.iterator(); iterator.hasNext();) {

                    WeakReference<Mediacenter.OnRefreshListener> listenerRef = iterator.next();

                    if (listenerRef.get() == listener) {

                        // Removing through the list rather than the iterator works only because
                        // the loop breaks at once; another next() would throw
                        // ConcurrentModificationException.
                        _listeners.remove(listenerRef);

                        break;
                    }
                }
            }
        }
    }

    /**
     * onRefresh is invoked from refreshAll on _handler's thread.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

}
