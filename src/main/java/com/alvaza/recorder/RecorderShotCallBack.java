/*
 * Adds an onError callback with an error code and message to the shot callback interface.
 */
package com.alvaza.recorder;

import com.alvaza.recorder.api.IRecorderCallBackShot;

public interface RecorderShotCallBack extends IRecorderCallBackShot {
	void onError(int errorcode, String errortext);
}
