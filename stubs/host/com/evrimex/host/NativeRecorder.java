/*
 * Stands in for the recorder of the native library behind LibIMC (mediacenter_evrimex, not in the repository and not
 * to be had), which copied streams into files. A thread per record: a scheduled one (NativeRecords) waits for its
 * time, then copies the stream (http, ftp or file; udp/rtp through the udpxy setting, as the player gets them) into a
 * file in its device's folder until its end or the stream's end, and again on each day of a weekly record. "Record
 * now" (getVLC or getNativeURL asked with the recording flag and a device) copies while the player plays that stream:
 * until the player asks for another address or the stream ends. Each copy goes through the states RecordAdapter shows
 * and counts the bytes written. The recorders belong to the running application (each Robolectric test brings a new
 * one, which starts with none).
 */
package com.evrimex.host;

import android.text.TextUtils;

import com.evrimex.sayler.mediacenter.Record;
import com.evrimex.sayler.mediacenter.file.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class NativeRecorder extends Thread {

    /** RecordAdapter's states by index (Record names the others). */
    private static final int PREPARING = 1, RECORDING = 2, FINISHING = 3, COMPLETED = 4, READ_ERROR = 8, WRITE_ERROR = 9;
    private static final int TIMEOUT = 10000;

    private static final HashMap<Long, NativeRecorder> RUNNING = new HashMap<>();
    private static Object sApp;
    private static NativeRecorder sNow;

    private final Object mApp = NativeStore.context();
    private final Map<String, String> mRecord;
    volatile int state = Record.STATE_IDLE;
    private volatile long mWritten, mFrom, mTo;
    private volatile boolean mStopped;

    private NativeRecorder(Map<String, String> record) {
        mRecord = record;
        setDaemon(true);
    }

    /** The recorders of the running application. */
    private static HashMap<Long, NativeRecorder> running() {
        if (sApp != NativeStore.context()) {
            RUNNING.clear();
            sNow = null;
            sApp = NativeStore.context();
        }
        return RUNNING;
    }

    static synchronized NativeRecorder get(long id) {
        return running().get(id);
    }

    /** Starts the record's recorder (in place of one it had). */
    static synchronized void start(long id, Map<String, String> record) {
        stop(id, true);
        if (record == null) return;
        NativeRecorder recorder = new NativeRecorder(record);
        running().put(id, recorder);
        recorder.start();
    }

    /** Stops the record's recorder; forget drops it, else it stays to show what it wrote. */
    static synchronized void stop(long id, boolean forget) {
        NativeRecorder recorder = forget ? running().remove(id) : running().get(id);
        if (recorder != null) recorder.mStopped = true;
    }

    /** A player asks for url: with the recording flag, its stream is copied into the device's folder while it plays. */
    static synchronized void playing(String url, boolean recording, String device) {
        running();
        if (recording && sNow != null && sNow.isAlive() && TextUtils.equals(url, sNow.mRecord.get("url"))
                && TextUtils.equals(device, sNow.mRecord.get("device"))) return;
        if (sNow != null) sNow.mStopped = true;
        sNow = null;
        if (!recording || TextUtils.isEmpty(url)) return;
        HashMap<String, String> record = new HashMap<>();
        record.put("url", url);
        record.put("device", device);
        record.put("folder", NativeRecords.folder(device));
        sNow = new NativeRecorder(record);
        sNow.start();
    }

    private boolean live() {
        return !mStopped && mApp == NativeStore.context();
    }

    String written() {
        return mWritten == 0 ? "0" : FileUtils.getSize(mWritten);
    }

    int percent() {
        if (state == COMPLETED) return 100;
        return state == RECORDING ? (int) Math.min((System.currentTimeMillis() - mFrom) * 100 / Math.max(mTo - mFrom, 1), 100) : 0;
    }

    @Override
    public void run() {
        String begin = mRecord.get("begin"), end = mRecord.get("end");
        int weekdays = NativeListing.parseInt(mRecord.get("weekdays"));
        long after = System.currentTimeMillis();
        while (live()) {
            long[] window = begin == null ? new long[]{after, Long.MAX_VALUE} : NativeRecords.window(begin, end, weekdays, after);
            if (window == null || window[1] <= System.currentTimeMillis()) {
                // No times, or a record for once whose time is gone.
                state = Record.STATE_ERROR;
                return;
            }
            try {
                while (live() && System.currentTimeMillis() < window[0]) sleep(250);
            } catch (InterruptedException e) {
                return;
            }
            if (!live()) return;
            mFrom = window[0];
            mTo = window[1];
            state = copy();
            if (weekdays <= 0) return;
            after = Math.max(window[1], System.currentTimeMillis());
        }
    }

    /** Copies the stream into a new file until the window's end or the stream's end; the state it ends in. */
    private int copy() {
        state = PREPARING;
        mWritten = 0;
        int failed = READ_ERROR;
        try (InputStream in = open()) {
            failed = WRITE_ERROR;
            String folder = mRecord.get("folder");
            if (folder == null) throw new IOException("No device to record on");
            String title = TextUtils.isEmpty(mRecord.get("title")) ? "Record" : mRecord.get("title");
            String extension = NativeTypes.extension(NativeTypes.name(mRecord.get("url")));
            java.io.File file = new java.io.File(folder, title.replaceAll("[\\\\/:*?\"<>|]", "_")
                    + new SimpleDateFormat("-yyyyMMdd-HHmmss.", Locale.US).format(new Date())
                    + (extension.isEmpty() ? "ts" : extension));
            try (OutputStream out = new FileOutputStream(file)) {
                state = RECORDING;
                byte[] buffer = new byte[65536];
                while (live() && System.currentTimeMillis() < mTo) {
                    failed = READ_ERROR;
                    int n = in.read(buffer);
                    if (n < 0) break;
                    failed = WRITE_ERROR;
                    out.write(buffer, 0, n);
                    mWritten += n;
                }
                state = FINISHING;
            }
            return COMPLETED;
        } catch (IOException | RuntimeException e) {
            return failed;
        }
    }

    /** The stream at the address the player would open, with the request headers the playlist gives it. */
    private InputStream open() throws IOException {
        HashMap<String, String> headers = new HashMap<>();
        String url = ShadowLibIMC.getURL(mRecord.get("url"), headers);
        if (url == null) throw new IOException("No stream: " + mRecord.get("url"));
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        for (Map.Entry<String, String> header : headers.entrySet())
            connection.setRequestProperty(header.getKey(), header.getValue());
        return connection.getInputStream();
    }
}
