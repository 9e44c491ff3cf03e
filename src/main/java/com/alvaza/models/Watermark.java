package com.alvaza.models;

import android.graphics.RectF;
import android.view.Gravity;

/**
 * 水印参数。
 */
public class Watermark {

    private String path;
    /**
     * Times are in seconds and both default to 0.
     */
    private float startTime = 0;
    private float endTime = 0;
    /**
     * This starts as an empty rect. getShowRect returns this object itself, so edits to it change
     * the watermark.
     */
    private RectF showRect = new RectF();
    private int showMode = MODE_DEFAULT;
    private boolean useLayoutRect = false;
    /**
     * The default alignment is top-left, but gravityMode stays false until setGravity is called.
     */
    private int gravity = Gravity.TOP | Gravity.LEFT;
    private int xAdj = 0;
    private int yAdj = 0;
    /**
     * This records which of setGravity and setShowRect ran last: setGravity turns it on and
     * setShowRect turns it off.
     */
    private boolean gravityMode = false;

    public int getGravity() {
        return gravity;
    }

    public boolean isGravityMode() {
        return gravityMode;
    }

    /**
     * set gravity
     * 设置对齐方式
     *
     * @param gravity 对齐方式，left,right,top,bottom,center_horizontal,center_vertical,center,fill_horizontal,fill_vertical,fill
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
        gravityMode = true;
    }

    /**
     * x轴偏移
     *
     * @param xAdj 偏移量
     */
    public void setXAdj(int xAdj) {
        this.xAdj = xAdj;
    }

    /**
     * y轴偏移
     *
     * @param yAdj 偏移量
     */
    public void setYAdj(int yAdj) {
        this.yAdj = yAdj;
    }

    public int getXAdj() {
        return xAdj;
    }

    public int getYAdj() {
        return yAdj;
    }

    /**
     * 默认显示大小
     */
    public static int MODE_DEFAULT = 0;
    /**
     * 自定义，小于等于长度则保持，大于则变大
     */
    public static int MODE_CUSTOM_RECT_EXPANDING = 1;
    /**
     * 自定义，保持大小
     */
    public static int MODE_CUSTOM_RECT_KEEP = 2;
    /**
     * 自定义，不计算
     */
    public static int MODE_CUSTOM_RECT_NONE = 3;

    /**
     * 设置水印参数。
     *
     * @param path 水印图片路径。
     */
    public Watermark(String path) {
        super();
        this.path = path;
    }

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
     * 获取计算方式
     *
     * @see #MODE_CUSTOM_RECT_EXPANDING
     * @see #MODE_CUSTOM_RECT_KEEP
     * @see #MODE_DEFAULT
     */
    public int getShowMode() {
        return showMode;
    }

    /**
     * 设置计算方式
     *
     * @param showMode 计算方式
     * @see #MODE_CUSTOM_RECT_EXPANDING
     * @see #MODE_CUSTOM_RECT_KEEP
     * @see #MODE_DEFAULT
     */
    public void setShowMode(int showMode) {
        this.showMode = showMode;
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
        this.gravityMode = false;
        // The rect is stored as given, with no null check and no copy.
        this.showRect = showRect;
    }

    /**
     * 水印是否跟随自定义布局。<br/>
     * <br/>
     * true：使用自定义布局的水印。
     *
     * @see #setShowMode(int)
     */
    public boolean isUseLayoutRect() {
        return useLayoutRect;
    }

    /**
     * set whether use layout rect
     *
     * @param useLayoutRect whether the watermark follows the custom layout rect
     */
    public void setUseLayoutRect(boolean useLayoutRect) {
        this.useLayoutRect = useLayoutRect;
    }
}
