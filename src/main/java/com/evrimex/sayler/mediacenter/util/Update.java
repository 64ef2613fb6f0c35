/*
 * Holds an offered version with its download url and local file path, decides whether that version
 * is newer than a given one, and installs the downloaded package. When Util.hasAndroid10 is true,
 * the file is streamed into a PackageInstaller session whose result is broadcast to
 * InstallReceiver as ACTION_INSTALL_COMPLETE. Otherwise an ACTION_VIEW intent hands the file to
 * the system installer. filepath must be set before install is called.
 */
package com.evrimex.sayler.mediacenter.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.graphics.Color;
import android.net.Uri;

import com.evrimex.sayler.mediacenter.InstallReceiver;
import com.evrimex.sayler.mediacenter.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Update {
    public static final String ACTION_INSTALL_COMPLETE = "install_complete";

    public String filepath;
    public String url;
    public String version;

    public Update(String version, String url) {
        this.version = version;
        this.url = url;
    }

    /**
     * The session id is the request code, so each session gets its own PendingIntent instead of
     * sharing one with another session.
     */
    private static IntentSender createIntentSender(Context context, int id) {
        Intent intent;
        PendingIntent pendingIntent;

        intent = new Intent(context, InstallReceiver.class).setAction(ACTION_INSTALL_COMPLETE);
        pendingIntent = PendingIntent.getBroadcast(context, id, intent, 0);
        return pendingIntent.getIntentSender();
    }

    /**
     * Copies the package in 64 KiB chunks into one session entry, syncs it and commits. The
     * caller's stream is closed here either way; if copying throws, commit is skipped, the session
     * is still closed and the exception propagates.
     */
    @TargetApi(21)
    public static void installPackage(Context context, InputStream stream, String name) throws IOException {
        PackageInstaller packageInstaller;
        PackageInstaller.Session session;
        PackageInstaller.SessionParams params;
        IntentSender intent;
        OutputStream outputStream;
        byte[] buffer;
        int sessionId, bytes;

        packageInstaller = context.getPackageManager().getPackageInstaller();
        params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(name);
        sessionId = packageInstaller.createSession(params);
        session = packageInstaller.openSession(sessionId);
        try {
            outputStream = session.openWrite(context.getPackageName(), 0, -1);
            buffer = new byte[65536];
            try {
                while ((bytes = stream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytes);
                }
                session.fsync(outputStream);
            } finally {
                stream.close();
                outputStream.close();
            }
            intent = createIntentSender(context, sessionId);
            session.commit(intent);
        } finally {
            session.close();
        }
    }

    /**
     * Returns true when the offered version is not newer, comparing dot-separated segments left to
     * right up to the first that differs. With numeric segments, offered 1.2 against current 1.10
     * gives 2 - 10 = -8 at the second segment, so true; equal versions also return true.
     */
    public boolean hasNothing(String version) {
        String[] offered = this.version.split("\\."), current = version.split("\\.");
        for (int i = 0; i < Math.max(offered.length, current.length); i++) {
            int diff = Util.parseInt(i < offered.length ? offered[i] : null)
                    - Util.parseInt(i < current.length ? current[i] : null);
            if (diff != 0) return diff < 0;
        }
        return true;
    }

    public void install(Activity activity) {
        try {
            if (Util.hasAndroid10()) {
                if (filepath.startsWith("file://")) filepath = filepath.substring(7);
                installPackage(activity.getApplicationContext(), new FileInputStream(filepath), activity.getApplicationContext().getPackageName());
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(filepath), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Util.showToast(activity, R.string.error, Color.RED, R.drawable.ic_action_error);
        }
    }
}
