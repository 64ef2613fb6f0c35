/*
 * Stands in for libVLC (org.videolan.libvlc), which cannot run here: its native libraries are Android-only.
 * A media keeps its location, which MediaPlayer hands to the host's player. Nothing here parses it, so options, slaves
 * and the decoder choice are of no use, and it has no tracks and no statistics.
 */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final Uri mUri;

    public Media(LibVLC libVLC, Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public void addOption(String option) {
    }

    public void addSlave(Slave slave) {
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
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
