package com.alvaza.models;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.models.caption.CaptionLiteObject;

import java.io.File;

/**
 * The watermark of subtitle
 */
@Deprecated
public class SubtitleObject extends CaptionLiteObject {

    /**
     * @param text Subtitle content
     * @param fontSize font size
     * @param fontColor font color
     */
    public SubtitleObject(String text, int fontSize, int fontColor) {
        super(text, fontSize, fontColor);
    }

    /**
     * @param text Subtitle content
     * @param fontSize font size
     * @param fontColor font color
     * @param vertical Vertical
     * @throws InvalidArgumentException Invalid Argument Exception
     * @see #SubtitleObject(String, int, int, int, int)
     */
    public SubtitleObject(String text, int fontSize, int fontColor,
            boolean vertical, int animatorTime)
            throws InvalidArgumentException {
        super(text, fontSize, fontColor, vertical, animatorTime);
    }

    /**
     * Copy a SubtitleObject
     * 
     * @param other the other SubtitleObject
     */
    public SubtitleObject(SubtitleObject other) {
        super(other);
    }

    /**
     * Add subtitle content; x and y are ignored
     * 
     * @param text Subtitle content
     * @param fontSize font size
     * @param fontColor font color
     * @param x subtitle x coordinate
     * @param y subtitle y coordinate
     * @see #SubtitleObject(String, int, int)
     */
    @Deprecated
    public SubtitleObject(String text, int fontSize, int fontColor,
            int x, int y) {

        // x and y are dropped.
        this(text, fontSize, fontColor);
    }

    public SubtitleObject(Context context, String webUrl) {
        super(context, webUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Parcelable.Creator<SubtitleObject> CREATOR = new Parcelable.Creator<SubtitleObject>() {
        @Override
        public SubtitleObject createFromParcel(Parcel source) {
            return new SubtitleObject(source);
        }

        @Override
        public SubtitleObject[] newArray(int size) {
            return new SubtitleObject[size];
        }
    };

    @Override
    public SubtitleObject setTimelineRange(float startTime, float duration) {
        super.setTimelineRange(startTime, duration);
        return this;
    }

    @Override
    public SubtitleObject setShowRectangle(RectF rectF) {
        super.setShowRectangle(rectF);
        return this;
    }

    @Override
    public SubtitleObject setShowPointFs(PointF leftTop, PointF rightTop,
            PointF rightBottom, PointF leftBottom) {
        super.setShowPointFs(leftTop, rightTop, rightBottom, leftBottom);
        return this;
    }

    @Override
    public SubtitleObject setFadeInOut(float fadein, float fadeout) {
        super.setFadeInOut(fadein, fadeout);
        return this;
    }

    @Override
    public SubtitleObject setAppliedByMask(boolean mask) {
        super.setAppliedByMask(mask);
        return this;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only superclass state is written. SubtitleObject(Parcel) reads it back through super.
        super.writeToParcel(dest, flags);
    }

    protected SubtitleObject(Parcel in) {
        super(in);
    }

    @Override
    public SubtitleObject moveToDraft(String draftPath) {
        // Returns null when draftPath does not exist or the file cannot be moved there.
        if (FileUtils.isExist(draftPath)) {

            // If the path already contains draftPath, a copy is returned and nothing is moved.
            if (!getPath().contains(draftPath)) {
                String localPath = getPath();
                File file = new File(localPath);
                File draftFile = new File(draftPath, file.getName());
                // Moves the file into the draft folder under the same name. The returned copy
                // points at the new location while this object keeps the old path.
                if (!file.renameTo(draftFile)) {
                    return null;
                }
                SubtitleObject newSubtitleObject = new SubtitleObject(this);
                newSubtitleObject.path = draftFile.getAbsolutePath();
                return newSubtitleObject;
            } else {
                return new SubtitleObject(this);
            }
        }
        return null;
    }
}
