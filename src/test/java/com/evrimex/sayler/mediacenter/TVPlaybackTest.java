/*
 * Drives the TV player and the recording scheduler end to end under Robolectric, using real files
 * in the emulated storage and, where a stream must be read, a small HTTP server on the loopback
 * address. Helpers write an M3U playlist of two channels and an XMLTV guide into storage. They
 * open the playlist through MainActivity, click the first channel and build the TVPlayback
 * activity from the intent that click records, so each test starts where a user would be. Tests
 * then send keys or clicks and poll with waitFor until the screen or the server shows the result,
 * because loading, playing and recording finish on other threads. The server's thread pool and the
 * mSlow counter are shared between handler threads and the test thread, and stopServer ends both
 * after every test.
 */
package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.Screens.choose;
import static com.evrimex.sayler.mediacenter.Screens.createSurfaces;
import static com.evrimex.sayler.mediacenter.Screens.find;
import static com.evrimex.sayler.mediacenter.Screens.key;
import static com.evrimex.sayler.mediacenter.Screens.text;
import static com.evrimex.sayler.mediacenter.Screens.texts;
import static com.evrimex.sayler.mediacenter.Screens.top;
import static com.evrimex.sayler.mediacenter.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import android.widget.Spinner;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TVPlaybackTest {

    /**
     * Served whole by /one; recordings are compared with it byte for byte, and its 5000 bytes show
     * in the scheduler as "4.9 KB" (5000 / 1024 ≈ 4.88, rounded to one decimal).
     */
    private static final byte[] STREAM = new byte[5000];

    static {
        // A fixed seed yields the same bytes on every run, so a failing comparison repeats.
        new Random(13).nextBytes(STREAM);
    }

    /**
     * Set by serve() or by a test that builds its own server; it stays null when no server is
     * needed, which stopServer checks.
     */
    private HttpServer mServer;
    /**
     * Several threads let a /slow reader stay busy for up to a minute while other requests are
     * still answered.
     */
    private final ExecutorService mPool = Executors.newFixedThreadPool(4);
    /** How many readers /slow is serving. */
    private final AtomicInteger mSlow = new AtomicInteger();

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        if (mServer != null) mServer.stop(0);
        // shutdownNow interrupts handler threads still sleeping in the /slow loop, and they leave
        // through the InterruptedException branch.
        mPool.shutdownNow();
    }

    /** Serves on 127.0.0.1: /one the stream, /slow one of its chunks every 20 ms (a minute at most), else 404. */
    private String serve() throws Exception {
        // Port 0 lets the system choose a free port, which the returned base URL reads back from
        // getAddress.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(mPool);
        mServer.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().equals("/slow")) {
                    // The counter rises before the headers go out and falls in finally. It is back
                    // at 0 only after every /slow reader has ended, whether the client closed the
                    // connection (the write throws IOException) or the loop ran out.
                    mSlow.incrementAndGet();
                    try {
                        // A length of 0 selects chunked transfer, so the client cannot know where
                        // the body ends and keeps reading until the server stops.
                        exchange.sendResponseHeaders(200, 0);
                        // 3000 writes with a 20 ms sleep after each give 3000 × 20 ms = 60 s, the
                        // minute the method comment names.
                        for (int i = 0; i < 3000; i++, Thread.sleep(20)) exchange.getResponseBody().write(STREAM, 0, 188);
                    } finally {
                        mSlow.decrementAndGet();
                    }
                } else if (exchange.getRequestURI().getPath().equals("/one")) {
                    // With the full length announced, the client sees the end, so a recording of
                    // /one completes on its own.
                    exchange.sendResponseHeaders(200, STREAM.length);
                    exchange.getResponseBody().write(STREAM);
                } else {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | InterruptedException e) {
                // the reader left, or the test is over
            } finally {
                // Closing in finally ends the exchange even after an exception, so the client is
                // not left waiting.
                exchange.close();
            }
        });
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private static File playlist(String catchup) throws Exception {
        // The default address is never read by these tests; only the channel titles and numbers
        // matter to them.
        return playlist(catchup, "udp://@239.0.0.1:1234");
    }

    /** A playlist of two streams (the first at stream, with a catch-up template) in the storage; returns its folder. */
    private static File playlist(String catchup, String stream) throws Exception {
        // mkdirs has no effect when the folder already exists, so the helper can be called more
        // than once in a test.
        File root = new File(Environment.getExternalStorageDirectory(), "TV");
        root.mkdirs();
        // Channel One has tvg-id "one", which matches the channel id in guide(), plus the catch-up
        // template and catchup-days. Channel Two has tvg-id "two" and no template, and the two
        // group titles differ.
        Files.write(new File(root, "tv.m3u").toPath(), ("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=\"one\" group-title=\"News\" catchup-source=\"" + catchup + "\" catchup-days=\"3\",Channel One\n"
                + stream + "\n"
                + "#EXTINF:-1 tvg-id=\"two\" group-title=\"Sport\",Channel Two\n"
                + "udp://@239.0.0.2:1234\n").getBytes(StandardCharsets.UTF_8));
        return root;
    }

    /** The main screen showing the playlist's channels. */
    private static MainActivity openPlaylist(File folder) {
        String url = "file://" + new File(folder, "tv.m3u").getAbsolutePath();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        // The list fills after setup returns, so the helper polls until both channels are present.
        waitFor(() -> top(main) != null && top(main).getItems().size() == 2);
        return main;
    }

    /**
     * Opens the playlist in the main screen, clicks its first channel and starts the TVPlayback that asks for; the
     * window gives the video view its surface, as a device does once the view is shown.
     */
    private static TVPlayback openFirstChannel(File folder) {
        MainActivity main = openPlaylist(folder);
        // Position 0 is Channel One.
        find(top(main).getView(), AbsListView.class).performItemClick(null, 0, 0);
        // Robolectric records started activities instead of launching them, so the test builds
        // TVPlayback itself from the recorded intent.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TVPlayback.class.getName(), intent.getComponent().getClassName());
        TVPlayback tv = Robolectric.buildActivity(TVPlayback.class, intent).setup().get();
        createSurfaces(tv.getWindow().getDecorView());
        // The title appears once the player has loaded the channel.
        waitFor(() -> "Channel One".equals(text(tv, R.id.tvplayback_title)));
        return tv;
    }

    /**
     * Formats seconds since the epoch as XMLTV time with a +0300 offset, so the guide parser must
     * apply the zone to get the same instant back.
     */
    private static String xmltv(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        // The argument is in seconds, while Date takes milliseconds.
        return format.format(new Date(time * 1000));
    }

    /** The guide source setting names an XMLTV file on this machine with two programmes of channel one. */
    private static long guide() throws Exception {
        // Rounds the current time down to a whole minute in seconds. For example, 125400 ms
        // becomes 125 s, then 2 minutes, then 120 s. Morning News runs from two hours ago to one
        // hour ago, Day Show from one hour ago to one hour ahead, and Football belongs to channel
        // two.
        long now = System.currentTimeMillis() / 1000 / 60 * 60;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "guide.xml");
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE tv SYSTEM \"xmltv.dtd\">\n<tv>\n"
                + "<channel id=\"one\"><display-name>Channel One</display-name></channel>\n"
                + "<programme start=\"" + xmltv(now - 7200) + "\" stop=\"" + xmltv(now - 3600) + "\" channel=\"one\"><title>Morning News</title></programme>\n"
                + "<programme start=\"" + xmltv(now - 3600) + "\" stop=\"" + xmltv(now + 3600) + "\" channel=\"one\"><title>Day Show</title><desc>Talk</desc></programme>\n"
                + "<programme start=\"" + xmltv(now - 3600) + "\" stop=\"" + xmltv(now + 3600) + "\" channel=\"two\"><title>Football</title></programme>\n"
                + "</tv>\n").getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously, so the guide source is set before the player reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("source", "file://" + file.getAbsolutePath()).commit();
        // Returns the start of Morning News, which a catch-up URL must carry as {utc}.
        return now - 7200;
    }

    private static ListView guideList(TVPlayback tv) {
        // The MENU key opens the guide.
        key(tv, KeyEvent.KEYCODE_MENU);
        // The guide loads in the background, so the helper polls until its list exists and has
        // entries.
        waitFor(() -> {
            ListView list = (ListView) tv.findViewById(R.id.fragment_guide_list);
            return list != null && list.getAdapter().getCount() > 0;
        });
        return (ListView) tv.findViewById(R.id.fragment_guide_list);
    }

    @Test
    public void playlistOpensTheFirstChannelAndNextSwitches() throws Exception {
        // An empty catch-up template is enough here, since only switching channels is checked.
        TVPlayback tv = openFirstChannel(playlist(""));
        assertEquals("1", text(tv, R.id.tvplayback_top_number));
        // CHANNEL_UP moves to the next playlist entry, number 2.
        key(tv, KeyEvent.KEYCODE_CHANNEL_UP);
        waitFor(() -> "Channel Two".equals(text(tv, R.id.tvplayback_title)));
        assertEquals("2", text(tv, R.id.tvplayback_top_number));
    }

    @Test
    public void guideListsTheChannelsProgrammes() throws Exception {
        guide();
        TVPlayback tv = openFirstChannel(playlist(""));
        ListView list = guideList(tv);
        // Two entries means channel two's Football is filtered out, leaving channel one's
        // programmes in start order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Morning News", ((FileItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Day Show", ((FileItem) list.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void catchupOpensTheReplacedUrl() throws Exception {
        // The server thread sets the request URI and the test thread reads it, hence an
        // AtomicReference.
        AtomicReference<String> asked = new AtomicReference<>();
        // The server is stored in mServer so that stopServer stops it.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            asked.set(exchange.getRequestURI().toString());
            // Any path gets 188 zero bytes, enough for the player to open.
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
        // Item 0 is Morning News, a programme that has already ended.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        waitFor(() -> asked.get() != null);
        // The start is now - 7200, and the duration is (now - 3600) - (now - 7200) = 3600.
        assertEquals("/archive/one?start=" + start + "&duration=3600", asked.get());
        // The summary names the programme being replayed, not the one on now.
        assertEquals("Morning News", text(tv, R.id.tvplayback_summary));
    }

    @Test
    public void catchupFromAFileSkipsMinutes() throws Exception {
        TVPlayback tv = openFirstChannel(playlist(""));
        // The file must run past a minute for the skip below to show.
        File show = new File(Environment.getExternalStorageDirectory(), "show.mp4");
        Screens.mp4(show, 600);
        // A guide entry with a file of its own (the guide here gives none), as the guide hands it on.
        tv.onItemClick(new java.util.ArrayList<>(java.util.List.of(new FileItem("Show", "file://" + show, FileItem.TYPE_VIDEO))), 0);
        IVideoView view = tv.findViewById(R.id.tvplayback_videoview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // the control bar hides: keys skip then
        key(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
        // One DPAD_RIGHT press moves playback from 0 to at least 60000 ms, that is one minute.
        waitFor(() -> view.getCurrentPosition() >= 60000);
    }

    @Test
    public void guideEntryThatCannotPlayLeavesTheCatchupTimes() throws Exception {
        long start = guide();
        // The server ignores the query and answers /one, so the catch-up URL plays.
        TVPlayback tv = openFirstChannel(playlist(serve() + "/one?start={utc}"));
        ListView list = guideList(tv);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        // "1:00:00" is Morning News's 3600 s shown as hours:minutes:seconds, which shows the
        // catch-up is playing.
        waitFor(() -> "1:00:00".equals(text(tv, R.id.tvplayback_total)));
        // A programme still to come, as the guide hands it on: nothing new plays.
        FileItem later = new FileItem("Later", null, FileItem.TYPE_VIDEO);
        // start + 10800 is now + 3600, and start + 12600 is now + 5400, so this is a half-hour
        // programme that starts in an hour, with no path.
        later.setTimeStart((int) start + 10800);
        later.setTimeEnd((int) start + 12600);
        tv.onItemClick(new ArrayList<>(List.of(later)), 0);
        // Two seconds give any reaction time to happen before the total is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1:00:00", text(tv, R.id.tvplayback_total));
    }

    @Test
    public void failedPlaylistOpensNoGuideAndNoRecording() throws Exception {
        File empty = new File(Environment.getExternalStorageDirectory(), "empty.m3u");
        // The header alone lists no channels, so loading fails.
        Files.write(empty.toPath(), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        String url = "file://" + empty;
        TVPlayback tv = Robolectric.buildActivity(TVPlayback.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        createSurfaces(tv.getWindow().getDecorView());
        // The failure message appears once loading gives up.
        waitFor(() -> tv.getString(R.string.app_iptv_failed).equals(text(tv, R.id.tvplayback_error)));
        key(tv, KeyEvent.KEYCODE_MENU);
        // MENU pushes no fragment, so the back stack stays empty and no guide opens.
        assertEquals(0, tv.getFragmentManager().getBackStackEntryCount());
        key(tv, KeyEvent.KEYCODE_MEDIA_RECORD);
        // RECORD shows no dialog when there is no channel to record.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void channelListWithoutGroupsHidesTheGroupArrows() throws Exception {
        File folder = playlist("");
        // The playlist is rewritten without group-title (and without tvg-id), so every channel
        // lacks a group.
        Files.write(new File(folder, "tv.m3u").toPath(), ("#EXTM3U\n#EXTINF:-1,Channel One\nudp://@239.0.0.1:1234\n"
                + "#EXTINF:-1,Channel Two\nudp://@239.0.0.2:1234\n").getBytes(StandardCharsets.UTF_8));
        TVPlayback tv = openFirstChannel(folder);
        // DPAD_CENTER opens the channel list fragment whose arrows are checked.
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.GONE, tv.findViewById(R.id.fragment_channels_left).getVisibility());
        assertEquals(View.GONE, tv.findViewById(R.id.fragment_channels_right).getVisibility());
    }

    @Test
    public void addedScheduleIsListedAndRemoved() throws Exception {
        TVPlayback tv = openFirstChannel(playlist(""));
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        ListView channels = (ListView) tv.findViewById(R.id.fragment_channels_list);
        // The listener is called directly, with a null view, to long-click Channel One and open
        // the add-schedule form.
        channels.getOnItemLongClickListener().onItemLongClick(channels, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Channel One", text(tv, R.id.fragment_add_schedule_label));
        tv.findViewById(R.id.fragment_add_schedule_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The success toast confirms the record was stored.
        assertEquals(tv.getString(R.string.schedule_success), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // The channel list is opened again to reach its Scheduler button.
        key(tv, KeyEvent.KEYCODE_DPAD_CENTER);
        tv.findViewById(R.id.fragment_channels_scheduler).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView records = (ListView) tv.findViewById(R.id.fragment_scheduler_list);
        assertEquals(1, records.getAdapter().getCount());
        View row = records.getAdapter().getView(0, null, records);
        assertEquals("Channel One", ((TextView) row.findViewById(R.id.listview_item_schedule_title)).getText().toString());
        // Clicking the row opens its menu, and Remove then deletes the only record.
        records.performItemClick(row, 0, 0);
        choose(tv.getString(R.string.remove));
        assertEquals(0, records.getAdapter().getCount());
    }

    /** Opens the item menu of the playlist's first channel and its "Schedule recording" form. */
    private static void scheduleForm(MainActivity main) {
        AbsListView list = find(top(main).getView(), AbsListView.class);
        // The item menu opens on a long click of position 0, the first channel.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        choose(main.getString(R.string.add_schedule));
    }

    /** Schedules the first channel from begin to end (ms from now) through the form, then opens the drawer's Scheduler. */
    private static ListView schedule(MainActivity main, long begin, long end) {
        scheduleForm(main);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // begin and end are offsets in milliseconds from this moment, typed in the same pattern
        // the form reads.
        long now = System.currentTimeMillis();
        ((EditText) main.findViewById(R.id.fragment_add_schedule_begin)).setText(format.format(new Date(now + begin)));
        ((EditText) main.findViewById(R.id.fragment_add_schedule_end)).setText(format.format(new Date(now + end)));
        main.findViewById(R.id.fragment_add_schedule_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return scheduler(main);
    }

    /** The list of the drawer's Scheduler. */
    private static ListView scheduler(MainActivity main) {
        main.findViewById(R.id.nav_scheduler).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) main.findViewById(R.id.fragment_scheduler_list);
    }

    /** The first record's row once the Scheduler has polled again: its state and what it has written. */
    private static String row(ListView records) {
        // Three seconds of main-looper time let the Scheduler poll and refresh the row before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View row = records.getAdapter().getView(0, null, records);
        // The state and the written size are joined by a space, as in "Waiting 0" or "Completed
        // 4.9 KB".
        return ((TextView) row.findViewById(R.id.listview_item_schedule_state)).getText() + " "
                + ((TextView) row.findViewById(R.id.listview_item_schedule_written)).getText();
    }

    /** The recordings in the storage (the first device's folder). */
    private static File[] recordings() {
        // Only files ending in .ts count as recordings.
        return Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".ts"));
    }

    @Test
    public void endBeforeBeginIsRefused() throws Exception {
        MainActivity main = openPlaylist(playlist(""));
        // The recording would begin in two hours and end in one, so the end comes before the
        // begin.
        schedule(main, 7200000, 3600000);
        assertEquals(main.getString(R.string.schedule_error), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // Nothing is stored when the form is refused.
        assertTrue(LibIMC.getRecords().isEmpty());
    }

    @Test
    public void scheduledRecordCopiesTheStreamIntoTheDevice() throws Exception {
        MainActivity main = openPlaylist(playlist("", serve() + "/one"));
        // The recording begins six seconds from now and ends in a minute, so the first poll still
        // finds it waiting with nothing written.
        ListView records = schedule(main, 6000, 60000);
        assertEquals("Waiting 0", row(records));
        waitFor(() -> row(records).startsWith("Completed"));
        assertEquals("Completed 4.9 KB", row(records));
        assertEquals(1, recordings().length);
        // The recording holds exactly the served bytes.
        assertArrayEquals(STREAM, Files.readAllBytes(recordings()[0].toPath()));
    }

    @Test
    public void weeklyRecordKeepsItsDaysAndRecordsToday() throws Exception {
        MainActivity main = openPlaylist(playlist("", serve() + "/one"));
        scheduleForm(main);
        Spinner mode = (Spinner) main.findViewById(R.id.fragment_add_schedule_type);
        // The test selects the type spinner's second entry, which it then expects to keep all
        // seven days.
        mode.getOnItemSelectedListener().onItemSelected(mode, null, 1, 1);
        main.findViewById(R.id.fragment_add_schedule_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 127 is binary 1111111, one set bit for each of the seven days listed in the row.
        assertEquals(127, LibIMC.getRecords().get(0).weekdays);
        ListView records = scheduler(main);
        waitFor(() -> row(records).startsWith("Completed (Sun, Mon, Tue, Wed, Thu, Fri, Sat) 4.9 KB"));
    }

    @Test
    public void cancelStopsARunningCopy() throws Exception {
        MainActivity main = openPlaylist(playlist("", serve() + "/slow"));
        // It begins now, and /slow keeps the copy running for the rest of the minute.
        ListView records = schedule(main, 0, 60000);
        // The test waits for both the Recording state and bytes on disk, so the cancel hits a copy
        // in progress.
        waitFor(() -> row(records).startsWith("Recording") && recordings()[0].length() > 0);
        records.performItemClick(records.getAdapter().getView(0, null, records), 0, 0);
        choose(main.getString(R.string.cancel));
        // mSlow reaching 0 shows that the server saw its reader leave once the copy was cancelled.
        waitFor(() -> row(records).startsWith("Cancelled") && mSlow.get() == 0);
    }

    @Test
    public void streamThatCannotBeReadEndsInReadError() throws Exception {
        MainActivity main = openPlaylist(playlist("", serve() + "/missing"));
        ListView records = schedule(main, 0, 60000);
        // /missing gets a 404, which the scheduler shows as a read error.
        waitFor(() -> row(records).startsWith("Read error"));
        // No .ts file is left behind by the failed copy.
        assertEquals(0, recordings().length);
    }

    @Test
    public void recordNowCopiesWhileThePlayerPlaysTheStream() throws Exception {
        TVPlayback tv = openFirstChannel(playlist("", serve() + "/slow"));
        // The RECORD key asks first, and the dialog's positive button starts the copy.
        key(tv, KeyEvent.KEYCODE_MEDIA_RECORD);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> recordings().length == 1 && recordings()[0].length() > 0);
        // A second RECORD press stops the copy; the test then waits until no /slow reader is left.
        key(tv, KeyEvent.KEYCODE_MEDIA_RECORD);
        waitFor(() -> mSlow.get() == 0);
    }

    @Test
    public void loadedGuideRefreshesWhatIsOnNow() throws Exception {
        TVPlayback tv = openFirstChannel(playlist(""));
        // No guide source is set yet, so nothing shows as on now.
        assertEquals("", text(tv, R.id.tvplayback_summary));
        // The guide is set only after the player opened, so only loading it through the menu can
        // fill the summary.
        guide();
        guideList(tv);
        // Day Show runs from now - 3600 to now + 3600, so it is the programme on now.
        waitFor(() -> "Day Show".equals(text(tv, R.id.tvplayback_summary)));
    }
}
