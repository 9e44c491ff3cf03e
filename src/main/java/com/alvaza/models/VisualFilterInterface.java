package com.alvaza.models;

import com.alvaza.exception.InvalidArgumentException;

import java.util.List;

/**
 * 画面滤镜，更改画面滤镜公共接口
 */
public interface VisualFilterInterface {

    /**
     * 设置画面滤镜列表
     * <br>1、编辑过程中随时可以修改画面滤镜
     *
     * @param filterList 滤镜数组,
     * @throws InvalidArgumentException 如果滤镜不合法，则抛出
     * @see VisualFilterConfig
     */
    public void changeFilterList(List<VisualFilterConfig> filterList)
            throws InvalidArgumentException;

    /**
     * 设置画面滤镜
     * <br>1、编辑过程中随时可以修改画面滤镜。
     * <br>2、滤镜相关参数都不能超出取值范围。
     *
     * @param filterId   滤镜的 ID
     * @param filterData 滤镜参数
     * @throws InvalidArgumentException 如果滤镜不合法，则抛出
     */
    public void changeFilter(int filterId, float... filterData)
            throws InvalidArgumentException;

    /**
     * 设置画面滤镜  <br>1、编辑过程中，随时可以修改画面滤镜   <br>2、滤镜相关参数都不能超出取值范围；
     *
     * @param filter 滤镜
     * @throws InvalidArgumentException 滤镜不合法
     */
    public void changeFilter(VisualFilterConfig filter)
            throws InvalidArgumentException;

    /**
     * 获取滤镜列表
     *
     * @return 滤镜列表
     */
    public List<VisualFilterConfig> getFilterList();
}
