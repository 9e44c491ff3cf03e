/*
 * Holds one timed span of a clip's animation: a timeline range from lineFrom to lineTo, a trim
 * range, an audio-mute flag and an ordered list of AnimationObject keyframes. The group can be
 * cloned and can be sent through an Android Parcel. writeToParcel writes the four times, the
 * keyframe list and the mute flag in a fixed order, and the Parcel constructor reads them back in
 * that order. The keyframe list is rebuilt through AnimationObject.CREATOR.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 动画组，List<AnimationObject>
 */
public class AnimationGroup implements Parcelable {
    @Override
    public String toString() {
        return "AnimationGroup{" +
                "lineFrom=" + lineFrom +
                ", lineTo=" + lineTo +
                ", trimStart=" + trimStart +
                ", trimEnd=" + trimEnd +
                ", mAudioMute=" + mAudioMute +
                '}';
    }

    /**
     * Builds a fresh list, so adding or removing keyframes on the copy leaves this group's list
     * untouched. The AnimationObject elements themselves are shared, not cloned. An invalid group
     * (null or empty list) gets an empty list rather than null.
     */
    @Override
    public AnimationGroup clone() {
        List<AnimationObject> animationObjectList = new ArrayList<>();
        if (isValid())
            animationObjectList.addAll(animationObjects);
        AnimationGroup animationGroup = new AnimationGroup(getLineFrom(), getLineTo(), getTrimStart(), getTrimEnd(),
                animationObjectList);
        animationGroup.setAudioMute(mAudioMute);
        return animationGroup;
    }

    /**
     * Times and trim stay 0 and mute stays false; only the keyframe list is set.
     */
    public AnimationGroup(List<AnimationObject> animationObjects) {
        this.animationObjects = animationObjects;
    }

    /**
     * True only with at least one keyframe; a null list and an empty list both count as invalid.
     */
    public boolean isValid() {
        return null != animationObjects && animationObjects.size() > 0;
    }

    /**
     * Trim start and end stay 0 with this constructor.
     */
    public AnimationGroup(float lineFrom, float lineTo, List<AnimationObject> animationObjects) {
        this.lineFrom = lineFrom;
        this.lineTo = lineTo;
        this.animationObjects = animationObjects;
    }

    public AnimationGroup(float lineFrom, float lineTo, float trimStart, float trimEnd, List<AnimationObject> animationObjects) {
        this.lineFrom = lineFrom;
        this.lineTo = lineTo;
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
        this.animationObjects = animationObjects;
    }

    public float getLineFrom() {
        return lineFrom;
    }

    public float getLineTo() {
        return lineTo;
    }

    public float getTrimStart() {
        return trimStart;
    }

    public float getTrimEnd() {
        return trimEnd;
    }

    /**
     * Rounds the span to three decimals, half up: lineFrom 1.2 and lineTo 3.4567 give 2.2567,
     * returned as 2.257.
     */
    public float getLineDuration() {
        return new BigDecimal(lineTo - lineFrom).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public List<AnimationObject> getAnimationObjectList() {
        return animationObjects;
    }

    private float lineFrom = 0;                                //开始时间

    private float lineTo = 0;                                  //结束时间

    private float trimStart = 0;                               //裁剪 开始时间，原rate

    private float trimEnd = 0;                                 //裁剪 结束时间，原rate

    private List<AnimationObject> animationObjects;             //多动画集合

    public boolean isAudioMute() {
        return mAudioMute;
    }

    public void setAudioMute(boolean audioMute) {
        mAudioMute = audioMute;
    }

    private boolean mAudioMute = false;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The list goes through writeTypedList, so a null list is written as a null marker rather than
     * as an empty list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.lineFrom);
        dest.writeFloat(this.lineTo);
        dest.writeFloat(this.trimStart);
        dest.writeFloat(this.trimEnd);
        dest.writeTypedList(this.animationObjects);
        dest.writeInt(this.mAudioMute ? 1 : 0);
    }

    public static final Parcelable.Creator<AnimationGroup> CREATOR = new Parcelable.Creator<AnimationGroup>() {
        @Override
        public AnimationGroup createFromParcel(Parcel source) {
            return new AnimationGroup(source);
        }

        @Override
        public AnimationGroup[] newArray(int size) {
            return new AnimationGroup[size];
        }
    };

    /**
     * createTypedArrayList rebuilds each keyframe with AnimationObject.CREATOR and gives null back
     * if a null list was written.
     */
    protected AnimationGroup(Parcel in) {
        this.lineFrom = in.readFloat();
        this.lineTo = in.readFloat();
        this.trimStart = in.readFloat();
        this.trimEnd = in.readFloat();
        this.animationObjects = in.createTypedArrayList(AnimationObject.CREATOR);
        this.mAudioMute = in.readByte() == 1;
    }
}
