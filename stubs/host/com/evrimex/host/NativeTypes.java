/*
 * Stands in for the part of the native library behind LibIMC (mediacenter_evrimex, not in the repository and not to be
 * had) that tells what a URL is: its FileItem type (from the scheme and the file name's extension), its MIME type and
 * its label. The extension table is the usual one of media file managers.
 */
package com.evrimex.host;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;

import java.util.HashMap;
import java.util.Locale;

final class NativeTypes {

    private static final HashMap<String, Integer> TYPES = new HashMap<>();
    private static final HashMap<String, String> MIMES = new HashMap<>();

    private static void add(int type, String mimePrefix, String... exts) {
        for (String ext : exts) {
            int colon = ext.indexOf(':');
            String name = colon > 0 ? ext.substring(0, colon) : ext;
            TYPES.put(name, type);
            MIMES.put(name, colon > 0 ? ext.substring(colon + 1) : mimePrefix + name);
        }
    }

    static {
        add(FileItem.TYPE_VIDEO, "video/", "avi:video/x-msvideo", "mkv:video/x-matroska", "mp4", "m4v:video/mp4",
                "mov:video/quicktime", "mpg:video/mpeg", "mpeg", "mpe:video/mpeg", "m2v:video/mpeg", "vob:video/mpeg",
                "ts:video/mp2t", "m2ts:video/mp2t", "mts:video/mp2t", "tp:video/mp2t", "trp:video/mp2t",
                "wmv:video/x-ms-wmv", "asf:video/x-ms-asf", "flv:video/x-flv", "f4v:video/mp4", "webm",
                "3gp:video/3gpp", "3g2:video/3gpp2", "ogv:video/ogg", "divx:video/x-msvideo",
                "rm:application/vnd.rn-realmedia", "rmvb:application/vnd.rn-realmedia-vbr",
                "iso:application/x-iso9660-image");
        add(FileItem.TYPE_AUDIO, "audio/", "mp3:audio/mpeg", "m4a:audio/mp4", "aac", "ogg", "oga:audio/ogg",
                "opus:audio/ogg", "flac", "wav:audio/x-wav", "wma:audio/x-ms-wma", "ape:audio/x-ape", "ac3",
                "dts:audio/vnd.dts", "mka:audio/x-matroska", "mpc:audio/x-musepack", "aif:audio/x-aiff",
                "aiff:audio/x-aiff", "amr", "mid:audio/midi", "midi", "wv:audio/x-wavpack");
        add(FileItem.TYPE_PHOTO, "image/", "jpg:image/jpeg", "jpeg", "png", "gif", "bmp", "webp", "tif:image/tiff",
                "tiff");
        add(FileItem.TYPE_SUBTITLE, "text/", "srt:application/x-subrip", "sub:text/plain", "ssa:text/x-ssa",
                "ass:text/x-ssa", "smi:application/smil", "vtt", "idx:text/plain");
        add(FileItem.TYPE_PLAYLIST, "audio/", "m3u:audio/x-mpegurl", "m3u8:application/vnd.apple.mpegurl",
                "pls:audio/x-scpls", "xspf:application/xspf+xml");
        add(FileItem.TYPE_TEXT, "text/", "txt:text/plain", "log:text/plain", "nfo:text/plain", "info:text/plain",
                "ini:text/plain", "md:text/markdown", "csv", "cfg:text/plain", "conf:text/plain");
        add(FileItem.TYPE_DOCUMENT, "application/", "pdf", "doc:application/msword",
                "docx:application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls:application/vnd.ms-excel",
                "xlsx:application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "ppt:application/vnd.ms-powerpoint",
                "pptx:application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "odt:application/vnd.oasis.opendocument.text", "ods:application/vnd.oasis.opendocument.spreadsheet",
                "rtf", "epub:application/epub+zip", "fb2:application/x-fictionbook+xml", "djvu:image/vnd.djvu",
                "htm:text/html", "html:text/html", "xml:text/xml");
        add(FileItem.TYPE_APPLICATION, "application/", "apk:application/vnd.android.package-archive");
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

    static String mimeOfName(String name) {
        return MIMES.get(extension(name));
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
        }
        return isStreamScheme(scheme) ? FileItem.TYPE_STREAM : FileItem.TYPE_UNKNOWN;
    }

    static String mime(String url) {
        String scheme = scheme(url);
        if (isStreamScheme(scheme)) return "video/mpeg";
        return mimeOfName(name(url));
    }

    /** A string of the app's resources by name when it has one, else the given text. */
    static String text(String name, String fallback) {
        try {
            Context context = NativeStore.context();
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (id != 0) return context.getString(id);
        } catch (RuntimeException e) {
            // no resources: the fallback
        }
        return fallback;
    }

    static String label(String url) {
        if (url == null) return null;
        switch (scheme(url)) {
            case "services":
                return text("services", "Services");
            case "favorites":
                if (File.FAVORITES.equals(url)) return text("favorites", "Favorites");
                break;
            case "recently":
                return "Recently watched";
            case "sources":
                return text("sources", "TV guide sources");
            case "device":
                return "File manager";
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
