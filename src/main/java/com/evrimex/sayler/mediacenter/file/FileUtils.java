/*
 * Static helpers that classify URLs by extension and scheme, format byte sizes, and start
 * activities for video, pictures, text, other apps and store pages. Files handed to the in-app
 * viewers do not travel inside the Intent: setExtraFile writes them into one shared static Parcel
 * and sets only a boolean flag, and getExtraFile reads that Parcel back and frees it. Every launch
 * path catches activity-start failures, then logs them, retries a simpler Intent, or shows an
 * error toast.
 */
package com.evrimex.sayler.mediacenter.file;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.PictureViewer;
import com.evrimex.sayler.mediacenter.Playback;
import com.evrimex.sayler.mediacenter.R;
import com.evrimex.sayler.mediacenter.TVPlayback;
import com.evrimex.sayler.mediacenter.TextViewer;
import com.evrimex.sayler.mediacenter.util.Util;

import java.util.HashMap;
import java.util.Locale;

public class FileUtils {
    /**
     * Log tag shared by every method in this class.
     */
    protected static final String TAG = FileUtils.class.getSimpleName();
    public static final String EXTRA_DIRECTLY = "directly";
    public static final String EXTRA_FILE = "FILE";
    /**
     * Boolean extra that tells getExtraFile to read the shared static Parcel instead of a
     * parcelable extra.
     */
    private static final String EXTRA_FILE_PARCEL = "FILE_PARCEL";
    public static final String EXTRA_FILTER = "FILTER";
    public static final String EXTRA_ITEM = "ITEM";
    public static final String EXTRA_LIST = "LIST";
    public static final String EXTRA_PLAYER_PREFERENCE = "pref_name";
    public static final String EXTRA_POSITION = "POSITION";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_URL = "URL";
    public static final String EXTRA_VIEW = "VIEW";
    static final String MIME_AUDIO = "audio/mpeg";
    static final String MIME_VIDEO = "video/mpeg";

    public static final int RESULT_CODE = 0;
    // Holds the file passed between activities; consumed once by getExtraFile
    private static Parcel sExtraParcel;

    /**
     * Returns the lower-cased text after the last occurrence of character 46, or an empty string
     * for null input, for no such character, or when that character is first or last.
     */
    private static String getExt(String url) {
        String ext = "";
        if (url != null) {
            int index = url.lastIndexOf(46);
            if (index > 0 && index < url.length() - 1) {
                ext = url.substring(index + 1).toLowerCase(Locale.ENGLISH);
            }
        }
        return ext;
    }

    /**
     * Reads the file placed by setExtraFile when the flag extra is set, else a parcelable under
     * EXTRA_FILE. The shared Parcel is recycled and cleared after one read, so a second call for
     * the same Intent returns null. The lock matches the one in setExtraFile.
     */
    public static File getExtraFile(Intent intent) {
        File result = null;
        if (intent.getBooleanExtra(EXTRA_FILE_PARCEL, false)) {
            synchronized (FileUtils.class) {
                if (sExtraParcel != null) {
                    // The write in setExtraFile leaves the data position at the end, so it must be
                    // rewound before reading.
                    sExtraParcel.setDataPosition(0);
                    result = File.CREATOR.createFromParcel(sExtraParcel);
                    sExtraParcel.recycle();
                    sExtraParcel = null;
                }
            }
        } else {
            result = intent.getParcelableExtra(EXTRA_FILE);
        }
        return result;
    }

    /**
     * Paths starting with "/" or "." count as "file" and "#" maps to itself. Otherwise the scheme
     * is the lower-cased text before the first character 58, but only when that text is at least
     * two characters long; a one-character prefix gives an empty scheme.
     */
    private static String getScheme(String url) {
        String scheme = "";
        if (url.startsWith("/") || url.startsWith(".")) {
            scheme = "file";
        } else if (url.startsWith("#")) {
            scheme = "#";
        } else {
            int index = url.indexOf(58);
            if (index > 1) {
                scheme = url.substring(0, index).toLowerCase(Locale.ENGLISH);
            }
        }
        return scheme;
    }

    /**
     * Uses 1024-based units with one decimal and strict comparisons: 1536 gives "1.5 KB", 1024
     * gives "1024" with no unit, and 1048576 gives "1024.0 KB".
     */
    public static String getSize(long size) {
        if (size > 1073741824) {
            return String.format(Locale.ENGLISH, "%.1f GB", size / 1.073741824E9d);
        } else if (size > 1048576) {
            return String.format(Locale.ENGLISH, "%.1f MB", size / 1048576.0d);
        } else if (size > 1024) {
            return String.format(Locale.ENGLISH, "%.1f KB", size / 1024.0d);
        } else {
            return String.valueOf(size);
        }
    }

    /**
     * exts is a comma-separated list compared exactly against getExt's lower-cased result, so list
     * entries must be lower case and have no spaces.
     */
    public static boolean hasExt(String url, String exts) {
        boolean result = false;
        String ext = getExt(url);
        for (String candidate : exts.split(",")) {
            if (ext.equals(candidate)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Same exact, comma-separated matching as hasExt, applied to getScheme's result.
     */
    public static boolean hasScheme(String url, String schemes) {
        boolean result = false;
        String scheme = getScheme(url);
        for (String candidate : schemes.split(",")) {
            if (scheme.equals(candidate)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean isFileable(String url) {
        // Null input returns false here, before getScheme is reached, because getScheme would
        // otherwise call startsWith on null.
        return url != null && hasScheme(url, "file,http,https,ftp,ftps,ftpes,smb,nfs");
    }

    /**
     * Returns true only if startActivity was reached; any failure, including a missing launch
     * Intent, is caught and gives false.
     */
    public static boolean launch(Context context, String packageName, String component) {
        boolean res = false;
        try {
            Intent i;
            if (component != null) {
                i = new Intent("android.intent.action.MAIN");
                i.setComponent(new ComponentName(packageName, component));
                i.addCategory("android.intent.category.LAUNCHER");
            } else {
                i = context.getPackageManager().getLaunchIntentForPackage(packageName);
            }
            if (i != null) {
                // NEW_TASK lets a non-Activity context start the activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                res = true;
            } else {
                // Sends the missing-launch-intent case into the catch below, so it returns false
                // like any other failure.
                throw new ActivityNotFoundException();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static void openGooglePlay(Context context, String pkgName) {
        try {
            // Android 7 and later go straight to the web store page; older versions try the market
            // scheme and fall back to the web page if nothing handles it.
            if (Util.hasAndroid7()) {
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
            } else {
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + pkgName)));
            }
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + pkgName)));
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    public static void openWith(Context context, String url) {
        openWith(context, url, null);
    }

    /**
     * A guessed MIME type is kept only if it is video or audio; otherwise it is discarded and
     * guessed again later from the resolved URL. Successful starts return early; an empty URL or a
     * failed second attempt falls through to the error toast at the end.
     */
    static void openWith(Context context, String url, String mimeType) {
        if (mimeType == null) {
            mimeType = LibIMC.getMimeType(url);
            if (mimeType != null && !mimeType.startsWith("video/") && !mimeType.startsWith("audio/")) {
                mimeType = null;
            }
        }
        String strUrl = LibIMC.getURL(url, null);
        if (TextUtils.isEmpty(strUrl)) {
            Log.e(TAG, "Couldn't open with... because url is empty!");
        } else {
            Intent i = new Intent("android.intent.action.VIEW");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            try {
                uri = Uri.parse(strUrl);
            } catch (Exception e3) {
                Log.e(TAG, "Couldn't parse " + strUrl);
                Util.showToast(context, R.string.error_open_with, Color.RED, R.drawable.ic_action_error);
                return;
            }
            try {
                // First attempt sends both data and type, so apps can match on MIME.
                i.setDataAndType(uri, mimeType == null ? LibIMC.getMimeType(strUrl) : mimeType);
                context.startActivity(i);
                return;
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "Execute fully " + strUrl + " failed!");
                try {
                    // setData clears the type, so the retry matches on the URI alone.
                    i.setData(uri);
                    context.startActivity(i);
                    return;
                } catch (ActivityNotFoundException e2) {
                    Log.e(TAG, "Execute " + strUrl + " failed!");
                }
            }
        }
        Util.showToast(context, R.string.error_open_with, Color.RED, R.drawable.ic_action_error);
    }

    /**
     * Chooses the preference key from the source: tv uses "streamplayer", a fileable ".iso" URL
     * uses "dvdplayer", and anything else uses "videoplayer". That key's value, "internal" by
     * default, selects the player.
     */
    public static void playVideo(Activity context, boolean tv, File file) {
        Uri uri;
        Intent intent;
        String name;
        HashMap<String, String> headerMap = new HashMap<>();
        // headerMap is filled by getURL and is passed on only to the "mxplayer" branch.
        String strUrl = LibIMC.getURL(file, headerMap);
        if (TextUtils.isEmpty(strUrl)) {
            Log.e(TAG, "Couldn't open video because url is empty!");
        } else {
            String pref;
            if (tv) {
                pref = "streamplayer";
            } else {
                pref = (isFileable(strUrl) && hasExt(strUrl, "iso")) ? "dvdplayer" : "videoplayer";
            }
            String player = Mediacenter.getAppPreferences().getString(pref, "internal");
            if ("internal".equals(player) || "lite".equals(player)) {
                intent = new Intent(context, tv ? TVPlayback.class : Playback.class);
                // The in-app player receives the file through the shared static Parcel, plus the
                // preference key it was chosen by.
                setExtraFile(intent, file);
                intent.putExtra(EXTRA_PLAYER_PREFERENCE, pref);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivityForResult(intent, 0);
                return;
            }
            try {
                uri = Uri.parse(strUrl);
            } catch (Exception e5) {
                Log.e(TAG, "Couldn't parse " + strUrl);
                return;
            }
            intent = new Intent("android.intent.action.VIEW");
            // External players always receive the fixed MIME_VIDEO type, whatever the real format
            // is.
            intent.setDataAndType(uri, MIME_VIDEO);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if ("mxplayer".equals(player)) {
                intent.putExtra("decode_mode", (byte) 1);
                intent.putExtra("fast_mode", true);
                intent.putExtra(EXTRA_TITLE, file.getTitle());
                intent.putExtra("position", 0);
                intent.putExtra("return_result", false);
                if (headerMap.size() > 0) {
                    // Flattened as key, value, key, value, ...
                    int i = 0;
                    String[] headers = new String[(headerMap.size() * 2)];
                    for (String key : headerMap.keySet()) {
                        headers[i++] = key;
                        headers[i++] = headerMap.get(key);
                    }
                    intent.putExtra("headers", headers);
                }
                // Tries the first package, then the second; if neither is installed, it only logs
                // and shows no toast.
                name = "com.mxtech.videoplayer.pro";
                try {
                    intent.setPackage(name);
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "Can't find MX Video Player Pro");
                    name = "com.mxtech.videoplayer.ad";
                    try {
                        intent.setPackage(name);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e2) {
                        Log.e(TAG, "Can't find MX Video Player");
                    }
                }
            } else if ("system".equals(player)) {
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e3) {
                    Log.e(TAG, "Can't find system video player");
                    try {
                        // setData drops the MIME type, so the retry lets any app that handles the
                        // URI take it.
                        intent.setData(uri);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e4) {
                        Log.e(TAG, "Can't find system video player");
                        Util.showToast(context, R.string.error_open_with, Color.RED, R.drawable.ic_action_error);
                    }
                }
            }
        }
    }

    /**
     * Encodes the file into a new static Parcel under the class lock and marks the Intent so
     * getExtraFile knows to read it. Any unread previous Parcel is recycled first, so only one
     * file can be pending at a time.
     */
    public static void setExtraFile(Intent intent, File file) {
        synchronized (FileUtils.class) {
            if (sExtraParcel != null) {
                sExtraParcel.recycle();
            }
            sExtraParcel = Parcel.obtain();
            file.writeToParcel(sExtraParcel, 0);
        }
        intent.putExtra(EXTRA_FILE_PARCEL, true);
    }

    /**
     * If the viewer cannot be started, the file's URL is handed to openWith instead.
     */
    public static void showPicture(Activity context, File file) {
        try {
            Intent intent = new Intent(context, PictureViewer.class);
            setExtraFile(intent, file);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
            openWith(context, file.getURL());
        }
    }

    /**
     * Passes the URL as the Intent data and the title as an extra; any failure, including a parse
     * error, falls back to openWith with the same URL.
     */
    public static void showText(Context context, String url, String title) {
        try {
            Intent i = new Intent(context, TextViewer.class);
            i.setData(Uri.parse(url));
            i.putExtra(EXTRA_TITLE, title);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            openWith(context, url);
        }
    }
}
