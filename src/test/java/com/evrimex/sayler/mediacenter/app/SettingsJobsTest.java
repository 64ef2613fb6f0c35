/*
 * Tests the main screen's drawer entries (settings, guide sources, about, changelog and update
 * check) by clicking views and dialogs as a user would, then checking what reached LibIMC, the
 * fragments or the package installer. Helpers find fragments by type, click list rows by
 * preference key or item title, and fill in the latest dialog's edit field. After each step the
 * main looper runs for a second, so posted work and animations finish before the next step. The
 * update tests read the system property imc.update, which noUpdate clears after every test so it
 * cannot carry into the next.
 */
package com.evrimex.sayler.mediacenter.app;

import static com.evrimex.sayler.mediacenter.Screens.find;
import static com.evrimex.sayler.mediacenter.Screens.texts;
import static com.evrimex.sayler.mediacenter.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.MainActivity;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.file.File;
import com.evrimex.sayler.mediacenter.file.FileItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @After
    public void noUpdate() {
        // Clears the description path that the installer test sets.
        System.clearProperty("imc.update");
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper for a second (the drawer's and fragments' animations, posted work). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void drawer(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        T found = null;
        // The last matching fragment wins, so after several replacements the newest one of that
        // type is returned; the result is null when there is none.
        for (Fragment f : activity.getFragmentManager().getFragments()) if (type.isInstance(f)) found = (T) f;
        return found;
    }

    /** Clicks the row of the list whose item (a Preference or a FileItem) has that key or title. */
    private static void click(ListView list, String name, boolean longClick) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Preference rows match by key and all other rows are cast to FileItem and match by
            // title, so a row of any other type throws ClassCastException.
            String key = item instanceof Preference ? ((Preference) item).getKey() : ((FileItem) item).getTitle();
            if (name.equals(key)) {
                // A long click calls the listener directly, with a null view and id 0.
                if (longClick) list.getOnItemLongClickListener().onItemLongClick(list, null, i, 0);
                else list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // When no row matches, the test fails with the name it looked for.
        throw new AssertionError("no row " + name);
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog opened by posted work be shown before it is fetched.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types the text into the latest dialog's edit field and presses OK. */
    private static void enter(String text) {
        AlertDialog dialog = dialog();
        EditText edit = find(dialog.getWindow().getDecorView(), EditText.class);
        edit.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ListView settingsList(MainActivity activity) {
        drawer(activity, R.id.nav_settings);
        // The preference fragment's rows sit in the list with the platform id android.R.id.list.
        return fragment(activity, PreferencesFragment.class).getView().findViewById(android.R.id.list);
    }

    @Test
    public void changedPreferenceReachesTheReplacement() {
        MainActivity activity = start();
        ListView list = settingsList(activity);
        // Before the relay is configured, getURL returns the multicast address unchanged.
        assertEquals("udp://@239.1.1.1:1234", LibIMC.getURL("udp://@239.1.1.1:1234", null));

        // Clicking the udpxy row switches the relay on, and the server and port are then entered
        // through their dialogs.
        click(list, "udpxy", false);
        click(list, "udpxy_server", false);
        enter("127.0.0.1");
        click(list, "udpxy_port", false);
        enter("4022");

        assertEquals("http://127.0.0.1:4022/udp/239.1.1.1:1234", LibIMC.getURL("udp://@239.1.1.1:1234", null));
    }

    @Test
    public void settingsShowOneListWhenTheAppReturns() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        drawer(controller.get(), R.id.nav_settings);
        // A full pause, stop, restart, start and resume cycle, as when the app comes back from the
        // background.
        controller.pause().stop().restart().start().resume();
        idle();
        // A single child shows that coming back did not add a second settings list.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.nav_settings)).getChildCount());
    }

    @Test
    public void webServerPasswordIsKeptByTheReplacement() {
        MainActivity activity = start();
        click(settingsList(activity), "webserver_password", false);
        // The dialog starts with the current password, admin.
        assertEquals("admin", find(dialog().getWindow().getDecorView(), EditText.class).getText().toString());
        enter("secret");
        // The typed password is what LibIMC reads back.
        assertEquals("secret", LibIMC.getprop("webserver_password", false));
    }

    @Test
    public void sourceAddedInSourcesFragmentIsListed() {
        MainActivity activity = start();
        click(settingsList(activity), "source", false);
        SourcesFragment sources = fragment(activity, SourcesFragment.class);
        sources.getView().findViewById(R.id.add).performClick();
        enter("http://127.0.0.1/guide.xml.gz");

        ListView list = sources.getView().findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("http://127.0.0.1/guide.xml.gz", ((FileItem) list.getItemAtPosition(0)).getPath());
        File file = new File("sources://");
        file.prepare();
        assertEquals("http://127.0.0.1/guide.xml.gz", file.getItems().get(0).getPath());

        // A long click on the source removes it.
        click(list, "http://127.0.0.1/guide.xml.gz", true);
        assertEquals(0, list.getCount());
    }

    @Test
    public void aboutShowsTheVersionName() {
        MainActivity activity = start();
        drawer(activity, R.id.nav_about);
        TextView version = fragment(activity, AboutFragment.class).getView().findViewById(R.id.version);
        assertEquals("0.3.4 build 263", version.getText().toString());
    }

    @Test
    public void changelogShowsTheChangesAsset() {
        MainActivity activity = start();
        drawer(activity, R.id.nav_changelog);
        TextView text = (TextView) fragment(activity, ChangelogFragment.class).getView();
        // The changelog loads asynchronously, hence the polling.
        waitFor(() -> text.getText().toString().contains("Guide and catch-up for TV streams."));
    }

    @Test
    public void checkUpdateWithoutAnUpdateShowsTheMessage() {
        MainActivity activity = start();
        drawer(activity, R.id.nav_update);
        // The check runs in the background, and the dialog shows only when it finishes.
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        String shown = texts(dialog().getWindow().getDecorView());
        // The shown text is the failure message, so a mismatch prints what was on screen.
        assertTrue(shown, shown.contains(activity.getString(R.string.error_update)));
    }

    @Test
    public void checkUpdateWithAnUpdateStartsTheInstaller() throws Exception {
        java.io.File dir = Files.createTempDirectory("update").toFile();
        // The package file sits beside the description, which names it by a relative url.
        Files.write(new java.io.File(dir, "mediacenter.apk").toPath(), new byte[]{'P', 'K', 3, 4});
        java.io.File description = new java.io.File(dir, "update.properties");
        // 0.3.10 must count as newer than the installed 0.3.4, which holds only if each part is
        // compared as a number: 10 > 4, although "10" comes before "4" as text.
        Files.write(description.toPath(), "version=0.3.10\nurl=mediacenter.apk\n".getBytes());
        // Points the update check at the local description file.
        System.setProperty("imc.update", description.getAbsolutePath());

        MainActivity activity = start();
        drawer(activity, R.id.nav_update);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        AlertDialog offer = dialog();
        assertTrue(texts(offer.getWindow().getDecorView()).contains(activity.getString(R.string.update_new) + ": 0.3.10"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The activity finishes after handing the package to the installer.
        waitFor(activity::isFinishing);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // Exactly one install session exists, and it belongs to this app's package.
        assertEquals(1, installer.getAllSessions().size());
        assertEquals(activity.getPackageName(), installer.getAllSessions().get(0).getAppPackageName());

        // The installer answers that the user must confirm, with its confirmation screen.
        IntentSender status = ReflectionHelpers.getField(Shadow.extract(installer.openSession(installer.getAllSessions().get(0).getSessionId())), "statusReceiver");
        // statusReceiver is the IntentSender the app gave the installer, so sending through it
        // delivers the result to the app itself.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        status.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_INTENT, confirm)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION), null, null);
        idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The confirmation screen must be started with FLAG_ACTIVITY_NEW_TASK, which Android
        // requires when an activity is started from outside an activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
