/*
 * Declares what a playback host offers: adding video and audio sources, reading the video size,
 * controlling playback, the audio Ns level and registering custom shader filters.
 */
package com.alvaza.internal.editor;

import com.alvaza.internal.editor.modal.AudioObject;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.ShaderFilter;

public interface EditorHost {
  boolean addDataSource(M mediaObject2);

  boolean addAudioSource(AudioObject audioObject, boolean reset);

  EnhanceVideoEditor getEditor();

  int getVideoWidth();

  int getVideoHeight();

  void reset();

  void start();

  void pause();

  boolean isPlaying();

  boolean setAudioNsLevel(int level);

  int getAudioNsLevel();

  int registerCustomFilter(ShaderFilter shaderFilter);
}
