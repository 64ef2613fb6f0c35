/*
 * Stands in for libVLC (org.videolan.libvlc), which cannot run here: its native libraries are Android-only.
 */
package org.videolan.libvlc.interfaces;

public interface IVLCVout {
    interface Callback {
        /**
         * The video surfaces are ready.
         */
        void onSurfacesCreated(IVLCVout vlcVout);

        /**
         * The video surfaces are gone.
         */
        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}
