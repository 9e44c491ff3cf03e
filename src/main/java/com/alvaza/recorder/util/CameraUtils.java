package com.alvaza.recorder.util;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;

/**
 * Camera helpers shared by the recorder views and the previewer.
 */
public class CameraUtils {

    public static boolean contains(String value, List<String> values) {
        return null != values && values.contains(value);
    }

    /**
     * Clamps value to the camera's exposure range and applies it.
     */
    public static void setExposure(Camera camera, int value) {
        Camera.Parameters parameters = camera.getParameters();
        int min = parameters.getMinExposureCompensation();
        int max = parameters.getMaxExposureCompensation();
        parameters.setExposureCompensation(Math.max(min, Math.min(max, value)));
        camera.setParameters(parameters);
    }

    /**
     * Picks the supported fps range whose top is closest to fps (x1000), preferring the wider one.
     */
    public static void setPreviewFps(Camera.Parameters parameters, int fps) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (null == ranges || ranges.isEmpty()) {
            return;
        }
        int[] best = null;
        for (int[] range : ranges) {
            if (null == best) {
                best = range;
                continue;
            }
            int d = Math.abs(range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fps);
            int bd = Math.abs(best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - fps);
            if (d < bd || (d == bd && range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]
                    < best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])) {
                best = range;
            }
        }
        parameters.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
    }

    /**
     * Overwrites size with the supported size of the same orientation closest in area and aspect.
     */
    public static void selectPreviewSize(Camera.Size size, List<Camera.Size> sizes) {
        if (null == sizes || sizes.isEmpty()) {
            return;
        }
        Camera.Size best = null;
        double bestScore = Double.MAX_VALUE;
        double ratio = (double) size.width / size.height;
        for (Camera.Size s : sizes) {
            if (s.width == size.width && s.height == size.height) {
                return;
            }
            double score = Math.abs((double) s.width / s.height - ratio) * 10
                    + Math.abs((double) s.width * s.height / ((double) size.width * size.height) - 1);
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        size.width = best.width;
        size.height = best.height;
    }

    /**
     * The display orientation to give the camera so the preview shows upright; the front camera is
     * mirrored.
     */
    public static int getDisplayRotation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = getScreenRotation(context);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Snaps a device orientation (0-359) to 0, 90, 180 or 270. The cached rotation is kept until
     * the orientation is more than 50 degrees away from it.
     */
    public static int computeRotation(int orientation, int cachedRotation) {
        if (cachedRotation >= 0) {
            int dist = Math.abs(orientation - cachedRotation);
            dist = Math.min(dist, 360 - dist);
            if (dist <= 50) {
                return cachedRotation;
            }
        }
        return ((orientation + 45) / 90 * 90) % 360;
    }

    /**
     * The display rotation in degrees.
     */
    public static int getScreenRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
