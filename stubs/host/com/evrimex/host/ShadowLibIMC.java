/*
 * Stands in for the native library behind LibIMC's native methods (mediacenter_evrimex and the libraries
 * LibIMC.initNativeLibraries loads), which is not in the repository and cannot be had. A small working replacement,
 * worked out from what the app's callers send and how they use the answers, registered for every Robolectric run in
 * src/test/resources/robolectric.properties. Listings are in NativeListing and NativeFavorites, what a URL is in
 * NativeTypes, and what the native code kept is in plain files under the app's data folder (NativeStore).
 * Recordings are in NativeRecords and NativeRecorder, the TV guide (meta) and catch-up URLs (replace) in NativeGuide.
 * The settings the app passes on are in NativeSettings, the demo list in NativeDemo, update checks in NativeUpdate,
 * the plugins (one plain plugin source on local folders) in NativePlugins, the web server in NativeWebServer.
 */
package com.evrimex.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.evrimex.sayler.mediacenter.Device;
import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Record;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileUtils;
import com.evrimex.sayler.mediacenter.util.Demo;
import com.evrimex.sayler.mediacenter.util.Update;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(LibIMC.class)
public class ShadowLibIMC {

    // --- life cycle and settings ---

    /**
     * LibIMC runs init once per process, while each Robolectric test brings a new application: the replacement
     * reaches the running one through Robolectric instead (NativeStore.context).
     */
    @Implementation
    public static void init(Context context) {
    }

    /** Breaks off what is being read; the stored data stays. */
    @Implementation
    public static void release() {
        NativeListing.interrupt();
    }

    @Implementation
    public static void interrupt() {
        NativeListing.interrupt();
    }

    /** Listings read the storage afresh each time, so a changed configuration leaves nothing to update. */
    @Implementation
    public static void onConfigurationChanged(Context context) {
    }

    /**
     * The app passes its settings on (all with a null key, then each that changes); see NativeSettings. The null key
     * comes once per application, just after init (Mediacenter.onCreate): the host's media player is set up there.
     * The web server follows the settings on each call.
     */
    @Implementation
    public static void onSharedPreferenceChanged(SharedPreferences shared, String key) {
        NativeSettings.changed(shared, key);
        if (key == null) HostMedia.start();
        NativeWebServer.follow();
    }

    /** Media mounts, settings and connectivity: nothing kept here depends on them (listings are read afresh). */
    @Implementation
    public static void sysevent(HashMap<String, String> data) {
    }

    /** Playback reports for a plugin's meta URL; the plugins here give none, so there is nothing to tell. */
    @Implementation
    public static void event(String event) {
    }

    // --- props (values kept by the native side, not in the SharedPreferences) ---

    /** The stored prop; without one, and with fallback, the app setting of that name. */
    @Implementation
    public static String getprop(String name, boolean fallback) {
        String value = NativeStore.get(NativeStore.PROPS, name);
        return value == null && fallback ? NativeSettings.get(name) : value;
    }

    @Implementation
    public static void setprop(String name, String value, boolean fallback) {
        NativeStore.put(NativeStore.PROPS, name, value);
    }

    /** Takes the setting of that name over as a prop, unless a prop is already stored. */
    @Implementation
    public static void convprop(String name) {
        if (name == null) return;
        synchronized (NativeStore.LOCK) {
            if (NativeStore.get(NativeStore.PROPS, name) == null) {
                String value = NativeSettings.get(name);
                if (value != null) NativeStore.put(NativeStore.PROPS, name, value);
            }
        }
    }

    /** A plugin setting (by the plugin's URL and the preference name) that runs in the background. */
    @Implementation
    public static void addRunable(String name, String pref) {
        NativeStore.put(NativeStore.RUNABLES, name + "\n" + pref, "true");
    }

    @Implementation
    public static void removeRunable(String name, String pref) {
        NativeStore.put(NativeStore.RUNABLES, name + "\n" + pref, null);
    }

    @Implementation
    public static boolean isRunable(String name, String pref) {
        return "true".equals(NativeStore.get(NativeStore.RUNABLES, name + "\n" + pref));
    }

    // --- listings ---

    @Implementation
    public static void prepare(File file) {
        if (file == null) return;
        try {
            NativeListing.prepare(file);
        } catch (RuntimeException e) {
            e.printStackTrace();
            NativeListing.error(file, NativeListing.reason(e));
        }
    }

    @Implementation
    public static String getLabel(String path) {
        return NativeTypes.label(path);
    }

    @Implementation
    public static int getType(String path) {
        return NativeTypes.type(path);
    }

    @Implementation
    public static String getMimeType(String path) {
        return NativeTypes.mime(path);
    }

    /** Devices, servers, folders and collections. */
    @Implementation
    public static boolean isFolder(String uri) {
        int type = NativeTypes.type(uri);
        return type >= FileItem.TYPE_DEVICE && type <= FileItem.TYPE_COLLECTION;
    }

    /** What prepare lists (folders, collections, playlists), as opposed to what is played as it is. */
    @Implementation
    public static boolean isPrepareable(String uri) {
        int type = NativeTypes.type(uri);
        return type >= FileItem.TYPE_DEVICE && type <= FileItem.TYPE_PLUGIN;
    }

    // --- the stored lists: services://, recently://, sources://, favorites:// ---

    private static String store(String path) {
        if (path == null) return null;
        switch (NativeTypes.scheme(path)) {
            case "services":
                return NativeStore.SERVICES;
            case "recently":
                return NativeStore.RECENTLY;
            case "sources":
                return NativeStore.SOURCES;
        }
        return null;
    }

    private static ArrayList<LinkedHashMap<String, String>> records(String store) {
        return NativeStore.SERVICES.equals(store) ? NativeListing.services() : NativeStore.loadList(store);
    }

    /** An entry of a stored list by id (EditDialog reads a home link with it). */
    @Implementation
    public static HashMap<String, String> get(String path, long id) {
        String store = store(path);
        if (store == null) return null;
        synchronized (NativeStore.LOCK) {
            ArrayList<LinkedHashMap<String, String>> list = records(store);
            int index = NativeStore.indexOf(list, id);
            if (index < 0) return null;
            HashMap<String, String> data = new HashMap<>(list.get(index));
            if ("true".equals(data.get("builtin"))) data.put("title", NativeTypes.label(data.get("url")));
            return data;
        }
    }

    /**
     * Id 0 adds an entry (services: a link; recently: the entry goes on top, replacing one with the same URL;
     * sources: a new address); another id changes the fields given (null removes one; "hidden" hides a home entry).
     */
    @Implementation
    public static boolean set(String path, long id, HashMap<String, String> data) {
        String store = store(path);
        if (store == null || data == null) return false;
        synchronized (NativeStore.LOCK) {
            ArrayList<LinkedHashMap<String, String>> list = records(store);
            if (id == 0) {
                String url = data.get("url");
                if (TextUtils.isEmpty(url)) return false;
                int existing = NativeStore.indexOfUrl(list, url);
                if (NativeStore.SOURCES.equals(store) && existing >= 0) return false;
                LinkedHashMap<String, String> record = new LinkedHashMap<>();
                record.put("id", String.valueOf(NativeStore.nextId(list)));
                for (Map.Entry<String, String> field : data.entrySet()) {
                    if (field.getKey() != null && !field.getKey().equals("id") && !field.getKey().equals("builtin"))
                        record.put(field.getKey(), field.getValue());
                }
                if (NativeStore.RECENTLY.equals(store)) {
                    if (existing >= 0) list.remove(existing);
                    list.add(0, record);
                } else {
                    list.add(record);
                }
            } else {
                int index = NativeStore.indexOf(list, id);
                if (index < 0) return false;
                LinkedHashMap<String, String> record = list.get(index);
                boolean builtin = "true".equals(record.get("builtin"));
                for (Map.Entry<String, String> field : data.entrySet()) {
                    String key = field.getKey();
                    if (key == null || key.equals("id") || key.equals("builtin") || builtin && key.equals("url")) continue;
                    if (field.getValue() == null) record.remove(key);
                    else record.put(key, field.getValue());
                }
            }
            NativeStore.saveList(store, list);
            return true;
        }
    }

    @Implementation
    public static boolean remove(String path, long id) {
        return remove(path, new long[]{id});
    }

    /** By id; the built-in home entries are not removed (they can be hidden). */
    @Implementation
    public static boolean remove(String path, long[] ids) {
        if (ids == null || ids.length == 0) return false;
        if (NativeFavorites.isFavorites(path)) return NativeFavorites.remove(path, ids);
        String store = store(path);
        if (store == null) return false;
        synchronized (NativeStore.LOCK) {
            ArrayList<LinkedHashMap<String, String>> list = records(store);
            boolean removed = false;
            for (long id : ids) {
                int index = NativeStore.indexOf(list, id);
                if (index >= 0 && !"true".equals(list.get(index).get("builtin"))) {
                    list.remove(index);
                    removed = true;
                }
            }
            if (removed) NativeStore.saveList(store, list);
            return removed;
        }
    }

    /** By path: local files and folders are deleted, favourites playlists removed; true when all went. */
    @Implementation
    public static boolean remove(String[] url) {
        if (url == null || url.length == 0) return false;
        boolean all = true;
        for (String path : url) {
            if (path == null) {
                all = false;
            } else if (NativeFavorites.isFavorites(path)) {
                all &= NativeFavorites.removePlaylist(path);
            } else if ("file".equals(NativeTypes.scheme(path))) {
                java.io.File file = new java.io.File(NativeListing.localPath(path));
                if (file.exists() && file.getParentFile() != null && file.getParentFile().canWrite()) {
                    NativeStore.deleteTree(file);
                    all &= !file.exists();
                } else {
                    all = false;
                }
            } else {
                all = false;
            }
        }
        return all;
    }

    /** Puts entry id just before entry before (BaseFragment.moveUp). */
    @Implementation
    public static boolean move(String url, long id, long before) {
        if (NativeFavorites.isFavorites(url)) return NativeFavorites.move(url, id, before);
        String store = store(url);
        if (store == null) return false;
        synchronized (NativeStore.LOCK) {
            ArrayList<LinkedHashMap<String, String>> list = records(store);
            if (!NativeStore.move(list, NativeStore.indexOf(list, id), NativeStore.indexOf(list, before)))
                return false;
            NativeStore.saveList(store, list);
            return true;
        }
    }

    /** Drops the changes to the home list made since it was last listed (MainActivity's undo). */
    @Implementation
    public static void reset() {
        NativeListing.restoreServices();
    }

    /**
     * The entries of R.array.clear_items, by index: 0 picture cache (pictures loaded from the network), 1 playback
     * positions (resume times and chosen audio tracks), 2 saved views, 3 recently watched, 4 search history (the
     * keywords typed in prompts), 5 favorites (every playlist in <dataDir>/favorites).
     */
    @Implementation
    public static void clear(int type) {
        synchronized (NativeStore.LOCK) {
            switch (type) {
                case 0:
                    NativeStore.deleteTree(NativeStore.cacheDir("bitmaps"));
                    break;
                case 1:
                    NativeStore.delete(NativeStore.TIMES);
                    NativeStore.delete(NativeStore.TRACKS);
                    break;
                case 2:
                    NativeStore.delete(NativeStore.VIEWS);
                    break;
                case 3:
                    NativeStore.delete(NativeStore.RECENTLY);
                    break;
                case 4:
                    NativeStore.delete(NativeStore.KEYWORDS);
                    break;
                case 5:
                    for (java.io.File playlist : NativeFavorites.playlists()) playlist.delete();
                    break;
            }
        }
    }

    // --- per path: view, resume time, track ---

    @Implementation
    public static int getView(String path, int defaultView) {
        String value = NativeStore.get(NativeStore.VIEWS, path);
        return value != null ? NativeListing.parseInt(value) : defaultView;
    }

    @Implementation
    public static void putView(String path, int view) {
        NativeStore.put(NativeStore.VIEWS, path, String.valueOf(view));
    }

    /** The resume time in ms, 0 for none. */
    @Implementation
    public static int getTime(String path) {
        return NativeListing.parseInt(NativeStore.get(NativeStore.TIMES, path));
    }

    /** A time of 0 or less forgets the path; the total is of no use here (nothing asks for the percent). */
    @Implementation
    public static void putTime(String path, int time, int total) {
        NativeStore.put(NativeStore.TIMES, path, time > 0 ? String.valueOf(time) : null);
    }

    /** The track the user chose for the path, -1 for none. */
    @Implementation
    public static int getTrack(String path) {
        String value = NativeStore.get(NativeStore.TRACKS, path);
        return value != null ? NativeListing.parseInt(value) : -1;
    }

    @Implementation
    public static void setTrack(String path, int select) {
        NativeStore.put(NativeStore.TRACKS, path, select >= 0 ? String.valueOf(select) : null);
    }

    // --- URLs ---

    @Implementation
    public static HashMap<String, String> split(String url) {
        return NativeListing.split(url);
    }

    @Implementation
    public static String join(HashMap<String, String> options) {
        return NativeListing.join(options);
    }

    @Implementation
    public static String addOptions(String path, HashMap<String, String> options) {
        return NativeListing.addOptions(path, options);
    }

    /**
     * The URL a player opens: local files as file://, FTP with its saved login, udp/rtp through the udpxy proxy when
     * the settings turn it on; request headers after a '|' go into options. Null for what is no media (the app's
     * collections, devices, packages, "#" addresses).
     */
    @Implementation
    public static String getURL(String uri, HashMap<String, String> options) {
        if (TextUtils.isEmpty(uri)) return null;
        String url = uri;
        int bar = url.indexOf('|');
        if (bar >= 0) {
            if (options != null) NativeListing.readHeaders(url.substring(bar + 1), options);
            url = url.substring(0, bar);
        }
        String scheme = NativeTypes.scheme(url);
        switch (scheme) {
            case "":
            case "#":
            case "services":
            case "favorites":
            case "recently":
            case "sources":
            case "device":
            case "package":
                return null;
            case "file":
                return url.startsWith("/") ? "file://" + url : url;
            case "ftp":
            case "ftps":
            case "ftpes":
                return NativeListing.withLogin(url);
            case "udp":
            case "rtp":
                if (NativeSettings.isOn("udpxy")) {
                    String address = url.substring(url.indexOf("://") + 3);
                    if (address.startsWith("@")) address = address.substring(1);
                    return "http://" + NativeSettings.get("udpxy_server") + ":" + NativeSettings.get("udpxy_port") + "/"
                            + scheme + "/" + address;
                }
                return url;
        }
        return url;
    }

    /** getURL for the built-in player; the recording flag and the device go to NativeRecorder. */
    @Implementation
    public static String getNativeURL(String url, boolean recording, String device, HashMap<String, String> options) {
        NativeRecorder.playing(url, recording, device);
        return getURL(url, options);
    }

    /**
     * getURL for libVLC; no separate slave tracks come with the URLs known here. The recording flag and the device
     * go to NativeRecorder.
     */
    @Implementation
    public static String getVLC(String url, boolean recording, String device, HashMap<String, String> options,
                                boolean isLive, ArrayList<FileItem> slaves) {
        NativeRecorder.playing(url, recording, device);
        return getURL(url, options);
    }

    @Implementation
    public static String getVLCSlave(String url) {
        return getURL(url, null);
    }

    // --- loading ---

    /**
     * A picture from a local path or file://, asset://, http(s):// or ftp://. Pictures from the network are kept in
     * the cache; with cacheOnly set (as ImageLoader's, which ParentAdapter sets once an item's picture was
     * fetched) only the cache is read. No caller asks for bDownScale (all use LibIMC's two-argument form).
     */
    @Implementation
    public static Object loadBitmap(String location, boolean cacheOnly, boolean bDownScale) {
        if (TextUtils.isEmpty(location)) return null;
        String scheme = NativeTypes.scheme(location);
        boolean network = scheme.startsWith("http") || scheme.startsWith("ftp");
        if (!network && !scheme.equals("file") && !scheme.equals("asset")) return null;
        java.io.File cached = new java.io.File(NativeStore.cacheDir("bitmaps"),
                Long.toHexString(NativeStore.hash(location)));
        try {
            byte[] data;
            if (network && cached.exists()) data = Files.readAllBytes(cached.toPath());
            else if (network && cacheOnly) return null;
            else data = NativeListing.load(location);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (network && bitmap != null && !cached.exists()) Files.write(cached.toPath(), data);
            return bitmap;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Implementation
    public static byte[] loadFile(String filename) {
        if (TextUtils.isEmpty(filename)) return null;
        try {
            return NativeListing.load(filename);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** Text in the charset its BOM names, UTF-8 when valid, else the subtitle encoding setting or ISO-8859-1. */
    @Implementation
    public static String loadText(String url) {
        byte[] data = loadFile(url);
        return data != null ? NativeListing.decode(data, NativeSettings.get("subtitle_text_encoding")) : null;
    }

    // --- devices ---

    /** The storage folders the app can write to, with their free space. */
    @Implementation
    public static ArrayList<Device> getDevices() {
        ArrayList<Device> devices = new ArrayList<>();
        ArrayList<java.io.File> roots = NativeListing.storages();
        for (int i = 0; i < roots.size(); i++) {
            java.io.File root = roots.get(i);
            if (root.canWrite())
                devices.add(new Device(NativeListing.storageLabel(root, i == 0), root.getAbsolutePath(),
                        FileUtils.getSize(root.getUsableSpace())));
        }
        return devices;
    }

    // --- what the player reports: the web server tells it (NativeWebServer) ---

    @Implementation
    public static void setPlaying(int mode, String path) {
        NativeWebServer.playing("index", path != null ? mode : null);
        NativeWebServer.playing("title", path);
    }

    @Implementation
    public static void setPlayingDuration(int duration) {
        NativeWebServer.playing("duration", duration);
    }

    @Implementation
    public static void setPlayingList(ArrayList<String> list) {
        NativeWebServer.playing("list", list != null ? new ArrayList<>(list) : null);
    }

    @Implementation
    public static void setPlayingPosition(int pos) {
        NativeWebServer.playing("position", pos);
    }

    @Implementation
    public static void setPlayingState(int state) {
        NativeWebServer.playing("state", state);
    }

    // --- records, guide, demo and update ---

    /** Recordings: NativeRecords. */
    @Implementation
    public static ArrayList<Record> getRecords() {
        return NativeRecords.list();
    }

    @Implementation
    public static int addRecord(String title, String url, String begin, String end, int weekdays, String device) {
        return NativeRecords.add(title, url, begin, end, weekdays, device);
    }

    @Implementation
    public static void cancelRecord(long sid) {
        NativeRecords.cancel(sid);
    }

    @Implementation
    public static void resumeRecord(long id) {
        NativeRecords.resume(id);
    }

    @Implementation
    public static void removeRecord(long id) {
        NativeRecords.remove(id);
    }

    @Implementation
    public static Demo getDemos() {
        return NativeDemo.demos();
    }

    @Implementation
    public static Update getUpdate() {
        return NativeUpdate.check();
    }

    @Implementation
    public static boolean update(Update update) {
        return NativeUpdate.download(update);
    }

    @Implementation
    public static Object meta(String url) {
        return NativeGuide.meta(url);
    }

    @Implementation
    public static String replace(String url, String template, int start, int end) {
        return NativeGuide.replace(url, template, start, end);
    }
}
