/*
 * Wraps an AudioConfig2 that either setter creates lazily. Until one of them runs, the getters
 * report 0 and getAudioConfiguration returns null.
 */
package com.alvaza.models;

import com.alvaza.internal.editor.modal.AudioConfig2;

public class AudioConfig {
    private AudioConfig2 audioConfig;

    /**
     * 设置音频编码参数
     *
     * @param channels   声道数:1 or 2，default 2
     * @param sampleRate 采样率: 相机一般采样率default：44100
     * @param bitrate    码率：减小码率可以减小体积, 128K 在手机上一般已经足够使用。 一般范围 96-256
     * @return 当前参数设置对象
     */
    public AudioConfig setAudioEncodingParameters(int channels, int sampleRate, int bitrate) {
        // Values are passed through as given, with no range checks.
        if (audioConfig == null)
            audioConfig = new AudioConfig2();
        audioConfig.setBitrate(bitrate);
        audioConfig.setNumChannels(channels);
        audioConfig.setInSamplerate(sampleRate);
        return this;
    }

    /**
     * 设置音频编码参数
     *
     * @param audioFrameSizeForEncode 每次编码传入的音频帧大小（未使用）
     * @return 当前参数设置对象
     */
    public AudioConfig setAudioFrameSizePerBuffer(int audioFrameSizeForEncode) {
        // Only makes sure the wrapped object exists; the frame size argument is not stored
        // anywhere.
        if (audioConfig == null)
            audioConfig = new AudioConfig2();
        return this;
    }

    public int getAudioNumChannels() {
        if (null != audioConfig)
            return audioConfig.getNumChannels();
        return 0;
    }

    public int getAudioSampleRate() {
        if (null != audioConfig)
            return audioConfig.getInSamplerate();
        return 0;
    }

    public int getAudioBitrate() {
        if (null != audioConfig)
            return audioConfig.getBitrate();
        return 0;
    }

    public AudioConfig2 getAudioConfiguration() {
        return audioConfig;
    }
}
