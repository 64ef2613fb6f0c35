/*
 * Stands in for libVLC (org.videolan.libvlc), which cannot run here: its native libraries are Android-only.
 * Nothing decodes here, so the options it is created with are of no use.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    /**
     * Nothing native to free.
     */
    public void release() {
    }
}
