// Stand-in for the maker's screenshot task com.gles.shot.ShotTask (closed library, not available):
// an offscreen width x height surface that the frame is replayed into, read back with glReadPixels.
package com.gles.shot;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ShotTask {

    private final EglEnvironment egl;
    private final int width;
    private final int height;
    private EGLSurface surface;

    public ShotTask(EglEnvironment egl, int width, int height) {
        this.egl = egl;
        this.width = width;
        this.height = height;
    }

    /**
     * Makes the offscreen surface current on the calling thread.
     */
    public void start() {
        surface = egl.createPbuffer(width, height);
        EGL14.eglMakeCurrent(egl.display, surface, surface, egl.context);
    }

    /**
     * Reads the surface back as an ARGB bitmap of the task's size.
     */
    public Bitmap capture() throws IOException {
        if (null == surface) {
            throw new IOException("ShotTask not started");
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    public void release() {
        if (null != surface) {
            EGL14.eglDestroySurface(egl.display, surface);
            surface = null;
        }
    }
}
