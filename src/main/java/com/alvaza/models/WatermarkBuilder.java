package com.alvaza.models;

import android.graphics.RectF;
import android.view.View;

/**
 * 水印参数抽象类
 * 实现此类可定义自己的水印
 */
public abstract class WatermarkBuilder {
    /**
     * This holds the same path, time range and show rect as Watermark, but no gravity or show
     * mode. Subclasses supply the content through getView.
     */
    private String path;
    private float startTime = 0;
    private float endTime = 0;
    /**
     * This starts as an empty rect. getShowRect returns it without copying.
     */
    private RectF showRect = new RectF();

    /**
     * get watermark's view
     *
     * @return wartermark view
     */
    public abstract View getView();

    /**
     * 获取水印图路径。
     */
    public String getPath() {
        return path;
    }

    /**
     * 设置水印图路径。
     *
     * @param path 水印图路径。
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 获取水印的显示开始时间。
     *
     * @return 水印的显示开始时间，单位为秒。
     */
    public float getStartTime() {
        return startTime;
    }

    /**
     * 设置水印的显示开始时间。
     *
     * @param startTime 水印的显示开始时间，单位为秒。
     */
    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    /**
     * 获取水印的显示结束时间。
     *
     * @return 水印的显示结束时间，单位为秒。
     */
    public float getEndTime() {
        return endTime;
    }

    /**
     * 设置水印的显示结束时间。
     *
     * @param endTime 水印的显示结束时间，单位为秒。
     */
    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }

    /**
     * 获取水印显示位置。
     *
     * @return 水印显示位置。
     */
    public RectF getShowRect() {
        return showRect;
    }

    /**
     * 设置水印显示位置。 在输出视频尺寸内的百分比。
     *
     * @param showRect 水印显示位置。
     */
    public void setShowRect(RectF showRect) {
        this.showRect = showRect;
    }
}
