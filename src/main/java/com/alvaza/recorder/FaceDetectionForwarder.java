/*
 * Relays each Camera face-detection callback to the given Handler as a message with what 501 and
 * the Camera.Face array as obj, so the faces are handled on that handler's thread.
 */
package com.alvaza.recorder;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

class FaceDetectionForwarder implements Camera.FaceDetectionListener {
	private Handler handler;

	public FaceDetectionForwarder(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onFaceDetection(Camera.Face[] faces, Camera camera) {
		Message message = handler.obtainMessage();
		message.what = 501;
		message.obj = faces;
		message.sendToTarget();
	}
}
