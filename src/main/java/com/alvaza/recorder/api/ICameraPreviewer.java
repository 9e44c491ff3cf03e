package com.alvaza.recorder.api;

import android.content.Context;
import android.view.SurfaceView;

import com.alvaza.recorder.ICameraZoomHandler;

import java.util.List;

/**
 * Camera preview without a recording view, for apps that do their own rendering: frames come back
 * through {@link ICameraPreviewerCallback} and the preview/texture callbacks.
 */
public interface ICameraPreviewer {

    /**
     * Output size and camera of a previewer.
     */
    class PreviewerConfig {
        public int outputWidth;
        public int outputHeight;
        public boolean isEnableFront;
    }

    /**
     * Previewer events, on the main thread.
     */
    interface ICameraPreviewerCallback {
        /**
         * @param result 1 when the renderer is ready, negative on failure
         */
        void onPrepared(ICameraPreviewer previewer, int result, String info);

        /**
         * @param result negative when the camera could not be opened
         */
        void onCamera(ICameraPreviewer previewer, int result, String info);

        void onPreviewFrame(ICameraPreviewer previewer, int imageFormat, byte[] data, int width, int height);
    }

    /**
     * @param view optional view that shows the preview
     */
    void initialize(Context context, PreviewerConfig config, ICameraPreviewerCallback callback, SurfaceView view);

    void startPreview();

    void stopPreview();

    void onDestroy();

    boolean switchCamera();

    boolean isFacingFront();

    ICameraPreviewer enableBeautify(boolean enable);

    boolean isBeautifyEnabled();

    ICameraPreviewer setBeautifyLevel(int level);

    ICameraPreviewer setCameraZoomHandler(ICameraZoomHandler handler);

    boolean getFlashMode();

    boolean setFlashMode(boolean on);

    List<String> getSupportedColorEffects();

    ICameraPreviewer setColorEffect(String effect);

    ICameraPreviewer setColorEffect(String effect1, String effect2, double position);

    int getMinExposureCompensation();

    int getMaxExposureCompensation();

    boolean setExposureCompensation(int value);

    int getExposureCompensation();

    ICameraPreviewer setPreviewCallBack(IRecorderPreivewCallBack callBack);

    ICameraPreviewer setTextureCallBack(IRecorderTextureCallBack callBack);
}
