/*
 * Receives whether a focus request, such as RecorderCore.focusAt, succeeded.
 */
package com.alvaza.recorder.api;

/**
 * 对焦结果回调
 */
public interface AutoFocusCallback {
    void onAutoFocus(boolean success);
}
