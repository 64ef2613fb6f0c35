/*
 * Links remote playback control to the app. A single process-wide OnSendKeyListener is held weakly
 * in a static field guarded by the class lock and receives key codes through sendKey. play and
 * stop start the DemoPlayback activity with a list of FileItems. Constructing an instance or
 * calling setListener replaces the listener, and release clears it along with LibIMC's playing
 * list and state. setList passes only the item titles to LibIMC.
 */
package com.evrimex.sayler.mediacenter.media;

import android.content.Intent;

import com.evrimex.sayler.mediacenter.DemoPlayback;
import com.evrimex.sayler.mediacenter.LibIMC;
import com.evrimex.sayler.mediacenter.Mediacenter;
import com.evrimex.sayler.mediacenter.file.FileItem;
import com.evrimex.sayler.mediacenter.util.Demo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class RemotePlayer {
    public static final int KEY_PLAY = 0;
    public static final int KEY_PAUSE = 1;
    public static final int KEY_NEXT = 2;
    public static final int KEY_PREV = 3;
    public static final int KEY_SEEK = 4;
    public static final int KEY_STOP = 5;
    public static final int KEY_SELECT = 6;

    public static final int ERROR_NO = 0;
    public static final int ERROR_INVALID_KEY = 1;
    public static final int ERROR_ALREADY = 2;
    public static final int ERROR_OVERFLOW = 3;

    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARE = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_ERROR = 4;

    public static interface OnSendKeyListener {
        public int onSendKey(int key, int value);
    };

    /**
     * Held weakly so registering never keeps the listener alive; once it is collected, sendKey
     * behaves as if none were set.
     */
    private static WeakReference<OnSendKeyListener> sListener = null;

    /**
     * A non-null listener replaces the static one and null clears it, exactly as in setListener,
     * so the newest instance wins.
     */
    RemotePlayer(OnSendKeyListener listener) {
        synchronized (RemotePlayer.class) {
            if (listener != null) {
                sListener = new WeakReference<OnSendKeyListener>(listener);
            } else {
                sListener = null;
            }
        }
    }

    public void release() {
        synchronized (RemotePlayer.class) {
            sListener = null;
        }
        // The listener is cleared first, then LibIMC's playing list and playing state are reset.
        LibIMC.setPlayingList(null);
        LibIMC.setPlaying(0, null);
    }

    public static void play() {
        Demo demos = LibIMC.getDemos();
        if (demos != null && demos.items != null) {
            // The shuffle reorders demos.items in place, so the new order stays in the shared Demo
            // object; seeding with nanoTime gives a different order on each call.
            if (Mediacenter.getAppPreferences().getBoolean("random", false)) {
                Collections.shuffle(demos.items, new Random(System.nanoTime()));
            }
            play(demos.items);
        }
    }

    public static void play(final ArrayList<FileItem> list) {
        try {
            Intent playback = new Intent(Mediacenter.getInstance(), DemoPlayback.class);
            playback.putParcelableArrayListExtra("LIST", list);
            playback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playback.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK together with CLEAR_TASK replaces any task already holding DemoPlayback, so
            // a running playback is torn down and started again with the new list.
            playback.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Mediacenter.getInstance().startActivity(playback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setListener(OnSendKeyListener listener) {
        synchronized (RemotePlayer.class) {
            if (listener != null) {
                sListener = new WeakReference<OnSendKeyListener>(listener);
            } else {
                sListener = null;
            }
        }
    }

    public static int sendKey(int key, int value) {
        OnSendKeyListener listener = null;

        // The listener is read under the lock but called after the lock is released, so onSendKey
        // never runs while holding the class lock.
        synchronized (RemotePlayer.class) {
            if (sListener != null) {
                listener = sListener.get();
            }
        }
        // With no live listener the result is ERROR_OVERFLOW, not ERROR_NO.
        return (listener != null) ? listener.onSendKey(key, value)
                : RemotePlayer.ERROR_OVERFLOW;
    }

    public static void stop() {
        // Stopping restarts DemoPlayback with an empty list.
        play(new ArrayList<FileItem>());
    }


    public static void setList(ArrayList<FileItem> list) {
        ArrayList<String> titles = new ArrayList<String>();
        // A null list throws NullPointerException; titles keep the list's order, and null titles
        // are added as they are.
        for (FileItem item : list) {
            titles.add(item.getTitle());
        }
        LibIMC.setPlayingList(titles);
    }
}
