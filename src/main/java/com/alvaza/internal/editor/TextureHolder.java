/*
 * Exposes a SurfaceTexture and lets callers set its frame-available listener.
 */
package com.alvaza.internal.editor;

import android.graphics.SurfaceTexture;

public interface TextureHolder {
  SurfaceTexture getSurfaceTexture();

  void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener);
}
