/*
 * Drives a native video renderer from the GL callbacks of a GL2ViewBase, using an int state to
 * order setup, layout, first-frame, reset and steady rendering. onSurfaceCreated sets state 1, and
 * each onDrawFrame then advances one step: state 1 initialises the native side, state 2 computes
 * the viewport from view size, aspect ratio and layout mode, and state 5 renders through
 * native_renderFrame. Native code calls postEventFromNative to request frames, create textures,
 * schedule a first-frame or reset pass, or report info, which a Handler relays to the
 * InfoListener. onDrawFrame, the aspect and layout setters and the native callbacks change state
 * while holding the viewport lock.
 */
package com.alvaza.internal.editor;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvaza.graphics.Canvas;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.parcel.Logger;
import com.alvaza.internal.view.GL2ViewBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class SurfaceRenderer implements GL2ViewBase.SurfaceCallback {
  /**
   * onInitializing and onInitialized wrap the size-setting native init, onDrawFrameBegin returning
   * true skips that frame's native render, and onDestroyed follows native teardown.
   */
  public interface StateListener {
    void onInitializing(SurfaceRenderer self, int width, int height);

    void onInitialized(SurfaceRenderer self);

    boolean onDrawFrameBegin(SurfaceRenderer self);

    void onDrawFrameEnd(SurfaceRenderer self);

    void onDestroyed(SurfaceRenderer self);
  }

  /**
   * 0 before any surface, 1 surface created, 2 layout needed, 3 first-frame pass, 4 native reset,
   * 5 rendering. States above 2 fall back to 2 whenever size, aspect ratio or layout mode changes.
   */
  private int state = 0;

  private GL2ViewBase view;
  private int viewWidth = 0;
  private int viewHeight = 0;

  /**
   * Zero means unset; layout in onDrawFrame waits until it is positive.
   */
  private float aspectRatio = 0;
  /**
   * Current GL viewport, also the lock guarding state, aspect ratio and layout mode.
   */
  private final Rect viewport = new Rect();
  private int backgroundColor = Color.BLACK;

  private StateListener stateListener;
  private InfoListener infoListener;
  /**
   * Set when a first-frame pass is requested before rendering starts; the next layout pass then
   * also runs initRenderer with 2.
   */
  private boolean firstFrameNeeded;
  public static final int RENDERER_INFO_FPS = 1;
  public static final int RENDERER_INFO_FIRST_FRAME = 2;
  /**
   * Not assigned in this class's Java code; release and finalize call into native only when it is
   * nonzero.
   */
  @SuppressWarnings("unused")
  private long m_lNativeContext;
  private MessageHandler handler;
  /**
   * 1 clips with M.getClipSrcRect, 2 with M.getClipDstRect, and any other value fills the whole
   * view.
   */
  private int layoutMode = 1;
  /**
   * Created lazily on native request and released when the surface is destroyed.
   */
  private ArrayList<ExSurfaceTexture> textures;
  /**
   * Longest side, in pixels, that initRenderer scales sizes down to.
   */
  private int maxSize;

  /**
   * Sizes of -1 never match a real size, so the next onSurfaceChanged always triggers a new
   * layout.
   */
  public void resetSize() {

    viewWidth = -1;
    viewHeight = -1;
  }

  /**
   * Requires EnhanceVideoEditor to be initialised; initHandler binds the native side to this
   * renderer before the size cap is computed.
   */
  public SurfaceRenderer(GL2ViewBase view) {
    if (null == view) {
      throw new NullPointerException("GL2View is null");
    } else if (!EnhanceVideoEditor.isInitialized())
      throw new IllegalStateException("AlvaZa not initialized!");
    else {
      this.view = view;
      initHandler();
      setMaxWH(0);
    }
  }

  public void setStateListener(StateListener stateListener) {
    this.stateListener = stateListener;
  }

  public SurfaceRenderer setOnInfoListener(InfoListener infoListener) {
    this.infoListener = infoListener;
    return this;
  }

  /**
   * Starts from 960 on screens wider than 720 px with API 21 or later, else 640, takes the larger
   * of that and maxWH, then caps it at the screen's longer side. On a 1080 x 2340 screen, 0 gives
   * 960 and 1920 gives min(2340, 1920) = 1920; values below the base have no effect.
   */
  public SurfaceRenderer setMaxWH(int maxWH) {
    if (Resources.getSystem().getDisplayMetrics().widthPixels > 720
            && Build.VERSION.SDK_INT >= 21) {
      maxSize = 960;
    } else {
      maxSize = 640;
    }

    maxSize = Math.min(Math.max(Resources.getSystem().getDisplayMetrics().widthPixels,
            Resources.getSystem().getDisplayMetrics().heightPixels), Math.max(maxWH, maxSize));
    return this;
  }

  /**
   * initRenderer calls native code, so the update is queued onto the view's GL thread; message 3
   * is never scaled, so the colour reaches native_initRenderer unchanged.
   */
  public void setBackgrondColor(int color) {
    backgroundColor = color;
    view.queueEvent(new Runnable() {
      @Override
      public void run() {
        initRenderer(3, 3, backgroundColor);
      }
    });
  }

  /**
   * A change drops the state back to layout so the next frame recomputes the viewport.
   */
  public void setAspectRatio(float aspectRatio) {
    synchronized (viewport) {
      if (this.aspectRatio != aspectRatio) {
        this.aspectRatio = aspectRatio;
        updateRenderMode();
      }
    }
  }

  public void setLayoutMode(int mode) {
    synchronized (viewport) {
      if (this.layoutMode != mode) {
        this.layoutMode = mode;
        updateRenderMode();
      }
    }
  }

  public int getLayoutMode() {
    return layoutMode;
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // A new surface needs full native initialisation, and the -1 sizes force onSurfaceChanged to
    // re-layout.
    state = 1;
    view.setRenderMode(1);
    viewWidth = -1;
    viewHeight = -1;
  }

  /**
   * Sends any state past layout back to 2; leaving state 3 records the pending first-frame pass in
   * firstFrameNeeded so it is not lost.
   */
  private void updateRenderMode() {
    if (state > 2) {
      if (state == 3) {
        firstFrameNeeded = true;
      }
      state = 2;
    }

    if (null == view) {
      throw new IllegalStateException("GL2View is null.");
    }
    view.setRenderMode(1);
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    // Skipped when the size is unchanged, so repeated callbacks don't restart layout.
    if (viewWidth != width || viewHeight != height) {
      viewWidth = width;
      viewHeight = height;
      updateRenderMode();
    }
  }

  private void clearScreen(int color) {
    // Re-enables writes to all four channels so the clear covers the whole colour whatever mask
    // was left set.
    GLES20.glColorMask(true, true, true, true);

    // Channels map from 0..255 to 0..1; red 255 gives 1.0 and 128 about 0.502.
    float r = Color.red(color) / 255F;
    float g = Color.green(color) / 255F;
    float b = Color.blue(color) / 255F;
    float a = Color.alpha(color) / 255F;
    GLES20.glClearColor(r, g, b, a);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
  }

  private void clearBackground() {
    clearScreen(backgroundColor);
  }

  @Override
  public void onDrawFrame(GL10 gl) {

    // Cleared before any state step, so setup and layout frames show only the background.
    clearBackground();

    synchronized (viewport) {
      switch (state) {
        // First frame after creation: native init with no size, then the background colour; layout
        // waits for the next frame.
        case 1:
          state = 2;
          initRenderer(0, 0, 0);
          initRenderer(3, 3, backgroundColor);
          return;
        case 2:
          // The negated test also rejects a NaN aspect ratio.
          if (viewWidth == 0 || viewHeight == 0 || !(aspectRatio > 0))
            return;
          switch (layoutMode) {
            case 1:
              M.getClipSrcRect(viewWidth, viewHeight, aspectRatio, viewport);
              break;
            case 2:
              M.getClipDstRect(aspectRatio, viewWidth, viewHeight, viewport);
              break;
            default:
              viewport.set(0, 0, viewWidth, viewHeight);
              break;
          }
          GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
          // The viewport size may be scaled down to maxSize before reaching native init.
          initRenderer(1, viewport.width(), viewport.height());
          if (firstFrameNeeded) {
            initRenderer(2, viewport.width(), viewport.height());
            firstFrameNeeded = false;
          }

          state = 5;
          // Mode 1 for this pass; state 5 switches to mode 0 on the following frames.
          view.setRenderMode(1);
          return;

        // Reached through native message 3 while rendering; runs the first-frame pass with the
        // current viewport and returns to rendering.
        case 3:
          initRenderer(2, viewport.width(), viewport.height());
          firstFrameNeeded = false;
          state = 5;
          view.setRenderMode(0);
          return;

        // Reached through native message 4, so the reset runs on the GL thread inside a frame.
        case 4:
          native_reset();
          state = 5;
          return;
        case 5:
          GLES20.glViewport(viewport.left, viewport.top, viewport.width(), viewport.height());
          view.setRenderMode(0);
          // A listener returning true takes over this frame, skipping both native rendering and
          // onDrawFrameEnd.
          if (stateListener != null && stateListener.onDrawFrameBegin(this)) {
            return;
          }
          native_renderFrame();
          if (stateListener != null) {
            stateListener.onDrawFrameEnd(this);
          }
          break;
      }
    }
  }

  @Override
  public void onSurfaceDestroyed(GL10 gl) {
    // Textures are released before native code drops its view resources, and the listener hears
    // last.
    releaseTextures();
    native_viewDestroyed();
    if (stateListener != null) {
      stateListener.onDestroyed(this);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      if (m_lNativeContext != 0) {
        native_finalize();
      }
      if (null != handler) {
        handler.removeCallbacksAndMessages(null);
        handler = null;
      }
      view = null;
      infoListener = null;
    } finally {
      super.finalize();
    }
  }

  /**
   * Pending info messages are dropped and the handler cleared, so no later InfoListener calls
   * arrive; the view reference is kept.
   */
  public void release() {
    if (m_lNativeContext != 0) {
      native_release();
    }
    if (null != handler) {
      handler.removeCallbacksAndMessages(null);
      handler = null;
    }
  }

  private void requestRender() {
    view.requestRender();
  }

  // Called from native code with a weak reference to the renderer.
  @SuppressWarnings("unused")
  private static Object postEventFromNative(Object weakThiz, int messageType, final int arg1,
                                            final int arg2,
                                            Object obj) {
    // Native code holds only a weak reference, so a collected renderer ignores the event.
    SurfaceRenderer renderer = (SurfaceRenderer) ((WeakReference) weakThiz).get();
    if (renderer == null) {
      return null;
    }
    // Texture creation is served before the native-context check and returns a TextureHolder;
    // every other type returns null.
    if (messageType == 2) {
      return renderer.createTexture(arg1);
    }
    if (renderer.m_lNativeContext == 0) {
      Logger.w("Renderer", "Surface renderer went away with unhandled events");
      return null;
    }

    switch (messageType) {
      case 1:
        // Frame requests only redraw in the rendering state.
        if (renderer.state == 5) {
          renderer.requestRender();
        }
        break;
      case 3:
        synchronized (renderer.viewport) {
          // From states 4 or 5 the first-frame pass runs on the next frame; earlier it is deferred
          // through firstFrameNeeded.
          if (renderer.state > 3) {
            renderer.state = 3;
            renderer.view.setRenderMode(1);
          } else {
            renderer.firstFrameNeeded = true;
          }
        }
        break;

      case 4:
        synchronized (renderer.viewport) {
          // Only the rendering state moves to reset; earlier states keep their pending step.
          if (renderer.state > 4) {
            renderer.state = 4;
          }
          renderer.view.setRenderMode(1);
        }
        break;

      case 5:
        // Runs as message 3 on the GL thread, so both arguments pass unscaled.
        renderer.view.queueEvent(new Runnable() {
          @Override
          public void run() {
            renderer.initRenderer(3, arg1, arg2);
          }
        });
        break;
      case 6:
        // Info is moved to the handler's looper thread before reaching the InfoListener.
        if (renderer.handler != null) {
          renderer.handler.obtainMessage(6, arg1, arg2).sendToTarget();
        }
        break;
      default:
        Logger.e("Renderer", "Unknown message type " + messageType);
        break;
    }

    return null;
  }

  /**
   * Only msg 1 is wrapped in the StateListener init callbacks, and msg 3 is never scaled.
   */
  private void initRenderer(int msg, int arg1, int arg2) {
    int width = arg1;
    int height = arg2;
    // Scale the size down to maxSize on its longer side, keeping both sides even.
    if (msg != 3 && width > 0 && height > 0) {
      int size = Math.max(width, height);
      if (size > maxSize) {
        float r = (float) width / (float) height;
        int s = 0;
        // A square frame gets the area of a 16:9 frame with maxSize as its long side: for 960, s =
        // 540, 960 x 540 = 518400, whose root gives 720 x 720.
        if (r == 1.0f) {
          s = (int) (maxSize / (16f / 9f));
          s = s + 1;
          s = s & 0xFFFFFFFE;
          int m = (int) Math.pow(maxSize * s, 0.5f) + 1;
          m = m & 0xFFFFFFFE;
          width = m;
          height = m;
        } else {
          if (width >= height) {
            // For maxSize 960, 1920 x 1080 gives s = 540 + 1 = 541, masked to even 540, so 960 x
            // 540.
            s = (int) ((float) maxSize * height / width) + 1;
            width = maxSize;
            height = s & 0xFFFFFFFE;
          } else {
            s = (int) ((float) maxSize * width / height) + 1;
            height = maxSize;
            width = s & 0xFFFFFFFE;
          }
        }
      }
    }

    if (msg == 1 && null != stateListener) {
      stateListener.onInitializing(this, width, height);
    }
    native_initRenderer(msg, width, height);
    if (msg == 1 && stateListener != null) {
      stateListener.onInitialized(this);
    }
  }

  /**
   * Tracked so releaseTextures can free it when the surface goes away.
   */
  private TextureHolder createTexture(int id) {
    ExSurfaceTexture texture = new ExSurfaceTexture(id);
    if (null == textures) {
      textures = new java.util.ArrayList<ExSurfaceTexture>();
    }
    textures.add(texture);
    return texture;
  }

  private void releaseTextures() {
    if (null != textures) {
      for (ExSurfaceTexture t : textures)
        t.release();
      textures.clear();
      textures = null;
    }
  }

  /**
   * Holds the renderer weakly so queued info messages don't keep it alive.
   */
  private static class MessageHandler extends Handler {
    private java.lang.ref.WeakReference<SurfaceRenderer> rendererRef;

    public MessageHandler(SurfaceRenderer renderer, Looper looper) {
      super(looper);
      rendererRef = new java.lang.ref.WeakReference<SurfaceRenderer>(renderer);
    }

    @Override
    public void handleMessage(Message msg) {
      if (rendererRef == null || rendererRef.get() == null) {
        Logger.w("Renderer", "Renderer went away with unhandled events");
        return;
      }
      SurfaceRenderer renderer = rendererRef.get();
      if (renderer == null) {
        return;
      }
      switch (msg.what) {
        case 6:
          if (renderer.infoListener != null) {
            renderer.infoListener.onInfo(renderer, msg.arg1, msg.arg2, null);
          }
          break;
      }
    }
  }

  /**
   * Info callbacks go to the constructing thread's looper, else the main looper; native_setup
   * receives the weak reference that postEventFromNative later dereferences.
   */
  private void initHandler() {
    Looper looper;
    if ((looper = Looper.myLooper()) != null) {
      handler = new MessageHandler(this, looper);
    } else if ((looper = Looper.getMainLooper()) != null) {
      handler = new MessageHandler(this, looper);
    } else {
      handler = null;
    }
    native_setup(new WeakReference<SurfaceRenderer>(this));
  }

  /**
   * Initialises the native Canvas, renderer and texture layers in that order.
   */
  protected static void initializeNative() {
    Canvas.nativeInit();

    native_init();

    ExSurfaceTexture.native_init();

  }

  public static interface InfoListener {
    void onInfo(SurfaceRenderer renderer, int what, int arg, Object obj);
  }

  private native void native_setup(Object object);

  private native void native_initRenderer(int msg, int width, int height);

  private native void native_reset();

  private native void native_renderFrame();

  private native void native_viewDestroyed();

  private native void native_release();

  private native void native_finalize();

  private native static void native_init();
}
