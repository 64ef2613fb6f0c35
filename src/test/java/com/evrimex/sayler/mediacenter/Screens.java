package com.evrimex.sayler.mediacenter;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrimex.sayler.mediacenter.app.BaseFragment;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/** What the tests do with the screens: waiting on the main looper, and finding lists, views and texts. */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper until the condition holds (about ten seconds at the most), and fails if it does not. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** The list fragment on top of the main screen's back stack, or null. */
    public static BaseFragment top(MainActivity activity) {
        int count = activity.getFragmentManager().getBackStackEntryCount();
        return count == 0 ? null : (BaseFragment) activity.getFragmentManager().findFragmentByTag(Integer.toString(count - 1));
    }

    /** The list shown for url once it has loaded. */
    public static BaseFragment shown(MainActivity activity, String url) {
        waitFor(() -> top(activity) != null && url.equals(top(activity).getURL()) && top(activity).getView() != null);
        return top(activity);
    }

    /** The titles of the items the list shows. */
    public static ArrayList<String> titles(BaseFragment fragment) {
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < fragment.getCount(); i++) {
            titles.add(fragment.getItem(i).getTitle());
        }
        return titles;
    }

    /** The first view of that type in the tree of view (view itself included), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every text of the TextViews in the tree of view, a line each. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    /** The text of the activity's TextView with that id. */
    public static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** Presses the key in the activity and runs what it posted. */
    public static void key(Activity activity, int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row of the latest dialog's list whose texts hold text. */
    public static void choose(String text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + text);
    }

    /** An MP4 file that tells its length (ftyp, and moov with its mvhd) and holds no frames: the players decode nothing. */
    public static void mp4(java.io.File file, int seconds) throws java.io.IOException {
        java.nio.file.Files.write(file.toPath(), java.nio.ByteBuffer.allocate(64).putInt(16).put("ftypisom".getBytes())
                .putInt(0).putInt(48).put("moov".getBytes()).putInt(40).put("mvhd".getBytes()).putInt(0).putLong(0)
                .putInt(1000).putInt(seconds * 1000).array());
    }

    /** The window creates the surfaces of the views shown, as a device does (Robolectric's only record callbacks). */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Turns the web server on in the settings, at a free port of 127.0.0.1, and answers the port. */
    public static int webServer() throws IOException {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        Mediacenter.getAppPreferences().edit().putBoolean("webserver", true).putString("webserver_port", String.valueOf(port)).commit();
        return port;
    }

    /** Asks the web server as admin with that password (POST with a body), and answers "status text". */
    public static String web(int port, String path, String body, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return (status + " " + (in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "")).trim();
        }
    }
}
