package com.alvaza.customFilter;

import android.renderscript.Matrix4f;

import com.alvaza.internal.editor.modal.VisualM;

/**
 * Holds one shader uniform value in a single slot: an Integer or a float[], with a matrix stored
 * as its float[]. Setting one kind replaces the other, and each getter returns its own default for
 * the wrong kind.
 */
public final class UniformValue {
    private VisualM.Interpolation interpolation = VisualM.Interpolation.LINER;

    private int timelineFrom;
    private int timelineTo;
    private Object value;

    /**
     * 设置 shader中变量值
     */
    public UniformValue(float[] floatArrayValue) {
        value = floatArrayValue;
    }

    /**
     * 设置 shader中变量值
     */
    public UniformValue(int intValue) {
        value = intValue;
    }

    /**
     * 设置生效区间
     *
     * @param timelineFrom 开始时间线
     * @param timelineTo   结束时间线
     */
    public UniformValue(int timelineFrom, int timelineTo) {
        // The value stays null here, so getIntegerValue gives 0 and the array getters give null
        // until a setter is called.
        this.timelineFrom = timelineFrom;
        this.timelineTo = timelineTo;
    }

    /**
     * 设置生效区间,并设置 值
     *
     * @param timelineFrom 开始时间线
     * @param timelineTo   结束时间线
     * @param integerValue shader中变量值
     */
    public UniformValue(int timelineFrom, int timelineTo, int integerValue) {
        this(timelineFrom, timelineTo, VisualM.Interpolation.LINER, integerValue);
    }

    /**
     * 设置生效区间,并设置 值
     *
     * @param timelineFrom  开始时间线
     * @param timelineTo    结束时间线
     * @param interpolation 插值方式
     * @param integerValue  shader中变量值
     */
    public UniformValue(int timelineFrom, int timelineTo, VisualM.Interpolation interpolation, int integerValue) {
        this.timelineFrom = timelineFrom;
        this.timelineTo = timelineTo;
        this.interpolation = interpolation;
        value = integerValue;
    }

    /**
     * 设置生效区间,并设置 值
     *
     * @param timelineFrom    开始时间线
     * @param timelineTo      结束时间线
     * @param floatArrayValue shader中变量值
     */
    public UniformValue(int timelineFrom, int timelineTo, float[] floatArrayValue) {
        this(timelineFrom, timelineTo, VisualM.Interpolation.LINER, floatArrayValue);
    }

    /**
     * 设置生效区间,并设置 值
     *
     * @param timelineFrom    开始时间线
     * @param timelineTo      结束时间线
     * @param interpolation   插值方式
     * @param floatArrayValue shader中变量值
     */
    public UniformValue(int timelineFrom, int timelineTo, VisualM.Interpolation interpolation, float[] floatArrayValue) {
        this.timelineFrom = timelineFrom;
        this.timelineTo = timelineTo;
        this.interpolation = interpolation;
        value = floatArrayValue;
    }

    /**
     * 设置 生效区间
     *
     * @param timelineFrom 开始时间线
     * @param timelineTo   结束时间线
     */
    public UniformValue setTimeline(int timelineFrom, int timelineTo) {
        this.timelineFrom = timelineFrom;
        this.timelineTo = timelineTo;
        return this;
    }

    /**
     * 设置 shader中变量值
     */
    public UniformValue setValue(int value) {
        this.value = value;
        return this;
    }

    /**
     * 设置 shader中变量值
     */
    public UniformValue setValue(float[] value) {
        this.value = value;
        return this;
    }

    /**
     * 设置 shader中变量值
     */
    public UniformValue setValue(Matrix4f matrix4f) {
        // The matrix is kept as a float[], so getFloatArrayValue returns it and getMat4Value can
        // read it back because it has 16 elements.
        value = matrix4f.getArray();
        return this;
    }

    /**
     * 设置 插值方式
     */
    public UniformValue setInterpolation(VisualM.Interpolation interpolation) {
        this.interpolation = interpolation;
        return this;
    }

    public int getTimelineFrom() {
        return timelineFrom;
    }

    public int getTimelineTo() {
        return timelineTo;
    }

    public int getIntegerValue() {
        // A float[] or unset value also yields 0, which cannot be told apart from a real 0.
        if (value instanceof Integer) {
            return (int) value;
        }
        return 0;
    }

    public float[] getFloatArrayValue() {
        if (value instanceof float[]) {
            return (float[]) value;
        }
        return null;
    }

    public Matrix4f getMat4Value() {
        if (value instanceof float[]) {
            float[] array =  (float[]) value;
            // Only a 16-element array is read as a 4x4 matrix. A float[4] returns null, and each
            // call builds a new Matrix4f.
            if (array.length == 16) {
                return new Matrix4f(array);
            }
        }
        return null;
    }

    public VisualM.Interpolation getInterpolation() {
        // A null interpolation, which setInterpolation or a constructor can store, reads as LINER.
        if (null == interpolation) {
            return VisualM.Interpolation.LINER;
        }
        return interpolation;
    }

    public Object getValue() {
        return value;
    }

}
