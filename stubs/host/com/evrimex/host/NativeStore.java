/*
 * Stands in for the storage of the native library behind LibIMC (mediacenter_evrimex, not in the repository and not to
 * be had): the home links, recently watched, guide sources, resume times, views, tracks, props and saved logins it kept
 * for the app. Here they are plain files under the app's data folder (<dataDir>/imc), so they survive like native
 * storage would; Robolectric gives each test a fresh data folder, so each test starts empty.
 */
package com.evrimex.host;

import android.content.Context;
import android.net.Uri;

import com.evrimex.sayler.mediacenter.Mediacenter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class NativeStore {

    /** Every read-modify-write of a store file holds this lock; listings run on loader threads. */
    static final Object LOCK = new Object();

    static final String SERVICES = "services";
    static final String RECENTLY = "recently";
    static final String SOURCES = "sources";
    static final String TIMES = "times";
    static final String VIEWS = "views";
    static final String TRACKS = "tracks";
    static final String PROPS = "props";
    static final String RUNABLES = "runables";
    static final String LOGINS = "logins";
    static final String KEYWORDS = "keywords";

    private NativeStore() {
    }

    /**
     * The running application (each Robolectric test brings a new one, with a new data folder), as it set itself at the
     * start of its onCreate: Robolectric's getApplication waits on the application being made, which a loader left from
     * an earlier test would do while holding LOCK, as that onCreate waits for LOCK.
     */
    static Context context() {
        return Mediacenter.getInstance();
    }

    /** The app's data folder, the parent of getFilesDir(), where com.evrimex.exfav finds favorites/. */
    static File dataDir() {
        return context().getFilesDir().getParentFile();
    }

    static File dir(String name) {
        File dir = new File(dataDir(), name);
        dir.mkdirs();
        return dir;
    }

    static File cacheDir(String name) {
        File dir = new File(new File(context().getCacheDir(), "imc"), name);
        dir.mkdirs();
        return dir;
    }

    private static File file(String name) {
        return new File(dir("imc"), name);
    }

    static boolean exists(String name) {
        return file(name).exists();
    }

    static void delete(String name) {
        file(name).delete();
    }

    // --- key/value files ---

    static Properties load(String name) {
        Properties props = new Properties();
        File file = file(name);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return props;
    }

    static void save(String name, Properties props) {
        File file = file(name);
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            java.io.Writer writer = new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8);
            props.store(writer, null);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (!temp.renameTo(file)) {
            file.delete();
            temp.renameTo(file);
        }
    }

    static String get(String name, String key) {
        if (key == null) return null;
        synchronized (LOCK) {
            return load(name).getProperty(key);
        }
    }

    /** A null value removes the key. */
    static void put(String name, String key, String value) {
        if (key == null) return;
        synchronized (LOCK) {
            Properties props = load(name);
            if (value == null) props.remove(key);
            else props.setProperty(key, value);
            save(name, props);
        }
    }

    // --- record lists: one record a line, fields as encoded key=value pairs joined by '&' ---

    static ArrayList<LinkedHashMap<String, String>> loadList(String name) {
        ArrayList<LinkedHashMap<String, String>> list = new ArrayList<>();
        File file = file(name);
        if (file.exists()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (line.isEmpty()) continue;
                    LinkedHashMap<String, String> record = new LinkedHashMap<>();
                    for (String pair : line.split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) record.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
                    }
                    list.add(record);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    static void saveList(String name, List<? extends Map<String, String>> list) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> record : list) {
            boolean first = true;
            for (Map.Entry<String, String> field : record.entrySet()) {
                if (field.getValue() == null) continue;
                if (!first) sb.append('&');
                sb.append(Uri.encode(field.getKey())).append('=').append(Uri.encode(field.getValue()));
                first = false;
            }
            sb.append('\n');
        }
        File file = file(name);
        File temp = new File(file.getPath() + ".tmp");
        try {
            Files.write(temp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (!temp.renameTo(file)) {
            file.delete();
            temp.renameTo(file);
        }
    }

    /** A positive number that belongs to the text, the same in every run (MD5's first 8 bytes). */
    static long hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            long hash = 0;
            for (int i = 0; i < 8; i++) hash = (hash << 8) | (digest[i] & 0xff);
            hash &= Long.MAX_VALUE;
            return hash == 0 ? 1 : hash;
        } catch (java.security.NoSuchAlgorithmException e) {
            return (text.hashCode() & 0x7fffffffL) + 1;
        }
    }

    static long id(Map<String, String> record) {
        try {
            return Long.parseLong(record.get("id"));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static long nextId(List<? extends Map<String, String>> list) {
        long max = 0;
        for (Map<String, String> record : list) max = Math.max(max, id(record));
        return max + 1;
    }

    static int indexOf(List<? extends Map<String, String>> list, long id) {
        for (int i = 0; i < list.size(); i++) {
            if (id(list.get(i)) == id) return i;
        }
        return -1;
    }

    static int indexOfUrl(List<? extends Map<String, String>> list, String url) {
        for (int i = 0; i < list.size(); i++) {
            if (url != null && url.equals(list.get(i).get("url"))) return i;
        }
        return -1;
    }

    /** Puts the entry at index from just before the one at index before (the callers move an item up by one). */
    static <T> boolean move(List<T> list, int from, int before) {
        if (from < 0 || before < 0 || from == before) return false;
        T record = list.remove(from);
        list.add(from < before ? before - 1 : before, record);
        return true;
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }
}
