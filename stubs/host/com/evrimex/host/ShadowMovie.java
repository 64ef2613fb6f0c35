/*
 * Stands in for the part of the Android host that Robolectric leaves out: android.graphics.Movie, whose natives
 * (Skia's GIF movie decoder) it does not implement, so decodeByteArray answers null there. Registered in
 * src/test/resources/robolectric.properties. It decodes a GIF with the JDK's GIF reader, composes its frames on the
 * logical screen as the GIF's offsets and disposal methods say, and plays them by their delays: setTime picks the
 * frame shown at that time, duration is the sum of the delays, draw draws the chosen frame on the canvas. Only the
 * members PictureViewer and widget/GifView call are here.
 */
package com.evrimex.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

@Implements(Movie.class)
public class ShadowMovie {

    private int mWidth;
    private int mHeight;
    private final ArrayList<Bitmap> mFrames = new ArrayList<>();
    /** The time each frame starts at, in ms. */
    private final ArrayList<Integer> mStarts = new ArrayList<>();
    private int mDuration;
    private int mTime;

    @Implementation
    public static Movie decodeByteArray(byte[] data, int offset, int length) {
        if (data == null || offset < 0 || length <= 0 || offset + length > data.length) return null;
        try {
            return decode(new ByteArrayInputStream(data, offset, length));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Movie decode(InputStream in) throws IOException {
        ImageInputStream stream = ImageIO.createImageInputStream(in);
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (stream == null || !readers.hasNext()) return null;
        ImageReader reader = readers.next();
        try {
            reader.setInput(stream, false, false);
            // Reading the header fails for anything that is not a GIF: no movie, as in Skia.
            Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            int width = screen != null ? attribute(screen, "logicalScreenWidth") : 0;
            int height = screen != null ? attribute(screen, "logicalScreenHeight") : 0;
            int count = reader.getNumImages(true);
            if (count <= 0) return null;
            if (width <= 0 || height <= 0) {
                width = reader.getWidth(0);
                height = reader.getHeight(0);
            }

            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
            ShadowMovie shadow = Shadow.extract(movie);
            shadow.mWidth = width;
            shadow.mHeight = height;

            int[] screenPixels = new int[width * height];
            for (int i = 0; i < count; i++) {
                java.awt.image.BufferedImage image = reader.read(i);
                Node tree = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                Node descriptor = child(tree, "ImageDescriptor");
                Node control = child(tree, "GraphicControlExtension");
                int left = descriptor != null ? attribute(descriptor, "imageLeftPosition") : 0;
                int top = descriptor != null ? attribute(descriptor, "imageTopPosition") : 0;
                String disposal = control != null ? control.getAttributes().getNamedItem("disposalMethod").getNodeValue() : "none";
                int delay = control != null ? attribute(control, "delayTime") * 10 : 0;

                int[] previous = "restoreToPrevious".equals(disposal) ? screenPixels.clone() : null;
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        int sx = left + x, sy = top + y;
                        if (sx < 0 || sy < 0 || sx >= width || sy >= height) continue;
                        int argb = image.getRGB(x, y);
                        if ((argb >>> 24) != 0) screenPixels[sy * width + sx] = argb;
                    }
                }
                shadow.mStarts.add(shadow.mDuration);
                shadow.mFrames.add(Bitmap.createBitmap(screenPixels, width, height, Bitmap.Config.ARGB_8888));
                shadow.mDuration += delay;

                if ("restoreToBackgroundColor".equals(disposal)) {
                    for (int y = Math.max(0, top); y < Math.min(height, top + image.getHeight()); y++)
                        for (int x = Math.max(0, left); x < Math.min(width, left + image.getWidth()); x++)
                            screenPixels[y * width + x] = 0;
                } else if (previous != null) {
                    screenPixels = previous;
                }
            }
            return movie;
        } finally {
            reader.dispose();
            stream.close();
        }
    }

    private static Node child(Node parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (name.equals(node.getNodeName())) return node;
        }
        return null;
    }

    private static int attribute(Node node, String name) {
        Node value = node.getAttributes().getNamedItem(name);
        try {
            return value != null ? Integer.parseInt(value.getNodeValue()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Implementation
    public int width() {
        return mWidth;
    }

    @Implementation
    public int height() {
        return mHeight;
    }

    @Implementation
    public int duration() {
        return mDuration;
    }

    /** Times past the end show the last frame; true when the time changed. */
    @Implementation
    public boolean setTime(int time) {
        int before = mTime;
        mTime = Math.max(0, Math.min(time, mDuration));
        return mTime != before;
    }

    private int frame() {
        int index = 0;
        for (int i = 0; i < mStarts.size(); i++) {
            if (mStarts.get(i) <= mTime) index = i;
        }
        return index;
    }

    @Implementation
    public void draw(Canvas canvas, float x, float y) {
        if (!mFrames.isEmpty()) canvas.drawBitmap(mFrames.get(frame()), x, y, null);
    }
}
