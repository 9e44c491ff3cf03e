package com.alvaza.internal.editor.modal;

import android.graphics.Color;

import com.alvaza.base.lib.utils.DeviceSupportUtils;
import com.alvaza.internal.editor.parcel.Utils;

/**
 * 视频设置.
 *
 */
public class VideoConfig2 {
	/**
	 * A 25-int table that getConfiguration returns as-is. Used slots: 1-2 base size, 3 bitrate, 4
	 * frame rate, 5-6 output size, 7-8 preview size, 9 rotation, 10 duration, 11 audio, 12 encoder
	 * type plus hardware bit, 13 hardware decoder, 14 input buffer size, 15 GIF repeat, 16 key
	 * frame interval, 17 net optimisation, 18 export quality, 19 background, 20 preprocess, 21-22
	 * profile and level.
	 */
	private int[] config;

	public static final int PROFILE_LOW_QUALITY = 0;
	public static final int PROFILE_MEDIUM_QUALITY = 1;
	public static final int PROFILE_HIGH_QUALITY = 2;
	public static final int CODER_TYPE_H264 = 0;
	public static final int CODER_TYPE_MPEG4_VISUAL = 1;
	public static final int CODER_TYPE_H265 = 2;

	/** 视频最大为480p */
	private final int maxSize=480;
	/** 视频最大码率:512k*/
	private final int maxBitRate=524288;
	/** 视频帧率：30 */
	private final int maxFrameRate=30;

	/**
	 * @hide
	 */
	public VideoConfig2() {
		config = new int[25];
		setDefaultConfiguration();
	}

	public void setDefaultConfiguration() {
		setVideoEncodingBitRate(1048576);
		setVideoFrameRate(15);
		setVideoSize(640, 360);
		setPreviewVideoSize(640, 360);
		setBaseSize(640, 360);

		setKeyFrameTime(1);
		// On Jelly Bean MR2 and later, frame rate, bitrate and hardware coders override the values
		// set just above, so this order matters.
		if (Utils.hasJellyBeanMR2()) {
			setVideoFrameRate(30);
			enableHWDecoder(true);
			enableHWEncoder(true);
			setVideoEncodingBitRate(4000000);
		}
		setBackgroundColor(Color.BLACK);
		enablePreprocess(true);
	}

	/**
	 * 是否相等
	 */
	public boolean equals(VideoConfig2 config) {
		// Compares only output size, frame rate and rotation. This overload does not override
		// Object.equals.
		return getVideoWidth() == config.getVideoWidth()
				&& getVideoHeight() == config.getVideoHeight()
				&& getVideoFrameRate() == config.getVideoFrameRate()
				&& getVideoRotate() == config.getVideoRotate();
	}

	@Override
	public String toString() {
		return String.format("vw:%d,vh:%d,bitrate:%d,frame rate:%d",
				getVideoWidth(),
				getVideoHeight(), getVideoEncodingBitRate(),
				getVideoFrameRate());
	}

	/**
	 * @hide
	 */
	public VideoConfig2(int[] conf) {
		config = new int[25];
		// A conf longer than 25 throws; missing slots stay 0.
		System.arraycopy(conf, 0, config, 0, conf.length);
	}

	/**
	 * 获取某个视频的档次配置
	 *
	 * @param profileIndex 档次
	 * @param isEight 为 true 时中档高度为320，否则为360
	 */
	public static VideoConfig2 getProfileConfig(int profileIndex, boolean isEight) {
		VideoConfig2 config = new VideoConfig2();
		config.setDefaultConfiguration();

		// Any other profileIndex returns the default configuration unchanged.
		if (profileIndex == PROFILE_LOW_QUALITY) { // 流畅,240P,320x240
			config.setVideoEncodingBitRate(524288);
			config.setVideoFrameRate(24);
			config.setVideoSize(320, 240);
			config.setPreviewVideoSize(320, 240);
			config.setBaseSize(320, 240);

		} else if (profileIndex == PROFILE_MEDIUM_QUALITY) {// 标清,360P,480x360
			config.setVideoEncodingBitRate(524288);
			config.setVideoFrameRate(24);
			// isEight changes only the height: 480x320 instead of 480x360.
			config.setVideoSize(isEight ? 480 : 480, isEight ? 320 : 360);
			config.setPreviewVideoSize(isEight ? 480 : 480, isEight ? 320 : 360);
			config.setBaseSize(isEight ? 480 : 480, isEight ? 320 : 360);

		} else if (profileIndex == PROFILE_HIGH_QUALITY) {// 高清,480P,640x480
			config.setVideoEncodingBitRate(2097152);
			config.setVideoFrameRate(30);
			config.setVideoSize(640, 480);
			config.setPreviewVideoSize(640, 480);
			config.setBaseSize(640, 480);

		}
		return config;
	}

	/**
	 * 设置视频编码码率<br />
	 * Meant to be used to specify a "quality" target for video encoding
	 *
	 * @param bitRate 码率
	 */
	public void setVideoEncodingBitRate(int bitRate) {
		config[3] = bitRate;
	}

	/**
	 * 返回视频编码码率
	 */
	public int getVideoEncodingBitRate() {
		return config[3];
	}

	/**
	 * 设置视频输出帧率<br />
	 * Meant to be used to request a certain frame rate for video encoding
	 *
	 * @param rate 输出帧率
	 */
	public void setVideoFrameRate(int rate) {
		config[4] = rate;
	}

	/**
	 * 返回视频编码帧率
	 */
	public int getVideoFrameRate() {
		return config[4];
	}

	private void setBaseSize(int width, int height) {
		config[1] = width;
		config[2] = height;
	}

	/**
	 * 设置预览大小.
	 *
	 * @param width
	 *            width
	 * @param height
	 *            height
	 */
	public void setPreviewVideoSize(int width, int height) {
		config[7] = width;
		config[8] = height;
	}

	/**
	 * 设置视频输出大小<br />
	 * Meant to be used to request a video encoding settings<br />
	 *
	 * @param width :
	 *            width.
	 * @param height
	 *            :height<br />
	 */
	public void setVideoSize(int width, int height) {
		config[5] = width;
		config[6] = height;
	}

	/**
	 * 获取视频输出宽度<br />
	 * Gets the video width<br />
	 */
	public int getVideoWidth() {
		return config[5];
	}

	/**
	 * 获取视频输出高度<br />
	 * Gets the video height<br />
	 */
	public int getVideoHeight() {
		return config[6];
	}

	/**
	 * Gets video rotate.
	 */
	public int getVideoRotate() {
		return config[9];
	}

	public void setVideoRotate(int rotate) {
		config[9] = rotate;
	}

	/**
	 * 设置总时长
	 *
	 * @param duration
	 *            总时长
	 */
	public void setDuration(int duration) {
		config[10] = duration;
	}

	/**
	 * 设置是否带音频
	 *
	 * @param hasAudio
	 *            是否带音频
	 */
	public void setHasAudio(boolean hasAudio) {
		config[11] = hasAudio ? 1 : 0;
	}

	/**
	 * 获取是否带音频
	 *
	 * @return true or false
	 */
	public boolean hasAudio() {
		return config[11] == 1;
	}

	/**
	 * 设置缓冲区最大空间
	 *
	 * @param maxSize
	 *            编码器缓冲区最大空间
	 */
	public void setVideoMaxInputBufferSize(int maxSize) {
		config[14] = maxSize;
	}


	/**
	 * 设置关键帧间隔; 0 仅在设备支持全关键帧时保留，否则改为 1
	 */
	public void setKeyFrameTime(int keyFrameInterval) {
		// Negative intervals are ignored and the previous value is kept.
		if (keyFrameInterval > 0) {
			config[16] = keyFrameInterval;
		} else if (keyFrameInterval == 0) {
			if(DeviceSupportUtils.checkSupportAllKeyFrame()) {
				config[16] = keyFrameInterval;
			} else {
				config[16] = 1;
			}
		}
	}

	public int getKeyFrameTime() {
		return config[16];
	}

	/**
	 * 计算缓冲区大小，公式为：宽*高*3/4
	 *
	 * @param minSize
	 *            宽高无效时使用的大小
	 */
	public void calcMaxInputBufferSize(int minSize) {
		int len = getVideoWidth() * getVideoHeight();
		// E.g. 640x360 is 230400 pixels, giving a buffer of 172800. A zero or negative area uses
		// minSize.
		if (len > 0) {
			setVideoMaxInputBufferSize((3 * len) / (2 * 2));
		} else {
			setVideoMaxInputBufferSize(minSize);
		}
	}

	/**
	 * 设置GIF是否循环
	 *
	 * @param repeat
	 *            是否循环
	 */
	public void setGifAutoRepeat(boolean repeat) {
		config[15] = repeat ? 1 : 0;
	}

	/**
	 * Get the configuration table.<br />
	 * <br/>
	 *
	 * @return configuration table
	 */
	public int[] getConfiguration() {
		return config;
	}

	public float getPreviewAspectRatio() {
		int pw = config[7];
		int ph = config[8];
		float aspectRatio = 0;
		if (ph != 0) {
			aspectRatio = (float) pw / (float) ph;
		}
		return aspectRatio;
	}

	public void enableHWEncoder(boolean enable) {
		int encoderType = getEncoderType();
		// Bit 0 of slot 12 is the hardware-encoder flag and the bits above hold the encoder type.
		// E.g. H265 (2) with hardware enabled gives 5.
		config[12] = (encoderType << 1) | (enable ? 1 : 0);
	}

	public boolean HWEncoderEnabled() {
		return (config[12] & 1) == 1;
	}

	/**
	 * 获取编码器的类型
	 *
	 * @return "0"代表264，"1"代表MPEG4, "2"代表H.265
	 */
	public int getEncoderType() {
		return (config[12] >> 1);
	}

	public boolean setEncoderType(int type) {
		if (type < CODER_TYPE_H264 || type > CODER_TYPE_H265) {
			return false;
		}
		// The current hardware bit is kept while the type is replaced.
		int enabled = HWEncoderEnabled() ? 1 : 0;
		config[12] = (type << 1) | (enabled);
		return true;
	}

	public void setEncoderProfileLevel(int profile, int level) {
		config[21] = profile;
		config[22] = level;
	}

	public void enableHWDecoder(boolean hw) {
		config[13] = hw ? 1 : 0;
	}

	public boolean HWDecoderEnabled() {
		return config[13] == 1;
	}

	public boolean isOptimizeForNet() {
		return config[17] == 1;
	}

	/**
	 * Set video optimized for web transfer
	 *
	 * @param optimize
	 *            true or false
	 */
	public void setOptimizeForNet(boolean optimize) {
		config[17] = optimize ? 1 : 0;
	}

	public int getExportQuality() {
		return config[18];
	}

	/**
	 * Set the quality of the video export (0~100).
	 *
	 * @param quality export quality
	 */
	public void setExportQuality(int quality) {
		// Clamped to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
		config[18] = Math.max(0,
				Math.min(100, quality));
	}

	/**
	 * Set the fill color of the middle of the video.
	 *
	 * @param color the default is black.
	 */
	public void setBackgroundColor(int color) {
		config[19] = color;
	}

	public int getBackgroundColor() {
		return config[19];
	}

	public void enablePreprocess(boolean enable) {
		config[20] = enable ? 1 : 0;
	}

	public boolean getPreprocessEnabled() {
		return config[20] == 1;
	}

	/**
	 * 修正输出参数
	 */
	public void correctConfiguration() {
		// 高度和宽度 : 2的整数倍
		int width = (config[7] > 0) ? config[7] : config[5];
		// A positive preview size takes precedence over the output size.
		int height = (config[8] > 0) ? config[8] : config[6];
		// Only a longer side above 480 is resized. That side becomes 480, the aspect ratio is
		// kept, and the other side is rounded and bumped up to an even value, e.g. 640x481 gives
		// 480x362. Sizes at or below 480 are left as they are.
		if (Math.max(width, height) > maxSize) {
			float scale = (float) width / height;
			if (width >= height){
				width = maxSize;
				height = Math.round(width / scale);
				if (height % 2 > 0)
					height++;
			}else{
				height = maxSize;
				width = Math.round(height * scale);
				if (width % 2 > 0)
					width++;
			}

			// Output and preview sizes are both written so they stay equal after correction.
			config[5] = config[7] = width;
			config[6] = config[8] = height;
		}
		//码率
		if (getVideoEncodingBitRate() > maxBitRate){
			setVideoEncodingBitRate(maxBitRate);
		}
		//帧率
		if (getVideoFrameRate() > maxFrameRate){
			setVideoFrameRate(maxFrameRate);
		}
	}
}
