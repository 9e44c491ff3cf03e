package com.alvaza.recorder.api;

/**
 * 录制结果回调，在主线程回调
 */
public interface IRecorderCallBackShot {

    /**
     * 预览已打开
     *
     * @param result     1：成功
     * @param resultInfo 说明
     */
    void onPrepared(int result, String resultInfo);

    /**
     * 录制已开始
     */
    void onRecordBegin();

    /**
     * 录制进度
     *
     * @param recordedTime 已录制时长（毫秒）
     * @param fps          当前帧率
     */
    void onRecordProgress(int recordedTime, int fps);

    /**
     * 录制已结束
     *
     * @param result     1：正常结束，负值：出错
     * @param resultInfo 说明
     */
    void onRecordEnd(int result, String resultInfo);

    /**
     * 截图结果
     *
     * @param result 1：成功，-1：失败
     * @param path   图片路径
     */
    void onScreenShot(int result, String path);
}
