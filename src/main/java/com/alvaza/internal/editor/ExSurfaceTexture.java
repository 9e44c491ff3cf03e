/*
 * Wraps an Android SurfaceTexture bound to a GL texture name and serves it to native code. The
 * native side holds a weak reference given at construction and calls back through
 * postEventFromNative with a message code. The main exchange is a one-slot handshake:
 * onFrameAvailable sets frameAvailable and wakes waiters under frameLock. awaitFrame, run for
 * message 1, waits for that flag, clears it, latches the frame and passes the transform matrix to
 * native. Other messages hand out or release the host Surface and the SurfaceTexture, release
 * everything, or resize the buffer.
 */
package com.alvaza.internal.editor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.os.Build;
import android.view.Surface;

import com.alvaza.internal.editor.parcel.Logger;

import java.lang.ref.WeakReference;

/**
 *
 * Wrapper of {@link android.graphics.SurfaceTexture}
 *
 * <span style="color:red;">warning: This class is for internal use only!Do not
 * use it</span>
 *
 */
final class ExSurfaceTexture implements OnFrameAvailableListener, TextureHolder {
    public static final String TAG = "ExSurfaceTexture";

    private final Object frameLock = new Object();
    private long m_lNativeContext;
    private Surface hostSurface;
    private boolean frameAvailable;
    private SurfaceTexture surfaceTexture;
    private OnFrameAvailableListener frameListener;
    private int bufferWidth;
    private int bufferHeight;
    private float[] transformMatrix;

    /**
     * Registers with native first, then fills the matrix with ones until a real frame replaces it.
     * The buffer is sized to 1x1 and one transparent frame is posted through a temporary Surface,
     * so updateTexImage has content to latch at once; a hardware canvas is used on Marshmallow or
     * later.
     */
    public ExSurfaceTexture(int texName) {
        super();
        setupNative();
        transformMatrix = new float[16];
        for (int i = 0; i < transformMatrix.length; i++) {
            transformMatrix[i] = 1;
        }
        surfaceTexture = new SurfaceTexture(texName);
        surfaceTexture.setOnFrameAvailableListener(this);
        setBufferSize(1, 1);
        Surface s = new Surface(surfaceTexture);
        Canvas canvas;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canvas = s.lockHardwareCanvas();
        } else {
            canvas = s.lockCanvas(null);
        }
        canvas.drawColor(Color.TRANSPARENT);
        s.unlockCanvasAndPost(canvas);
        s.release();
        surfaceTexture.updateTexImage();
    }

    /**
     * Skips the call when the size is unchanged; the fields start at 0, so the constructor's 1x1
     * always applies.
     */
    private void setBufferSize(int width, int height) {
        if (bufferWidth != width || bufferHeight != height) {
            surfaceTexture.setDefaultBufferSize(width, height);
            bufferWidth = width;
            bufferHeight = height;
        }
    }

    /**
     * Clean SurfaceTexture and Surface
     */
    public void release() {
        // Releases the host Surface before the SurfaceTexture it was made from; native release
        // runs only while the native context field is non-zero.
        if (hostSurface != null) {
            hostSurface.release();
            hostSurface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.detachFromGLContext();
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (m_lNativeContext != 0) {
            native_release();
        }
        transformMatrix = null;
        frameListener = null;

    }

    /**
     * The outside listener runs first. A frame arriving before the previous one was consumed is
     * logged, because the single flag cannot record two frames.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (frameListener != null) {
            frameListener.onFrameAvailable(surfaceTexture);
        }
        synchronized (frameLock) {
            if (frameAvailable) {
                Logger.w(TAG, " frame could be dropped");
            }
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Wait for a frame, then update SurfaceTexture and pass its transform matrix to native
     *
     * @param timeout wait time in ms, no wait when not positive
     * @return true when a frame was consumed
     */
    private boolean awaitFrame(int timeout) {
        // A non-positive timeout returns false at once when no frame is waiting. A positive one
        // waits once for up to that many milliseconds, and a wake-up without a frame also returns
        // false. The flag is cleared before latching, and update errors return false.
        synchronized (frameLock) {
            while (!frameAvailable) {
                try {
                    if (timeout > 0) {
                        frameLock.wait(timeout);
                    }
                    if (!frameAvailable) {
                        return false;
                    }
                } catch (InterruptedException e) {
                    Logger.d("HWCodec", "updateTexImage called," + e.toString());
                    return false;
                }
            }
            frameAvailable = false;
        }
        try {
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(transformMatrix);
            native_setTransformMatrix(transformMatrix);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Created lazily and cached; message 3 releases it, so the next request builds a new one.
     */
    protected Surface getSurface() {
        if (null == hostSurface) {
            hostSurface = new Surface(surfaceTexture);
        }
        return hostSurface;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void setOnFrameAvailableListener(OnFrameAvailableListener listener) {
        this.frameListener = listener;
    }

    /**
     * Static entry for native callbacks; returns null once the object has been collected. Message
     * 1 yields Boolean true or null, never false.
     */
    private static Object postEventFromNative(Object weakThiz, int msg,
                                              int param1, int param2, Object obj) {
        ExSurfaceTexture es = (ExSurfaceTexture) ((WeakReference) weakThiz).get();
        if (es == null) {
            return null;
        }
        if (msg == 1) {
            // wait for a frame and update the transformation matrix
            return es.awaitFrame(param1) ? true : null;
        } else if (msg == 2) {
            // Return HostSurface
            return es.getSurface();
        } else if (msg == 3) {
            if (null != es.hostSurface) {
                es.hostSurface.release();
                es.hostSurface = null;
            }
        } else if (msg == 4) {
            es.release();
        } else if (msg == 5) {
            // setBufferSize
            if (param1 > 0 && param2 > 0) {
                es.setBufferSize(param1, param2);
            }
        } else if (msg == 6) {
            // Return SurfaceTexture
            return es.getSurfaceTexture();
        }
        return null;
    }

    private void setupNative() {
        native_setup(new WeakReference<ExSurfaceTexture>(this));
    }

    static native void native_init();

    private native void native_setup(Object obj);

    private native void native_setTransformMatrix(float[] transformMatrix);

    private native void native_release();

    private native void native_finalize();
}
