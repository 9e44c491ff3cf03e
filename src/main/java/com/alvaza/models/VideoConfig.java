package com.alvaza.models;

import com.alvaza.AlvaZa;
import com.alvaza.internal.editor.modal.VideoConfig2;
import com.alvaza.utils.aefragment.DeviceProfiles;

/**
 * 视频配置参数<br>
 * 该类只存储关于音视频的配置参数，不保存任何视频操作的参数。
 * 与@VirtualVideo结合，可定义编辑的视频的参数
 */
public class VideoConfig extends AudioConfig {
    /**
     * All video settings except the aspect ratio, the square flag and the description are kept in
     * videoConfig, and the getters here read them straight from it.
     */
    private VideoConfig2 videoConfig;
    /**
     * A negative aspectRatio means unset. getAspectRatio then derives the ratio from the stored
     * width and height.
     */
    private float aspectRatio;
    private boolean calcSquareSize;
    private String videoDescription;

    /**
     * 视频配置
     */
    public VideoConfig() {
        super();
        // This starts unset, then setAspectRatio(0) below sets it to 0 and stores a 640 x 0 size.
        // So a new config reports ratio 0 until a size is set.
        aspectRatio = -1.0f;
        calcSquareSize = false;
        videoConfig = new VideoConfig2();
        // Hardware decoding starts on unless AlvaZa forces software decoding; enableHWDecoder can
        // still change it later.
        videoConfig.enableHWDecoder(!AlvaZa.isForceSWDecoder());
        setAspectRatio(0);
        DeviceProfiles.apply(videoConfig);
    }

    /**
     * @param enablePreProcess 是否需要处理输入的视频画面
     */
    public VideoConfig(boolean enablePreProcess) {
        // The default constructor runs first, so the preprocess flag is applied on top of the
        // defaults.
        this();
        videoConfig.enablePreprocess(enablePreProcess);
    }

    /**
     * 获取背景颜色
     *
     * @return 背景颜色
     */
    public int getBackgroundColor() {
        return videoConfig.getBackgroundColor();
    }

    /**
     * 设置背景颜色
     * <br>
     *
     * @param backgroundColor 背景颜色
     */
    public void setBackgroundColor(int backgroundColor) {
        videoConfig.setBackgroundColor(backgroundColor);
    }

    /**
     * 设置视频目标输出尺寸。
     * <p>
     * <p>
     * 建议设置偶数值，若视频尺寸为奇数值，播放时部分硬件无法匹配视频的尺寸，导致播放失败。 <br>
     *
     * @param width  输出视频宽度。.
     * @param height 输出视频的高度.
     */
    public VideoConfig setVideoSize(int width, int height) {
        // A size is clamped only when both sides are positive, each to [176, 3840], e.g. 100 x
        // 5000 becomes 176 x 3840. This also clears the ratio so that getAspectRatio derives it
        // from the size. A zero or negative side is stored unchanged and the current ratio is
        // kept.
        if (width > 0 && height > 0) {
            final int _min = 176;
            final int _max = 3840;
            width = Math.max(_min, Math.min(_max, width));
            height = Math.max(_min, Math.min(_max, height));
            videoConfig.setVideoSize(width, height);
            aspectRatio = -1f;
        } else {
            videoConfig.setVideoSize(width, height);
        }
        return this;
    }

    /**
     * 获取输出视频的宽度。
     *
     * @return 视频的宽度。
     */
    public int getVideoWidth() {
        return videoConfig.getVideoWidth();
    }

    /**
     * 获取输出视频的高度。
     *
     * @return 视频的高度。
     */
    public int getVideoHeight() {
        return videoConfig.getVideoHeight();
    }

    /**
     * 设置视频输出比例。
     *
     * @param width       输出视频的宽度;宽度设定范围 < 176 时，自动使用 176；
     * @param aspectRatio 输出视频的比例，若大于等于零，表示设定，负数为未设定。该方法设置的比例，高度将会根据宽度和比例自动计算
     */
    public VideoConfig setAspectRatio(int width, float aspectRatio) {
        // A negative ratio changes nothing. The width gets a floor of 176 but no ceiling, because
        // a height of 0 sends setVideoSize down its unclamped branch. That branch also keeps the
        // ratio just stored.
        if (aspectRatio >= 0) {
            this.aspectRatio = aspectRatio;
            int min = 176;
            width = Math.max(width, min);
            setVideoSize(width, 0);
        }
        return this;
    }

    /**
     * 设置输出视频的比例。
     *
     * @param aspectRatio 输出视频比例。若大于等于零，表示设定，负数为未设定。该方法设置的比例，高度和宽度由系统自动处理
     */
    public VideoConfig setAspectRatio(float aspectRatio) {
        // 640 is used as the reference width.
        return setAspectRatio(640, aspectRatio);
    }

    /**
     * 获取已设定好的视频比例或视频尺寸比例
     *
     * @return 长宽比
     */
    public float getAspectRatio() {
        // With no usable size, a negative ratio is replaced by 0, so the division below runs only
        // when both sides are positive.
        if (videoConfig.getVideoWidth() <= 0
                || videoConfig.getVideoHeight() <= 0) {
            if (aspectRatio < 0) {
                aspectRatio = 0;
            }
        }
        // A set ratio wins over the size. Otherwise the ratio is width / height, e.g. 1280 x 720
        // gives about 1.78.
        return aspectRatio >= 0 ? aspectRatio : (videoConfig.getVideoWidth() / (float) videoConfig.getVideoHeight());
    }

    /**
     * 设置视频的目标帧率
     *
     * @param frameRate 目标帧率
     * @return 当前对象
     */
    public VideoConfig setVideoFrameRate(int frameRate) {
        videoConfig.setVideoFrameRate(frameRate);
        return this;
    }

    /**
     * 获取已设定好的目标帧率
     *
     * @return 目标帧率
     */
    public int getVideoFrameRate() {
        return videoConfig.getVideoFrameRate();
    }

    /**
     * 设置视频编码码率
     *
     * @param bitRate 码率(k)
     * @return 当前对象
     */
    public VideoConfig setVideoEncodingBitRate(int bitRate) {
        videoConfig.setVideoEncodingBitRate(bitRate);
        return this;
    }

    /**
     * 获取视频编码码率
     *
     * @return 目标码率
     */
    public int getVideoEncodingBitRate() {
        return videoConfig.getVideoEncodingBitRate();
    }

    /**
     * 设置关键帧间隔时间（单位秒）
     *
     * @param time 关键帧间隔时间
     * @return 当前对象
     */
    public VideoConfig setKeyFrameTime(int time) {
        videoConfig.setKeyFrameTime(time);
        return this;
    }

    /**
     * 获取设定的关键帧时间
     *
     * @return 关键帧时间间隔
     */
    public int getKeyFrameTime() {
        return videoConfig.getKeyFrameTime();
    }

    /**
     * 设置硬解码是否开启
     *
     * @param enable 开启
     * @return 当前对象
     */
    public VideoConfig enableHWDecoder(boolean enable) {
        videoConfig.enableHWDecoder(enable);
        return this;
    }

    /**
     * 是否开启硬解
     *
     * @return true,开启，false，关闭
     */
    public boolean isEnableHWDecoder() {
        return videoConfig.HWDecoderEnabled();
    }

    /**
     * 硬编码是否开启
     *
     * @param enable 开启
     * @return 当前对象
     */
    public VideoConfig enableHWEncoder(boolean enable) {
        videoConfig.enableHWEncoder(enable);
        return this;
    }

    /**
     * 是否开启硬编
     *
     * @return true,开启，false，关闭
     */
    public boolean isEnableHWEncoder() {
        return videoConfig.HWEncoderEnabled();
    }

    /**
     * 设置是否针对网络传输优化
     *
     * @param enable 开启
     * @return 当前对象
     */
    public VideoConfig setOptimizeForNet(boolean enable) {
        videoConfig.setOptimizeForNet(enable);
        return this;
    }

    /**
     * 是否开启优化功能
     *
     * @return true,开启，false，关闭
     */
    public boolean isOptimizeForNet() {
        return videoConfig.isOptimizeForNet();
    }

    /**
     * 是否计算方块
     *
     * @return 是否方块
     */
    public boolean isCalcSquareSize() {
        return calcSquareSize;
    }

    /**
     * 设置计算方块
     *
     * @param calcSquareSize 是否计算方块
     * @return 当前对象
     */
    @Deprecated
    public VideoConfig setCalcSquareSize(boolean calcSquareSize) {
        this.calcSquareSize = calcSquareSize;
        return this;
    }

    /**
     * This returns the wrapped object itself, so changes made through it apply to this config.
     */
    public VideoConfig2 getVideoConfiguration() {
        return videoConfig;
    }

    @Override
    public String toString() {
        return super.toString() + "video:" + videoConfig + ",audio:" + getAudioConfiguration();

    }

    /**
     * 获取个签
     *
     * @return 个性签名
     */
    public String getVideoDescription() {
        return videoDescription;
    }

    /**
     * 设置个签信息
     *
     * @param videoDescription 个性签名
     */
    public void setVideoDescription(String videoDescription) {
        this.videoDescription = videoDescription;
    }
}
