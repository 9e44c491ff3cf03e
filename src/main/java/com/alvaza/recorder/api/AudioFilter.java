package com.alvaza.recorder.api;

/**
 * 音频滤镜；录制器只读取其序号。
 * Its constants are not known: nothing in the SDK names one.
 */
public enum AudioFilter {
}
