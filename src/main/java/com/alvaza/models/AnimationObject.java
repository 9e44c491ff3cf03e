/*
 * Describes one animation keyframe for a media object: a relative time point plus the visual state
 * at that point. Position is given either as a rectangle or as four corner points, alongside an
 * optional source crop, alpha, rotation, anchor, interpolation and a list of visual filter
 * configs. Most setters return this so calls can be chained. clone makes a deep copy. The Parcel
 * form starts with a marker string and a format version, so the reader can tell it apart from an
 * older layout without them and fall back to readLegacy.
 */
package com.alvaza.models;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 动画对象
 */
public class AnimationObject implements Parcelable {

    private float atTime;

    public enum AnimationInterpolation {
        /**
         * 线性
         */
        LINER,
        /**
         * 先加速 后减速
         */
        ACCELERATE_DECELERATE,
        /**
         * 加速
         */
        ACCELERATE,
        /**
         * 减速
         */
        DECELERATE,
        /**
         * 周期
         */
        CYCLE;

        /**
         * Indexes values() by ordinal, so it depends on declaration order and throws
         * ArrayIndexOutOfBoundsException outside 0..4. Reordering the constants would change the
         * meaning of ordinals already written by writeToParcel.
         */
        public static AnimationInterpolation valueOf(int value) {
            return AnimationInterpolation.values()[value];
        }
    }

    /**
     * 相对于MediaObject 起止 的相对位置 比如： 0,1
     *
     * @param atTime 相对于MediaObject 起止 的相对位置
     */
    public AnimationObject(float atTime) {
        this.atTime = atTime;
    }

    public AnimationObject setAtTime(float atTime) {
        this.atTime = atTime;
        return this;
    }

    @Override
    public String toString() {
        return "AnimationObject{" +
                "atTime=" + atTime +
                ", anchorPoint=" + anchorPoint +
                ", rotate=" + rotate +
                ", mVisualFilterConfigList=" + visualFilterConfigs +
                ", mShowRectF=" + rectPosition +
                ", mClipRect=" + clipRect +
                ", mAlpha=" + alpha +
                ", mAnimationInterpolation=" + animationInterpolation +
                ", mLt=" + lt +
                ", mRt=" + rt +
                ", mLb=" + lb +
                ", mRb=" + rb +
                ", mShowByRectF=" + showByRectF +
                '}';
    }

    /**
     * Creates the list lazily on the first non-null add and ignores null arguments. The getter
     * returns null until something has been added.
     */
    public void addVisualFilterConfig(VisualFilterConfig visualFilterConfig) {
        if (null != visualFilterConfig) {
            if (null == visualFilterConfigs)
                visualFilterConfigs = new ArrayList<>();
            visualFilterConfigs.add(visualFilterConfig);
        }
    }

    public List<VisualFilterConfig> getVisualFilterConfigList() {
        return visualFilterConfigs;
    }

    private List<VisualFilterConfig> visualFilterConfigs;     //图像特效集合

    private RectF rectPosition = null;                        //rectF代表的位置

    private Rect clipRect = null;                             //对原素材进行裁剪。相对与原素材的像素位置

    /**
     * Stores a copy, so later changes to the caller's Rect do not reach this keyframe.
     */
    public AnimationObject setClipRect(Rect clipRect) {
        this.clipRect = new Rect(clipRect);
        return this;
    }

    /**
     * A crop counts only when it is set and non-empty; a Rect with zero width or height means no
     * crop.
     */
    public boolean clipIsValid() {
        return clipRect != null && !clipRect.isEmpty();
    }

    public Rect getClipRect() {
        return clipRect;
    }

    public float getAlpha() {
        return alpha;
    }

    /**
     * Clamps to 0..1: 1.5 becomes 1 and -0.2 becomes 0.
     */
    public void setAlpha(float alpha) {
        this.alpha = Math.min(1, Math.max(0, alpha));
    }

    private float alpha = 1.0f;

    private AnimationInterpolation animationInterpolation;  //插值器

    public AnimationInterpolation getAnimationInterpolation() {
        return animationInterpolation;
    }

    public AnimationObject setAnimationInterpolation(AnimationInterpolation animationInterpolation) {
        this.animationInterpolation = animationInterpolation;
        return this;
    }

    public float getAtTime() {
        return atTime;
    }

    public PointF getAnchorPoint() {
        return anchorPoint;
    }

    public AnimationObject setAnchorPoint(PointF anchorPoint) {
        this.anchorPoint = anchorPoint;
        return this;
    }

    private PointF anchorPoint;

    public int getRotate() {
        return rotate;
    }

    public AnimationObject setRotate(int rotate) {
        this.rotate = rotate;
        return this;
    }

    private int rotate;

    public RectF getRectPosition() {
        return rectPosition;
    }

    public AnimationObject() {

    }

    /**
     * Copies the rectangle and switches to rectangle mode. Whichever of this and setShowPointFs
     * runs last decides which position data applies.
     */
    public AnimationObject setRectPosition(RectF rectPosition) {
        this.rectPosition = new RectF(rectPosition);
        this.showByRectF = true;
        return this;
    }

    private PointF lt;
    private PointF rt;
    private PointF lb;
    private PointF rb;

    /**
     * Switches to four-corner mode. The points are stored as given rather than copied, so later
     * changes to them show through here; only clone copies them.
     */
    public AnimationObject setShowPointFs(PointF lt, PointF rt, PointF lb, PointF rb) {
        this.lt = lt;
        this.rt = rt;
        this.lb = lb;
        this.rb = rb;
        this.showByRectF = false;
        return this;
    }

    public PointF getLt() {
        return lt;
    }

    public PointF getRt() {
        return rt;
    }

    public PointF getLb() {
        return lb;
    }

    public PointF getRb() {
        return rb;
    }

    public boolean isShowByRectF() {
        return showByRectF;
    }

    /**
     * Rectangle mode is the default until setShowPointFs is called.
     */
    private boolean showByRectF = true;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written right after the marker; the Parcel constructor reads this value and discards it.
     */
    private final int formatVersion = 1;

    /**
     * The marker and version come first, then fields in the order the Parcel constructor mirrors.
     * Interpolation is written as its ordinal, or -1 for null. The filter list and the crop rect
     * come last, after the fields the legacy layout also had.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString("180724AnimObj");
        dest.writeInt(formatVersion);
        dest.writeFloat(this.atTime);
        dest.writeParcelable(this.anchorPoint, flags);
        dest.writeInt(this.rotate);
        dest.writeParcelable(this.rectPosition, flags);
        dest.writeFloat(this.alpha);
        dest.writeInt(this.animationInterpolation == null ? -1 : this.animationInterpolation.ordinal());
        dest.writeParcelable(this.lt, flags);
        dest.writeParcelable(this.rt, flags);
        dest.writeParcelable(this.lb, flags);
        dest.writeParcelable(this.rb, flags);
        dest.writeByte(this.showByRectF ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.visualFilterConfigs);
        dest.writeParcelable(this.clipRect, flags);
    }

    /**
     * Deep copy: the points, the rects and each VisualFilterConfig are copied, so the clone can be
     * edited independently. An empty filter list leaves the clone's list null.
     */
    @Override
    public AnimationObject clone() {
        AnimationObject object = new AnimationObject();
        object.atTime = atTime;
        if (null != anchorPoint) {
            object.anchorPoint = new PointF(anchorPoint.x, anchorPoint.y);
        }
        object.rotate = rotate;
        if (null != rectPosition) {
            object.rectPosition = new RectF(rectPosition);
        }
        object.showByRectF = showByRectF;
        object.alpha = alpha;
        object.animationInterpolation = animationInterpolation;
        if (null != lt) {
            object.lt = new PointF(lt.x, lt.y);
        }
        if (null != rt) {
            object.rt = new PointF(rt.x, rt.y);
        }
        if (null != lb) {
            object.lb = new PointF(lb.x, lb.y);
        }
        if (null != rb) {
            object.rb = new PointF(rb.x, rb.y);
        }
        if (null != visualFilterConfigs && visualFilterConfigs.size() > 0) {
            final int size = visualFilterConfigs.size();
            object.visualFilterConfigs = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                object.visualFilterConfigs.add(visualFilterConfigs.get(i).clone());
            }
        }
        if (null != clipRect) {
            object.clipRect = new Rect(clipRect);
        }
        return object;
    }

    /**
     * Saves the start position so that, when the first string is not the marker, the stream can be
     * rewound and read as the older layout.
     */
    protected AnimationObject(Parcel in) {

        final int dataPosition = in.dataPosition();

        if ("180724AnimObj".equals(in.readString())) {
            in.readInt();
            this.atTime = in.readFloat();
            this.anchorPoint = in.readParcelable(PointF.class.getClassLoader());
            this.rotate = in.readInt();
            this.rectPosition = in.readParcelable(RectF.class.getClassLoader());
            this.alpha = in.readFloat();
            int tmpAnimationInterpolation = in.readInt();
            // -1 and any ordinal at or past the number of constants both map to null instead of
            // throwing.
            this.animationInterpolation = tmpAnimationInterpolation == -1 ||
                    tmpAnimationInterpolation >= AnimationInterpolation.values().length ? null : AnimationInterpolation
                    .values()[tmpAnimationInterpolation];
            this.lt = in.readParcelable(PointF.class.getClassLoader());
            this.rt = in.readParcelable(PointF.class.getClassLoader());
            this.lb = in.readParcelable(PointF.class.getClassLoader());
            this.rb = in.readParcelable(PointF.class.getClassLoader());
            this.showByRectF = in.readByte() != 0;
            this.visualFilterConfigs = in.createTypedArrayList(VisualFilterConfig.CREATOR);
            this.clipRect = in.readParcelable(Rect.class.getClassLoader());
        } else {
            in.setDataPosition(dataPosition);
            readLegacy(in);
        }
    }

    /**
     * Reads the older layout, which has no marker or version and ends after showByRectF. The
     * filter configs and crop rect stay null.
     */
    @Deprecated
    private void readLegacy(Parcel in) {
        this.atTime = in.readFloat();
        this.anchorPoint = in.readParcelable(PointF.class.getClassLoader());
        this.rotate = in.readInt();
        this.rectPosition = in.readParcelable(RectF.class.getClassLoader());
        this.alpha = in.readFloat();
        int tmpAnimationInterpolation = in.readInt();
        this.animationInterpolation = tmpAnimationInterpolation == -1 ? null : AnimationInterpolation.values()[tmpAnimationInterpolation];
        this.lt = in.readParcelable(PointF.class.getClassLoader());
        this.rt = in.readParcelable(PointF.class.getClassLoader());
        this.lb = in.readParcelable(PointF.class.getClassLoader());
        this.rb = in.readParcelable(PointF.class.getClassLoader());
        this.showByRectF = in.readByte() != 0;
    }

    public static final Parcelable.Creator<AnimationObject> CREATOR = new Parcelable.Creator<AnimationObject>() {
        @Override
        public AnimationObject createFromParcel(Parcel source) {
            return new AnimationObject(source);
        }

        @Override
        public AnimationObject[] newArray(int size) {
            return new AnimationObject[size];
        }
    };
}
