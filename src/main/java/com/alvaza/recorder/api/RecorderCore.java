package com.alvaza.recorder.api;

import android.content.Context;

import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.base.lib.utils.LogUtil;

/**
 * 录制模块入口，随SDK初始化启动
 */
public class RecorderCore {

    private static boolean debugable = false;
    private static boolean logEnabled = false;

    /**
     * 是否输出调试日志
     */
    public static void setDebugable(boolean debug) {
        debugable = debug;
        LogUtil.enableDebug(debug);
    }

    /**
     * 初始化录制模块并提交授权信息
     *
     * @param context     上下文
     * @param appKey      开发者key
     * @param appSecret   开发者密钥
     * @param channelId   发布渠道ID
     * @param logEnabled  是否输出日志文件
     * @param autoRelease 是否自动释放
     */
    public static void initialize(Context context, String appKey, String appSecret, String channelId,
                                  boolean logEnabled, boolean autoRelease) {
        RecorderCore.logEnabled = logEnabled;
        AlvaZaAuth.init(context, appKey, appSecret);
    }
}
