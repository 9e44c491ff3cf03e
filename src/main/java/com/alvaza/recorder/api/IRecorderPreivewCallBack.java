package com.alvaza.recorder.api;

/**
 * 摄像头预览数据回调
 */
public interface IRecorderPreivewCallBack {
    /**
     * @param nv21   NV21预览数据，与当前预览尺寸不符时为null
     * @param width  预览宽，数据为null时为0
     * @param height 预览高，数据为null时为0
     */
    void onPreviewFrame(byte[] nv21, int width, int height);
}
