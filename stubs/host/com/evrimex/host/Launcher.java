/*
 * The start command, not a test: Robolectric stands in for the Android host. With no argument it starts the
 * manifest's launcher activity as a launcher would; -Dlaunch.data=<url> hands it the URL with ACTION_VIEW, and
 * -Dlaunch=<activity class> starts that activity (with ACTION_VIEW and the URL, if given) instead. It creates the
 * surfaces of the views shown, as the host would, lets the main looper run, writes target/screen.png and prints
 * the texts shown. -Dlaunch.serve=<seconds> then turns the settings' web server on (NativeWebServer) and keeps the
 * app running that long.
 * Run: mvn test -Dtest=Launcher
 */
package com.evrimex.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("launch", "");
        String data = System.getProperty("launch.data", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (!data.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
        } else {
            intent = new Intent(Intent.ACTION_VIEW).setClassName(context, name);
            if (!data.isEmpty()) intent.setData(Uri.parse(data));
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        createSurfaces(activity.getWindow().getDecorView());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View root = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + ", screen in target/screen.png");
        print(root);
        long serve = Long.getLong("launch.serve", 0);
        if (serve > 0) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("webserver", true).commit();
            System.out.println("Web server on 127.0.0.1:" + NativeSettings.get("webserver_port") + " for " + serve + " s");
            for (long end = System.currentTimeMillis() + serve * 1000; System.currentTimeMillis() < end; Thread.sleep(20))
                Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The host creates the surfaces of the views shown (video players start on it); Robolectric's views only tell. */
    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            SurfaceView surface = (SurfaceView) view;
            for (SurfaceHolder.Callback callback : new ArrayList<>(Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
                callback.surfaceCreated(surface.getHolder());
        } else if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
