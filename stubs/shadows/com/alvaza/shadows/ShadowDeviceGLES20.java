// Stand-in for the device's GPU behind android.opengl.GLES20 (Robolectric's ShadowGLES20 draws
// nothing): each thread's current framebuffer holds the image last drawn on that thread (by the
// renderer stand-in, ShadowGL2Renderer), and glReadPixels reads it back as GL does, scaled to the
// asked size, from the bottom row up, in the byte order of ARGB_8888 bitmaps (GL's RGBA on a
// device; Robolectric's bitmaps keep B, G, R, A), which copyPixelsFromBuffer reads back.
package com.alvaza.shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;

@Implements(GLES20.class)
public class ShadowDeviceGLES20 extends ShadowGLES20 {

    static final ThreadLocal<Bitmap> framebuffer = new ThreadLocal<>();

    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        Bitmap image = framebuffer.get();
        if (null != image) {
            Matrix bottomUp = new Matrix();
            bottomUp.setScale(1, -1);
            Bitmap scaled = Bitmap.createScaledBitmap(image, width, height, true);
            Bitmap.createBitmap(scaled, 0, 0, width, height, bottomUp, false).copyPixelsToBuffer(pixels);
        }
    }
}
