/*
 * Drives the app's web server through the Screens helpers. webServer() gives its port, and
 * web(port, path, body, password) sends one request. Each answer is compared as a string such as
 * "401" or "200 40". A null body reads a value and a non-null body writes it.
 */
package com.evrimex.sayler.mediacenter.app;

import static com.evrimex.sayler.mediacenter.Screens.web;
import static com.evrimex.sayler.mediacenter.Screens.webServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.MainActivity;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.media.Renderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ConnectException;
import java.time.Duration;

/** The web server's rules: the other device's requests reach the app's code. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    @Test
    public void onlyTheSetPasswordIsAnsweredAndOffStopsTheServer() throws Exception {
        int port = webServer();
        // From here on only "secret" is answered, so "admin", which the other tests pass, now gets
        // 401.
        LibIMC.setprop("webserver_password", "secret", true);
        assertEquals("401", web(port, "/volume", null, "admin"));
        assertEquals("200 " + Renderer.getVolume(), web(port, "/volume", null, "secret"));
        // commit() writes the preference at once. Turning "webserver" off is expected to close the
        // listener, so the same port then refuses the connection.
        Mediacenter.getAppPreferences().edit().putBoolean("webserver", false).commit();
        assertThrows(ConnectException.class, () -> web(port, "/volume", null, "secret"));
    }

    @Test
    public void checkboxSettingSetRemotelyShowsInTheSettingsScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The body "false" is written to the boolean setting "demo", and the server echoes the
        // stored value with status 200.
        assertEquals("200 false", web(webServer(), "/setting?key=demo", "false", "admin"));
        assertFalse(Mediacenter.getInstance().getSettingBoolean("demo"));
        activity.findViewById(R.id.nav_settings).performClick();
        // Runs the posted work of opening the settings screen, so that its ListView holds the
        // preferences.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView list = activity.findViewById(android.R.id.list);
        CheckBoxPreference demo = null;
        for (int i = 0; i < list.getCount(); i++) {
            // If no CheckBoxPreference has the key "demo", demo stays null and the check below
            // throws instead of failing an assertion.
            if (list.getItemAtPosition(i) instanceof CheckBoxPreference && "demo".equals(((CheckBoxPreference) list.getItemAtPosition(i)).getKey()))
                demo = (CheckBoxPreference) list.getItemAtPosition(i);
        }
        assertFalse(demo.isChecked());
    }

    @Test
    public void volumeSetRemotelyReadsBack() throws Exception {
        int port = webServer();
        assertEquals("200 40", web(port, "/volume", "40", "admin"));
        assertEquals("200 40", web(port, "/volume", null, "admin"));
    }

    @Test
    public void messageShowsItsToast() throws Exception {
        // The body is a resource reference, and the toast is expected to show the string it names
        // rather than the reference text.
        web(webServer(), "/message?error=true", "@string/schedule_success", "admin");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Mediacenter.getInstance().getString(R.string.schedule_success),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
