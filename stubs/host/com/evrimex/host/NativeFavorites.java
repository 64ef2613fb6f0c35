/*
 * Stands in for the favourites of the native library behind LibIMC (mediacenter_evrimex, not in the repository and not
 * to be had). Favourites are XSPF playlists in <dataDir>/favorites, where com.evrimex.exfav imports and exports them:
 * favorites.xspf is the main one (favorites://), any other (e.g. imported) playlist there is favorites://localhost/<name>.
 * It answers the requests MainActivity sends (favorites://localhost/?do=append&... and ?do=set&icon=...), and removes
 * and moves entries. An entry's id is derived from its location, so it stays the same while the list is reordered.
 */
package com.evrimex.host;

import android.net.Uri;
import android.text.TextUtils;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

final class NativeFavorites {

    static final String MAIN = "favorites.xspf";
    static final String PREFIX = "favorites://localhost/";
    /** The app's own picture for favourites (MainActivity shows it for favorites:// too). */
    static final String ASSET = "favorites.png";

    /** Track fields kept as XSPF elements; the others go into <meta rel="name">. */
    private static final List<String> ELEMENTS = Arrays.asList("location", "title", "image", "annotation", "album", "duration");

    static final class Playlist {
        String title;
        String image;
        ArrayList<LinkedHashMap<String, String>> tracks = new ArrayList<>();
    }

    private NativeFavorites() {
    }

    static java.io.File dir() {
        return NativeStore.dir("favorites");
    }

    /** The playlists in the favourites folder (names containing "xspf", as exfav lists them), the main one first. */
    static ArrayList<java.io.File> playlists() {
        ArrayList<java.io.File> list = new ArrayList<>();
        java.io.File[] files = dir().listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (java.io.File file : files) {
                if (file.isFile() && file.getName().contains("xspf")) {
                    if (MAIN.equals(file.getName())) list.add(0, file);
                    else list.add(file);
                }
            }
        }
        return list;
    }

    /** The playlist file a favorites URL names: the main one for favorites:// and favorites://localhost/. */
    static java.io.File target(String url) {
        String path = NativeTypes.path(url);
        while (path.startsWith("/")) path = path.substring(1);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (path.isEmpty()) return new java.io.File(dir(), MAIN);
        String name = Uri.decode(path);
        if (name.contains("/") || name.equals("..")) return null;
        return new java.io.File(dir(), name);
    }

    static String url(java.io.File playlist) {
        return MAIN.equals(playlist.getName()) ? File.FAVORITES : PREFIX + Uri.encode(playlist.getName());
    }

    // --- XSPF ---

    static Playlist parse(byte[] data) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
                // a parser without the feature
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new ByteArrayInputStream(data));
            Element root = document.getDocumentElement();
            if (root == null || !"playlist".equals(local(root))) return null;
            Playlist playlist = new Playlist();
            playlist.title = child(root, "title");
            playlist.image = child(root, "image");
            NodeList nodes = root.getElementsByTagName("*");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element track = (Element) nodes.item(i);
                if (!"track".equals(local(track))) continue;
                LinkedHashMap<String, String> fields = new LinkedHashMap<>();
                for (Node node = track.getFirstChild(); node != null; node = node.getNextSibling()) {
                    if (!(node instanceof Element)) continue;
                    String name = local(node);
                    String value = node.getTextContent() != null ? node.getTextContent().trim() : null;
                    if ("meta".equals(name)) name = ((Element) node).getAttribute("rel");
                    else if (!ELEMENTS.contains(name)) continue;
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value) && !fields.containsKey(name))
                        fields.put(name, value);
                }
                if (!TextUtils.isEmpty(fields.get("location"))) playlist.tracks.add(fields);
            }
            return playlist;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String local(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static String child(Element parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(local(node))) {
                String text = node.getTextContent();
                return TextUtils.isEmpty(text) ? null : text.trim();
            }
        }
        return null;
    }

    /** A missing file is an empty playlist; one that cannot be read is an error. Callers hold NativeStore.LOCK. */
    static Playlist read(java.io.File file) throws IOException {
        if (!file.exists()) return new Playlist();
        Playlist playlist = parse(Files.readAllBytes(file.toPath()));
        if (playlist == null) throw new IOException(NativeTypes.text(R.string.loading_failed) + ": " + file.getName());
        return playlist;
    }

    static void write(java.io.File file, Playlist playlist) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<playlist version=\"1\" xmlns=\"http://xspf.org/ns/0/\">\n");
        if (playlist.title != null) sb.append("  <title>").append(escape(playlist.title)).append("</title>\n");
        if (playlist.image != null) sb.append("  <image>").append(escape(playlist.image)).append("</image>\n");
        sb.append("  <trackList>\n");
        for (Map<String, String> track : playlist.tracks) {
            sb.append("    <track>\n");
            for (String name : ELEMENTS) {
                String value = track.get(name);
                if (!TextUtils.isEmpty(value))
                    sb.append("      <").append(name).append('>').append(escape(value)).append("</").append(name).append(">\n");
            }
            for (Map.Entry<String, String> field : track.entrySet()) {
                if (ELEMENTS.contains(field.getKey()) || TextUtils.isEmpty(field.getValue())) continue;
                sb.append("      <meta rel=\"").append(escape(field.getKey())).append("\">").append(escape(field.getValue()))
                        .append("</meta>\n");
            }
            sb.append("    </track>\n");
        }
        sb.append("  </trackList>\n</playlist>\n");
        file.getParentFile().mkdirs();
        java.io.File temp = new java.io.File(file.getPath() + ".tmp");
        Files.write(temp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        if (!temp.renameTo(file)) {
            file.delete();
            if (!temp.renameTo(file)) throw new IOException("Cannot write " + file);
        }
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c < 0x20 && c != '\n' && c != '\t' && c != '\r') continue;
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /** An entry's id belongs to its location, the same in every listing. */
    static int indexOf(Playlist playlist, long id) {
        for (int i = 0; i < playlist.tracks.size(); i++) {
            if (NativeStore.hash(playlist.tracks.get(i).get("location")) == id) return i;
        }
        return -1;
    }

    /** An entry of a playlist; base, when given, is the playlist's own URL that relative locations resolve against. */
    static FileItem toItem(Map<String, String> track, String base, boolean removeable) {
        String location = track.get("location");
        if (base != null) location = NativeListing.resolve(base, location);
        String title = track.get("title");
        int type = track.containsKey("type") ? NativeListing.parseInt(track.get("type")) : NativeTypes.type(location);
        FileItem item = NativeListing.item(TextUtils.isEmpty(title) ? NativeTypes.label(location) : title, location, type);
        if (removeable) item.setId(NativeStore.hash(track.get("location")));
        item.setIcon(track.get("image"));
        item.setAnnotation(track.get("annotation"));
        item.setAlbum(track.get("album"));
        item.setMeta(track.get("meta"));
        item.setCatchupSource(track.get("catchup-source"));
        item.setCatchupDays(NativeListing.parseInt(track.get("catchup-days")));
        if (track.containsKey("duration")) item.setDuration(NativeListing.parseInt(track.get("duration")));
        if (track.containsKey("start")) item.setStart(NativeListing.parseInt(track.get("start")));
        if (track.containsKey("size")) item.setSize(parseLong(track.get("size")));
        if (track.containsKey("free")) item.setFree(parseLong(track.get("free")));
        item.setRemoveable(removeable);
        return item;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The icon of the main playlist (set with ?do=set&icon=), shown on the home list's favourites entry. */
    static String icon() {
        synchronized (NativeStore.LOCK) {
            try {
                return read(new java.io.File(dir(), MAIN)).image;
            } catch (IOException e) {
                return null;
            }
        }
    }

    // --- prepare ---

    static void prepare(File file, String url) throws IOException {
        LinkedHashMap<String, String> query = NativeListing.query(url);
        String action = query.get("do");
        if ("append".equals(action)) append(file, url, query);
        else if ("set".equals(action)) setIcon(file, url, query);
        else list(file, url);
    }

    private static void list(File file, String url) throws IOException {
        java.io.File target = target(url);
        if (target == null || !MAIN.equals(target.getName()) && !target.exists())
            throw new java.io.FileNotFoundException(url);
        ArrayList<FileItem> items = new ArrayList<>();
        synchronized (NativeStore.LOCK) {
            Playlist own = read(target);
            if (file.getTitle() == null && !TextUtils.isEmpty(own.title)) file.setTitle(own.title);
            for (Map<String, String> track : own.tracks) items.add(toItem(track, null, true));
            if (MAIN.equals(target.getName())) {
                for (java.io.File other : playlists()) {
                    if (MAIN.equals(other.getName())) continue;
                    String title;
                    String image;
                    try {
                        Playlist playlist = read(other);
                        title = playlist.title;
                        image = playlist.image;
                    } catch (IOException e) {
                        title = null;
                        image = null;
                    }
                    FileItem item = NativeListing.item(TextUtils.isEmpty(title) ? other.getName() : title, url(other),
                            FileItem.TYPE_PLAYLIST);
                    item.setIcon(image);
                    item.setRemoveable(true);
                    items.add(item);
                }
            }
        }
        FileItemList list = NativeListing.list(file, FileItemList.VIEW_LIST, file.getURL(), true, items, null, null);
        list.setRemoveable(true);
        NativeListing.setType(file, FileItem.TYPE_COLLECTION);
        NativeListing.setItems(file, list);
    }

    /**
     * With more than one playlist and none chosen yet (list=), answers the choice: each choice is the same
     * request with its list= added.
     */
    private static java.io.File choose(File file, String url, Map<String, String> query) {
        String name = query.get("list");
        if (name != null) return target(PREFIX + Uri.encode(name));
        ArrayList<java.io.File> playlists = playlists();
        if (playlists.size() <= 1) return new java.io.File(dir(), MAIN);
        ArrayList<FileItem> items = new ArrayList<>();
        for (java.io.File playlist : playlists) {
            String title = null;
            String image = null;
            synchronized (NativeStore.LOCK) {
                try {
                    Playlist read = read(playlist);
                    title = read.title;
                    image = read.image;
                } catch (IOException e) {
                    // listed by its file name
                }
            }
            if (MAIN.equals(playlist.getName()) && TextUtils.isEmpty(title)) title = NativeTypes.label(File.FAVORITES);
            FileItem item = NativeListing.item(TextUtils.isEmpty(title) ? playlist.getName() : title,
                    url + "&list=" + Uri.encode(playlist.getName()), FileItem.TYPE_PLAYLIST);
            item.setIcon(image);
            items.add(item);
        }
        NativeListing.setItems(file, new FileItemList(new FileItem(file.getTitle(), url, FileItem.TYPE_COLLECTION),
                FileItemList.VIEW_SELECT, null, false, "Select a playlist",
                null, null, null, null, null, null, true, false, items, null, null, null, null));
        return null;
    }

    private static LinkedHashMap<String, String> track(Map<String, String> request) {
        LinkedHashMap<String, String> track = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : request.entrySet()) {
            String key = field.getKey();
            if (key.equals("do") || key.equals("list") || key.matches("item\\d+") || TextUtils.isEmpty(field.getValue()))
                continue;
            // The request's url, icon and group are the track's location, image and album.
            String name = key.equals("url") ? "location" : key.equals("icon") ? "image"
                    : key.equals("group") ? "album" : key;
            track.put(name, field.getValue());
        }
        String location = track.get("location");
        if (TextUtils.isEmpty(location)) return null;
        if (!track.containsKey("type")) track.put("type", String.valueOf(NativeTypes.type(location)));
        return track;
    }

    /** ?do=append with one entry's fields, or with item0, item1... each holding an encoded field list. */
    private static void append(File file, String url, LinkedHashMap<String, String> query) throws IOException {
        ArrayList<LinkedHashMap<String, String>> tracks = new ArrayList<>();
        LinkedHashMap<String, String> single = track(query);
        if (single != null) tracks.add(single);
        for (int i = 0; query.containsKey("item" + i); i++) {
            LinkedHashMap<String, String> track = track(NativeListing.query("?" + query.get("item" + i)));
            if (track != null) tracks.add(track);
        }
        if (tracks.isEmpty()) {
            NativeListing.message(file, FileItemList.VIEW_PASS, null);
            return;
        }
        java.io.File target = choose(file, url, query);
        if (target == null) return;
        synchronized (NativeStore.LOCK) {
            Playlist playlist = read(target);
            for (LinkedHashMap<String, String> track : tracks) {
                int index = indexOf(playlist, NativeStore.hash(track.get("location")));
                if (index >= 0) playlist.tracks.get(index).putAll(track);
                else playlist.tracks.add(track);
            }
            write(target, playlist);
        }
        NativeListing.message(file, FileItemList.VIEW_MESSAGE, "Added to favorites");
    }

    /** ?do=set&icon=...: the picture of a favourites playlist (the main one's shows on the home list). */
    private static void setIcon(File file, String url, LinkedHashMap<String, String> query) throws IOException {
        java.io.File target = choose(file, url, query);
        if (target == null) return;
        String icon = query.get("icon");
        synchronized (NativeStore.LOCK) {
            Playlist playlist = read(target);
            playlist.image = TextUtils.isEmpty(icon) ? null : icon;
            write(target, playlist);
        }
        NativeListing.message(file, FileItemList.VIEW_PASS, null);
    }

    // --- remove / move ---

    static boolean remove(String url, long[] ids) {
        java.io.File target = target(url);
        if (target == null) return false;
        synchronized (NativeStore.LOCK) {
            try {
                Playlist playlist = read(target);
                boolean removed = false;
                for (long id : ids) {
                    int index = indexOf(playlist, id);
                    if (index >= 0) {
                        playlist.tracks.remove(index);
                        removed = true;
                    }
                }
                if (removed) write(target, playlist);
                return removed;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /** A whole playlist, removed by its favorites://localhost/<name> URL. */
    static boolean removePlaylist(String url) {
        java.io.File target = target(url);
        synchronized (NativeStore.LOCK) {
            return target != null && target.exists() && target.delete();
        }
    }

    static boolean move(String url, long id, long before) {
        java.io.File target = target(url);
        if (target == null) return false;
        synchronized (NativeStore.LOCK) {
            try {
                Playlist playlist = read(target);
                if (!NativeStore.move(playlist.tracks, indexOf(playlist, id), indexOf(playlist, before))) return false;
                write(target, playlist);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    static boolean isFavorites(String url) {
        return url != null && url.toLowerCase(Locale.ENGLISH).startsWith("favorites:");
    }
}
