package com.alvaza.internal.editor.modal;

/**
 * 参与输出比例计算的对象
 */
public interface FilterHolder {

    /**
     * 根据输出比例获取显示比例
     *
     * @param outAspect 输出比例
     * @return 显示比例
     */
    float getDisAspectRatio(float outAspect);
}
