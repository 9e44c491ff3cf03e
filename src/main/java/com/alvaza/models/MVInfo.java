package com.alvaza.models;

/**
 * 模板 属性
 *
 */
public interface MVInfo {

    /**
     * 当前模板 id
     *
     * @return id
     */
    public int getId();

    /**
     * 当前模板 name
     *
     * @return name
     */
    public String getName();

    /**
     * 模板  icon
     *
     * @return icon
     */
    public String getIcon();

    /**
     * @return 获取第一镜头的时长
     */
    public float getHeadDuration();

    /**
     * @return 获取最后一个镜头时长
     */
    public float getLastDuration();

}
