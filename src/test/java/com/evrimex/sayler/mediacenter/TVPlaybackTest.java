package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.Screens.choose;
import static com.evrimex.sayler.mediacenter.Screens.createSurfaces;
import static com.evrimex.sayler.mediacenter.Screens.find;
import static com.evrimex.sayler.mediacenter.Screens.key;
import static com.evrimex.sayler.mediacenter.Screens.text;
import static com.evrimex.sayler.mediacenter.Screens.texts;
import static com.evrimex.sayler.mediacenter.Screens.top;
import static com.evrimex.sayler.mediacenter.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.widget.IVideoView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TVPlaybackTest {

    private HttpServer mServer;

    @After
    public void stopServer() {
        if (mServer != null) mServer.stop(0);
    }

    /** A playlist of two streams (the first with a catch-up template) in the storage; returns its folder. */
    private static File playlist(String catchup) throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "TV");
        root.mkdirs();
        Files.write(new File(root, "tv.m3u").toPath(), ("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"one\" group-title=\"News\" catchup-source=\"" + catchup + "\" catchup-days=\"3\",Channel One\n"
                + "udp://@239.0.0.1:1234\n"
                + "#EXTINF:-1 tvg-id=\"two\" group-title=\"Sport\",Channel Two\n"
                + "udp://@239.0.0.2:1234\n").getBytes(StandardCharsets.UTF_8));
        return root;
    }

    /** The main screen showing the playlist's channels. */
    private static MainActivity openPlaylist(File folder) {
        String url = "file://" + new File(folder, "tv.m3u").getAbsolutePath();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        waitFor(() -> top(main) != null && top(main).getItems().size() == 2);
        return main;
    }

    /**
     * Opens the playlist in the main screen, clicks its first channel and starts the TVPlayback that asks for; the
     * window gives the video view its surface, as a device does once the view is shown.
     */
    private static TVPlayback openFirstChannel(File folder) {
        MainActivity main = openPlaylist(folder);
        find(top(main).getView(), AbsListView.class).performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TVPlayback.class.getName(), intent.getComponent().getClassName());
        TVPlayback tv = Robolectric.buildActivity(TVPlayback.class, intent).setup().get();
        createSurfaces(tv.getWindow().getDecorView());
        waitFor(() -> "Channel One".equals(text(tv, R.id.tvplayback_title)));
        return tv;
    }

    private static String xmltv(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        return format.format(new Date(time * 1000));
    }

    /** The guide source setting names an XMLTV file on this machine with two programmes of channel one. */
    private static long guide() throws Exception {
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "guide.xml");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv>\n"
                + "<channel id=\"one\"><display-name>Channel One</display-name></channel>\n"
                + "<programme start=\"" + xmltv(now - 7200) + "\" stop=\"" + xmltv(now - 3600) + "\" channel=\"one\"><title>Morning News</title></programme>\n"
                + "<programme start=\"" + xmltv(now - 3600) + "\" stop=\"" + xmltv(now + 3600) + "\" channel=\"one\"><title>Day Show</title><desc>Talk</desc></programme>\n"
                + "<programme start=\"" + xmltv(now - 3600) + "\" stop=\"" + xmltv(now + 3600) + "\" channel=\"two\"><title>Football</title></programme>\n"
                + "</tv>\n").getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("source", "file://" + file.getAbsolutePath()).commit();
        return now - 7200;
    }

    private static ListView guideList(TVPlayback tv) {
        key(tv, KeyEvent.KEYCODE_MENU);
        waitFor(() -> {
            ListView list = (ListView) tv.findViewById(R.id.fragment_guide_list);
            return list != null && list.getAdapter().getCount() > 0;
        });
        return (ListView) tv.findViewById(R.id.fragment_guide_list);
    }

    @Test
    public void playlistOpensTheFirstChannelAndNextSwitches() throws Exception {
        TVPlayback tv = openFirstChannel(playlist(""));
        assertEquals("1", text(tv, R.id.tvplayback_top_number));
        key(tv, KeyEvent.KEYCODE_CHANNEL_UP);
        waitFor(() -> "Channel Two".equals(text(tv, R.id.tvplayback_title)));
        assertEquals("2", text(tv, R.id.tvplayback_top_number));
    }

    @Test
    public void guideListsTheChannelsProgrammes() throws Exception {
        guide();
        TVPlayback tv = openFirstChannel(playlist(""));
        ListView list = guideList(tv);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Morning News", ((FileItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Day Show", ((FileItem) list.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void catchupOpensTheReplacedUrl() throws Exception {
        AtomicReference<String> asked = new AtomicReference<>();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            asked.set(exchange.getRequestURI().toString());
            byte[] body = new byte[188];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        long start = guide();
        TVPlayback tv = openFirstChannel(playlist("http://127.0.0.1:" + mServer.getAddress().getPort()
                + "/archive/one?start={utc}&duration={duration}"));
        ListView list = guideList(tv);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        waitFor(() -> asked.get() != null);
        assertEquals("/archive/one?start=" + start + "&duration=3600", asked.get());
        assertEquals("Morning News", text(tv, R.id.tvplayback_summary));
    }

    @Test
    public void catchupFromAFileSkipsMinutes() throws Exception {
        TVPlayback tv = openFirstChannel(playlist(""));
        File show = new File(Environment.getExternalStorageDirectory(), "show.mp4");
        Screens.mp4(show, 600);
        // A guide entry with a file of its own (the guide here gives none), as the guide hands it on.
        tv.onItemClick(new java.util.ArrayList<>(java.util.List.of(new FileItem("Show", "file://" + show, FileItem.TYPE_VIDEO))), 0);
        IVideoView view = tv.findViewById(R.id.tvplayback_videoview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the control bar hides: keys skip then
        key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor(() -> view.getCurrentPosition() >= 60000);
    }

    @Test
    public void addedScheduleIsListedAndRemoved() throws Exception {
        TVPlayback tv = openFirstChannel(playlist(""));
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        ListView channels = (ListView) tv.findViewById(R.id.fragment_channels_list);
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Channel One", text(tv, R.id.fragment_add_schedule_label));
        tv.findViewById(R.id.fragment_add_schedule_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tv.getString(R.string.schedule_success), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        tv.findViewById(R.id.fragment_channels_scheduler).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView records = (ListView) tv.findViewById(R.id.fragment_scheduler_list);
        assertEquals(1, records.getAdapter().getCount());
        View row = records.getAdapter().getView(0, null, records);
        assertEquals("Channel One", ((TextView) row.findViewById(R.id.listview_item_schedule_title)).getText().toString());
        records.performItemClick(row, 0, 0);
        choose(tv.getString(R.string.remove));
        assertEquals(0, records.getAdapter().getCount());
    }

    @Test
    public void endBeforeBeginIsRefused() throws Exception {
        MainActivity main = openPlaylist(playlist(""));
        AbsListView list = find(top(main).getView(), AbsListView.class);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        choose(main.getString(R.string.add_schedule));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        long now = System.currentTimeMillis();
        ((EditText) main.findViewById(R.id.fragment_add_schedule_begin)).setText(format.format(new Date(now + 7200000)));
        ((EditText) main.findViewById(R.id.fragment_add_schedule_end)).setText(format.format(new Date(now + 3600000)));
        main.findViewById(R.id.fragment_add_schedule_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.schedule_error), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertTrue(LibIMC.getRecords().isEmpty());
    }
}
