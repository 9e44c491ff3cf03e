/*
 * Describes an image sequence; the single-frame size becomes the object's width and height, and
 * per-frame image paths are added through addMediaFilePath. Instances built with a size start with
 * layout mode 0, repeat bounds of -1 and blending on. The repeat bounds are stored as external
 * properties 6 and 7. setClipRectangle writes start and end clip rectangles straight to native
 * data.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 序列图片
 */
public class SEO extends ImageObject {

    public static final Parcelable.Creator<SEO> CREATOR = new Parcelable.Creator<SEO>() {
        @Override
        public SEO createFromParcel(Parcel src) {
            // Uses the no-argument constructor, so the size-based defaults are not applied before
            // the parcel is read.
            SEO object = new SEO();
            object.readFromParcel(src);
            return object;
        }

        @Override
        public SEO[] newArray(int size) {
            return new SEO[size];
        }
    };

    /**
     * @param frameWidth    序列图单帧尺寸
     */
    public SEO(String mediaFilePath, int frameWidth, int frameHeight) {
        this(frameWidth, frameHeight);
        setMediaFilePath(mediaFilePath);
    }

    /**
     * Both sized constructors end up here, so every sized instance gets these defaults.
     */
    public SEO(int outputFrameWidth, int outputFrameHeight) {
        setWidth(outputFrameWidth);
        setHeight(outputFrameHeight);
        this.setLayoutMode(0);
        this.setRepeatStartIndex(-1);
        this.setRepeatEndIndex(-1);
        this.setBlendEnabled(true);
        this.setBlendOneMode(true);
    }

    public SEO(SEO other) {
        super(other);
    }

    protected SEO() {
    }

    protected int getMediaObjectType() {
        this.setId(hashCode());
        return MO_TYPE_SUBTITLES_EFFECTS;
    }

    /**
     * 创建新的动画资源
     *
     * @param frame 指定帧图片资源
     */
    public boolean addMediaFilePath(long frame, String path) {
        return setMediaSourcePath(-1, frame, path);
    }

    @Override
    public boolean setTimelineRange(int fromTime, int toTime) {
        return super.setTimelineRange(fromTime, toTime);
    }

    /**
     * @param repeatStartIndex 循环播放开始序列
     */
    public void setRepeatStartIndex(int repeatStartIndex) {
        setExternalProperty(6, repeatStartIndex);
    }

    /**
     * @param repeatEndIndex 循环结束序列
     */
    public void setRepeatEndIndex(int repeatEndIndex) {
        setExternalProperty(7, repeatEndIndex);
    }

    @Override
    public void setClipRectangle(Rect clipRect, Rect clipRect2) {
        // MO_INDEX_RC_CLIP_START receives the first rectangle, or 0 when it is null.
        native_setData(MO_INDEX_RC_CLIP_START, clipRect != null ? rectToLong(clipRect) : 0);

        // For any animation type after STATIC, a non-empty start rectangle with a missing or empty
        // end rectangle gets a copy of itself as the end. For STATIC the end is stored as given,
        // and a null end stores 0.
        if (getAnimationType().ordinal() > VisualM.AnimationType.STATIC.ordinal()) {
            if (clipRect != null && !clipRect.isEmpty()) {

                if (clipRect2 == null || clipRect2.isEmpty()) {
                    clipRect2 = new Rect(clipRect);

                }
            }
        }

        native_setData(MO_INDEX_RC_CLIP_END, clipRect2 != null ? rectToLong(clipRect2) : 0);

        super.rebuildOpList.select(1L);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
