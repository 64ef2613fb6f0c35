/*
 * Tests what happens at start: boot and connectivity broadcasts, the package-replaced receiver,
 * the demo that plays a storage folder item after item, the demo preferences, the calls the native
 * code makes into the application, and the renderer's volume. The helpers share the Robolectric
 * application: broadcast() sends an intent and returns the activity it started, shown() gathers
 * the text of every shown dialog, and demoFolder() writes a short video, two pictures and
 * subtitles. The local waitFor moves the looper clock forward, and width() tells the pictures
 * apart by their width, so the demo's order can be checked.
 */
package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.Screens.createSurfaces;
import static com.evrimex.sayler.mediacenter.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.media.Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartAndDemoTest {

    /**
     * This is the application Robolectric created, cast so the tests can reach its preferences,
     * settings and refresh methods.
     */
    private final Mediacenter app = (Mediacenter) RuntimeEnvironment.getApplication();

    /** Unlike Screens.waitFor, moves the looper's clock on while waiting (the demo's photo interval needs it). */
    private static void waitFor(BooleanSupplier condition) {
        // It runs up to 200 rounds of 100 ms of looper time each, so about 20 seconds of simulated
        // time at most; the sleeps give background threads time to run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private Intent broadcast(Intent intent) {
        // Delivery runs on the main looper, so idle() is needed before the started activity can be
        // read; the result is null when nothing started.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The texts of the dialogs shown. */
    private static String shown() {
        StringBuilder sb = new StringBuilder();
        // The texts of all shown dialogs are joined, so a check finds a string in any of them.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) sb.append(texts(dialog.getWindow().getDecorView()));
        return sb.toString();
    }

    /** A demo folder on the storage: a video of two seconds, two pictures 2 and 3 pixels wide, and subtitles. */
    private static void demoFolder() throws Exception {
        File demo = new File(Environment.getExternalStorageDirectory(), "demo");
        demo.mkdirs();
        // The header gives a length of two seconds but holds no frames.
        Screens.mp4(new File(demo, "1.mp4"), 2);
        new File(demo, "2.srt").createNewFile();
        // The pictures are 2 and 3 pixels wide, so width() can tell which one the demo shows.
        for (int width = 2; width <= 3; width++) {
            try (FileOutputStream out = new FileOutputStream(new File(demo, width + ".png"))) {
                Bitmap.createBitmap(width, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    @Test
    public void bootStartsTheAutoStartApp() {
        // The value "filemanager" is expected to make boot start FileManager.
        app.getAppPreferences().edit().putString("auto_app", "filemanager").commit();
        Intent started = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals("com.evrimex.sayler.mediacenter.FileManager", started.getComponent().getClassName());
    }

    @Test
    public void autoStartHappensOnceForManyNetworkChanges() {
        // The receiver's static flag would otherwise keep its value between tests in the same JVM.
        ReflectionHelpers.setStaticField(StartReceiver.class, "launched", false); // a new process
        app.getAppPreferences().edit().putString("auto_app", "application").commit();
        int started = 0;
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.CONNECTIVITY_ACTION,
                ConnectivityManager.CONNECTIVITY_ACTION, ConnectivityManager.CONNECTIVITY_ACTION}) {
            new StartReceiver().onReceive(app, new Intent(action));
            while (shadowOf(app).getNextStartedActivity() != null) started++;
        }
        // One boot and three connectivity changes must give exactly one start.
        assertEquals(1, started);
    }

    @Test
    public void packageReplacedShowsWhatIsNew() throws Exception {
        // The system delivers it to the receiver the manifest names (Robolectric matches manifest receivers by action only).
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
        // The receiver is looked up by the intent and then created and called directly, as the
        // comment above explains.
        String receiver = app.getPackageManager().queryBroadcastReceivers(replaced, 0).get(0).activityInfo.name;
        ((android.content.BroadcastReceiver) Class.forName(receiver).getDeclaredConstructor().newInstance()).onReceive(app, replaced);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The extra asks MainActivity to show what is new.
        assertTrue(started.getBooleanExtra(InstallReceiver.PACKAGE_UPDATED, false));

        Robolectric.buildActivity(MainActivity.class, started).setup();
        // The wait lasts until the what's-new dialog holds that entry; then the dialog must hold
        // the title and not the other entry.
        waitFor(() -> shown().contains("Recordings can be scheduled"));
        String shown = shown();
        assertTrue(shown.contains(app.getString(R.string.whats_new)));
        assertFalse(shown, shown.contains("Guide and catch-up"));
    }

    @Test
    public void anotherPackageReplacedReachesNoReceiver() {
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.example.other"));
        // A replace of some other package must find no receiver.
        assertTrue(app.getPackageManager().queryBroadcastReceivers(replaced, 0).isEmpty());
    }

    @Test
    public void demoPreferencesCanBeStartedByName() throws Exception {
        // Being exported lets it be started by its component name from outside the app.
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, DemoPreferences.class), 0).exported);
    }

    @Test
    public void bootPlaysTheDemoItemAfterItem() throws Exception {
        demoFolder();
        // With "1" as the photo interval, a picture stays only briefly, and the local waitFor
        // moves the clock past it.
        app.getAppPreferences().edit().putString("photo_interval", "1").commit();
        Intent started = broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(DemoPlayback.class.getName(), started.getComponent().getClassName());

        DemoPlayback demo = Robolectric.buildActivity(DemoPlayback.class, started).setup().get();
        // Creating the surface lets the two-second video start, after which the 2-pixel picture
        // and then the 3-pixel picture are expected.
        createSurfaces(demo.findViewById(R.id.demoplayback_videoview));
        ImageView image = demo.findViewById(R.id.demoplayback_imageview);
        waitFor(() -> width(image) == 2);
        waitFor(() -> width(image) == 3);
    }

    @Test
    public void demoClosedWhileAPictureLoadsShowsItNoMore() throws Exception {
        demoFolder();
        // With the video gone, the first item is the 2-pixel picture, which loads as the surface
        // is created.
        new File(Environment.getExternalStorageDirectory(), "demo/1.mp4").delete(); // the first picture loads as the surface comes
        ActivityController<DemoPlayback> demo = Robolectric.buildActivity(DemoPlayback.class,
                broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED))).setup();
        ImageView image = demo.get().findViewById(R.id.demoplayback_imageview);
        createSurfaces(demo.get().findViewById(R.id.demoplayback_videoview));
        // The activity is destroyed while the picture loads; the 50 rounds of idling with 20 ms
        // sleeps give the loading about one second to finish.
        demo.pause().stop().destroy();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A width of 0 means no bitmap was set on the view.
        assertEquals(0, width(image));
    }

    @Test
    public void demoSkippedWhileAPictureLoadsShowsItNoMore() throws Exception {
        demoFolder();
        // Renamed to 2b.mp4, the video sorts after 2.png, so the skip below comes while that
        // picture is still loading.
        new File(Environment.getExternalStorageDirectory(), "demo/1.mp4").renameTo(
                new File(Environment.getExternalStorageDirectory(), "demo/2b.mp4")); // next after 2.png
        DemoPlayback demo = Robolectric.buildActivity(DemoPlayback.class, broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED))).setup().get();
        createSurfaces(demo.findViewById(R.id.demoplayback_videoview));
        // nextTrack is called by reflection.
        ReflectionHelpers.callInstanceMethod(demo, "nextTrack"); // as the remote's next does
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(0, width(demo.findViewById(R.id.demoplayback_imageview)));
    }

    @Test
    public void demoOfAnEmptyFolderEnds() throws Exception {
        // Only an empty subfolder exists, so there is nothing to play.
        new File(Environment.getExternalStorageDirectory(), "demo/empty").mkdirs();
        DemoPlayback demo = Robolectric.buildActivity(DemoPlayback.class, broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED))).setup().get();
        createSurfaces(demo.findViewById(R.id.demoplayback_videoview));
        waitFor(demo::isFinishing);
    }

    private static int width(ImageView image) {
        // width() returns 0 when the drawable is missing or is not a BitmapDrawable.
        Bitmap bitmap = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    @Test
    public void demoTurnedOffInDemoPreferencesIsNotStarted() throws Exception {
        demoFolder();
        PreferenceActivity preferences = Robolectric.setupActivity(DemoPreferences.class);
        ListView list = preferences.getListView();
        // A click on the "demo" row toggles it, which turns the demo off from its default of true.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof android.preference.Preference
                    && "demo".equals(((android.preference.Preference) list.getItemAtPosition(i)).getKey()))
                list.performItemClick(null, i, 0);
        }
        assertFalse(app.getAppPreferences().getBoolean("demo", true));
        // With the demo off, boot must start no activity even though the demo folder exists.
        assertNull(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
    }

    @Test
    public void callbacksOfTheNativeCode() {
        // A value set through the application must read back the same way through getSetting and
        // through LibIMC.getprop.
        app.setSetting("udpxy_server", "127.0.0.1");
        assertEquals("127.0.0.1", app.getSetting("udpxy_server"));
        assertEquals("127.0.0.1", LibIMC.getprop("udpxy_server", true));
        app.getAppPreferences().edit().putBoolean("resumeplay", false).commit();
        // A boolean preference is expected to read back as the string "false".
        assertEquals("false", app.getSetting("resumeplay"));

        // The "@string/" reference is expected to resolve to the resource text and show as a toast
        // once the looper idles.
        app.displayMessage("@string/update_nothing", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.update_nothing), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        boolean found = false;
        for (FileItem item : app.getApplications())
            found |= ("package://" + app.getPackageName() + "/" + MainActivity.class.getName()).equals(item.getPath());
        assertTrue(found);

        boolean[] refreshed = {false};
        Mediacenter.OnRefreshListener listener = () -> refreshed[0] = true;
        app.registerRefreshListener(listener);
        // The listener is expected to run once the looper idles after refreshAll.
        app.refreshAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refreshed[0]);
    }

    @Test
    public void rendererVolumeAndMute() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 100 is expected to report no mute, and volume 0 is expected to report mute.
        Renderer.setVolume(100);
        assertEquals(100, Renderer.getVolume());
        assertFalse(Renderer.getMute());
        Renderer.setVolume(0);
        assertTrue(Renderer.getMute());

        // setMute is checked against the music stream's mute state in the AudioManager.
        Renderer.setMute(true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        Renderer.setMute(false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
