/*
 * Sets up the host's android.media.MediaPlayer (Robolectric's ShadowMediaPlayer, which plays on its clock) for the
 * sources the players give it, as a device's player would find them: a local file runs for the length its own headers
 * tell (read as ShadowAudioPlayer reads them); a stream, or a file whose length they do not tell, has no length (-1)
 * and no end; a file that cannot be read is refused (setDataSource throws). The widget.VideoView ("lite") player and
 * the libVLC stand-in both play through it.
 */
package com.evrimex.host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

final class HostMedia {

    private HostMedia() {
    }

    /** Robolectric forgets the provider after each test, so each application start sets it again. */
    static void start() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return info(ReflectionHelpers.<String>getField(source, "dataSource"));
            }
        });
    }

    private static ShadowMediaPlayer.MediaInfo info(String url) {
        int length = 0;
        if ("file".equals(NativeTypes.scheme(url))) {
            try {
                length = ShadowAudioPlayer.Probe.file(NativeListing.localPath(url)).duration;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
        if (length > 0) return new ShadowMediaPlayer.MediaInfo(length, 0);
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
        // An event that playing never reaches takes the place of the end.
        info.events.clear();
        info.scheduleEventAtOffset(Integer.MAX_VALUE, new ShadowMediaPlayer.MediaEvent() {
            @Override
            public void run(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
            }
        });
        return info;
    }
}
