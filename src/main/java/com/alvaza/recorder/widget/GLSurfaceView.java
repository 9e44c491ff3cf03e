/*
 * Runs a renderer on its own HandlerThread. The UI thread's surface callbacks become messages, and
 * handleMessage on the GL thread builds an EGL14 GLES 2 context and window surface, then calls the
 * renderer's created, changed, draw and destroyed hooks. The EGL handles are touched only on that
 * thread. bindRenderer has to run before the surface is created, because callbacks that arrive
 * while glHandler is null are dropped. In continuous mode each drawn frame schedules the next one
 * about 16 ms later, and surfaceDestroyed blocks the UI thread until the GL thread has released
 * EGL.
 */
package com.alvaza.recorder.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView that runs its renderer on its own GL thread with an EGL14 (GLES 2) context current,
 * and tells the renderer when the surface goes away.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Handler.Callback {

    /**
     * A renderer that is also told, on the GL thread, when its surface is destroyed.
     */
    public interface Renderer extends android.opengl.GLSurfaceView.Renderer {
        /**
         * Called on the GL thread while the EGL context is still current, just before releaseEgl
         * destroys it, so GL objects can still be deleted here.
         */
        void onSurfaceDestroyed(GL10 gl);
    }

    /**
     * Render mode: frames only on {@link #requestFrame()}.
     */
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    /**
     * Render mode: frames one after another.
     */
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    /**
     * Message codes handled by handleMessage on the GL thread; MSG_DESTROYED may carry a
     * CountDownLatch, which is counted down once the surface is released.
     */
    private static final int MSG_CREATED = 1;
    private static final int MSG_CHANGED = 2;
    private static final int MSG_DRAW = 3;
    private static final int MSG_DESTROYED = 4;

    private final boolean translucent;
    private Renderer renderer;
    private HandlerThread glThread;
    private Handler glHandler;
    /**
     * Volatile because it is written on the calling thread and read on the GL thread in drawFrame.
     */
    private volatile int renderMode = RENDERMODE_CONTINUOUSLY;

    /**
     * Touched only on the GL thread. eglSurface equal to EGL_NO_SURFACE is the sign that no
     * surface is live, and it gates draw, size-change and destroy handling.
     */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * @param translucent true for a surface with alpha, drawn over what lies below it
     */
    public GLSurfaceView(Context context, boolean translucent) {
        super(context);
        this.translucent = translucent;
        // The translucent holder format goes with the 8 alpha bits that createEgl asks for in the
        // same case.
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        // Surface callbacks arrive here on the UI thread and are forwarded as messages to the GL
        // thread.
        getHolder().addCallback(this);
    }

    /**
     * Starts the GL thread; the renderer is called there once the surface exists.
     */
    public void bindRenderer(Renderer renderer) {
        this.renderer = renderer;
        // The handler's callback is this view, so each posted message runs in handleMessage on the
        // new thread, in posting order.
        glThread = new HandlerThread("GLThread");
        glThread.start();
        glHandler = new Handler(glThread.getLooper(), this);
    }

    public void requestFrame() {
        if (null != glHandler) {
            // Pending draws are dropped first, so many requests made before the GL thread runs
            // yield a single frame.
            glHandler.removeMessages(MSG_DRAW);
            glHandler.sendEmptyMessage(MSG_DRAW);
        }
    }

    /**
     * @param mode {@link #RENDERMODE_WHEN_DIRTY} or {@link #RENDERMODE_CONTINUOUSLY}
     */
    public void updateRenderMode(int mode) {
        // Only a switch into continuous mode needs a kick: in when-dirty mode drawFrame stopped
        // rescheduling, so one requested frame restarts the chain. Switching the other way needs
        // nothing, because drawFrame checks the mode before scheduling.
        boolean resume = renderMode != mode && mode == RENDERMODE_CONTINUOUSLY;
        renderMode = mode;
        if (resume) {
            requestFrame();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (null != glHandler) {
            // The holder travels as obj; the GL thread takes its Surface in createEgl.
            glHandler.obtainMessage(MSG_CREATED, holder).sendToTarget();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (null != glHandler) {
            // Width goes in arg1 and height in arg2.
            glHandler.obtainMessage(MSG_CHANGED, width, height).sendToTarget();
        }
    }

    /**
     * Waits until the renderer has let go of the surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (null != glHandler) {
            // The UI thread waits so that the renderer and EGL have let go of the surface before
            // this callback returns; an interrupt ends the wait and restores the interrupt flag.
            CountDownLatch done = new CountDownLatch(1);
            glHandler.obtainMessage(MSG_DESTROYED, done).sendToTarget();
            try {
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Leaving the window ends the surface and the GL thread.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (null != glHandler) {
            // Sent without a latch, so nothing waits. quitSafely still runs this already-due
            // message before the looper ends. Nulling the fields makes later callbacks and
            // requestFrame do nothing.
            glHandler.obtainMessage(MSG_DESTROYED, null).sendToTarget();
            glThread.quitSafely();
            glHandler = null;
            glThread = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CREATED:
                createEgl(((SurfaceHolder) msg.obj).getSurface());
                // The GL10 and EGLConfig arguments are always null, so renderers get no GL10
                // object and work through GLES20 calls.
                renderer.onSurfaceCreated(null, null);
                break;
            case MSG_CHANGED:
                // A size change is passed on only while a surface exists; a frame is then drawn at
                // once, so the new size shows even in when-dirty mode.
                if (eglSurface != EGL14.EGL_NO_SURFACE) {
                    renderer.onSurfaceChanged(null, msg.arg1, msg.arg2);
                    drawFrame();
                }
                break;
            case MSG_DRAW:
                drawFrame();
                break;
            case MSG_DESTROYED:
                // Both surfaceDestroyed and detaching post this message, and the check turns the
                // second one into a no-op. The latch is counted down either way, which releases
                // the waiting UI thread.
                if (eglSurface != EGL14.EGL_NO_SURFACE) {
                    renderer.onSurfaceDestroyed(null);
                    releaseEgl();
                }
                if (null != msg.obj) {
                    ((CountDownLatch) msg.obj).countDown();
                }
                break;
        }
        return true;
    }

    private void drawFrame() {
        // Draw requests that arrive with no live surface are dropped.
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            return;
        }
        renderer.onDrawFrame(null);
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        // Keeps the continuous loop going at roughly 60 frames a second; removing pending draws
        // first stops requestFrame and the loop from doubling up.
        if (renderMode == RENDERMODE_CONTINUOUSLY && null != glHandler) {
            glHandler.removeMessages(MSG_DRAW);
            glHandler.sendEmptyMessageDelayed(MSG_DRAW, 16);
        }
    }

    private void createEgl(Object surface) {
        // EGL set-up order: display, initialize, choose config, context, window surface, make
        // current.
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        // Alpha bits are requested only for a translucent view; EGL_RECORDABLE_ANDROID asks for a
        // config whose surfaces can feed a video encoder.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, translucent ? 8 : 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // At most one config is asked for, and a count of 0 means nothing matched.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
            throw new RuntimeException("eglChooseConfig failed");
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // EGL_NO_CONTEXT as the share context means the GL objects made here belong to this view's
        // context alone.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    private void releaseEgl() {
        // The context is unbound before the surface and context are destroyed; resetting the
        // fields marks that no surface is live.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglTerminate(eglDisplay);
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }
}
