/*
 * Stands in for the settings the native library behind LibIMC (mediacenter_evrimex, not in the repository and not to
 * be had) kept for itself: Mediacenter hands it the app's preferences through LibIMC.onSharedPreferenceChanged, all of
 * them (key null) when the app starts and then each one that changes. The replacement works with this copy, so a
 * setting reaches it only when the app passes it on; before the app did, it knows only the defaults.
 */
package com.evrimex.host;

import android.content.SharedPreferences;

import com.evrimex.sayler.mediacenter.Preferences;

import java.util.HashMap;

final class NativeSettings {

    private static HashMap<String, Object> sValues = new HashMap<>();

    private NativeSettings() {
    }

    /** A null key passes every preference (Mediacenter.onCreate, a cleared file); a key passes that one. */
    static synchronized void changed(SharedPreferences shared, String key) {
        if (shared == null) return;
        if (key == null) {
            sValues = new HashMap<>(shared.getAll());
        } else {
            Object value = shared.getAll().get(key);
            if (value != null) sValues.put(key, value);
            else sValues.remove(key);
        }
    }

    /** The value the app passed for the key, else the app's default (Preferences). */
    static synchronized String get(String key) {
        Object value = sValues.get(key);
        return value != null ? String.valueOf(value) : Preferences.getDefaultStringValue(key);
    }

    static synchronized boolean isOn(String key) {
        Object value = sValues.get(key);
        return value instanceof Boolean ? (Boolean) value : Preferences.getDefaultBooleanValue(key);
    }
}
