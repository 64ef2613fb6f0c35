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
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

final class NativeUpdate {

    static final String PROPERTY = "imc.update";

    private static final int TIMEOUT = 15000;

    private NativeUpdate() {
    }

    /** The update the description names, null for none. MainActivity compares its version with the app's. */
    static Update check() {
        String where = local(System.getProperty(PROPERTY));
        if (where == null) return null;
        try {
            Properties description = new Properties();
            description.load(new StringReader(new String(load(where), StandardCharsets.UTF_8)));
            String version = description.getProperty("version");
            String url = local(NativeListing.resolve(where, description.getProperty("url")));
            if (TextUtils.isEmpty(version) || url == null) return null;
            return new Update(version.trim(), url);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Downloads the package into the app's cache and sets the update's filepath (file://) for Update.install. */
    static boolean download(Update update) {
        String url = update != null ? local(update.url) : null;
        if (url == null) return false;
        try {
            byte[] data = load(url);
            File dir = NativeStore.context().getExternalCacheDir();
            if (dir == null) dir = NativeStore.context().getCacheDir();
            String name = NativeTypes.name(url);
            File file = new File(dir, name.isEmpty() ? "update.apk" : name);
            Files.write(file.toPath(), data);
            update.filepath = "file://" + file.getAbsolutePath();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The URL (a plain path as file://) when it is on this machine: a local file, or http(s) on localhost or a loopback
     * address given as such (no name is looked up); else null.
     */
    static String local(String url) {
        if (TextUtils.isEmpty(url)) return null;
        url = url.trim();
        switch (NativeTypes.scheme(url)) {
            case "file":
                return url.startsWith("/") ? "file://" + url : url;
            case "http":
            case "https": {
                String host = NativeTypes.host(url);
                if (host == null) return null;
                if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
                if (host.equalsIgnoreCase("localhost")) return url;
                if (!host.matches("[0-9.]+|[0-9A-Fa-f:]*:[0-9A-Fa-f:.]*")) return null;
                try {
                    return InetAddress.getByName(host).isLoopbackAddress() ? url : null;
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** A local file, or an HTTP answer that is not followed elsewhere (redirects are refused). */
    private static byte[] load(String url) throws IOException {
        if ("file".equals(NativeTypes.scheme(url)))
            return Files.readAllBytes(new File(NativeListing.localPath(url)).toPath());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
            try (InputStream in = connection.getInputStream()) {
                return NativeListing.read(in, Integer.MAX_VALUE);
            }
        } finally {
            connection.disconnect();
        }
    }
}
