/*
 * Stateless static helpers: millisecond durations as clock text, checks of the running Android API
 * level, file name, extension and MIME type from a path, shrinking bitmaps to a bound, a
 * connectivity check, full-screen mode for an activity, styled toasts, and the HTML changelog
 * loaded from the app's assets. The methods share no state; readAsset reaches the assets through
 * the Mediacenter.getInstance() singleton and is used only by getChanges.
 */
package com.evrimex.sayler.mediacenter.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

    /**
     * Milliseconds as zero-padded "mm:ss" whose minutes never roll into hours: 125000 gives
     * "02:05" and 3725000 gives "62:05".
     */
    @android.annotation.SuppressLint("DefaultLocale")
    public static String getDuration(int duration) {
        duration /= 1000;
        int minute = duration / 60;
        int seconds = duration - minute * 60;
        return String.format("%1$02d:%2$02d", minute, seconds);
    }

    /**
     * Each has* check compares the running SDK_INT with a release code, so it is true on that
     * release and every later one.
     */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean hasGingerbreadMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasHoneyComb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Text after the last dot, lower-cased in the default locale, which the annotation keeps lint
     * from flagging: "Song.MP3" gives "mp3"; null, no dot or a trailing dot ("name.") give "".
     */
    @android.annotation.SuppressLint("DefaultLocale")
    public static String getExtension(String filename) {
        if (filename != null) {
            int dot = filename.lastIndexOf('.');
            if (dot >= 0 && dot < filename.length() -1)
                return filename.substring(dot + 1).toLowerCase();
        }
        return "";
    }

    /**
     * An empty or unknown extension makes MimeTypeMap return null, so callers must allow for it.
     */
    public static String getMime(String filename) {
        String extension = getExtension(filename);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extension);
    }

    /**
     * Text after the last slash: "/music/a.mp3" gives "a.mp3". Null, a trailing slash and also a
     * name with no slash at all give "".
     */
    public static String getFilename(String filename) {
        if (filename != null) {
            int index = filename.lastIndexOf('/');
            if (index >= 0 && index < filename.length() -1)
                return filename.substring(index + 1);
        }
        return "";
    }

    /**
     * Shrinks only, keeping the aspect ratio, so the result fits in width by height; smaller
     * bitmaps and null come back unchanged. Width is fitted first: 64x48 into 32x32 gives 32x24;
     * for 48x96 the fitted height of 64 is too tall, so height is fitted instead, giving 16x32.
     * Integer division truncates, and filtering is off.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap != null) {
            int bm_width = bitmap.getWidth();
            int bm_height = bitmap.getHeight();
            if (bm_width > width || bm_height > height) {
                int scale_width = width;
                int scale_height = width * bm_height / bm_width;
                if (scale_height > height) {
                    scale_height = height;
                    scale_width = height * bm_width / bm_height;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, scale_width, scale_height, false);
            }
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Milliseconds as "h:mm:ss", hours always shown, so 3725000 ms gives "1:02:05".
     */
    public static String getDurationLong(int duration) {
        duration /= 1000;
        // Negative input is clamped after the division, so -5000 prints "0:00:00".
        if (duration < 0) duration = 0;
        return String.format(Locale.ENGLISH, "%1$d:%2$02d:%3$02d", duration / 3600, duration / 60 % 60, duration % 60);
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on: 65000 ms gives "1:05", 3725000 ms
     * gives "1:02:05".
     */
    public static String getTime(int duration) {
        // 3600000 ms is one hour; from there on the hour field is needed.
        if (duration >= 3600000)
            return getDurationLong(duration);
        duration = Math.max(0, duration / 1000);
        return String.format(Locale.ENGLISH, "%1$d:%2$02d", duration / 60, duration % 60);
    }

    /**
     * Reads the first run of digits in the text, so "720p" and "HD 1080" give 720 and 1080. Null,
     * no digits or a number too large for an int give 0.
     */
    public static int parseInt(String text) {
        if (text != null) {
            Matcher matcher = Pattern.compile("\\d+").matcher(text);
            if (matcher.find()) {
                try {
                    return Integer.parseInt(matcher.group());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public static boolean hasAndroid4_4() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasAndroid5_1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean hasAndroid6() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasAndroid7() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean hasAndroid10() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * True when any network is in CONNECTED state, not only the active one.
     */
    public static boolean isNetworkConnected(Context context) {
        // The lookup goes through the application context; a missing manager or network array
        // counts as not connected.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo[] info = manager.getAllNetworkInfo();
            if (info != null)
                for (NetworkInfo ni : info)
                    if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED)
                        return true;
        }
        return false;
    }

    /**
     * Full screen: the status bar is hidden, and from Android 4.4 on the navigation bar too, in
     * sticky immersive mode so a swipe shows it only for a moment. Safe before setContentView.
     */
    public static void hideSystemUiBar(Activity activity) {
        // The window flag is set on every release; the view flags build up by API level,
        // LOW_PROFILE always, the fullscreen and stable-layout flags from Jelly Bean, the
        // navigation and sticky flags from 4.4, and all are applied in one call.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if (hasJellyBean())
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (hasAndroid4_4())
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public static void showToast(Context context, int resId, int color, int iconId) {
        // Resolves the string resource and hands over to the String overload.
        showToast(context, context.getString(resId), color, iconId);
    }

    /**
     * A short toast of the text in the given colour (Color.RED for errors, Color.WHITE for
     * notices) with the drawable iconId at its start; 0 shows no icon.
     */
    public static void showToast(Context context, String text, int color, int iconId) {
        TextView view = new TextView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.normal_padding);
        view.setPadding(padding, padding, padding, padding);
        view.setBackgroundColor(context.getResources().getColor(R.color.popup_background));
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextColor(color);
        // getDimension already returns pixels, so the size is given in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.normal_text_size));
        view.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        view.setCompoundDrawablePadding(padding);
        view.setText(text);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    /**
     * Returns the whole asset decoded as UTF-8, or null when it cannot be opened or read.
     */
    private static String readAsset(String filename) {
        String text = null;
        try {
            InputStream is = Mediacenter.getInstance().getAssets().open(filename);
            try {
                // The buffer is sized from available(), and the loop keeps reading because read
                // may return fewer bytes than asked; it stops early at end of stream and decodes
                // only the count actually read.
                byte[] buf = new byte[is.available()];
                int count = 0;
                while (count < buf.length) {
                    int read = is.read(buf, count, buf.length - count);
                    if (read < 0) break;
                    count += read;
                }
                text = new String(buf, 0, count, "UTF-8");
            } finally {
                // Closed in finally so the stream is released even when reading throws.
                is.close();
            }
        } catch (IOException e) {
            // missing asset: the caller tries the next name
        }
        return text;
    }

    /**
     * The changelog from the assets: "CHANGES-" + language + ".html" (e.g. CHANGES-de.html), else
     * CHANGES.html; "" when neither exists. Only the body is kept, with list items turned into
     * bullet lines. With firstOnly just the newest release is kept: everything before the second
     * heading of the same level as the first one.
     */
    public static String getChanges(boolean firstOnly) {
        String text = null;
        String lang = Locale.getDefault().getLanguage();
        if (lang != null && lang.length() > 0) {
            text = readAsset("CHANGES-" + lang + ".html");
        }
        if (text == null) {
            text = readAsset("CHANGES.html");
        }
        if (text == null) {
            return "";
        }
        // start + 6 skips the six characters of "<body>"; with no "</body>" the text runs to the
        // end, and with no "<body>" the whole file is kept.
        int start = text.indexOf("<body>");
        if (start >= 0) {
            int end = text.indexOf("</body>", start);
            text = text.substring(start + 6, end >= 0 ? end : text.length());
        }
        if (firstOnly) {
            // matcher.group() is the opening of the first heading, such as "<h2"; the next
            // occurrence of that same prefix starts the older release, so
            // "<h2>1.1</h2><ul>…</ul><h2>1.0</h2>" is cut just before the second "<h2". With one
            // such heading the text stays whole.
            Matcher matcher = Pattern.compile("<h[1-6]").matcher(text);
            if (matcher.find()) {
                int next = text.indexOf(matcher.group(), matcher.end());
                if (next >= 0)
                    text = text.substring(0, next);
            }
        }
        // Neither pattern holds regex metacharacters, so replaceAll acts as a plain replace:
        // "<li>Fix</li>" becomes "• Fix<br>".
        return text.replaceAll("<li>", "\u2022 ").replaceAll("</li>", "<br>");
    }
}
