/*
 * Stands in for libVLC (org.videolan.libvlc), which cannot run here: its native libraries are Android-only.
 */
package org.videolan.libvlc.interfaces;

public interface IMedia {
    abstract class Track {
        public static class Type {
            public static final int Audio = 0;
            public static final int Video = 1;
            public static final int Text = 2;
        }

        public int type;
        public String codec;
        public String originalCodec;
        public int bitrate;
        public String language;
    }

    class VideoTrack extends Track {
        public int width;
        public int height;
    }

    /**
     * An external track (subtitle or audio file) to open with the media; nothing opens it here.
     */
    class Slave {
        public static class Type {
            public static final int Subtitle = 0;
            public static final int Audio = 1;
        }

        public Slave(int type, int priority, String uri) {
        }
    }

    class Stats {
        public int readBytes;
        public int decodedVideo;
        public int decodedAudio;
        public int displayedPictures;
        public int lostPictures;
        public int playedAbuffers;
        public int lostAbuffers;
    }

    /**
     * Returns the track at idx, or null. libVLC reads all tracks again for idx -2.
     */
    Track getTrack(int idx);

    int getTrackCount();

    /**
     * Returns the input statistics, or null while no input has been opened.
     */
    Stats getStats();

    void release();
}
