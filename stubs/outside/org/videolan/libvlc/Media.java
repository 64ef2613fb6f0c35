/*
 * Stands in for libVLC (org.videolan.libvlc), which cannot run here: its native libraries are Android-only.
 * A media keeps what it is given (location, options, slaves, decoder choice). Nothing parses it, so it has no
 * tracks and no statistics.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;

public class Media implements IMedia {
    private final LibVLC mLibVLC;
    private final Uri mUri;
    private final ArrayList<String> mOptions = new ArrayList<>();
    private final ArrayList<Slave> mSlaves = new ArrayList<>();
    private boolean mHWDecoderEnabled = false, mHWDecoderForced = false;

    public Media(LibVLC libVLC, Uri uri) {
        mLibVLC = libVLC;
        mUri = uri;
    }

    public void addOption(String option) {
        mOptions.add(option);
    }

    public void addSlave(Slave slave) {
        mSlaves.add(slave);
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        mHWDecoderEnabled = enabled;
        mHWDecoderForced = force;
    }

    @Override
    public Track getTrack(int idx) {
        return null;
    }

    @Override
    public int getTrackCount() {
        return 0;
    }

    @Override
    public Stats getStats() {
        return null;
    }

    /**
     * Nothing native to free.
     */
    @Override
    public void release() {
    }
}
