package com.alvaza.recorder.api;

/**
 * 自定义纹理处理（如自定义美颜），在GL线程回调
 */
public interface IRecorderTextureCallBack {
    /**
     * @param textureId 摄像头纹理
     * @param texMatrix 纹理矩阵
     * @param flag      保留
     * @return 需要渲染的纹理；返回摄像头纹理时使用原纹理
     */
    int onDrawFrame(int textureId, float[] texMatrix, int flag);
}
