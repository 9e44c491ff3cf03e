package com.alvaza.base.ireader;

/**
 * 引擎图像读取桥接（实现位于引擎原生库中）
 */
public final class ExImageReader {

    public static native void native_init();
}
