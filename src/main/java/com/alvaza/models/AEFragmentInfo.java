package com.alvaza.models;

import com.alvaza.graphics.Paint;

import java.util.List;

/**
 * AEFragment基础接口
 */
public interface AEFragmentInfo {

    /**
     * 版本号
     */
    String getVersion();

    /**
     * Sets the folder the template's images are read from. Layer paths only resolve inside the AE
     * template directory, as getPath notes.
     */
    void setImagesFolder(String folder);

    /**
     * 帧率
     */
    float getFPS();

    /**
     * ae  持续时间
     */
    float getDuration();

    /**
     * 模板宽
     */
    int getWidth();

    /**
     * 模板高
     */
    int getHeight();

    /**
     * 是否全场景.默认false,保持ae中设置状态
     *
     * @return true 始终生效, 相当于 到 End .  AE当前Layer相关属性更改之后失效
     * false //截止当前Layer EndTime
     */
    boolean isUseAllScene();

    /**
     * 设置全场景
     *
     * @param useAllScene true 始终生效, 相当于 到 ae  End.   默认截止到Layer EndTime
     * @return 当前对象
     */
    AEFragmentInfo setUseAllScene(boolean useAllScene);

    /**
     * 获取所有图层
     */
    List<LayerInfo> getLayers();

    /**
     * 深度克隆
     *
     * @return 返回一个新的 AEFragmentInfo
     */
    AEFragmentInfo clone();

    /**
     * 图层类型
     */
    enum LayerType {
        /**
         * 未知
         */
        UNKNOWN,
        /**
         * 不可编辑 LayerType
         *
         * @see LayerInfo#setMediaObject(MediaObject)
         */
        NONE_EDIT,
        /**
         * 可编辑 LayerType
         *
         * @see LayerInfo#getMediaObject()
         * @see LayerInfo#setMediaObject(MediaObject)
         */
        EDIT
    }

    /**
     * 时间线接口
     */
    interface TimeLine {
        /**
         * 开始时间 StartTime
         *
         * @return StartTime
         */
        float getStartTime();

        /**
         * 结束时间 endTime
         *
         * @return endTime
         */
        float getEndTime();
    }

    /**
     * 图层接口
     */
    interface LayerInfo extends TimeLine {

        /**
         * 获取类型
         *
         * @return UNKNOWN 未知
         * NONE_EDIT（不可编辑）{@link #setMediaObject(MediaObject)}
         * EDIT（可编辑）{@link #setMediaObject(MediaObject)} {@link #getMediaObject()}
         */
        LayerType getLayerType();

        /**
         * 类型
         *
         * @param layerType LayerType
         * @return 当前对象
         */
        LayerInfo setLayerType(LayerType layerType);

        /**
         * 获取图层name
         *
         * @return 图层name
         */
        String getName();

        /**
         * Reference id of the layer. getPath returns a value only when this is set, and setPath
         * only applies when it refers to a png file.
         */
        String getRefId();

        /**
         * 设置或者获取 图层path，【获取】仅RefId 有效
         * 仅AE模板目录下，有效.
         *
         * @return 设置或者获取 图层path
         */
        String getPath();

        /**
         * 仅RefId 为png File  类型有效
         *
         * @param path png File path
         */
        void setPath(String path);

        /**
         * EDIT 对象
         * 获取EDIT对象
         * {@link LayerType#EDIT}
         */
        MediaObject getMediaObject();

        /**
         * {@link #getAspectRatio}
         *
         * @deprecated
         */
        @Deprecated
        float getAsp();

        /**
         * 宽高比, 1280x720 会是 16/9f
         */
        float getAspectRatio();

        /**
         * 设置EDIT对象
         * {@link LayerType#EDIT}
         */
        void setMediaObject(MediaObject mediaObject);


        /**
         * 获取timeline,仅用于展示。移除配置请查看 LayerInfo的 start/endTime
         * 包含所有LayerType
         */
        List<TimeLine> getTimeLine();

        /**
         * 设置导出自动回调.
         *
         * @param callBack LayerCallBack 设置null 将不自动回调
         */
        void setCallBack(LayerCallBack callBack);

        /**
         * 深度复制
         *
         * @return 克隆对象
         */
        LayerInfo clone();
    }

    /**
     * 导出自动回调
     */
    interface LayerCallBack {
        /**
         * 图层即将被绘制回调. 每一帧都会绘制
         *
         * @param canvasObject 当前绘制节点（临时）， 你可以设置beforeMatrix,afterMatrix自定义层属性修改
         * @param layerInfo    该图层AE信息
         * @param currentTime  对应输出视频时间
         * @param currentFrame 对应输出视频帧
         * @param paint        如果设置了afterMatrix 此参数才有效。这里仅提供给你后期需要加特效使用 ，建议默认进行全量绘制
         * @return true canvasObject绘制到前面图层，false 预绘制
         */
        boolean onDraw(CanvasObject canvasObject, LayerInfo layerInfo, int currentTime, int currentFrame, Paint paint);
    }
}
