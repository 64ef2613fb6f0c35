package com.evrimex.sayler.mediacenter;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.MimeTypeMap;

public class Util {

    @android.annotation.SuppressLint("DefaultLocale")
    public static String getDuration(int duration) {
        // Converts milliseconds to "mm:ss". Minutes are not folded into hours, so 3725000 ms gives
        // "62:05".
        duration /= 1000;
        int minute = duration / 60;
        int seconds = duration - minute * 60;
        return String.format("%1$02d:%2$02d", minute, seconds);
    }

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
     * Returns the lowercased text after the last dot, so "Song.MP3" gives "mp3". No dot or a
     * trailing dot gives "".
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

    public static String getMime(String filename) {
        String extension = getExtension(filename);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        // MimeTypeMap returns null for an unknown or empty extension.
        return mime.getMimeTypeFromExtension(extension);
    }

    /**
     * Returns the text after the last slash. A name with no slash, or one ending in a slash, gives
     * "" rather than the input.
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
     * Only shrinks, and keeps the aspect ratio; bitmaps that already fit are returned as is. For a
     * 32x32 box, 64x48 becomes 32x24. For 48x96 the first pass gives height 64, which is too tall,
     * so the result is 16x32.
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
}
