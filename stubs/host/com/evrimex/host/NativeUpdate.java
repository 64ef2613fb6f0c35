/*
 * Stands in for the update check of the native library behind LibIMC (getUpdate and update of mediacenter_evrimex, not
 * in the repository and not to be had). There is no update server here: the Java system property imc.update (e.g.
 * -Dimc.update=/srv/update.properties or -Dimc.update=http://127.0.0.1:8000/update.properties) points at a description
 * of the update on this machine, a local file or a server on a loopback address. The description holds
 * version=<versionName> and url=<the package file>, relative to the description or absolute. Without the property, or
 * when the description cannot be read or points elsewhere, there is no update (null). No other host is ever called.
 */
package com.evrimex.host;

import android.text.TextUtils;

import com.evrimex.sayler.mediacenter.util.Update;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

final class NativeUpdate {

    static final String PROPERTY = "imc.update";

    private NativeUpdate() {
    }

    /** The update the description names, null for none. MainActivity compares its version with the app's. */
    static Update check() {
        String where = NativeListing.local(System.getProperty(PROPERTY));
        if (where == null) return null;
        try {
            Properties description = new Properties();
            description.load(new StringReader(new String(NativeListing.loadLocal(where), StandardCharsets.UTF_8)));
            String version = description.getProperty("version");
            String url = NativeListing.local(NativeListing.resolve(where, description.getProperty("url")));
            if (TextUtils.isEmpty(version) || url == null) return null;
            return new Update(version.trim(), url);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Downloads the package into the app's cache and sets the update's filepath (file://) for Update.install. */
    static boolean download(Update update) {
        if (update == null) return false;
        try {
            byte[] data = NativeListing.loadLocal(update.url);
            File dir = NativeStore.context().getExternalCacheDir();
            if (dir == null) dir = NativeStore.context().getCacheDir();
            String name = NativeTypes.name(update.url);
            File file = new File(dir, name.isEmpty() ? "update.apk" : name);
            Files.write(file.toPath(), data);
            update.filepath = "file://" + file.getAbsolutePath();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
