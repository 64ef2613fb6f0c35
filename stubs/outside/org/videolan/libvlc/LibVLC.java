/*
 * Stands in for libVLC (org.videolan.libvlc), which cannot run here: its native libraries are Android-only.
 * The instance only keeps the options it is created with.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final List<String> mOptions;

    public LibVLC(Context context, List<String> options) {
        mOptions = options != null ? new ArrayList<>(options) : new ArrayList<String>();
    }

    /**
     * Nothing native to free.
     */
    public void release() {
    }
}
