package com.alvaza.recorder.util;

import android.graphics.Rect;
import android.hardware.Camera;

import com.alvaza.recorder.api.AutoFocusCallback;

import java.util.Collections;

/**
 * Touch focus: maps a view point to the camera's focus and metering area and focuses there.
 */
public class FocusHelper {

    /**
     * @param x      point in the view
     * @param y      point in the view
     * @param viewW  view width
     * @param viewH  view height
     * @param frameW camera frame width
     * @param frameH camera frame height
     */
    public static void focus(Camera camera, float x, float y, int viewW, int viewH, int frameW, int frameH,
                             final AutoFocusCallback callback) {
        // The area is a tenth of the frame, centred on the point, in the -1000..1000 space.
        int halfW = Math.max(1, 1000 * frameW / Math.max(frameW, frameH) / 10);
        int halfH = Math.max(1, 1000 * frameH / Math.max(frameW, frameH) / 10);
        int cx = (int) (x / Math.max(1, viewW) * 2000 - 1000);
        int cy = (int) (y / Math.max(1, viewH) * 2000 - 1000);
        cx = Math.max(-1000 + halfW, Math.min(1000 - halfW, cx));
        cy = Math.max(-1000 + halfH, Math.min(1000 - halfH, cy));
        Rect rect = new Rect(cx - halfW, cy - halfH, cx + halfW, cy + halfH);

        camera.cancelAutoFocus();
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
        }
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
        }
        if (CameraUtils.contains(Camera.Parameters.FOCUS_MODE_AUTO, parameters.getSupportedFocusModes())) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (null != callback) {
                    callback.onAutoFocus(success);
                }
            }
        });
    }
}
