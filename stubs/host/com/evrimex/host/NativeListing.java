/*
 * Stands in for LibIMC.prepare of the native library (mediacenter_evrimex, not in the repository and not to be had):
 * it fills a File as the native code did (its type, and its FileItemList with view, items, message or error, set on
 * the private fields as JNI does) for services:// (the home), device:// and file:// (local storage and folders),
 * favorites:// (see NativeFavorites), recently://, sources://, playlists (m3u, pls, xspf) from files, HTTP or FTP, and
 * ftp:// folders through the JDK's FTP URL handler, and plugin:// with its #setup/package= (see NativePlugins). It also
 * splits and joins URLs with their logins and options.
 */
package com.evrimex.host;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;

import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativeListing {

    static final String[] BUILT_IN = {File.FILEMANAGER, File.FAVORITES, File.RECENTLY, File.FTP};

    private static final int TIMEOUT = 15000;
    private static final int MAX_BYTES = 64 << 20;

    /** Connections being read, so that LibIMC.interrupt can break them off. */
    private static final ArrayList<URLConnection> sOpen = new ArrayList<>();

    /**
     * The home list as the last listing showed it, and the data folder it is of (statics outlive a test, whose
     * application and data folder are new); LibIMC.reset goes back to it.
     */
    private static ArrayList<LinkedHashMap<String, String>> sServicesShown;
    private static java.io.File sServicesDir;

    private NativeListing() {
    }

    /** Puts the home list back as the last listing showed it (MainActivity's undo). */
    static void restoreServices() {
        synchronized (NativeStore.LOCK) {
            if (sServicesShown != null && NativeStore.dataDir().equals(sServicesDir))
                NativeStore.saveList(NativeStore.SERVICES, sServicesShown);
        }
    }

    // --- the File as JNI fills it ---

    static void setType(File file, int type) {
        ReflectionHelpers.setField(file, "type", type);
    }

    static void setItems(File file, FileItemList items) {
        ReflectionHelpers.setField(file, "items", items);
    }

    /** A FileItem whose unknown numbers are -1, as the callers read them ("negative counts as absent"). */
    static FileItem item(String title, String path, int type) {
        FileItem item = new FileItem(title, path, type);
        item.setStart(-1);
        item.setDuration(-1);
        item.setSize(-1);
        item.setFree(-1);
        return item;
    }

    static FileItemList list(File file, int view, String viewType, boolean filterable, ArrayList<FileItem> items,
                             String message, String actions) {
        return new FileItemList(new FileItem(file.getTitle(), file.getURL(), file.getType()), view, viewType, filterable,
                message, null, null, null, null, null, null, true, false, items, null, null, null, actions);
    }

    static void error(File file, String reason) {
        setItems(file, new FileItemList(FileItemList.VIEW_ERROR, reason, reason));
    }

    static void message(File file, int view, String message) {
        setItems(file, new FileItemList(view, message, null));
    }

    // --- prepare ---

    /** Fills the File afresh: a File prepared again (after a login, a keyword, a reload) keeps nothing of before. */
    static void prepare(File file) {
        setType(file, FileItem.TYPE_UNKNOWN);
        setItems(file, null);
        dispatch(file);
        if (file.getTitle() == null) file.setTitle(NativeTypes.label(file.getURL()));
    }

    private static void dispatch(File file) {
        String url = file.getURL();
        if (TextUtils.isEmpty(url)) {
            error(file, NativeTypes.text(R.string.url_unsupported));
            return;
        }
        try {
            switch (NativeTypes.scheme(url)) {
                case "services":
                    listServices(file);
                    return;
                case "device":
                    listDevices(file);
                    return;
                case "favorites":
                    NativeFavorites.prepare(file, url);
                    return;
                case "package":
                    NativeApplications.prepare(file);
                    return;
                case "recently":
                    listRecords(file, NativeStore.RECENTLY, true);
                    return;
                case "sources":
                    listRecords(file, NativeStore.SOURCES, false);
                    return;
                case "file":
                    prepareLocal(file, url);
                    return;
                case "ftp":
                    prepareFtp(file, url);
                    return;
                case "http":
                case "https":
                    prepareHttp(file, url);
                    return;
                case "plugin":
                    NativePlugins.prepare(file, url);
                    return;
                case "#":
                    if (!url.startsWith(NativePlugins.SETUP)) break;
                    NativePlugins.setup(file, url);
                    return;
            }
            if (NativeTypes.isStreamScheme(NativeTypes.scheme(url))) {
                setType(file, FileItem.TYPE_STREAM);
                return;
            }
            error(file, NativeTypes.text(R.string.url_unsupported) + ": " + url);
        } catch (IOException e) {
            error(file, reason(e));
        }
    }

    static String reason(Throwable e) {
        if (e instanceof NoSuchFileException || e instanceof java.io.FileNotFoundException)
            return "Not found: " + e.getMessage();
        if (e instanceof AccessDeniedException)
            return "Permission denied: " + e.getMessage();
        if (e instanceof java.net.UnknownHostException)
            return NativeTypes.text(R.string.error_connection) + ": unknown host " + e.getMessage();
        String message = e.getMessage();
        return TextUtils.isEmpty(message) ? e.getClass().getSimpleName() : message;
    }

    // --- services:// ---

    /**
     * Reads the home list; the first read writes the built-in sources, and plugins found or gone are added or dropped.
     * Callers hold NativeStore.LOCK.
     */
    static ArrayList<LinkedHashMap<String, String>> services() {
        if (!NativeStore.exists(NativeStore.SERVICES)) {
            ArrayList<LinkedHashMap<String, String>> list = new ArrayList<>();
            for (int i = 0; i < BUILT_IN.length; i++) {
                LinkedHashMap<String, String> record = new LinkedHashMap<>();
                record.put("id", String.valueOf(i + 1));
                record.put("url", BUILT_IN[i]);
                record.put("builtin", "true");
                list.add(record);
            }
            NativeStore.saveList(NativeStore.SERVICES, list);
        }
        ArrayList<LinkedHashMap<String, String>> list = NativeStore.loadList(NativeStore.SERVICES);
        if (NativePlugins.sync(list)) NativeStore.saveList(NativeStore.SERVICES, list);
        return list;
    }

    private static void listServices(File file) {
        ArrayList<LinkedHashMap<String, String>> records;
        synchronized (NativeStore.LOCK) {
            records = services();
            sServicesShown = new ArrayList<>();
            for (LinkedHashMap<String, String> record : records) sServicesShown.add(new LinkedHashMap<>(record));
            sServicesDir = NativeStore.dataDir();
        }
        ArrayList<FileItem> items = new ArrayList<>();
        for (Map<String, String> record : records) {
            String url = record.get("url");
            boolean builtin = "true".equals(record.get("builtin"));
            String title = record.get("title");
            if (builtin || TextUtils.isEmpty(title)) title = NativeTypes.label(url);
            FileItem item = item(title, url, NativeTypes.type(url));
            item.setId(NativeStore.id(record));
            String icon = record.get("image");
            if (TextUtils.isEmpty(icon) && File.FAVORITES.equals(url)) icon = NativeFavorites.icon();
            if (TextUtils.isEmpty(icon) && File.FAVORITES.equals(url)) icon = "asset://" + NativeFavorites.ASSET;
            item.setIcon(TextUtils.isEmpty(icon) ? null : icon);
            item.setAnnotation(record.get("description"));
            item.setEditable(!builtin);
            item.setChecked(!"true".equals(record.get("hidden")));
            items.add(item);
        }
        setType(file, FileItem.TYPE_COLLECTION);
        setItems(file, list(file, FileItemList.VIEW_GRID, File.HOME, false, items, null, null));
    }

    // --- recently:// and sources:// ---

    private static void listRecords(File file, String store, boolean removeable) {
        ArrayList<LinkedHashMap<String, String>> records;
        synchronized (NativeStore.LOCK) {
            records = NativeStore.loadList(store);
        }
        ArrayList<FileItem> items = new ArrayList<>();
        for (Map<String, String> record : records) {
            String url = record.get("url");
            String title = record.get("title");
            FileItem item = item(TextUtils.isEmpty(title) ? url : title, url, NativeTypes.type(url));
            item.setId(NativeStore.id(record));
            String icon = record.get("image");
            item.setIcon(TextUtils.isEmpty(icon) ? null : icon);
            item.setAnnotation(record.get("description"));
            item.setRemoveable(removeable);
            items.add(item);
        }
        FileItemList list = list(file, FileItemList.VIEW_LIST, file.getURL(), true, items, null, null);
        list.setRemoveable(removeable);
        setType(file, FileItem.TYPE_COLLECTION);
        setItems(file, list);
    }

    // --- device:// and file:// ---

    /** The storage roots: the primary external storage, then the other volumes the app can reach. */
    static ArrayList<java.io.File> storages() {
        ArrayList<java.io.File> roots = new ArrayList<>();
        java.io.File primary = Environment.getExternalStorageDirectory();
        if (primary != null && primary.isDirectory()) roots.add(primary);
        java.io.File[] dirs = NativeStore.context().getExternalFilesDirs(null);
        if (dirs != null) {
            for (java.io.File dir : dirs) {
                if (dir == null) continue;
                // A volume's app folder is <volume>/Android/data/<package>/files; others name no volume.
                String path = dir.getAbsolutePath();
                int android = path.indexOf("/Android/data/");
                if (android <= 0) continue;
                java.io.File root = new java.io.File(path.substring(0, android));
                if (root.isDirectory() && !roots.contains(root)) roots.add(root);
            }
        }
        return roots;
    }

    static String storageLabel(java.io.File root, boolean primary) {
        return primary ? "Internal storage" : root.getName();
    }

    private static void listDevices(File file) {
        ArrayList<FileItem> items = new ArrayList<>();
        ArrayList<java.io.File> roots = storages();
        for (int i = 0; i < roots.size(); i++) {
            java.io.File root = roots.get(i);
            FileItem item = item(storageLabel(root, i == 0), fileUrl(root, true), FileItem.TYPE_DEVICE);
            item.setSize(root.getTotalSpace());
            item.setFree(root.getUsableSpace());
            items.add(item);
        }
        String message = items.isEmpty() ? "No storage found" : null;
        setType(file, FileItem.TYPE_DEVICE);
        setItems(file, list(file, FileItemList.VIEW_LIST, File.FILEMANAGER, false, items, message, "media"));
    }

    static String fileUrl(java.io.File file, boolean folder) {
        String path = file.getAbsolutePath();
        return "file://" + path + (folder && !path.endsWith("/") ? "/" : "");
    }

    /** The local path of a file:// URL or plain path; %-escapes are decoded when only the decoded path exists. */
    static String localPath(String url) {
        String path = url.startsWith("/") ? url : NativeTypes.path(url);
        if (path.isEmpty()) path = "/";
        if (path.indexOf('%') >= 0 && !new java.io.File(path).exists()) {
            String decoded = Uri.decode(path);
            if (new java.io.File(decoded).exists()) path = decoded;
        }
        return path;
    }

    private static void prepareLocal(File file, String url) throws IOException {
        java.io.File dir = new java.io.File(localPath(url));
        if (!dir.isDirectory()) {
            if (!dir.exists()) throw new NoSuchFileException(dir.getPath());
            int type = NativeTypes.typeOfName(dir.getName());
            if (type == FileItem.TYPE_PLAYLIST) {
                listPlaylist(file, url, Files.readAllBytes(dir.toPath()));
            } else {
                setType(file, type);
            }
            return;
        }
        ArrayList<java.io.File> folders = new ArrayList<>();
        ArrayList<java.io.File> files = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir.toPath())) {
            for (Path path : stream) {
                java.io.File child = path.toFile();
                if (child.getName().startsWith(".")) continue;
                (child.isDirectory() ? folders : files).add(child);
            }
        }
        java.util.Comparator<java.io.File> byName = (a, b) -> a.getName().compareToIgnoreCase(b.getName());
        Collections.sort(folders, byName);
        Collections.sort(files, byName);
        boolean writable = dir.canWrite();
        ArrayList<FileItem> items = new ArrayList<>();
        for (java.io.File child : folders) {
            FileItem item = item(child.getName(), fileUrl(child, true), FileItem.TYPE_FOLDER);
            item.setRemoveable(writable);
            items.add(item);
        }
        for (java.io.File child : files) {
            FileItem item = item(child.getName(), fileUrl(child, false), NativeTypes.typeOfName(child.getName()));
            item.setSize(child.length());
            item.setRemoveable(writable);
            items.add(item);
        }
        FileItemList list = list(file, FileItemList.VIEW_LIST, FileItemList.VIEWTYPE_FOLDER, true, items, null, "media");
        list.setRemoveable(writable);
        setType(file, FileItem.TYPE_FOLDER);
        setItems(file, list);
    }

    // --- http(s):// ---

    private static void prepareHttp(File file, String url) throws IOException {
        int type = NativeTypes.typeOfName(NativeTypes.name(url));
        if (type != FileItem.TYPE_PLAYLIST && type != FileItem.TYPE_UNKNOWN) {
            setType(file, type);
            return;
        }
        // A playlist, or an address that names no file: its first bytes tell a playlist from a stream.
        URLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            String contentType = String.valueOf(connection.getContentType()).toLowerCase(Locale.ENGLISH);
            byte[] head = read(in, 4096);
            boolean playlist = type == FileItem.TYPE_PLAYLIST || contentType.contains("mpegurl")
                    || contentType.contains("scpls") || contentType.contains("xspf") || isPlaylist(head);
            if (!playlist) {
                setType(file, FileItem.TYPE_STREAM);
                return;
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(head);
            all.write(read(in, MAX_BYTES));
            listPlaylist(file, url, all.toByteArray());
        } finally {
            close(connection);
        }
    }

    // --- ftp:// through the JDK's FTP URL handler ---

    private static void prepareFtp(File file, String url) throws IOException {
        HashMap<String, String> parts = split(url);
        if (parts == null || TextUtils.isEmpty(parts.get("host"))) {
            String keyword = query(url).get("keyword"), prompt = url.split("\\?")[0];
            if (TextUtils.isEmpty(keyword)) {
                // The prompt offers the keyword last typed in it, until the search history is cleared.
                setItems(file, new FileItemList(new FileItem(file.getTitle(), url, FileItem.TYPE_SERVER),
                        FileItemList.VIEW_KEYWORD, null, false,
                        NativeTypes.text(R.string.share_ftp_message), NativeStore.get(NativeStore.KEYWORDS, prompt),
                        null, null, null, null, null, true, false, null, null, null, null, null));
                return;
            }
            NativeStore.put(NativeStore.KEYWORDS, prompt, keyword);
            url = keyword.contains("://") ? keyword : "ftp://" + keyword;
            if (NativeTypes.path(url).isEmpty()) url += "/";
            file.setURL(url);
            parts = split(url);
            if (parts == null) throw new IOException(NativeTypes.text(R.string.url_unsupported) + ": " + url);
        }
        int query = url.indexOf('?');
        if (query >= 0) url = url.substring(0, query);
        if (!url.endsWith("/")) {
            int type = NativeTypes.typeOfName(NativeTypes.name(url));
            if (type == FileItem.TYPE_PLAYLIST) {
                listPlaylist(file, url, load(url));
                return;
            }
            if (type != FileItem.TYPE_UNKNOWN) {
                setType(file, type);
                return;
            }
            url += "/";
        }
        String text;
        try {
            URLConnection connection = open(url);
            try (InputStream in = connection.getInputStream()) {
                text = decode(read(in, MAX_BYTES), null);
            } finally {
                close(connection);
            }
        } catch (IOException e) {
            // The JDK's FTP handler throws its FtpLoginException when the server refuses the login.
            if (e.getClass().getSimpleName().equals("FtpLoginException")) {
                String message = "Log in to " + parts.get("host");
                String error = TextUtils.isEmpty(parts.get("username")) ? null : reason(e);
                FileItemList list = new FileItemList(FileItemList.VIEW_AUTHENTICATION, message, error);
                setItems(file, list);
                return;
            }
            throw e;
        }
        ArrayList<FileItem> folders = new ArrayList<>();
        ArrayList<FileItem> files = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            FtpEntry entry = FtpEntry.parse(line);
            if (entry == null || entry.name.equals(".") || entry.name.equals("..")) continue;
            String child = url + Uri.encode(entry.name) + (entry.folder ? "/" : "");
            FileItem item = item(entry.name, child,
                    entry.folder ? FileItem.TYPE_FOLDER : NativeTypes.typeOfName(entry.name));
            if (!entry.folder) item.setSize(entry.size);
            (entry.folder ? folders : files).add(item);
        }
        java.util.Comparator<FileItem> byName = (a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle());
        Collections.sort(folders, byName);
        Collections.sort(files, byName);
        folders.addAll(files);
        setType(file, NativeTypes.path(url).equals("/") ? FileItem.TYPE_SERVER : FileItem.TYPE_FOLDER);
        setItems(file, list(file, FileItemList.VIEW_LIST, FileItemList.VIEWTYPE_FOLDER, true, folders, null, "connect"));
    }

    /** One line of an FTP LIST answer: Unix "ls -l" or DOS style; other lines are taken as bare names. */
    static final class FtpEntry {
        private static final Pattern UNIX = Pattern.compile(
                "^([\\-dlbcps])\\S{9}\\S*\\s+(?:\\S+\\s+){2,3}?(\\d+)\\s+\\w{3}\\s+\\d{1,2}\\s+(?:\\d{1,2}:\\d{2}|\\d{4})\\s(.+)$");
        private static final Pattern DOS = Pattern.compile(
                "^\\d{2}-\\d{2}-\\d{2,4}\\s+\\d{1,2}:\\d{2}(?:[AaPp][Mm])?\\s+(<DIR>|\\d+)\\s+(.+)$");

        String name;
        boolean folder;
        long size = -1;

        static FtpEntry parse(String line) {
            if (line == null || line.trim().isEmpty() || line.startsWith("total ")) return null;
            FtpEntry entry = new FtpEntry();
            Matcher unix = UNIX.matcher(line);
            Matcher dos = DOS.matcher(line);
            if (unix.matches()) {
                char kind = unix.group(1).charAt(0);
                entry.name = unix.group(3);
                entry.size = Long.parseLong(unix.group(2));
                if (kind == 'l') {
                    int arrow = entry.name.indexOf(" -> ");
                    if (arrow > 0) entry.name = entry.name.substring(0, arrow);
                    // A link tells not what it points at; one without a known extension is taken as a folder.
                    entry.folder = NativeTypes.typeOfName(entry.name) == FileItem.TYPE_UNKNOWN;
                } else {
                    entry.folder = kind == 'd';
                }
            } else if (dos.matches()) {
                entry.folder = "<DIR>".equals(dos.group(1));
                if (!entry.folder) entry.size = Long.parseLong(dos.group(1));
                entry.name = dos.group(2);
            } else {
                entry.name = line.trim();
                entry.folder = line.endsWith("/");
                if (entry.folder) entry.name = entry.name.substring(0, entry.name.length() - 1);
            }
            return entry;
        }
    }

    // --- playlists ---

    static boolean isPlaylist(byte[] head) {
        String text = new String(head, StandardCharsets.ISO_8859_1).trim();
        if (text.startsWith("\u00ef\u00bb\u00bf")) text = text.substring(3);
        return text.startsWith("#EXTM3U") || text.regionMatches(true, 0, "[playlist]", 0, 10)
                || (text.startsWith("<?xml") || text.startsWith("<playlist")) && text.contains("<playlist");
    }

    /** A playlist answers one entry per stream; an HLS media playlist is itself one stream. */
    static void listPlaylist(File file, String url, byte[] data) {
        String text = decode(data, null);
        String trimmed = text.trim();
        ArrayList<FileItem> items;
        if (trimmed.startsWith("<")) {
            items = new ArrayList<>();
            NativeFavorites.Playlist playlist = NativeFavorites.parse(data);
            if (playlist != null) {
                for (int i = 0; i < playlist.tracks.size(); i++)
                    items.add(NativeFavorites.toItem(playlist.tracks.get(i), url, false));
            }
        } else if (trimmed.regionMatches(true, 0, "[playlist]", 0, 10)) {
            items = parsePls(url, text);
        } else if (text.contains("#EXT-X-")) {
            setType(file, FileItem.TYPE_STREAM);
            return;
        } else {
            items = parseM3u(url, text);
        }
        setType(file, FileItem.TYPE_PLAYLIST);
        setItems(file, list(file, FileItemList.VIEW_LIST, file.getURL(), true, items,
                items.isEmpty() ? "The playlist is empty" : null, null));
    }

    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z0-9_\\-]+)=\"([^\"]*)\"");

    static ArrayList<FileItem> parseM3u(String base, String text) {
        ArrayList<FileItem> items = new ArrayList<>();
        HashMap<String, String> header = new HashMap<>();
        HashMap<String, String> attributes = new HashMap<>();
        String title = null;
        String group = null;
        int duration = -1;
        for (String raw : text.split("\r?\n|\r")) {
            String line = raw.trim();
            if (line.startsWith("\ufeff")) line = line.substring(1);
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTM3U")) {
                readAttributes(line, header);
            } else if (line.startsWith("#EXTINF:")) {
                String info = line.substring(8);
                int comma = commaOutsideQuotes(info);
                String head = comma >= 0 ? info.substring(0, comma) : info;
                title = comma >= 0 ? info.substring(comma + 1).trim() : null;
                attributes.clear();
                readAttributes(head, attributes);
                Matcher number = Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?)").matcher(head);
                duration = number.find() ? (int) (Double.parseDouble(number.group(1)) * 1000) : -1;
                if (duration <= 0) duration = -1;
            } else if (line.startsWith("#EXTGRP:")) {
                group = line.substring(8).trim();
            } else if (!line.startsWith("#")) {
                String url = resolve(base, line);
                FileItem item = item(!TextUtils.isEmpty(title) ? title : NativeTypes.label(url), url, NativeTypes.type(url));
                item.setDuration(duration);
                String logo = attributes.get("tvg-logo");
                if (!TextUtils.isEmpty(logo)) item.setIcon(logo);
                String album = attributes.containsKey("group-title") ? attributes.get("group-title") : group;
                if (!TextUtils.isEmpty(album)) item.setAlbum(album);
                String source = value(attributes, header, "catchup-source");
                if (!TextUtils.isEmpty(source)) item.setCatchupSource(source);
                String days = value(attributes, header, "catchup-days");
                if (days == null) days = value(attributes, header, "timeshift");
                if (days != null) item.setCatchupDays(parseInt(days));
                NativeGuide.tag(item, attributes);
                items.add(item);
                title = null;
                duration = -1;
                attributes.clear();
            }
        }
        return items;
    }

    private static String value(Map<String, String> attributes, Map<String, String> header, String key) {
        String value = attributes.get(key);
        return value != null ? value : header.get(key);
    }

    private static void readAttributes(String text, Map<String, String> into) {
        Matcher matcher = ATTRIBUTE.matcher(text);
        while (matcher.find()) into.put(matcher.group(1).toLowerCase(Locale.ENGLISH), matcher.group(2));
    }

    private static int commaOutsideQuotes(String text) {
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) return i;
        }
        return -1;
    }

    static ArrayList<FileItem> parsePls(String base, String text) {
        HashMap<String, String> values = new HashMap<>();
        ArrayList<Integer> order = new ArrayList<>();
        for (String raw : text.split("\r?\n|\r")) {
            String line = raw.trim();
            int eq = line.indexOf('=');
            if (eq <= 0) continue;
            String key = line.substring(0, eq).trim().toLowerCase(Locale.ENGLISH);
            values.put(key, line.substring(eq + 1).trim());
            if (key.startsWith("file")) {
                int n = parseInt(key.substring(4));
                if (!order.contains(n)) order.add(n);
            }
        }
        Collections.sort(order);
        ArrayList<FileItem> items = new ArrayList<>();
        for (int n : order) {
            String url = resolve(base, values.get("file" + n));
            String title = values.get("title" + n);
            FileItem item = item(!TextUtils.isEmpty(title) ? title : NativeTypes.label(url), url, NativeTypes.type(url));
            int length = parseInt(values.get("length" + n));
            item.setDuration(length > 0 ? length * 1000 : -1);
            items.add(item);
        }
        return items;
    }

    /** An entry relative to the playlist resolves against the playlist's folder. */
    static String resolve(String base, String entry) {
        if (entry == null) return null;
        entry = entry.trim();
        if (entry.startsWith("/")) return "file://" + entry;
        if (entry.matches("^[A-Za-z][A-Za-z0-9+.\\-]*://.*") || entry.startsWith("#")) return entry;
        entry = entry.replace('\\', '/');
        if ("file".equals(NativeTypes.scheme(base))) {
            java.io.File parent = new java.io.File(localPath(base)).getParentFile();
            return "file://" + new java.io.File(parent, entry).toPath().normalize();
        }
        try {
            return new URI(base).resolve(new URI(null, null, entry, null)).toString();
        } catch (Exception e) {
            int slash = base.lastIndexOf('/');
            return slash >= 0 ? base.substring(0, slash + 1) + entry : entry;
        }
    }

    static int parseInt(String text) {
        try {
            return text != null ? Integer.parseInt(text.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // --- reading ---

    /** Text in the charset its BOM names, else UTF-8 when it is valid UTF-8, else the fallback or ISO-8859-1. */
    static String decode(byte[] data, String fallback) {
        if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf)
            return new String(data, 3, data.length - 3, StandardCharsets.UTF_8);
        if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe)
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE);
        if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff)
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            Charset charset = StandardCharsets.ISO_8859_1;
            try {
                if (!TextUtils.isEmpty(fallback)) charset = Charset.forName(fallback);
            } catch (RuntimeException ignored) {
                // unknown charset name: ISO-8859-1
            }
            return new String(data, charset);
        }
    }

    static byte[] read(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (out.size() < limit && (n = in.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * A connection to an http(s) or ftp URL (with the request headers after a '|', and the login saved for an FTP
     * server), registered for interrupt.
     */
    static URLConnection open(String url) throws IOException {
        HashMap<String, String> headers = new HashMap<>();
        int bar = url.indexOf('|');
        if (bar >= 0) {
            readHeaders(url.substring(bar + 1), headers);
            url = url.substring(0, bar);
        }
        if (NativeTypes.scheme(url).startsWith("ftp")) url = withLogin(url);
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        if (connection instanceof HttpURLConnection) connection.setRequestProperty("User-Agent", "Mediacenter");
        for (Map.Entry<String, String> header : headers.entrySet())
            connection.setRequestProperty(header.getKey(), header.getValue());
        synchronized (sOpen) {
            sOpen.add(connection);
        }
        return connection;
    }

    static void close(URLConnection connection) {
        synchronized (sOpen) {
            sOpen.remove(connection);
        }
        if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
    }

    /** Breaks off the HTTP reads under way (the JDK's FTP connection has no such call; its timeouts end it). */
    static void interrupt() {
        ArrayList<URLConnection> open;
        synchronized (sOpen) {
            open = new ArrayList<>(sOpen);
            sOpen.clear();
        }
        for (URLConnection connection : open) {
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
    }

    /** "Name=value&Name2=value2" after a '|' in playlist addresses: request headers. */
    static void readHeaders(String text, Map<String, String> headers) {
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) headers.put(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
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

    /**
     * The bytes at a URL on this machine (see local): a file, or an HTTP answer that is not followed elsewhere
     * (redirects are refused). Another address is not called.
     */
    static byte[] loadLocal(String url) throws IOException {
        String local = local(url);
        if (local == null) throw new IOException("Not on this machine: " + url);
        if (local.startsWith("file:")) return Files.readAllBytes(new java.io.File(localPath(local)).toPath());
        HttpURLConnection connection = (HttpURLConnection) new URL(local).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + ": " + local);
            try (InputStream in = connection.getInputStream()) {
                return read(in, Integer.MAX_VALUE);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The bytes of a local path, file://, asset:// (the app's assets), http(s):// or ftp:// URL. */
    static byte[] load(String url) throws IOException {
        String scheme = NativeTypes.scheme(url);
        if (scheme.equals("file")) return Files.readAllBytes(new java.io.File(localPath(url)).toPath());
        if (scheme.equals("asset")) {
            try (InputStream in = NativeStore.context().getAssets().open(url.substring("asset://".length()))) {
                return read(in, MAX_BYTES);
            }
        }
        if (scheme.startsWith("http") || scheme.startsWith("ftp")) {
            URLConnection connection = open(url);
            try (InputStream in = connection.getInputStream()) {
                return read(in, MAX_BYTES);
            } finally {
                close(connection);
            }
        }
        throw new IOException(NativeTypes.text(R.string.url_unsupported) + ": " + url);
    }

    // --- URL parts, logins and options ---

    /** scheme, username, password, domain (smb), host, port and path (with query) of a URL; null if it has none. */
    static HashMap<String, String> split(String url) {
        if (url == null) return null;
        int start = url.indexOf("://");
        if (start <= 0) return null;
        HashMap<String, String> parts = new HashMap<>();
        parts.put("scheme", url.substring(0, start).toLowerCase(Locale.ENGLISH));
        String rest = url.substring(start + 3);
        int end = rest.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        String authority = rest.substring(0, end);
        parts.put("path", rest.substring(end));
        int at = authority.lastIndexOf('@');
        if (at >= 0) {
            String user = authority.substring(0, at);
            authority = authority.substring(at + 1);
            int semicolon = user.indexOf(';');
            if (semicolon >= 0) {
                parts.put("domain", Uri.decode(user.substring(0, semicolon)));
                user = user.substring(semicolon + 1);
            }
            int colon = user.indexOf(':');
            parts.put("username", Uri.decode(colon >= 0 ? user.substring(0, colon) : user));
            if (colon >= 0) parts.put("password", Uri.decode(user.substring(colon + 1)));
        }
        int colon = authority.lastIndexOf(':');
        if (colon >= 0 && authority.indexOf(']') < colon) {
            parts.put("port", authority.substring(colon + 1));
            authority = authority.substring(0, colon);
        }
        parts.put("host", authority);
        return parts;
    }

    /** The URL of split's parts; with type=logon the login is saved for the server. Null without scheme or host. */
    static String join(Map<String, String> parts) {
        if (parts == null) return null;
        String scheme = parts.get("scheme");
        String host = parts.get("host");
        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) return null;
        StringBuilder sb = new StringBuilder(scheme).append("://");
        String user = parts.get("username");
        String password = parts.get("password");
        String domain = parts.get("domain");
        if (!TextUtils.isEmpty(user)) {
            if (!TextUtils.isEmpty(domain)) sb.append(Uri.encode(domain)).append(';');
            sb.append(Uri.encode(user));
            if (!TextUtils.isEmpty(password)) sb.append(':').append(Uri.encode(password));
            sb.append('@');
        }
        sb.append(host);
        if (!TextUtils.isEmpty(parts.get("port"))) sb.append(':').append(parts.get("port"));
        String path = parts.get("path");
        sb.append(TextUtils.isEmpty(path) ? "/" : path);
        if ("logon".equals(parts.get("type"))) {
            String login = (TextUtils.isEmpty(domain) ? "" : Uri.encode(domain) + ";")
                    + Uri.encode(user == null ? "" : user) + ":" + Uri.encode(password == null ? "" : password);
            NativeStore.put(NativeStore.LOGINS, server(parts), login);
        }
        return sb.toString();
    }

    private static String server(Map<String, String> parts) {
        String port = parts.get("port");
        return parts.get("scheme") + "://" + parts.get("host").toLowerCase(Locale.ENGLISH)
                + (TextUtils.isEmpty(port) ? "" : ":" + port);
    }

    /** The URL with the login saved for its server, when it names no user of its own. */
    static String withLogin(String url) {
        HashMap<String, String> parts = split(url);
        if (parts == null || !TextUtils.isEmpty(parts.get("username")) || TextUtils.isEmpty(parts.get("host")))
            return url;
        String login = NativeStore.get(NativeStore.LOGINS, server(parts));
        if (login == null) return url;
        int start = url.indexOf("://") + 3;
        return url.substring(0, start) + login + "@" + url.substring(start);
    }

    /** The URL with the options as query parameters, replacing parameters of the same name. */
    static String addOptions(String url, Map<String, String> options) {
        if (url == null) return null;
        if (options == null || options.isEmpty()) return url;
        String suffix = "";
        int bar = url.indexOf('|');
        if (bar >= 0) {
            suffix = url.substring(bar);
            url = url.substring(0, bar);
        }
        int q = url.indexOf('?');
        String base = q >= 0 ? url.substring(0, q) : url;
        LinkedHashMap<String, String> query = new LinkedHashMap<>();
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.put(eq >= 0 ? pair.substring(0, eq) : pair, eq >= 0 ? pair.substring(eq + 1) : null);
            }
        }
        for (Map.Entry<String, String> option : options.entrySet()) {
            if (option.getKey() == null) continue;
            String key = Uri.encode(option.getKey());
            query.remove(key);
            query.put(key, Uri.encode(option.getValue() == null ? "" : option.getValue()));
        }
        StringBuilder sb = new StringBuilder(base);
        char separator = '?';
        for (Map.Entry<String, String> pair : query.entrySet()) {
            sb.append(separator).append(pair.getKey());
            if (pair.getValue() != null) sb.append('=').append(pair.getValue());
            separator = '&';
        }
        return sb.append(suffix).toString();
    }

    /** The decoded query parameters of a URL. */
    static LinkedHashMap<String, String> query(String url) {
        LinkedHashMap<String, String> query = new LinkedHashMap<>();
        int q = url != null ? url.indexOf('?') : -1;
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                query.put(Uri.decode(eq >= 0 ? pair.substring(0, eq) : pair), eq >= 0 ? Uri.decode(pair.substring(eq + 1)) : "");
            }
        }
        return query;
    }
}
