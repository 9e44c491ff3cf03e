// Stand-in for the maker's native preview renderer behind com.alvaza.recorder.GL2Renderer. Each
// renderer keeps one texture id (stable across re-initialisation) and remembers whether the last
// face overlay it was given has anything drawn on it. Rendering a frame draws its texture's current
// camera image (ShadowDeviceCamera), as it is, into the thread's framebuffer (ShadowDeviceGLES20);
// its other natives draw nothing.
package com.alvaza.shadows;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

@Implements(className = "com.alvaza.recorder.GL2Renderer", isInAndroidSdk = false)
public class ShadowGL2Renderer {

    private static final AtomicInteger nextTexture = new AtomicInteger(1);

    @RealObject
    private Object realRenderer;
    private int textureId;
    private volatile boolean faceOverlay;

    @Implementation
    protected int initilize() {
        if (0 == textureId) {
            textureId = nextTexture.getAndIncrement();
        }
        return textureId;
    }

    @Implementation
    protected void renderFrameFace(Bitmap bmp) {
        boolean drawn = false;
        if (null != bmp && !bmp.isRecycled()) {
            int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
            for (int p : pixels) {
                if ((p >>> 24) != 0) {
                    drawn = true;
                    break;
                }
            }
        }
        faceOverlay = drawn;
    }

    @Implementation
    protected int renderPreivewData(int[] filterIds, int[] maskIds, double ratio, float[] texMatrix,
                                    int previewMode, int rotation, int sharpEnable, float[] maskMatrix, float zoom) {
        SurfaceTexture texture = ReflectionHelpers.callInstanceMethod(realRenderer, "getSurfaceTexture");
        ShadowDeviceGLES20.framebuffer.set(ShadowDeviceCamera.imageOf(texture));
        return 0;
    }

    boolean hasFaceOverlay() {
        return faceOverlay;
    }
}
