// Stand-in for the camera device's preview stream, which Robolectric's ShadowCamera hands only to
// the preview callback: the camera also shows each frame handed in (invokePreviewCallback, NV21 at
// the preview size) on the SurfaceTexture it previews into, as that texture's current image, and
// tells the texture that a frame is available.
package com.alvaza.shadows;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

    private static final Map<SurfaceTexture, Bitmap> images = Collections.synchronizedMap(new WeakHashMap<>());

    private SurfaceTexture texture;

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        this.texture = texture;
    }

    @Override
    public void invokePreviewCallback(byte[] nv21) {
        if (null != texture && null != nv21) {
            Camera.Size size = getParameters().getPreviewSize();
            images.put(texture, toBitmap(nv21, size.width, size.height));
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
        super.invokePreviewCallback(nv21);
    }

    /** The last frame shown on texture, or null. */
    static Bitmap imageOf(SurfaceTexture texture) {
        return images.get(texture);
    }

    /** NV21 (full-range BT.601) to ARGB. */
    private static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int vu = width * height + (y >> 1) * width + (x & ~1);
                float l = nv21[y * width + x] & 255;
                float v = (nv21[vu] & 255) - 128;
                float u = (nv21[vu + 1] & 255) - 128;
                argb[y * width + x] = 0xff000000 | clamp(l + 1.402f * v) << 16
                        | clamp(l - 0.344f * u - 0.714f * v) << 8 | clamp(l + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float c) {
        return Math.max(0, Math.min(255, Math.round(c)));
    }
}
