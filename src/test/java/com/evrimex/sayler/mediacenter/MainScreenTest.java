package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.Screens.find;
import static com.evrimex.sayler.mediacenter.Screens.shown;
import static com.evrimex.sayler.mediacenter.Screens.texts;
import static com.evrimex.sayler.mediacenter.Screens.titles;
import static com.evrimex.sayler.mediacenter.Screens.top;
import static com.evrimex.sayler.mediacenter.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.exfav.exFav;
import com.evrimex.sayler.mediacenter.app.AlertDialogBuilder;
import com.evrimex.sayler.mediacenter.app.BaseFragment;
import com.evrimex.sayler.mediacenter.file.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    // --- helpers ---

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown(activity, "services://");
        return activity;
    }

    private static BaseFragment open(MainActivity activity, String url) {
        activity.execute(new File().setURL(url));
        return shown(activity, url);
    }

    private static int position(BaseFragment fragment, String title) {
        int position = titles(fragment).indexOf(title);
        assertTrue(title + " in " + titles(fragment), position >= 0);
        return position;
    }

    private static void click(MainActivity activity, String title) {
        BaseFragment fragment = top(activity);
        fragment.onItemClick(null, null, position(fragment, title), 0);
    }

    private static void longPress(MainActivity activity, String title) {
        BaseFragment fragment = top(activity);
        fragment.onItemLongClick(null, null, position(fragment, title), 0);
    }

    /** Clicks a drawer entry, which must be shown. */
    private static void drawer(MainActivity activity, int id) {
        View entry = activity.findViewById(id);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the row of the latest list dialog (AlertDialogBuilder's items) with that title. */
    private static void choose(String title) {
        ListView list = dialog().getListView();
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((AlertDialogBuilder.Item) list.getAdapter().getItem(i)).title);
        }
        int position = rows.indexOf(title);
        assertTrue(title + " in " + rows, position >= 0);
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static java.io.File folder(String... names) throws Exception {
        java.io.File dir = new java.io.File(Environment.getExternalStorageDirectory(), "media");
        dir.mkdirs();
        for (String name : names) Files.write(new java.io.File(dir, name).toPath(), name.getBytes());
        return dir;
    }

    private static String url(java.io.File dir) {
        return "file://" + dir.getAbsolutePath() + "/";
    }

    // --- favourites ---

    @Test
    public void favouritesAppendThenOpenShowsTheItemAndRemoveTakesItAway() throws Exception {
        MainActivity activity = start();
        open(activity, url(folder("movie.mkv", "song.mp3")));
        longPress(activity, "movie.mkv");
        choose(string(R.string.fav_add));
        waitFor(() -> dialog().isShowing() && texts(dialog().getWindow().getDecorView()).contains("Added to favorites"));

        drawer(activity, R.id.nav_favorites);
        BaseFragment favorites = shown(activity, "favorites://");
        assertEquals("[movie.mkv]", titles(favorites).toString());

        longPress(activity, "movie.mkv");
        choose(string(R.string.remove));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[]", titles(top(activity)).toString());
        assertEquals("[]", titles(open(activity, "favorites://")).toString());
    }

    // --- edit mode ---

    @Test
    public void homeEditMoveIsSavedAndUndoDropsLaterChanges() {
        MainActivity activity = start();
        assertEquals("[File manager, Favorites, Recently watched, FTP]", titles(top(activity)).toString());
        drawer(activity, R.id.nav_manage);
        longPress(activity, "Favorites");
        activity.onBackPressed();
        BaseFragment home = open(activity, "services://");
        assertEquals("[Favorites, File manager, Recently watched, FTP]", titles(home).toString());

        drawer(activity, R.id.nav_manage);
        longPress(activity, "FTP");
        click(activity, "File manager");
        assertEquals("[Favorites, File manager, FTP, Recently watched]", titles(top(activity)).toString());
        drawer(activity, R.id.nav_undo);
        waitFor(() -> !top(activity).isEditing() && titles(top(activity)).size() == 4 && top(activity).getItem(2).getTitle().equals("Recently watched"));
        assertEquals("[Favorites, File manager, Recently watched, FTP]", titles(top(activity)).toString());
    }

    @Test
    public void markedItemsGoToFavouritesAndDeleteMarkedRemovesThem() throws Exception {
        MainActivity activity = start();
        open(activity, url(folder("a.mkv", "b.mp3", "c.jpg")));
        drawer(activity, R.id.nav_manage);
        drawer(activity, R.id.nav_mark_all);
        drawer(activity, R.id.nav_fav_add);
        waitFor(() -> texts(dialog().getWindow().getDecorView()).contains("Added to favorites"));

        BaseFragment favorites = open(activity, "favorites://");
        assertEquals("[a.mkv, b.mp3, c.jpg]", titles(favorites).toString());
        longPress(activity, "a.mkv");
        choose(string(R.string.mark));
        click(activity, "c.jpg");
        drawer(activity, R.id.nav_delete_marked);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("a.mkv\nc.jpg"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> top(activity) == favorites && !favorites.isEditing() && favorites.getCount() == 1);
        assertEquals("[b.mp3]", titles(open(activity, "favorites://")).toString());
    }

    @Test
    public void moveUpUnderAFilterMovesThePressedEntry() throws Exception {
        StringBuilder tracks = new StringBuilder();
        for (String name : new String[]{"notes.txt", "b.mp4", "c.mp4"})
            tracks.append("<track><location>").append(url(folder(name))).append(name).append("</location></track>");
        java.io.File favorites = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "favorites");
        favorites.mkdirs();
        Files.write(new java.io.File(favorites, "favorites.xspf").toPath(),
                ("<playlist xmlns=\"http://xspf.org/ns/0/\"><trackList>" + tracks + "</trackList></playlist>").getBytes());
        MainActivity activity = start();
        open(activity, "favorites://");
        drawer(activity, R.id.nav_filter_media);
        drawer(activity, R.id.nav_manage);
        longPress(activity, "c.mp4");
        File stored = new File("favorites://");
        stored.prepare();
        ArrayList<String> order = new ArrayList<>();
        for (int i = 0; i < stored.getItems().size(); i++) order.add(stored.getItems().get(i).getTitle());
        assertEquals("[notes.txt, c.mp4, b.mp4]", order.toString());
    }

    // --- links ---

    private static void fill(String url, String title) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edit_path)).setText(url);
        ((EditText) dialog.findViewById(R.id.edit_title)).setText(title);
    }

    @Test
    public void addLinkShowsOnTheHomeList() {
        MainActivity activity = start();
        drawer(activity, R.id.nav_add);
        fill("http://127.0.0.1:8080/tv.m3u", "My TV");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> titles(top(activity)).contains("My TV"));
        assertFalse(dialog().isShowing());
    }

    @Test
    public void editDialogRefusesUnsupportedOrEmptyUrlAndNamesAnUntitledLink() {
        MainActivity activity = start();
        drawer(activity, R.id.nav_add);
        fill("", "Nothing");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.url_unsupported), toast());
        assertTrue(dialog().isShowing());

        fill("gopher://127.0.0.1/x", "Gopher");
        ShadowToast.reset();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.url_unsupported), toast());
        assertTrue(dialog().isShowing());

        fill("http://127.0.0.1:8080/lists/radio.pls", "");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());
        waitFor(() -> titles(top(activity)).contains("radio.pls"));
    }

    @Test
    public void addCurrentListAsLinkShowsItOnTheHomeList() throws Exception {
        MainActivity activity = start();
        java.io.File dir = folder();
        new java.io.File(dir, "Series").mkdirs();
        open(activity, url(dir));
        click(activity, "Series");
        shown(activity, url(new java.io.File(dir, "Series")));
        drawer(activity, R.id.nav_addlink);
        press(DialogInterface.BUTTON_POSITIVE);
        activity.execute(new File().setURL("services://"));
        waitFor(() -> "services://".equals(top(activity).getURL()) && titles(top(activity)).contains("Series"));
    }

    @Test
    public void itemMenuAddsALinkAndEditsAndRemovesIt() throws Exception {
        MainActivity activity = start();
        open(activity, url(folder("news.m3u")));
        longPress(activity, "news.m3u");
        choose(string(R.string.addlink));
        press(DialogInterface.BUTTON_POSITIVE);
        BaseFragment home = open(activity, "services://");
        assertTrue(titles(home).contains("news.m3u"));

        longPress(activity, "news.m3u");
        choose(string(R.string.editlink));
        assertEquals(url(folder()) + "news.m3u", ((EditText) dialog().findViewById(R.id.edit_path)).getText().toString());
        ((EditText) dialog().findViewById(R.id.edit_title)).setText("News");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> titles(top(activity)).contains("News"));

        longPress(activity, "News");
        choose(string(R.string.remlink));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(titles(top(activity)).contains("News"));
        assertFalse(titles(open(activity, "services://")).contains("News"));
    }

    // --- item menu ---

    @Test
    public void openWithStartsAnOutsideAppWithTheFile() throws Exception {
        MainActivity activity = start();
        java.io.File dir = folder("movie.mkv");
        open(activity, url(dir));
        longPress(activity, "movie.mkv");
        choose(string(R.string.open_with) + "...");
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url(dir) + "movie.mkv", intent.getDataString());
        assertEquals("video/mpeg", intent.getType());
    }

    @Test
    public void openAsTextStartsTextViewer() throws Exception {
        MainActivity activity = start();
        java.io.File dir = folder("list.m3u");
        open(activity, url(dir));
        longPress(activity, "list.m3u");
        choose(string(R.string.open_as_text));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextViewer.class.getName(), intent.getComponent().getClassName());
        assertEquals(url(dir) + "list.m3u", intent.getDataString());
        assertEquals("list.m3u", intent.getStringExtra("title"));
    }

    @Test
    public void setAsIptvSavesTheUrlPreference() throws Exception {
        MainActivity activity = start();
        java.io.File dir = folder("tv.m3u");
        open(activity, url(dir));
        longPress(activity, "tv.m3u");
        choose(string(R.string.set_as_iptv));
        assertEquals(url(dir) + "tv.m3u", Mediacenter.getAppPreferences().getString("URL", null));
    }

    @Test
    public void setAsIconShowsThePictureOnTheHomeFavourites() throws Exception {
        MainActivity activity = start();
        java.io.File dir = folder("cover.jpg");
        open(activity, url(dir));
        longPress(activity, "cover.jpg");
        choose(string(R.string.fav_set_icon));
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("WaitingDialogFragment") == null);
        BaseFragment home = open(activity, "services://");
        assertEquals(url(dir) + "cover.jpg", home.getItem(position(home, "Favorites")).getIcon());
    }

    @Test
    public void addToFavouritesAsksWhichPlaylistWhenThereAreSeveral() throws Exception {
        java.io.File favorites = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir().getParent(), "favorites");
        favorites.mkdirs();
        for (String name : new String[]{"favorites", "kids"})
            Files.write(new java.io.File(favorites, name + ".xspf").toPath(),
                    ("<playlist xmlns=\"http://xspf.org/ns/0/\"><title>" + name + "</title><trackList/></playlist>").getBytes());
        MainActivity activity = start();
        open(activity, url(folder("cartoon.mkv")));
        longPress(activity, "cartoon.mkv");
        choose(string(R.string.fav_add));
        waitFor(() -> dialog().getListView() != null && dialog().isShowing());
        choose("kids");
        waitFor(() -> texts(dialog().getWindow().getDecorView()).contains("Added to favorites"));
        assertEquals("[cartoon.mkv]", titles(open(activity, "favorites://localhost/kids.xspf")).toString());
    }

    // --- drawer ---

    @Test
    public void filterAndSearchNarrowTheShownItems() throws Exception {
        MainActivity activity = start();
        open(activity, url(folder("a.mkv", "b.mp3", "c.jpg", "d.pdf")));
        drawer(activity, R.id.nav_filter_video);
        assertEquals("[a.mkv]", titles(top(activity)).toString());
        drawer(activity, R.id.nav_filter_media);
        assertEquals("[a.mkv, b.mp3, c.jpg]", titles(top(activity)).toString());
        drawer(activity, R.id.nav_filter_all);
        drawer(activity, R.id.nav_search);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("D.");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[d.pdf]", titles(top(activity)).toString());
        activity.onBackPressed();
        assertEquals(4, top(activity).getCount());
    }

    @Test
    public void documentsFilterShowsTextFilesToo() throws Exception {
        MainActivity activity = start();
        open(activity, url(folder("d.txt", "e.pdf", "f.mkv")));
        drawer(activity, R.id.nav_filter_document);
        assertEquals("[d.txt, e.pdf]", titles(top(activity)).toString());
    }

    @Test
    public void clearCacheClearsTheCheckedEntries() {
        MainActivity activity = start();
        LibIMC.putTime("file:///m.mkv", 5000, 10000);
        LibIMC.putView("file:///list/", 3);
        drawer(activity, R.id.nav_clear);
        ListView list = dialog().getListView();
        list.performItemClick(null, 2, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> LibIMC.getTime("file:///m.mkv") == 0);
        assertEquals(3, LibIMC.getView("file:///list/", 1));
    }

    @Test
    public void exportImportFavouritesOpensExFav() {
        MainActivity activity = start();
        drawer(activity, R.id.nav_exfav);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(exFav.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void quitFinishes() {
        MainActivity activity = start();
        drawer(activity, R.id.nav_quit);
        assertTrue(activity.isFinishing());
    }

    // --- what a listing answers ---

    private static void install(String title, String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(component).nonLocalizedLabel = title;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void applicationsListLaunchesTheChosenApp() {
        install("Player", "org.example.player");
        MainActivity activity = start();
        open(activity, "package://");
        click(activity, "Player");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.player/org.example.player.Main", intent.getComponent().flattenToString());
    }

    @Test
    public void packageAddedReloadsTheApplications() {
        MainActivity activity = start();
        open(activity, "package://");
        install("Radio", "org.example.radio");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.radio")));
        waitFor(() -> titles(top(activity)).contains("Radio"));
    }

    @Test
    public void networkChangeReloadsAServerList() throws Exception {
        List<String> listing = listing();
        int port = ftpServer(null, null, listing);
        MainActivity activity = start();
        open(activity, "ftp://127.0.0.1:" + port + "/");
        listing.add("-rw-r--r-- 1 ftp ftp 1024 Jan 01 12:00 new.mkv");
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> titles(top(activity)).contains("new.mkv"));
    }

    @Test
    public void mediaMountedReloadsAFolder() throws Exception {
        MainActivity activity = start();
        java.io.File dir = folder("a.mkv");
        open(activity, url(dir));
        Files.write(new java.io.File(dir, "b.mkv").toPath(), new byte[1]);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb")));
        waitFor(() -> titles(top(activity)).contains("b.mkv"));
    }

    /**
     * A loopback FTP server for the listing's FTP work: it lets in the given user and password (or anyone when
     * user is null), answers every folder with the lines given, and serves no files.
     */
    private static int ftpServer(String user, String password, List<String> listing) throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                Socket accepted;
                try {
                    accepted = server.accept();
                } catch (IOException e) {
                    return;
                }
                Thread session = new Thread(() -> {
                try (Socket control = accepted) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream()));
                    PrintStream out = new PrintStream(control.getOutputStream(), true);
                    out.print("220 ready\r\n");
                    ServerSocket data = null;
                    String name = null;
                    for (String line; (line = in.readLine()) != null; ) {
                        String command = line.split(" ")[0].toUpperCase();
                        String argument = line.substring(command.length()).trim();
                        if (command.equals("USER")) {
                            name = argument;
                            out.print("331 password\r\n");
                        } else if (command.equals("PASS")) {
                            out.print(user == null || user.equals(name) && password.equals(argument) ? "230 in\r\n" : "530 Login incorrect\r\n");
                        } else if (command.equals("PASV")) {
                            data = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                            out.print("227 Entering Passive Mode (127,0,0,1," + (data.getLocalPort() >> 8) + "," + (data.getLocalPort() & 255) + ")\r\n");
                        } else if ((command.equals("LIST") || command.equals("NLST")) && data != null) {
                            out.print("150 here\r\n");
                            try (Socket socket = data.accept()) {
                                socket.getOutputStream().write((String.join("\r\n", listing) + "\r\n").getBytes());
                            }
                            data.close();
                            out.print("226 done\r\n");
                        } else if (command.equals("QUIT")) {
                            out.print("221 bye\r\n");
                            break;
                        } else if (command.equals("TYPE") || command.equals("CWD")) {
                            out.print("200 ok\r\n");
                        } else {
                            out.print("502 no\r\n");
                        }
                    }
                } catch (IOException e) {
                    // the client went away
                }
                });
                session.setDaemon(true);
                session.start();
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static List<String> listing() {
        return new CopyOnWriteArrayList<>(new String[]{
                "drwxr-xr-x 2 ftp ftp 4096 Jan 01 12:00 movies",
                "-rw-r--r-- 1 ftp ftp 1024 Jan 01 12:00 clip.mkv"});
    }

    @Test
    public void authenticationViewAsksThenOpensTheListWithTheLogin() throws Exception {
        int port = ftpServer("joe", "secret", listing());
        MainActivity activity = start();
        activity.execute(new File().setURL("ftp://127.0.0.1:" + port + "/"));
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.username) != null);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Log in to 127.0.0.1"));
        ((EditText) dialog().findViewById(R.id.username)).setText("joe");
        ((EditText) dialog().findViewById(R.id.password)).setText("secret");
        press(DialogInterface.BUTTON_POSITIVE);
        BaseFragment list = shown(activity, "ftp://joe:secret@127.0.0.1:" + port + "/");
        assertEquals("[movies, clip.mkv]", titles(list).toString());
    }

    @Test
    public void openWithAuthenticationOpensTheItemWithTheLogin() throws Exception {
        int port = ftpServer("joe", "secret", listing());
        MainActivity activity = start();
        open(activity, "ftp://joe:secret@127.0.0.1:" + port + "/");
        longPress(activity, "movies");
        choose(string(R.string.open_with_authentication) + "...");
        assertEquals("joe", ((EditText) dialog().findViewById(R.id.username)).getText().toString());
        assertEquals(View.GONE, dialog().findViewById(R.id.domain_panel).getVisibility());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[movies, clip.mkv]", titles(shown(activity, "ftp://joe:secret@127.0.0.1:" + port + "/movies/")).toString());
    }

    @Test
    public void keywordPromptOpensTheTypedServer() throws Exception {
        int port = ftpServer(null, null, listing());
        MainActivity activity = start();
        click(activity, "FTP");
        waitFor(() -> dialog() != null && dialog().isShowing() && texts(dialog().getWindow().getDecorView()).contains(string(R.string.share_ftp_message)));
        find(dialog().getWindow().getDecorView(), EditText.class).setText("127.0.0.1:" + port);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[movies, clip.mkv]", titles(shown(activity, "ftp://127.0.0.1:" + port + "/")).toString());

        // The prompt offers the address typed last, until Clear cache takes the search history.
        for (String offered : new String[]{"127.0.0.1:" + port, ""}) {
            open(activity, "services://");
            click(activity, "FTP");
            waitFor(() -> dialog().isShowing() && find(dialog().getWindow().getDecorView(), EditText.class) != null);
            assertEquals(offered, find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
            press(DialogInterface.BUTTON_NEGATIVE);
            drawer(activity, R.id.nav_clear);
            press(DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> activity.getFragmentManager().findFragmentByTag("WaitingDialogFragment") == null);
        }
    }
}
