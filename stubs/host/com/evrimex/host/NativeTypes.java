/*
 * Stands in for the part of the native library behind LibIMC (mediacenter_evrimex, not in the repository and not to be
 * had) that tells what a URL is: its FileItem type (from the scheme and the file name's extension, by the usual
 * extensions of media file managers), its MIME type (the host's, android.webkit.MimeTypeMap) and its label.
 */
package com.evrimex.host;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.HashMap;
import java.util.Locale;

final class NativeTypes {

    private static final HashMap<String, Integer> TYPES = new HashMap<>();

    private static void add(int type, String... exts) {
        for (String ext : exts) TYPES.put(ext, type);
    }

    static {
        add(FileItem.TYPE_VIDEO, "avi", "mkv", "mp4", "m4v", "mov", "mpg", "mpeg", "mpe", "m2v", "vob", "ts", "m2ts",
                "mts", "tp", "trp", "wmv", "asf", "flv", "f4v", "webm", "3gp", "3g2", "ogv", "divx", "rm", "rmvb",
                "iso");
        add(FileItem.TYPE_AUDIO, "mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wav", "wma", "ape", "ac3", "dts",
                "mka", "mpc", "aif", "aiff", "amr", "mid", "midi", "wv");
        add(FileItem.TYPE_PHOTO, "jpg", "jpeg", "png", "gif", "bmp", "webp", "tif", "tiff");
        add(FileItem.TYPE_SUBTITLE, "srt", "sub", "ssa", "ass", "smi", "vtt", "idx");
        add(FileItem.TYPE_PLAYLIST, "m3u", "m3u8", "pls", "xspf");
        add(FileItem.TYPE_TEXT, "txt", "log", "nfo", "info", "ini", "md", "csv", "cfg", "conf");
        add(FileItem.TYPE_DOCUMENT, "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "rtf", "epub",
                "fb2", "djvu", "htm", "html", "xml");
        add(FileItem.TYPE_APPLICATION, "apk");
    }

    private NativeTypes() {
    }

    /** Lower-case scheme; "file" for plain paths, "#" for the app's internal addresses, "" for none. */
    static String scheme(String url) {
        if (url == null) return "";
        if (url.startsWith("/")) return "file";
        if (url.startsWith("#")) return "#";
        int colon = url.indexOf(':');
        return colon > 1 ? url.substring(0, colon).toLowerCase(Locale.ENGLISH) : "";
    }

    /** The path part of a URL without query or the "|headers" some playlists append. */
    static String path(String url) {
        if (url == null) return "";
        String path = url;
        int bar = path.indexOf('|');
        if (bar >= 0) path = path.substring(0, bar);
        if (!path.startsWith("/") && !path.startsWith("file:")) {
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            int hash = path.indexOf('#');
            if (hash >= 0) path = path.substring(0, hash);
        }
        int start = path.indexOf("://");
        if (start >= 0) {
            int slash = path.indexOf('/', start + 3);
            path = slash >= 0 ? path.substring(slash) : "";
        }
        return path;
    }

    /** The last path segment, decoded; "" for none. */
    static String name(String url) {
        String path = path(url);
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        String name = path.substring(path.lastIndexOf('/') + 1);
        return NativeTypes.scheme(url).equals("file") ? name : Uri.decode(name);
    }

    static String extension(String name) {
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.ENGLISH) : "";
    }

    /** The type a file name tells by its extension, TYPE_UNKNOWN when it tells none. */
    static int typeOfName(String name) {
        Integer type = TYPES.get(extension(name));
        return type != null ? type : FileItem.TYPE_UNKNOWN;
    }

    static boolean isStreamScheme(String scheme) {
        switch (scheme) {
            case "udp":
            case "rtp":
            case "rtsp":
            case "rtmp":
            case "rtmps":
            case "mms":
            case "mmsh":
                return true;
        }
        return false;
    }

    /**
     * The FileItem type of a URL. Collections of the app, local and FTP folders, playlists and media
     * by extension; network addresses that name no known file are streams; what cannot be opened
     * here (smb, unknown schemes, "#" addresses) is TYPE_UNKNOWN.
     */
    static int type(String url) {
        if (TextUtils.isEmpty(url)) return FileItem.TYPE_UNKNOWN;
        String scheme = scheme(url);
        switch (scheme) {
            case "services":
            case "favorites":
            case "recently":
            case "sources":
                return FileItem.TYPE_COLLECTION;
            case "device":
                return FileItem.TYPE_DEVICE;
            case "package":
                return FileItem.TYPE_APPLICATION;
            case "file": {
                java.io.File file = new java.io.File(NativeListing.localPath(url));
                if (url.endsWith("/") || file.isDirectory()) return FileItem.TYPE_FOLDER;
                return typeOfName(file.getName());
            }
            case "ftp": {
                String path = path(url);
                if (path.isEmpty() || path.equals("/")) return FileItem.TYPE_SERVER;
                if (path.endsWith("/")) return FileItem.TYPE_FOLDER;
                return typeOfName(name(url));
            }
            case "http":
            case "https": {
                int type = typeOfName(name(url));
                return type != FileItem.TYPE_UNKNOWN ? type : FileItem.TYPE_STREAM;
            }
            case "plugin": {
                String path = path(url);
                if (path.length() <= 1) return FileItem.TYPE_PLUGIN;
                return path.endsWith("/") ? FileItem.TYPE_FOLDER : typeOfName(name(url));
            }
        }
        return isStreamScheme(scheme) ? FileItem.TYPE_STREAM : FileItem.TYPE_UNKNOWN;
    }

    static String mime(String url) {
        if (isStreamScheme(scheme(url))) return "video/mpeg";
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(name(url)));
    }

    /** A string of the app's resources. */
    static String text(int id) {
        return NativeStore.context().getString(id);
    }

    static String label(String url) {
        if (url == null) return null;
        switch (scheme(url)) {
            case "services":
                return text(R.string.services);
            case "favorites":
                if (File.FAVORITES.equals(url)) return text(R.string.favorites);
                break;
            case "recently":
                return "Recently watched";
            case "sources":
                return text(R.string.sources);
            case "device":
                return "File manager";
            case "plugin":
                if (path(url).length() <= 1) return Uri.decode(host(url));
                break;
            case "ftp":
                if (path(url).length() <= 1) {
                    String host = host(url);
                    return TextUtils.isEmpty(host) ? "FTP" : host;
                }
                break;
        }
        String name = name(url);
        if (!name.isEmpty()) return name;
        String host = host(url);
        return !TextUtils.isEmpty(host) ? host : url;
    }

    static String host(String url) {
        int start = url.indexOf("://");
        if (start < 0) return null;
        String rest = url.substring(start + 3);
        int end = rest.length();
        for (char c : new char[]{'/', '?', '#', '|'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) end = i;
        }
        rest = rest.substring(0, end);
        int at = rest.lastIndexOf('@');
        if (at >= 0) rest = rest.substring(at + 1);
        int colon = rest.lastIndexOf(':');
        if (colon >= 0 && rest.indexOf(']') < colon) rest = rest.substring(0, colon);
        return rest;
    }
}
