/*
 * Contract for zooming a Camera from touch events: the zoom state uses the three constants,
 * onTouch drives the zoom, and the current value can be read.
 */
package com.alvaza.recorder;

import android.hardware.Camera;
import android.view.MotionEvent;

/**
 * 推拉变焦处理接口
 *
 */
public interface ICameraZoomHandler {
    /**
     * 变焦停止
     */
    static final int ZOOM_STOPPED = 0;
    /**
     * 变焦开始
     */
    static final int ZOOM_START = 1;
    /**
     * 变焦停止中
     */
    static final int ZOOM_STOPPING = 2;

    void initializeZoom();

    int getZoomState();

    void setZoomState(int state);

    void setMainCamera(Camera camera);

    Camera getMainCamera();

    boolean onTouch(MotionEvent event);

    int getZoomValue();
}
