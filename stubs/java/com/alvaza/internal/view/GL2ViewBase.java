// Stand-in for the maker's GL view (com.alvaza.internal.view.GL2ViewBase, part of its closed
// library). It is a plain SurfaceView that keeps the GL settings, the render mode and the
// renderer, and hands the surface's life cycle to the renderer. There is no EGL context and no GL
// thread here: no frame is drawn, so onDrawFrame is never called and queued GL events wait until
// the surface goes away.
package com.alvaza.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GL2ViewBase extends SurfaceView implements SurfaceHolder.Callback {
  public interface SurfaceCallback {
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    void onSurfaceChanged(GL10 gl, int width, int height);

    void onDrawFrame(GL10 gl);

    void onSurfaceDestroyed(GL10 gl);
  }

  private SurfaceCallback renderer;
  private int clientVersion = 2;
  private boolean translucent;
  private int depthSize;
  private int stencilSize;
  private int renderMode = 1;
  private boolean renderRequested;
  private boolean paused;
  private final ArrayList<Runnable> eventQueue = new ArrayList<Runnable>();

  public GL2ViewBase(Context context, AttributeSet attrs) {
    super(context, attrs);
    getHolder().addCallback(this);
    // GLSurfaceView's default config: opaque RGB888 with a 16-bit depth buffer, no stencil.
    initRenderer(false, 16, 0);
  }

  protected abstract void initRenderer(boolean translucent, int depth, int stencil);

  public void setEGLContextClientVersion(int version) {
    clientVersion = version;
  }

  public void setEGLConfigChooser(boolean translucent, int depth, int stencil) {
    this.translucent = translucent;
    this.depthSize = depth;
    this.stencilSize = stencil;
  }

  public void setRenderer(SurfaceCallback renderer) {
    if (this.renderer != null) {
      throw new IllegalStateException("setRenderer has already been called for this instance.");
    }
    this.renderer = renderer;
  }

  public void setRenderMode(int renderMode) {
    this.renderMode = renderMode;
  }

  public void requestRender() {
    renderRequested = true;
  }

  public void queueEvent(Runnable r) {
    synchronized (eventQueue) {
      eventQueue.add(r);
    }
  }

  public void onPause() {
    paused = true;
  }

  public void onResume() {
    paused = false;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    if (renderer != null) {
      renderer.onSurfaceCreated(null, null);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    if (renderer != null) {
      renderer.onSurfaceChanged(null, width, height);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    synchronized (eventQueue) {
      eventQueue.clear();
    }
    renderRequested = false;
    if (renderer != null) {
      renderer.onSurfaceDestroyed(null);
    }
  }
}
