// Stand-in for the native side of SurfaceRenderer (the maker's GL renderer in its native engine
// library). With no GL context there is nothing to draw: setup gives the renderer a native context
// so its event relay is live, release and finalize clear it, and the GL calls do nothing.
package com.alvaza.shadows;

import com.alvaza.internal.editor.SurfaceRenderer;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = SurfaceRenderer.class, isInAndroidSdk = false)
public class ShadowSurfaceRenderer {
  private static final AtomicLong nextContext = new AtomicLong(1);

  @RealObject private SurfaceRenderer realRenderer;

  @Implementation
  protected static void native_init() {}

  @Implementation
  protected void native_setup(Object weakThiz) {
    ReflectionHelpers.setField(realRenderer, "m_lNativeContext", nextContext.getAndIncrement());
  }

  @Implementation
  protected void native_initRenderer(int msg, int width, int height) {}

  @Implementation
  protected void native_reset() {}

  @Implementation
  protected void native_renderFrame() {}

  @Implementation
  protected void native_viewDestroyed() {}

  @Implementation
  protected void native_release() {
    ReflectionHelpers.setField(realRenderer, "m_lNativeContext", 0L);
  }

  @Implementation
  protected void native_finalize() {
    ReflectionHelpers.setField(realRenderer, "m_lNativeContext", 0L);
  }
}
