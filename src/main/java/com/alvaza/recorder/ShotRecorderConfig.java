/*
 * Recorder configuration for shots. The overrides only delegate to RecorderConfig, and setSize
 * writes the output size into the CameraParams returned by the base class.
 */
package com.alvaza.recorder;

import com.alvaza.recorder.api.RecorderConfig;
import com.alvaza.internal.editor.modal.AudioConfig2;
import com.alvaza.recorder.CameraParams;

class ShotRecorderConfig extends RecorderConfig {

	@Override
	public RecorderConfig setCameraParams(CameraParams camera) {
		return super.setCameraParams(camera);
	}

	@Override
	public CameraParams getCameraParams() {
		return super.getCameraParams();
	}

	@Override
	public AudioConfig2 getAudioConfig() {
		return super.getAudioConfig();
	}

	@Override
	public void copyFrom(RecorderConfig config) {
		super.copyFrom(config);
	}

	/**
	 * 设置录制配置中的视频宽高
	 *
	 * @param width 视频宽
	 * @param height 视频高
	 */
	void setSize(int width, int height) {
		getCameraParams().setOutputSize(width, height);
	}
}
