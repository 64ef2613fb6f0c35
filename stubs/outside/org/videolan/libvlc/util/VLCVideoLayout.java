/*
 * Stands in for libVLC (org.videolan.libvlc), which cannot run here: its native libraries are Android-only.
 * The frame that MediaPlayer.attachViews puts its video surface into: it holds libVLC's vlc_video_layout, whose
 * ViewStubs attachViews inflates.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.videolan.libvlc.R;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.vlc_video_layout, this);
    }
}
