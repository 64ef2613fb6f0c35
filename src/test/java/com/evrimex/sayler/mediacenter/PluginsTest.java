/*
 * Tests the "Films" plugin from the main screen through login, its setup, its list and detail
 * pages, quality choice and playback. Before each test, plugin() builds the plugin's folder on
 * external storage, starts MainActivity and waits for the services list, so every test begins
 * there. The helpers drive the screens through shared state: click() and set() act on the fragment
 * on top of mMain, dialog() and ok() work on the latest dialog, and played() reads the URL that
 * the started Playback's player is playing.
 */
package com.evrimex.sayler.mediacenter;

import static com.evrimex.sayler.mediacenter.Screens.choose;
import static com.evrimex.sayler.mediacenter.Screens.createSurfaces;
import static com.evrimex.sayler.mediacenter.Screens.find;
import static com.evrimex.sayler.mediacenter.Screens.key;
import static com.evrimex.sayler.mediacenter.Screens.shown;
import static com.evrimex.sayler.mediacenter.Screens.text;
import static com.evrimex.sayler.mediacenter.Screens.texts;
import static com.evrimex.sayler.mediacenter.Screens.titles;
import static com.evrimex.sayler.mediacenter.Screens.top;
import static com.evrimex.sayler.mediacenter.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.evrimex.sayler.mediacenter.app.BaseFragment;
import com.evrimex.sayler.mediacenter.app.SetupFragment;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItemList;
import com.evrimex.sayler.mediacenter.file.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * The "Big Buck" folder inside the plugin's folder; url() builds expected file URLs from it.
     */
    private java.io.File mFilm;
    private MainActivity mMain;

    /** The plugin "Films": a folder with a film in two qualities, its poster and text, and a clip with its picture. */
    @Before
    public void plugin() throws Exception {
        // The folder name "Films" is both the title the tests click and the middle part of the
        // preference keys "plugin.Films.*".
        java.io.File films = new java.io.File(Environment.getExternalStorageDirectory(), "plugins/Films");
        mFilm = new java.io.File(films, "Big Buck");
        mFilm.mkdirs();
        // Both qualities share the base name "movie", and the page is expected to list them as the
        // single item "movie".
        for (String name : new String[]{"movie.360.mp4", "movie.720.mp4", "movie.jpg"}) {
            new java.io.File(mFilm, name).createNewFile();
        }
        // This text is expected later as the summary of the film's detail page.
        Files.write(new java.io.File(mFilm, "movie.txt").toPath(), "A rabbit wakes up.".getBytes());
        // The clip sits directly in the plugin's folder, and its picture with the same base name
        // is expected as its icon.
        new java.io.File(films, "clip.mp4").createNewFile();
        new java.io.File(films, "clip.jpg").createNewFile();
        // setup() takes the activity through create, start and resume.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        shown(mMain, "services://");
    }

    private void click(String title) {
        BaseFragment fragment = top(mMain);
        // The position is the title's index in titles(), which reads the fragment's own items, so
        // it matches the adapter order.
        fragment.onItemClick(null, null, titles(fragment).indexOf(title), 0);
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog that was posted to the main looper be created before the
        // latest one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the button's click handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the plugin and logs in with the password once it asks. */
    private void login(String password) {
        click("Films");
        // The login dialog only shows after the click's work runs, so this polls until the latest
        // dialog is a showing AlertDialog that has the password field.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing() && dialog().findViewById(R.id.login_password) != null);
        ((EditText) dialog().findViewById(R.id.login_password)).setText(password);
        ok();
    }

    /** Clicks the setup's row of the plugin's preference and types the value, or picks the entry of a list. */
    private void set(String key, String value) {
        // Rows of the setup list are Preference objects, and the plugin's rows are named
        // "plugin.Films." followed by the key.
        ListView list = top(mMain).getView().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Preference) list.getItemAtPosition(i)).getName().equals("plugin.Films." + key)) {
                list.performItemClick(null, i, i);
            }
        }
        // A text preference opens a dialog with an EditText, and a list preference opens a dialog
        // without one, whose row is picked by choose().
        EditText edit = find(dialog().getWindow().getDecorView(), EditText.class);
        if (edit == null) {
            choose(value);
        } else {
            edit.setText(value);
            ok();
        }
    }

    /** The URL the Playback the main screen started plays. */
    private String played() {
        // peekNextStartedActivity leaves the intent queued, so the following
        // getNextStartedActivity still returns it.
        waitFor(() -> shadowOf(mMain).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Playback.class.getName(), intent.getComponent().getClassName());
        Playback playback = Robolectric.buildActivity(Playback.class, intent).setup().get();
        // Robolectric's surfaces only record their callbacks, so surfaceCreated is fired here to
        // let the player start.
        createSurfaces(playback.findViewById(R.id.playback_videoview));
        org.videolan.libvlc.MediaPlayer player =
                ReflectionHelpers.getField(playback.findViewById(R.id.playback_videoview), "mMediaPlayer");
        waitFor(player::isPlaying);
        // The private URI of the media being played is the value that the tests compare with
        // url().
        return ReflectionHelpers.getField(player.getMedia(), "mUri").toString();
    }

    private String url(String name) {
        return "file://" + new java.io.File(mFilm, name).getAbsolutePath();
    }

    @Test
    public void homeListToSetupLoginTilesDetailedPageQualityAndPlayback() {
        // A long click on the plugin opens its menu, and the settings entry leads to the
        // SetupFragment.
        top(mMain).onItemLongClick(null, null, titles(top(mMain)).indexOf("Films"), 0);
        choose(mMain.getString(R.string.settings));
        waitFor(() -> top(mMain) instanceof SetupFragment && top(mMain).getView() != null);
        set("username", "joe");
        set("password", "secret");
        set("view", mMain.getString(R.string.view_tube));
        // texts() ends each TextView with a newline, so "joe\n" only matches a whole row; the
        // password is expected as eight asterisks.
        String rows = texts(top(mMain).getView());
        assertTrue(rows, rows.contains("joe\n") && rows.contains("********\n")
                && rows.contains(mMain.getString(R.string.view_tube) + "\n"));

        mMain.onBackPressed();
        shown(mMain, "services://");
        login("secret");
        BaseFragment films = shown(mMain, "plugin://Films/");
        // The view setting chosen above decides the list's view.
        assertEquals(FileItemList.VIEW_TUBE, films.getViewId());
        assertEquals("[Big Buck, clip]", titles(films).toString());
        // Index 1 is the clip, following the titles order asserted just above.
        assertEquals("file://" + mFilm.getParent() + "/clip.jpg", films.getItem(1).getIcon());
        assertEquals("plugin://Films/", films.getItem(1).getMenuItems().get(0).getPath());
        assertEquals("Big Buck", texts(films.getView().findViewById(R.id.menu)).trim());

        // Pressing 1 is expected to open the page of the first entry, whose URL encodes the space
        // as %20.
        key(mMain, KeyEvent.KEYCODE_1);
        BaseFragment page = shown(mMain, "plugin://Films/Big%20Buck/");
        assertEquals(FileItemList.VIEW_ANNOTATION, page.getViewId());
        assertEquals("Big Buck", text(mMain, R.id.detailed_fragment_title));
        assertEquals("A rabbit wakes up.", text(mMain, R.id.detailed_fragment_summary));
        assertEquals("[movie]", titles(page).toString());

        // The movie has two qualities, so clicking it asks which one to play; the wait lasts until
        // the 720p row is there.
        click("movie");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing() && texts(dialog().getWindow().getDecorView()).contains("720p"));
        choose("720p");
        assertEquals(url("movie.720.mp4"), played());

        // After playback, the recently list is expected to hold the film's folder.
        mMain.execute(new File().setURL("recently://"));
        assertEquals("[Big Buck]", titles(shown(mMain, "recently://")).toString());
    }

    @Test
    public void wrongPasswordAsksAgainWithTheError() {
        // The credentials are stored directly, so only the typed password differs from the stored
        // one.
        LibIMC.setprop("plugin.Films.username", "joe", false);
        LibIMC.setprop("plugin.Films.password", "secret", true);
        login("guess");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialog().isShowing() && dialog().findViewById(R.id.login_error) != null
                && texts(dialog().findViewById(R.id.login_error)).contains("Wrong user name or password"));
    }

    @Test
    public void storedQualityPicksTheNearestWithoutAsking() {
        // 1080P matches neither file; the test expects the nearest, 720, to play with no dialog,
        // since 1080 is 360 from 720 and 720 from 360.
        Mediacenter.getAppPreferences().edit().putString("plugin.Films.quality", "1080P").commit();
        mMain.execute(new File().setURL("plugin://Films/Big%20Buck/"));
        shown(mMain, "plugin://Films/Big%20Buck/");
        click("movie");
        assertEquals(url("movie.720.mp4"), played());
    }
}
