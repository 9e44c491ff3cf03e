/*
 * Holds one video or image slot of a theme and builds an ImageObject for it. toMediaObject
 * disables the object's filter, sets its time range, sets its timeline range only when enabled,
 * and can clip it to one half. ThemeInfo reads isEnabled to hand out sort weights and
 * isTimelineEnabled to decide whether the object is added.
 */
package com.alvaza.models.theme;

import android.graphics.Rect;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.M;

/**
 * 视频信息
 */
class ThemeVideoInfo {
    /**
     * 是否可用
     */
    private boolean enabled;
    /**
     * 视频路径
     */
    private String src, music;
    /**
     * 开始播放时间
     */
    private int beginTime;

    /**
     * Modes 1 and 2 clip the object to one half. Any other value leaves it whole.
     */
    private int clipMode;

    /**
     * 视频播放长度
     */
    private int duration;
    /**
     * When true, the object gets a timeline range, but ThemeInfo leaves it out of its list.
     */
    private boolean timelineEnabled;

    /**
     * 是否可用
     *
     * @return 是否可用
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 设置是否可用
     *
     * @param enabled 是否可用
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 设置视频路径
     *
     * @param src 视频路径
     */
    public void setSrc(String src) {
        this.src = src;
    }

    /**
     * 设置视频播放开始时间
     *
     * @param beginTime 开始时间
     */
    public void setBeginTime(int beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * 获取播放长度
     *
     * @return 播放长度
     */
    public int getDuration() {
        return duration;
    }

    /**
     * 播放长度
     *
     * @param duration 播放长度
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * 设置视频配乐
     *
     * @param music 音频路径
     */
    public void setMusic(String music) {
        this.music = music;
    }

    public void setClipMode(int clipMode) {
        this.clipMode = clipMode;
    }

    @Override
    public String toString() {
        return "ThemeVideoInfo [src=" + src + ", begintime=" + beginTime + ", duration=" + duration + ", music=" + music
                + "]";
    }

    public boolean isTimelineEnabled() {
        return timelineEnabled;
    }

    public void setTimelineEnabled(boolean timelineEnabled) {
        this.timelineEnabled = timelineEnabled;
    }

    public M toMediaObject() {
        // The cast fails with a ClassCastException if src does not yield an ImageObject.
        ImageObject obj = (ImageObject) EnhanceVideoEditor.createMediaObject(src);
        obj.setFilterDisable(true);
        obj.setLayoutMode(2);
        if (timelineEnabled) {
            obj.setTimelineRange(beginTime, beginTime + duration);
        }
        // The time range is always beginTime to beginTime plus duration, whether or not the
        // timeline range was set.
        obj.setTimeRange(beginTime, beginTime + duration);
        if (clipMode == 1) {// 1-左半区
            // Halving uses integer division, so a width of 1081 gives a left half of 0–540 and a
            // right half of 540–1081.
            Rect rect = new Rect(0, 0, obj.getWidth() / 2, obj.getHeight());
            obj.setClipRectangle(rect, rect);
        } else if (clipMode == 2) {// 2-右半区
            Rect rect = new Rect(obj.getWidth() / 2, 0, obj.getWidth(), obj.getHeight());
            obj.setClipRectangle(rect, rect);
        }
        return obj;
    }
}
