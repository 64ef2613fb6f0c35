/*
 * Runs the native media service for as long as this Android service lives. onCreate starts it
 * through LibIMC and pushes the default shared preferences into it. It keeps those preferences in
 * sync on every change and restarts the service when external media is mounted or unmounted.
 * onDestroy undoes each registration and stops the service. The static getProp and putProp give
 * other code string access to the same preferences.
 */
package com.evrimex.sayler.mediacenter;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class MediaService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static so getProp and putProp can reach it without an instance; onCreate must have run
     * before either is called, since it is null until then.
     */
    private static SharedPreferences mShared = null;
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Both mount and unmount events lead to a full restart of the native side.
            LibIMC.restart(MediaService.this);
        }
    };

    public void onCreate() {
        super.onCreate();

        // start service
        if (LibIMC.start(this) == false)
            throw new IllegalArgumentException();

        // register shared preferences change listener
        mShared = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        mShared.registerOnSharedPreferenceChangeListener(this);

        // update properties
        LibIMC.update(mShared);

        // register mounted/unmounted receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI, and a filter with no data scheme does not match
        // intents that carry data, so without this line the receiver would never fire.
        filter.addDataScheme("file");
        registerReceiver(mReceiver, filter);
    }

    public void onDestroy() {
        // Unregistering first means a mount event arriving during shutdown no longer calls restart
        // on a stopping service.
        unregisterReceiver(mReceiver);

        // stop service
        LibIMC.stop();

        mShared.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    public void onSharedPreferenceChanged(SharedPreferences shared, String key) {
        // update properties
        LibIMC.update(shared);
    }

    // access shared preferences
    public static synchronized String getProp(String key, String value) {
        return mShared.getString(key, value);
    }

    /**
     * commit writes synchronously, and the change also fires onSharedPreferenceChanged, which
     * pushes the preferences to LibIMC again.
     */
    public static synchronized void putProp(String key, String value) {
        SharedPreferences.Editor edit = mShared.edit();
        edit.putString(key, value);
        edit.commit();
    }
}
