package com.alvaza.recorder;

/**
 * 单帧参数
 */
class FrameParams {
    /**
     * 当前帧的滤镜id
     */
    public int[] filterIds;
    /**
     * 需要的当前帧的贴纸 ids
     */
    public int[] maskIds;
    /**
     * 需要的当前帧的贴纸 矩阵的值
     */
    public float[] texMatrix;
    /**
     * 输出 的比例 宽/高
     */
    public double ratio;
    /**
     * 当前已处理过的帧数
     */
    public int stage;
    /**
     * 当角度为0度是，texture 翻转 0-不翻转；1-上下颠倒；2-左右颠倒
     */
    public int rotation;

    /**
     * 当前renderer
     */
    public GL2Renderer renderer;

    /**
     * Fields are public and set by the caller; this constructor leaves the arrays null and the
     * numbers zero.
     */
    public FrameParams() {

    }
}
