/*
 * Holds the entrance and exit settings for a caption animation of one of four kinds, plus a
 * separate fade-in/fade-out setting, and carries them through Parcels, the copy constructor and
 * clone. The kind-specific setters setMove, setZoom and setExpand all write the same inDuration
 * and outDuration fields, so whichever of them runs last decides both durations. Points handed in
 * are copied into new PointF objects, so later changes to the caller's points do not reach this
 * object.
 */
package com.alvaza.models.caption;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

public final class CaptionAnimation implements Parcelable {

    /**
     * The parcel form stores a constant's ordinal and reads it back through values(), so
     * reordering or inserting constants changes how parcels already written decode.
     */
    public enum CaptionAnimationType {
        MO_ANIMATION_TYPE_MOVE,// 移动
        MO_ANIMATION_TYPE_ZOOM,//缩放
        MO_ANIMATION_TYPE_EXPAND,//展开收缩的动画
        MO_ANIMATION_TYPE_FADE// 淡入淡出
    }

    /**
     * 是否启动淡入淡出 默认启动
     */
    private boolean fade = true;
    /**
     * Fade times start at zero and change only through setFadeInOut, the copy constructor, clone
     * and the Parcel constructor.
     */
    private float fadeIn = 0.f;// 渐入时间
    private float fadeOut = 0.f;// 渐出时间

    /**
     * Every new object starts as a FADE animation; the public type constructor, setAnimationType,
     * copying and parcel reading can replace it, and the Parcel path can set it to null.
     */
    private CaptionAnimationType animationType = CaptionAnimationType.MO_ANIMATION_TYPE_FADE;

    public float getFadeIn() {
        return fadeIn;
    }

    public float getFadeOut() {
        return fadeOut;
    }

    /**
     * 设置移动属性
     */
    public void setMove(PointF pushStartPointF, float pushStartFloat, PointF pushEndPointF, float pushEndFloat) {
        // A null start point leaves any earlier start point in place while the in-duration is
        // still overwritten; the end point and out-duration follow the same rule.
        if (null != pushStartPointF) {
            this.pushStartPoint = new PointF(pushStartPointF.x, pushStartPointF.y);
        }
        this.inDuration = pushStartFloat;
        if (null != pushEndPointF) {
            this.pushEndPoint = new PointF(pushEndPointF.x, pushEndPointF.y);
        }
        this.outDuration = pushEndFloat;
    }

    public void setZoom(float zoomIn, float inDuration, float zoomOut, float outDuration) {
        // Both zoom factors are clamped to the range 0.01 to 3, e.g. zoomIn 5 becomes 3 and zoomIn
        // 0 becomes 0.01; the two durations are stored without any clamping.
        this.zoomIn = Math.min(3, Math.max(0.01f, zoomIn));
        this.zoomOut = Math.min(3, Math.max(0.01f, zoomOut));
        this.inDuration = inDuration;
        this.outDuration = outDuration;
    }

    public void setFadeInOut(boolean fade, float fadeIn, float fadeOut) {
        // Times are stored as given even when fade is false, so turning fade back on later
        // restores them.
        this.fade = fade;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
    }

    public void setExpand(float inDuration, float outDuration) {
        // Negative durations become 0, e.g. -1.5 is stored as 0, whereas setMove and setZoom keep
        // negative durations as passed.
        this.inDuration = Math.max(0, inDuration);
        this.outDuration = Math.max(0, outDuration);
    }

    public boolean isFade() {
        return fade;
    }

    public CaptionAnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(CaptionAnimationType animationType) {
        this.animationType = animationType;
    }

    /*移动类型的动画相关属性*/
    private PointF pushStartPoint;// 移动动画类型的开始坐标
    private PointF pushEndPoint;// 移动动画类型的结束坐标

    public PointF getPushStartPointF() {
        return pushStartPoint;
    }

    public PointF getPushEndPointF() {
        return pushEndPoint;
    }

    /* 缩放类型的动画相关属性*/

    private float inDuration = 0.001f;// 入场动画时间
    /**
     * Both durations start at 0.001 rather than zero and keep that value until one of the kind
     * setters, a copy or a parcel overwrites them.
     */
    private float outDuration = 0.001f;// 出场动画时间
    private float zoomIn = 1.f;// 缩放渐入
    private float zoomOut = 1.f;// 缩放渐出

    public float getZoomIn() {
        return zoomIn;
    }

    public float getZoomOut() {
        return zoomOut;
    }

    public CaptionAnimation(CaptionAnimation.CaptionAnimationType _animationType) {
        this.animationType = _animationType;
    }

    /**
     * @return 入场动画时间
     */
    public float getInDuration() {
        return inDuration;
    }

    /**
     * @return 出场动画时间
     */
    public float getOutDuration() {
        return outDuration;
    }


    /**
     * A null source leaves every field at its declared default: fade on, zero fade times, FADE
     * type, no points, durations 0.001 and zoom factors 1.
     */
    public CaptionAnimation(CaptionAnimation captionAnimation) {
        if (null != captionAnimation) {
            this.setFadeInOut(captionAnimation.fade, captionAnimation.fadeIn, captionAnimation.fadeOut);
            this.animationType = captionAnimation.animationType;
            if (null != captionAnimation.pushStartPoint) {
                // New PointF objects keep this copy independent of the source's points.
                this.pushStartPoint = new PointF(captionAnimation.pushStartPoint.x, captionAnimation.pushStartPoint.y);
            }
            if (null != captionAnimation.pushEndPoint) {
                this.pushEndPoint = new PointF(captionAnimation.pushEndPoint.x, captionAnimation.pushEndPoint.y);
            }
            this.inDuration = captionAnimation.inDuration;
            this.outDuration = captionAnimation.outDuration;
            this.zoomIn = captionAnimation.zoomIn;
            this.zoomOut = captionAnimation.zoomOut;
        }
    }

    /**
     * Used only by clone, which overwrites every field right after the declared defaults are
     * applied.
     */
    private CaptionAnimation() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; zoomIn is written before the
        // two durations and zoomOut comes last.
        dest.writeByte(this.fade ? (byte) 1 : (byte) 0);
        dest.writeFloat(this.fadeIn);
        dest.writeFloat(this.fadeOut);
        // A null type is written as -1 so the reader can restore it as null.
        dest.writeInt(this.animationType == null ? -1 : this.animationType.ordinal());
        dest.writeParcelable(this.pushStartPoint, flags);
        dest.writeParcelable(this.pushEndPoint, flags);
        dest.writeFloat(this.zoomIn);
        dest.writeFloat(this.inDuration);
        dest.writeFloat(this.outDuration);
        dest.writeFloat(this.zoomOut);
    }

    @Override
    public CaptionAnimation clone () {
        // Copies every field and gives the result its own PointF objects, so changing either
        // object afterwards does not affect the other.
        CaptionAnimation captionAnimation = new CaptionAnimation();
        captionAnimation.fade = this.fade;
        captionAnimation.fadeIn = this.fadeIn;
        captionAnimation.fadeOut = this.fadeOut;
        captionAnimation.animationType = this.animationType;
        if (null != this.pushStartPoint) {
            captionAnimation.pushStartPoint = new PointF(this.pushStartPoint.x, this.pushStartPoint.y);
        }
        if (null != this.pushEndPoint) {
            captionAnimation.pushEndPoint = new PointF(this.pushEndPoint.x, this.pushEndPoint.y);
        }
        captionAnimation.zoomIn = this.zoomIn;
        captionAnimation.zoomOut = this.zoomOut;
        captionAnimation.inDuration = this.inDuration;
        captionAnimation.outDuration = this.outDuration;
        return captionAnimation;
    }

    protected CaptionAnimation(Parcel in) {
        this.fade = in.readByte() != 0;
        this.fadeIn = in.readFloat();
        this.fadeOut = in.readFloat();
        int tmpAnimationType = in.readInt();
        // -1 maps back to null; any other value indexes values() directly, so a number outside the
        // enum's range throws ArrayIndexOutOfBoundsException.
        this.animationType = tmpAnimationType == -1 ? null : CaptionAnimationType.values()[tmpAnimationType];
        // A point written as null reads back as null, leaving the move coordinates unset.
        this.pushStartPoint = in.readParcelable(PointF.class.getClassLoader());
        this.pushEndPoint = in.readParcelable(PointF.class.getClassLoader());
        this.zoomIn = in.readFloat();
        this.inDuration = in.readFloat();
        this.outDuration = in.readFloat();
        this.zoomOut = in.readFloat();
    }

    public static final Creator<CaptionAnimation> CREATOR = new Creator<CaptionAnimation>() {
        @Override
        public CaptionAnimation createFromParcel(Parcel source) {
            return new CaptionAnimation(source);
        }

        @Override
        public CaptionAnimation[] newArray(int size) {
            return new CaptionAnimation[size];
        }
    };
}
