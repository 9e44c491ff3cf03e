// Stand-in for the native side of ExSurfaceTexture (the maker's texture bridge in its native
// engine library). Setup gives the texture a native context, release and finalize clear it, and
// the transform matrix has no native reader here.
package com.alvaza.shadows;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "com.alvaza.internal.editor.ExSurfaceTexture", isInAndroidSdk = false)
public class ShadowExSurfaceTexture {
  private static final AtomicLong nextContext = new AtomicLong(1);

  @RealObject private Object realTexture;

  @Implementation
  protected static void native_init() {}

  @Implementation
  protected void native_setup(Object weakThiz) {
    ReflectionHelpers.setField(realTexture, "m_lNativeContext", nextContext.getAndIncrement());
  }

  @Implementation
  protected void native_setTransformMatrix(float[] transformMatrix) {}

  @Implementation
  protected void native_release() {
    ReflectionHelpers.setField(realTexture, "m_lNativeContext", 0L);
  }

  @Implementation
  protected void native_finalize() {
    ReflectionHelpers.setField(realTexture, "m_lNativeContext", 0L);
  }
}
