package com.alvaza.models;

/**
 * 标注 实现此接口的实例 可以存储数据
 */
public interface EffectResourceStore {
    /**
     * 标注 实现此接口的实例 可以存储数据
     *
     * @param data 数据
     */
    void setData(Object data);

    /**
     * Paired with setData. EffectInfo returns the stored object as is.
     */
    public Object getData();
}
