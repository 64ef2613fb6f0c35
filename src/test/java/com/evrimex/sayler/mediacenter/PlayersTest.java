/*
 * Robolectric tests that drive the media center from its main screen, as a user would. Each test
 * writes media files into a Media folder on external storage, lists that folder in MainActivity,
 * clicks an entry and checks what the chosen player or viewer does. The helpers build on each
 * other: click opens the main screen on first use, started takes the activity the main screen
 * launched and builds it from that same intent, and play adds surface setup and a second of looper
 * time. The main activity and the last started intent are kept in fields so that a player's result
 * can later be handed back to the main screen. Preferences such as the video player, filter and
 * photo interval are written before the first click.
 */
package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.Screens.createSurfaces;
import static com.evrimex.sayler.mediacenter.Screens.find;
import static com.evrimex.sayler.mediacenter.Screens.key;
import static com.evrimex.sayler.mediacenter.Screens.mp4;
import static com.evrimex.sayler.mediacenter.Screens.text;
import static com.evrimex.sayler.mediacenter.Screens.top;
import static com.evrimex.sayler.mediacenter.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.app.BaseFragment;
import com.evrimex.sayler.mediacenter.media.RemotePlayer;
import com.evrimex.sayler.mediacenter.widget.AudioView;
import com.evrimex.sayler.mediacenter.widget.IVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest {

    /**
     * Main screen built by open. It is null until the first open or click, and click opens it
     * lazily.
     */
    private MainActivity mMain;
    /**
     * Intent of the most recent launch, taken by started, so that a player's result can be
     * returned to the main screen against that same request.
     */
    private Intent mStarted;

    /**
     * Resolves a name inside the Media folder, creating the folder on each call so files can be
     * written straight into it. An empty name gives the folder itself, which open uses for its
     * URL.
     */
    private static File media(String name) {
        File root = new File(Environment.getExternalStorageDirectory(), "Media");
        root.mkdirs();
        return new File(root, name);
    }

    /**
     * The same file URL form is compared against data sources, saved positions and result intents
     * below.
     */
    private static String url(String name) {
        return "file://" + media(name).getAbsolutePath();
    }

    /** MP4 files of ten minutes each. */
    private static void files(String... names) throws Exception {
        // 600 is the length in seconds, which the players show as 0:10:00.
        for (String name : names) mp4(media(name), 600);
    }

    /** Lists the media folder in the main screen. */
    private void open() {
        // The folder URL is both the intent data and what the top fragment must report as its URL
        // before the screen counts as open.
        String folder = "file://" + media("").getAbsolutePath();
        mMain = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(folder))).setup().get();
        // The fragment's view is also required, since click looks up the list inside it.
        waitFor(() -> top(mMain) != null && folder.equals(top(mMain).getURL()) && top(mMain).getView() != null);
    }

    /** Clicks the listed item titled name, as a user would. */
    private void click(String name) {
        if (mMain == null) open();
        BaseFragment fragment = top(mMain);
        // Stays -1 when no title matches. With duplicate titles the last match wins, because the
        // loop does not stop early.
        int position = -1;
        for (int i = 0; i < fragment.getItems().size(); i++) {
            if (name.equals(fragment.getItems().get(i).getTitle())) position = i;
        }
        // performItemClick goes through the list's item click listener, so the main screen handles
        // it as it would a tap.
        AbsListView list = find(fragment.getView(), AbsListView.class);
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /** The activity the main screen started, started as the host would start it. */
    private <T extends Activity> T started(Class<T> type) {
        // The launch may happen after queued work, so the helper waits for a pending start before
        // taking it.
        waitFor(() -> shadowOf(mMain).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so each started call consumes
        // one launch.
        mStarted = shadowOf(mMain).getNextStartedActivity();
        assertEquals(type.getName(), mStarted.getComponent().getClassName());
        // Building from the captured intent gives the new activity the same data and extras the
        // main screen put in it.
        return Robolectric.buildActivity(type, mStarted).setup().get();
    }

    /** Clicks a video, starts Playback and lets the host create its video surface. */
    private Playback play(String name) {
        click(name);
        Playback playback = started(Playback.class);
        createSurfaces(playback.findViewById(R.id.playback_videoview));
        // One second of main looper time lets queued preparation and start steps run before the
        // caller checks state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return playback;
    }

    private static ShadowMediaPlayer player(Playback playback) {
        // Reads the view's private mMediaPlayer field by reflection. Every test that calls this
        // first selects the lite player.
        android.media.MediaPlayer player = ReflectionHelpers.getField(playback.findViewById(R.id.playback_videoview), "mMediaPlayer");
        return shadowOf(player);
    }

    /** The drawer's filter "All", so the listing shows texts too. */
    private static void all() {
        Mediacenter.getAppPreferences().edit().putInt("FILTER", -2).commit();
    }

    private static void lite() {
        // The MediaPlayer-based assertions rely on this player; the default-player test does not
        // call it.
        Mediacenter.getAppPreferences().edit().putString("videoplayer", "lite").commit();
    }

    @Test
    public void listedVideoPlaysInPlaybackThroughMediaPlayer() throws Exception {
        lite();
        files("a.mp4", "b.mp4");
        Playback playback = play("a.mp4");
        ShadowMediaPlayer player = player(playback);
        // toDataSource builds the same kind of value the shadow stores, so equality shows the
        // listed file's URL was set as the source.
        assertEquals(DataSource.toDataSource(url("a.mp4")), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("a.mp4", text(playback, R.id.playback_title));
        // 600 seconds are shown as hours, minutes and seconds: 0:10:00.
        assertEquals("0:10:00", text(playback, R.id.playback_total));
    }

    @Test
    public void defaultPlayerShowsTheLengthSeeksResumesAndMovesOnAtTheEnd() throws Exception {
        files("a.mp4", "b.mp4");
        Playback playback = play("a.mp4");
        IVideoView view = playback.findViewById(R.id.playback_videoview);
        waitFor(() -> "0:10:00".equals(text(playback, R.id.playback_total)));
        assertEquals("a.mp4", text(playback, R.id.playback_title));
        // DPAD_UP is expected to seek forward to at least one minute, which the next wait checks.
        key(playback, KeyEvent.KEYCODE_DPAD_UP);
        waitFor(() -> view.getCurrentPosition() >= 60000);
        // Thirty more seconds of playback put the position at 90 s or more, the bound checked on
        // the saved time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        playback.onBackPressed();
        playback.onBackPressed();
        // The saved position is looked up by the same file URL and is in milliseconds, as the
        // comparison with the view position shows.
        int saved = LibIMC.getTime(url("a.mp4"));
        assertTrue(saved >= 90000);

        Playback again = play("a.mp4");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        IVideoView resumed = again.findViewById(R.id.playback_videoview);
        // Resuming counts as landing within one second of the saved position, on either side.
        waitFor(() -> Math.abs(resumed.getCurrentPosition() - saved) < 1000);
        // From at least 90 s, nine more minutes pass the 600 s end of a.mp4 (90 + 540 = 630 s), so
        // playback should have moved on to the next listed file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        waitFor(() -> "b.mp4".equals(text(again, R.id.playback_title)));
    }

    @Test
    public void leavingSavesThePositionAndReopeningOffersResume() throws Exception {
        lite();
        files("a.mp4");
        Playback playback = play("a.mp4");
        // Ninety seconds of looper time after start give a saved position of at least 90000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        playback.onBackPressed();
        playback.onBackPressed();
        assertTrue(playback.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(playback).getResultCode());
        // The result intent carries the played URL as its action, for the main screen to receive.
        assertEquals(url("a.mp4"), shadowOf(playback).getResultIntent().getAction());
        assertTrue(LibIMC.getTime(url("a.mp4")) >= 90000);

        Playback again = play("a.mp4");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is a TextView holding the resume question, compared here with
        // R.string.video_resume.
        assertEquals(again.getString(R.string.video_resume), ((TextView) shadowOf(dialog).getView()).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posts before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((IVideoView) again.findViewById(R.id.playback_videoview)).getCurrentPosition() >= 90000);
    }

    @Test
    public void nextPlaysTheNextPlaylistItem() throws Exception {
        lite();
        files("a.mp4", "b.mp4");
        Playback playback = play("a.mp4");
        playback.findViewById(R.id.playback_next).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> "b.mp4".equals(text(playback, R.id.playback_title)));
        // player is read again after the switch, so the check is on whatever MediaPlayer the view
        // now holds.
        assertEquals(DataSource.toDataSource(url("b.mp4")), player(playback).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player(playback).getState());

        playback.onBackPressed();
        playback.onBackPressed();
        // Feeds Playback's result code and intent back to the main screen against the original
        // launch intent, as the system would on return.
        shadowOf(mMain).receiveResult(mStarted, shadowOf(playback).getResultCode(), shadowOf(playback).getResultIntent());
        // The main screen is expected to select the last played item, b.mp4, rather than the
        // clicked a.mp4.
        assertEquals("b.mp4", top(mMain).getItem(top(mMain).getSelectedItemPosition()).getTitle());
    }

    @Test
    public void remoteKeysThroughTheWebServerPauseAndMoveOn() throws Exception {
        lite();
        files("a.mp4", "b.mp4");
        Playback playback = play("a.mp4");
        // The remaining requests go to this port and pass "admin" as their last argument.
        int port = Screens.webServer();
        assertEquals("200 0", Screens.web(port, "/key?key=" + RemotePlayer.KEY_PAUSE, "", "admin"));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the key handling posted to the main looper before the player state is read.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player(playback).getState());
        assertTrue(Screens.web(port, "/playing", null, "admin").contains("state=" + RemotePlayer.STATE_PAUSED));
        // The body "1" selects item index 1, b.mp4, the second file, as the /playing reply then
        // confirms.
        Screens.web(port, "/key?key=" + RemotePlayer.KEY_SELECT, "1", "admin");
        waitFor(() -> "b.mp4".equals(text(playback, R.id.playback_title)));
        assertTrue(Screens.web(port, "/playing", null, "admin").contains("index=1\ntitle=b.mp4"));
        Screens.web(port, "/key?key=" + RemotePlayer.KEY_STOP, "", "admin");
        shadowOf(Looper.getMainLooper()).idle();
        // The stop key finishes the Playback activity itself.
        assertTrue(playback.isFinishing());
    }

    @Test
    public void outsidePlayerGetsTheVideoUrl() throws Exception {
        // "system" hands the video to another app instead of Playback.
        Mediacenter.getAppPreferences().edit().putString("videoplayer", "system").commit();
        files("a.mp4");
        click("a.mp4");
        waitFor(() -> shadowOf(mMain).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        // The launch is a plain ACTION_VIEW with the file URL as its data.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url("a.mp4"), intent.getDataString());
    }

    /** A WAV file of the given seconds (8 kHz, 8 bit, mono, silent). */
    private static void wav(String name, int seconds) throws Exception {
        // 8000 samples a second at one byte each, so 120 seconds give 960000 data bytes.
        int size = 8000 * seconds;
        // The 44 header bytes precede the samples, and the fields are little-endian as the RIFF
        // format requires.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the file length minus 8 (36 plus the data bytes). Then comes a 16-byte PCM
        // fmt chunk: format 1, one channel, 8000 Hz, byte rate 8000, block align 1, 8 bits.
        b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(size);
        Files.write(media(name).toPath(), b.array());
    }

    @Test
    public void audioShowsItsTitleInAudioViewAndStopHidesIt() throws Exception {
        wav("song.wav", 120);
        click("song.wav");
        View audio = mMain.findViewById(R.id.main_audioview);
        waitFor(() -> audio.getVisibility() == View.VISIBLE);
        assertEquals("song.wav", text(mMain, R.id.audioview_title));
        // 960000 bytes at 8000 bytes a second give 120 s, shown as 02:00.
        assertEquals("02:00", text(mMain, R.id.audioview_total));
        // A positive width shows the title was laid out, not only set.
        assertTrue(mMain.findViewById(R.id.audioview_title).getWidth() > 0);
        mMain.findViewById(R.id.audioview_stop).performClick();
        // Idling runs the work the stop click posts before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, audio.getVisibility());
    }

    @Test
    public void stopWhileTheNextSongLoadsKeepsItFromPlaying() throws Exception {
        wav("a.wav", 120);
        wav("b.wav", 120);
        click("a.wav");
        AudioView audio = mMain.findViewById(R.id.main_audioview);
        waitFor(() -> audio.getVisibility() == View.VISIBLE);
        // As the main screen starts a chosen song; stop comes before the player reports it prepared.
        audio.playAudio(new com.evrimex.sayler.mediacenter.file.File(url("b.wav"), "b.wav"));
        mMain.findViewById(R.id.audioview_stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isPlaying());
        assertEquals(View.GONE, audio.getVisibility());
    }

    private static void png(String name, int color) throws Exception {
        // A 40 by 30 bitmap of one colour, so the centre pixel sampled by shown has that colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(media(name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int shown(PictureViewer viewer) {
        ImageView picture = viewer.findViewById(R.id.picture);
        // Returns 0 while no bitmap is shown. 0 differs from Color.RED and Color.BLUE, so callers'
        // waits keep going.
        if (!(picture.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // For a 40 by 30 picture this reads pixel (20, 15).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void pictureOpensPictureViewerAndNextShowsTheNextPicture() throws Exception {
        png("a.png", Color.RED);
        png("b.png", Color.BLUE);
        click("a.png");
        PictureViewer viewer = started(PictureViewer.class);
        waitFor(() -> shown(viewer) == Color.RED);
        assertEquals("a.png", text(viewer, R.id.title));
        // DPAD_UP moves to the next picture in listing order and DPAD_DOWN back to the previous
        // one, as the title and colour checks show.
        key(viewer, KeyEvent.KEYCODE_DPAD_UP);
        waitFor(() -> shown(viewer) == Color.BLUE);
        assertEquals("b.png", text(viewer, R.id.title));
        key(viewer, KeyEvent.KEYCODE_DPAD_DOWN);
        waitFor(() -> shown(viewer) == Color.RED);
    }

    /** A GIF of two 1x1 frames, red then blue, half a second each. */
    private static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xff, 0, 0, 0, 0, (byte) 0xff,
            0x21, (byte) 0xf9, 4, 0, 50, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
            0x21, (byte) 0xf9, 4, 0, 50, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 1, 0, 0x3b};

    /** A GIF of one red 1x1 frame and no delay: no animation time. */
    private static final byte[] STILL_GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xff, 0, 0, 0, 0, (byte) 0xff, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};

    @Test
    public void slideshowMovesOnAtThePhotoIntervalAndPlaysGifs() throws Exception {
        // The interval of 2 acts as seconds, as the two-second idle below shows.
        Mediacenter.getAppPreferences().edit().putString("photo_interval", "2").commit();
        png("a.png", Color.RED);
        Files.write(media("b.gif").toPath(), GIF);
        Files.write(media("c.gif").toPath(), STILL_GIF);
        click("a.png");
        PictureViewer viewer = started(PictureViewer.class);
        waitFor(() -> shown(viewer) == Color.RED);
        // Clicking pause here starts the slideshow; two seconds later b.gif is expected.
        viewer.findViewById(R.id.pause).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View gif = viewer.findViewById(R.id.gifview);
        waitFor(() -> gif.getVisibility() == View.VISIBLE);
        assertEquals("b.gif", text(viewer, R.id.title));
        // Draws the gif view into a bitmap of its own size to read the frame actually on screen.
        Bitmap drawn = Bitmap.createBitmap(gif.getWidth(), gif.getHeight(), Bitmap.Config.ARGB_8888);
        gif.draw(new Canvas(drawn));
        // Right after b.gif appears, its first frame, red, is expected at the centre.
        assertEquals(Color.RED, drawn.getPixel(gif.getWidth() / 2, gif.getHeight() / 2));
        // After one play of b.gif comes c.gif, which has no animation time and stays for the interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // b.gif appeared at about 2 s and one play takes a second, so c.gif is expected near 3 s.
        waitFor(() -> "c.gif".equals(text(viewer, R.id.title)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At about 4 s, c.gif has been up for one second of its two-second interval, so the title
        // must not have changed.
        assertEquals("c.gif", text(viewer, R.id.title));
    }

    @Test
    public void slideshowEndsWithTheViewerHoweverItIsDestroyed() throws Exception {
        Mediacenter.getAppPreferences().edit().putString("photo_interval", "2").commit();
        png("a.png", Color.RED);
        png("b.png", Color.BLUE);
        click("a.png");
        waitFor(() -> shadowOf(mMain).peekNextStartedActivity() != null);
        // The controller is kept so the test can take the viewer through pause, stop and destroy
        // itself.
        ActivityController<PictureViewer> controller = Robolectric.buildActivity(PictureViewer.class, shadowOf(mMain).getNextStartedActivity()).setup();
        PictureViewer viewer = controller.get();
        waitFor(() -> shown(viewer) == Color.RED);
        viewer.findViewById(R.id.pause).performClick();
        controller.pause().stop().destroy();
        // Five seconds is more than two intervals, so a slideshow still running would have moved
        // past a.png.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("a.png", text(viewer, R.id.title));
    }

    @Test
    public void textOpensTextViewerWithItsContent() throws Exception {
        all();
        // all() makes the listing include text files, so notes.txt can be clicked.
        Files.write(media("notes.txt").toPath(), "Hello, notes".getBytes(StandardCharsets.UTF_8));
        click("notes.txt");
        TextViewer viewer = started(TextViewer.class);
        waitFor(() -> "Hello, notes".equals(text(viewer, R.id.text)));
        assertEquals("notes.txt", text(viewer, R.id.title));
    }

    @Test
    public void missingTextFileShowsTheError() throws Exception {
        all();
        // The file exists while the listing is built, so it appears, and is deleted afterwards, so
        // the click opens a missing file.
        Files.write(media("gone.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        open();
        Files.delete(media("gone.txt").toPath());
        click("gone.txt");
        // The dialog is awaited until it is also showing, not only created.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mMain.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        assertTrue(((TextView) shadowOf(dialog).getView()).getText().toString().contains("gone.txt"));
        // No activity may be started for the missing file.
        assertNull(shadowOf(mMain).peekNextStartedActivity());
    }
}
