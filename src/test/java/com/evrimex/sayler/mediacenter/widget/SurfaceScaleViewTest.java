/*
 * Checks the two scale views against fake host surfaces. SurfaceScaleView's fixed surface size is
 * checked for the stretch and fit zoom states, recorded through a proxy SurfaceHolder.
 * TextureScaleView is checked to release its Surface and texture when the texture is destroyed.
 */
package com.evrimex.sayler.mediacenter.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.evrimex.sayler.mediacenter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SurfaceScaleViewTest {

    /** Stretch fills the container and Fit keeps the video's shape inside it, as IVideoView's zoom states say. */
    @Test
    public void stretchFillsAndFitKeepsTheShape() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        SurfaceView surface = new SurfaceView(parent.getContext());
        surface.setId(R.id.surface);
        parent.addView(surface);
        SurfaceScaleView view = new SurfaceScaleView(parent);
        // Holds the width and height of the last setFixedSize call.
        int[] size = new int[2];
        // Robolectric's holder keeps no fixed size: this one tells the size the view asks for.
        ReflectionHelpers.setField(view, "mSurfaceHolder", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setFixedSize")) {
                        size[0] = (int) args[0];
                        size[1] = (int) args[1];
                    }
                    return null;
                }));
        // Stretch asks for the whole 1920x1080 container even though the 640x480 video is 4:3.
        view.setScale(1920, 1080, 640, 480, IVideoView.ZOOM_STRETCH);
        assertEquals("[1920, 1080]", Arrays.toString(size));
        // Fit scales 640x480 by the smaller of 1920/640 = 3 and 1080/480 = 2.25, giving 1440x1080.
        // The height fills the container and the width keeps 4:3.
        view.setScale(1920, 1080, 640, 480, IVideoView.ZOOM_FIT);
        assertEquals("[1440, 1080]", Arrays.toString(size));
    }

    /** When the host destroys the texture (leaving the screen), the Surface made from it and the texture are released. */
    @Test
    public void destroyedTextureReleasesItsSurfaces() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        TextureView texture = new TextureView(parent.getContext());
        texture.setId(R.id.surface);
        parent.addView(texture);
        TextureScaleView view = new TextureScaleView(parent);
        // A listener whose every call does nothing, so the test sees only the view's own handling.
        view.setOnSurfaceListener((ScaleView.OnSurfaceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ScaleView.OnSurfaceListener.class}, (proxy, method, args) -> null));
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        // Called directly, as the host would when the texture is ready. The view then makes the
        // Surface that is read below from its field.
        view.onSurfaceTextureAvailable(surfaceTexture, 640, 480);
        Surface surface = ReflectionHelpers.getField(view, "mSurface");
        // Under the TextureView.SurfaceTextureListener contract, returning true lets the
        // TextureView release the SurfaceTexture itself.
        assertTrue(view.onSurfaceTextureDestroyed(surfaceTexture));
        // The Surface built on the texture is invalid once it is released.
        assertFalse(surface.isValid());
    }
}
