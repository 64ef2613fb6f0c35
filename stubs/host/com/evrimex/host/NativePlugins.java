/*
 * Stands in for the plugins of the native library behind LibIMC (mediacenter_evrimex, not in the repository and not to
 * be had), outside code that talked to online services. Here there is one plain plugin source, on the files of this
 * machine and no service: each folder under a "plugins" folder at the root of a storage is a plugin, plugin://<folder>/
 * (TYPE_PLUGIN) on the home list. Its setup (#setup/package=<plugin URL>) holds a user name and password (props; once a
 * user name is set, the plugin asks for the login, VIEW_LOGIN, and keeps it once given), the preferred quality and the
 * view (list, tube or poster; list settings are app settings). It lists its folder in that view: files titled by name,
 * with the picture of the same name as image and the folder that holds them as their menu; its subfolders are the
 * listing's menu. A subfolder with one video, a picture and a .txt is a detailed page (VIEW_ANNOTATION). A video in
 * several qualities (name.360.mp4, name.720.mp4) is one item that answers VIEW_SELECT; a video answers VIEW_PLAYBACK
 * with its file:// URL.
 */
package com.evrimex.host;

import android.net.Uri;
import android.text.TextUtils;

import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.MenuItem;
import com.evrimex.sayler.mediacenter.file.Preference;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class NativePlugins {

    static final String SCHEME = "plugin://";
    static final String SETUP = "#setup/package=";

    /** name.720.mp4 (or name.720p.mp4): the name, the quality and the extension. */
    private static final Pattern QUALITY = Pattern.compile("(.+)\\.(\\d{3,4})[pP]?\\.([^.]+)");

    private NativePlugins() {
    }

    /** The plugin folders of the storages by name; the first storage with a name wins. */
    static LinkedHashMap<String, File> plugins() {
        LinkedHashMap<String, File> plugins = new LinkedHashMap<>();
        for (File root : NativeListing.storages()) {
            File[] dirs = new File(root, "plugins").listFiles(File::isDirectory);
            if (dirs == null) continue;
            Arrays.sort(dirs);
            for (File dir : dirs) if (!dir.getName().startsWith(".")) plugins.putIfAbsent(dir.getName(), dir);
        }
        return plugins;
    }

    static String url(String plugin) {
        return SCHEME + Uri.encode(plugin) + "/";
    }

    private static String url(String plugin, File dir, File file) {
        String path = dir.toPath().relativize(file.toPath()).toString();
        return url(plugin) + Uri.encode(path, "/") + (file.isDirectory() && !path.isEmpty() ? "/" : "");
    }

    private static String pref(String plugin, String key) {
        return "plugin." + plugin + "." + key;
    }

    /** Adds the plugins found to the home list and drops those whose folder is gone; true when the list changed. */
    static boolean sync(ArrayList<LinkedHashMap<String, String>> list) {
        LinkedHashSet<String> urls = new LinkedHashSet<>();
        for (String plugin : plugins().keySet()) urls.add(url(plugin));
        boolean changed = list.removeIf(record -> "true".equals(record.get("builtin"))
                && record.get("url").startsWith(SCHEME) && !urls.contains(record.get("url")));
        for (String url : urls) {
            if (NativeStore.indexOfUrl(list, url) >= 0) continue;
            LinkedHashMap<String, String> record = new LinkedHashMap<>();
            record.put("id", String.valueOf(NativeStore.nextId(list)));
            record.put("url", url);
            record.put("builtin", "true");
            list.add(record);
            changed = true;
        }
        return changed;
    }

    // --- #setup/package=<plugin URL> ---

    static void setup(com.evrimex.sayler.mediacenter.file.File file, String url) throws IOException {
        String plugin = Uri.decode(NativeTypes.host(Uri.decode(url.substring(SETUP.length()))));
        File dir = plugins().get(plugin);
        if (dir == null) throw new NoSuchFileException(url);
        ArrayList<Preference> prefs = new ArrayList<>();
        prefs.add(new Preference(pref(plugin, "username"), NativeTypes.text(R.string.webserver_username),
                Preference.TYPE_TEXT, "Asked for when the plugin opens", null, null, null, false, null));
        prefs.add(new Preference(pref(plugin, "password"), NativeTypes.text(R.string.webserver_password),
                Preference.TYPE_PASSWORD, null, null, null, null, true, null));
        ArrayList<Preference.Entry> qualities = new ArrayList<>();
        for (int quality : qualities(dir)) qualities.add(new Preference.Entry(quality + "p", quality + "P"));
        if (!qualities.isEmpty()) {
            qualities.add(0, new Preference.Entry(NativeTypes.text(R.string.automatic), "auto"));
            prefs.add(new Preference(pref(plugin, "quality"), NativeTypes.text(R.string.quality), Preference.TYPE_LIST,
                    null, "auto", null, qualities, false, null));
        }
        String[] views = NativeStore.context().getResources().getStringArray(R.array.view_items);
        ArrayList<Preference.Entry> entries = new ArrayList<>();
        for (int view : new int[]{FileItemList.VIEW_LIST, FileItemList.VIEW_TUBE, FileItemList.VIEW_POSTER})
            entries.add(new Preference.Entry(views[view], String.valueOf(view)));
        prefs.add(new Preference(pref(plugin, "view"), NativeTypes.text(R.string.view_title), Preference.TYPE_LIST,
                null, String.valueOf(FileItemList.VIEW_LIST), null, entries, false, null));
        NativeListing.setType(file, FileItem.TYPE_PLUGIN);
        NativeListing.setItems(file, new FileItemList(new FileItem(file.getTitle(), url, FileItem.TYPE_PLUGIN),
                FileItemList.VIEW_SETUP, null, false, plugin, null, null, null, null, null, null, true, false, null,
                prefs, null, null, null));
    }

    /** The qualities the plugin's videos come in. */
    private static TreeSet<Integer> qualities(File dir) throws IOException {
        TreeSet<Integer> qualities = new TreeSet<>();
        try (Stream<Path> paths = Files.walk(dir.toPath(), 8)) {
            paths.forEach(path -> {
                Matcher matcher = QUALITY.matcher(path.getFileName().toString());
                if (matcher.matches() && isVideo(path.toFile()))
                    qualities.add(Integer.parseInt(matcher.group(2)));
            });
        }
        return qualities;
    }

    // --- plugin://<plugin>/<path> ---

    static void prepare(com.evrimex.sayler.mediacenter.file.File file, String url) throws IOException {
        String plugin = Uri.decode(NativeTypes.host(url));
        File dir = plugins().get(plugin);
        if (dir == null) throw new NoSuchFileException(url);
        if (!loggedIn(file, url, plugin)) return;
        File target = new File(dir, Uri.decode(NativeTypes.path(url).replaceFirst("^/", "")));
        if (target.isDirectory()) {
            list(file, plugin, dir, target);
        } else if (target.isFile()) {
            int type = NativeTypes.typeOfName(target.getName());
            NativeListing.setType(file, type);
            file.setTitle(title(target.getName())).setURL(NativeListing.fileUrl(target, false));
            // A video is the plugin's playback answer; other files open by their type.
            if (type == FileItem.TYPE_VIDEO) {
                NativeListing.setItems(file, new FileItemList(new FileItem(file.getTitle(), file.getURL(), type),
                        FileItemList.VIEW_PLAYBACK, null, false, null, null, null, null, null, null, null, true, true,
                        null, null, null, null, null));
            }
        } else {
            select(file, plugin, dir, target);
        }
    }

    /**
     * With a user name in the setup, the plugin lists once the URL carries that user with the setup's password, and
     * keeps that login (LibIMC's logins) until the setup changes; else it answers VIEW_LOGIN.
     */
    private static boolean loggedIn(com.evrimex.sayler.mediacenter.file.File file, String url, String plugin) {
        String user = NativeStore.get(NativeStore.PROPS, pref(plugin, "username"));
        if (TextUtils.isEmpty(user)) return true;
        String password = NativeStore.get(NativeStore.PROPS, pref(plugin, "password"));
        String login = user + ":" + (password != null ? password : "");
        LinkedHashMap<String, String> query = NativeListing.query(url);
        boolean given = query.containsKey("username");
        if (given && login.equals(query.get("username") + ":" + query.get("password"))) {
            NativeStore.put(NativeStore.LOGINS, url(plugin), login);
            file.setURL(url.substring(0, url.indexOf('?')));
            return true;
        }
        if (!given && login.equals(NativeStore.get(NativeStore.LOGINS, url(plugin)))) return true;
        NativeListing.setItems(file, new FileItemList(new FileItem(file.getTitle(), url, FileItem.TYPE_PLUGIN),
                FileItemList.VIEW_LOGIN, null, false, "Log in to " + plugin, null, user, null,
                given ? "Wrong user name or password" : null, null, null, true, false, null, null, null, null, null));
        return false;
    }

    /** The name without extension and quality. */
    private static String title(String name) {
        Matcher matcher = QUALITY.matcher(name);
        if (matcher.matches()) return matcher.group(1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static boolean isPicture(File file) {
        return NativeTypes.typeOfName(file.getName()) == FileItem.TYPE_PHOTO;
    }

    private static boolean isVideo(File file) {
        return NativeTypes.typeOfName(file.getName()) == FileItem.TYPE_VIDEO;
    }

    private static boolean isText(File file) {
        return NativeTypes.extension(file.getName()).equals("txt");
    }

    private static File[] children(File folder) {
        File[] children = folder.listFiles(child -> !child.getName().startsWith("."));
        if (children == null) children = new File[0];
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return children;
    }

    /** Its picture, text and one video (by title) when the folder is a detailed page, else null. */
    private static File[] detail(File folder) {
        File picture = null, text = null, video = null;
        HashSet<String> videos = new HashSet<>();
        for (File child : children(folder)) {
            if (child.isDirectory()) return null;
            if (isPicture(child)) picture = child;
            else if (isText(child)) text = child;
            else if (isVideo(child) && videos.add(title(child.getName()))) video = child;
        }
        return picture != null && text != null && videos.size() == 1 ? new File[]{picture, text, video} : null;
    }

    private static String read(File text) throws IOException {
        return NativeListing.decode(Files.readAllBytes(text.toPath()), null).trim();
    }

    private static void list(com.evrimex.sayler.mediacenter.file.File file, String plugin, File dir, File folder)
            throws IOException {
        File[] children = children(folder);
        File[] detail = detail(folder);
        // Pictures and texts named as another entry go with it; a video in several qualities is one item.
        HashSet<String> owners = new HashSet<>();
        HashMap<String, File> pictures = new HashMap<>();
        for (File child : children) {
            if (child.isDirectory() || !isPicture(child) && !isText(child)) owners.add(title(child.getName()));
            if (!child.isDirectory() && isPicture(child)) pictures.putIfAbsent(title(child.getName()), child);
        }
        HashMap<String, FileItem> videos = new HashMap<>();
        ArrayList<FileItem> items = new ArrayList<>();
        ArrayList<MenuItem> menu = new ArrayList<>();
        String folderTitle = folder.equals(dir) ? plugin : folder.getName();
        MenuItem holder = new MenuItem(folderTitle, url(plugin, dir, folder), null);
        for (File child : children) {
            String title = child.isDirectory() ? child.getName() : title(child.getName());
            boolean extra = !child.isDirectory() && (isPicture(child) || isText(child));
            if (extra && (owners.contains(title) || detail != null)) continue;
            Matcher quality = QUALITY.matcher(child.getName());
            boolean several = quality.matches() && isVideo(child);
            String path = url(plugin, dir, several ? new File(folder, title + "." + quality.group(3)) : child);
            FileItem item = several ? videos.get(path) : null;
            if (item == null) {
                int type = child.isDirectory() ? FileItem.TYPE_FOLDER : NativeTypes.typeOfName(child.getName());
                item = NativeListing.item(title, path, type);
                items.add(item);
                if (several) videos.put(path, item);
            }
            File picture = pictures.get(title);
            if (child.isDirectory()) {
                File[] inner = detail(child);
                if (picture == null && inner != null) picture = inner[0];
                if (inner != null) item.setAnnotation(read(inner[1]));
                menu.add(new MenuItem(title, path, picture != null ? NativeListing.fileUrl(picture, false) : null));
            } else {
                item.setSize(Math.max(item.getSize(), child.length()));
                item.setMenu(new ArrayList<>(Collections.singletonList(holder)));
                if (several) item.setQuality(NativeSettings.get(pref(plugin, "quality")));
            }
            if (picture != null) item.setIcon(NativeListing.fileUrl(picture, false));
        }
        NativeListing.setType(file, folder.equals(dir) ? FileItem.TYPE_PLUGIN : FileItem.TYPE_FOLDER);
        if (file.getTitle() == null) file.setTitle(folderTitle);
        FileItemList list;
        if (detail != null) {
            list = NativeListing.list(file, FileItemList.VIEW_ANNOTATION, null, false, items, null, null);
            list.setIcon(NativeListing.fileUrl(detail[0], false));
            list.setAnnotation(read(detail[1]));
        } else {
            int view = NativeListing.parseInt(NativeSettings.get(pref(plugin, "view")));
            if (view != FileItemList.VIEW_TUBE && view != FileItemList.VIEW_POSTER) view = FileItemList.VIEW_LIST;
            String message = items.isEmpty() ? "The folder is empty" : null;
            list = NativeListing.list(file, view, null, true, items, message, null);
            list.setMenu(menu);
        }
        NativeListing.setItems(file, list);
    }

    /** A video in several qualities (the item name.mp4 of name.360.mp4, name.720.mp4): one entry a quality. */
    private static void select(com.evrimex.sayler.mediacenter.file.File file, String plugin, File dir, File target)
            throws IOException {
        String title = title(target.getName());
        String extension = NativeTypes.extension(target.getName());
        TreeMap<Integer, FileItem> entries = new TreeMap<>();
        for (File child : children(target.getParentFile())) {
            Matcher matcher = QUALITY.matcher(child.getName());
            if (!matcher.matches() || !matcher.group(1).equals(title) || !matcher.group(3).equalsIgnoreCase(extension))
                continue;
            int quality = Integer.parseInt(matcher.group(2));
            FileItem item = NativeListing.item(quality + "p", url(plugin, dir, child), FileItem.TYPE_VIDEO);
            item.setQuality(quality + "P");
            item.setSize(child.length());
            entries.put(quality, item);
        }
        if (entries.isEmpty()) throw new NoSuchFileException(target.getPath());
        NativeListing.setType(file, FileItem.TYPE_VIDEO);
        NativeListing.setItems(file, NativeListing.list(file, FileItemList.VIEW_SELECT, null, false,
                new ArrayList<>(entries.values()), NativeTypes.text(R.string.quality), null));
    }
}
