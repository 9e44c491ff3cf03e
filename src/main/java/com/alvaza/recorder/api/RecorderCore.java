/*
 * Static entry points the app calls; each fetches the RecorderManager singleton and forwards to
 * it, so every caller drives the same session. The order is setRecorderConfig, then onPrepare to
 * build the camera view, then the recording and camera calls, and onExit to end. Calls that act on
 * the camera view need a prepared session. The zoom handler, beautify flag, OSD builders, noise
 * level and music may also be set beforehand and are kept.
 */
package com.alvaza.recorder.api;

import android.content.Context;

import android.widget.FrameLayout;

import com.alvaza.base.auth.AlvaZaAuth;
import com.alvaza.base.lib.utils.LogUtil;
import com.alvaza.recorder.AudioPlayer;
import com.alvaza.recorder.ErrorReporter;
import com.alvaza.recorder.ICameraZoomHandler;
import com.alvaza.recorder.OSDBuilder;
import com.alvaza.recorder.RdMediaPlayer;
import com.alvaza.recorder.RecorderManager;
import com.alvaza.recorder.RecorderShotCallBack;
import com.alvaza.recorder.RecorderStateException;

/**
 * 录制模块入口，随SDK初始化启动
 */
public class RecorderCore {

    /**
     * 是否输出调试日志
     */
    public static void setDebugable(boolean debug) {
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
        ErrorReporter.setEnabled(logEnabled);
        AlvaZaAuth.init(context, appKey, appSecret);
    }

    /**
     * 设置录制参数，在 {@link #onPrepare} 之前调用
     */
    public static void setRecorderConfig(RecorderConfig config) {
        RecorderManager.getInstance().setRecorderConfig(config);
    }

    /**
     * 在container中打开摄像头预览；结果与录制消息回调到callback（主线程）
     */
    public static void onPrepare(FrameLayout container, RecorderShotCallBack callback) {
        // Calling it again ends the current session first, inside RecorderManager.prepare, before
        // the new view is built.
        RecorderManager.getInstance().prepare(container, callback);
    }

    /**
     * 结束预览并释放摄像头、预览器与外部录制源
     */
    public static void onExit() {
        // Every release step checks for null except the face renderer's, so this also runs when no
        // session exists.
        RecorderManager.getInstance().exit();
    }

    /**
     * 开始录制到本地文件
     *
     * @throws RecorderStateException -4：录制进行中
     */
    public static void startRecord(String path) throws RecorderStateException {
        // Throws NullPointerException rather than RecorderStateException if onPrepare has not run,
        // since the view is still null.
        RecorderManager.getInstance().startRecord(path);
    }

    public static boolean stopRecord() {
        return RecorderManager.getInstance().stopRecord();
    }

    /**
     * 截取预览画面保存为JPEG，结果回调onScreenShot
     */
    public static void screenshot(String path, int width, int height, int quality) {
        // The JPEG's outcome is not returned here; it arrives later through the callback given to
        // onPrepare.
        RecorderManager.getInstance().screenshot(path, width, height, quality);
    }

    public static boolean switchCamera() {
        return RecorderManager.getInstance().switchCamera();
    }

    public static boolean setFlashMode(boolean on) {
        return RecorderManager.getInstance().setFlashMode(on);
    }

    /**
     * 对焦到预览中的点(x, y)
     */
    public static void focusAt(int x, int y, AutoFocusCallback callback) {
        RecorderManager.getInstance().focusAt(x, y, callback);
    }

    public static void setCameraZoomHandler(ICameraZoomHandler handler) {
        RecorderManager.getInstance().setCameraZoomHandler(handler);
    }

    public static void setExposureCompensation(int value) {
        RecorderManager.getInstance().setExposureCompensation(value);
    }

    public static void setColorEffect(String effect) {
        RecorderManager.getInstance().setColorEffect(effect);
    }

    public static void setFilterIndexes(int colorIndex, int maskIndex, double ratio) {
        // Has an effect only when the prepared view is the GL texture view; otherwise it does
        // nothing.
        RecorderManager.getInstance().setFilterIndexes(colorIndex, maskIndex, ratio);
    }

    public static void enableBeautify(boolean enable) {
        RecorderManager.getInstance().enableBeautify(enable);
    }

    /**
     * 开启人脸检测并加载人脸贴纸包（目录内含params.json）
     */
    public static void setFaceOverlay(String folder) {
        RecorderManager.getInstance().setFaceOverlay(folder);
    }

    /**
     * 注册OSD；context为null时作为默认OSD
     */
    public static void registerOSDBuilder(Context context, OSDBuilder builder) {
        // May be called before onPrepare; the builder is kept and looked up later by context.
        RecorderManager.getInstance().registerOSDBuilder(context, builder);
    }

    public static void setMute(boolean mute) {
        RecorderManager.getInstance().setMute(mute);
    }

    public static boolean setAudioNsLevel(int level) {
        return RecorderManager.getInstance().setAudioNsLevel(level);
    }

    /**
     * 录制时混入背景音乐；player为null时取消混音
     *
     * @param volume 0~100
     */
    public static void setMusic(AudioPlayer player, int volume) {
        // Wraps the single player in a one-element array. A null player becomes a null array,
        // which switches mixing off while the volume is still stored. Example: setMusic(p, 80)
        // mixes p at volume 80.
        RecorderManager.getInstance().setMusic(null != player ? new RdMediaPlayer[]{player} : null, volume);
    }

    public static ICameraPreviewer getCameraPreviewer() {
        // Returns the same previewer on every call until onExit destroys it.
        return RecorderManager.getInstance().getCameraPreviewer();
    }

    public static IRecorderSourceCustom getRecorderSourceCustom(Context context) {
        // Only the first call's context is used; later contexts are ignored until onExit releases
        // the source.
        return RecorderManager.getInstance().getRecorderSourceCustom(context);
    }
}
