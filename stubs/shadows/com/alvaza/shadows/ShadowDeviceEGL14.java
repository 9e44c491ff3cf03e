// Stand-in for the device's EGL window surfaces behind android.opengl.EGL14 (Robolectric's
// ShadowEGL14 shows nothing): a window surface made on an android.view.Surface remembers it, and
// eglSwapBuffers posts the thread's framebuffer (ShadowDeviceGLES20) to it, drawn to the window's
// size. Where Robolectric's bitmaps keep B, G, R, A (as on x86_64 Linux), its hardware canvas writes
// that order into buffers it labels RGBA_8888 too, so red and blue are swapped on the way in and the
// window's reader gets GL's R, G, B, A bytes.
package com.alvaza.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(EGL14.class)
public class ShadowDeviceEGL14 extends ShadowEGL14 {

    private static final Map<EGLSurface, Surface> windows = Collections.synchronizedMap(new IdentityHashMap<>());
    private static Boolean bgra;

    /** True where an ARGB_8888 bitmap keeps its red byte third (B, G, R, A). */
    private static boolean bgra() {
        if (bgra == null) {
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probe.eraseColor(Color.RED);
            ByteBuffer bytes = ByteBuffer.allocate(4);
            probe.copyPixelsToBuffer(bytes);
            bgra = bytes.get(2) == (byte) 0xff;
        }
        return bgra;
    }

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win,
                                                       int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, win, attribs, offset);
        if (win instanceof Surface) {
            windows.put(surface, (Surface) win);
        }
        return surface;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        windows.remove(surface);
        return true;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Surface window = windows.get(surface);
        Bitmap image = ShadowDeviceGLES20.framebuffer.get();
        if (null != window && null != image && window.isValid()) {
            Paint swap = new Paint();
            if (bgra()) {
                swap.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                        0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0})));
            }
            Canvas canvas = window.lockHardwareCanvas();
            canvas.drawBitmap(image, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), swap);
            window.unlockCanvasAndPost(canvas);
        }
        return true;
    }
}
