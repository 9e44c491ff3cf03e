/*
 * A recording source that the app feeds from its own GL drawing. It is set up on the view's GL
 * thread and then started. Each frame's drawing is bracketed by the begin and end calls, and audio
 * buffers are passed in as they come. Finally it is stopped and recycled.
 */
package com.alvaza.recorder.api;

import android.opengl.GLSurfaceView;

import com.alvaza.recorder.RecorderStateException;

/**
 * 外部录制源：由应用的GL线程提供画面
 */
public interface IRecorderSourceCustom {

    /**
     * 在view的GL线程调用
     */
    boolean initialize(GLSurfaceView view, int width, int height);

    /**
     * @param type      1：直播，2：录制到本地
     * @param output    直播地址或输出文件
     * @param metaJson  附加信息
     * @param speedTime 速度系数
     */
    void start(int type, String output, String metaJson, double speedTime) throws RecorderStateException;

    /**
     * 每帧绘制前调用
     */
    boolean videoEncodeAndTransmitBegin();

    /**
     * 每帧绘制后调用
     */
    boolean videoEncodeAndTransmitEnd();

    boolean audioEncodeAndTransmit(byte[] buffer);

    boolean audioMixEncodeAndTransmit(int opCode, byte[] buffer, float factor, int tx, int ty);

    boolean stop();

    void recycle();
}
