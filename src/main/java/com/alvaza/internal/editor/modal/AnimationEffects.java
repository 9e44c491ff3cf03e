/*
 * Holds the settings of one timed animation or filter effect on the video timeline: where it is
 * shown, how it is clipped and how it rotates. Display and clip rectangles and clip points are
 * kept as ratios of the output frame, while type, interpolation, angles, flags and filter
 * parameters go straight to the native object through native_setData. Nothing is turned into
 * pixels until applyOutputRectangle receives the output width and height, so it must be called
 * again after the rectangles change or the output size changes. writeToParcel and readFromParcel
 * must stay in matching order, and CREATOR rebuilds instances through the protected no-argument
 * constructor.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.parcel.ParcelWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频动画的设置参数
 */
public class AnimationEffects extends VisualM implements RectangleOutputApplier {
    private List<VideoObject.ClipPoint> clipPoints = new ArrayList<>();
    private boolean applied;//是否已应用
    private RectF showStartRect;
    private RectF showEndRect;
    private RectF clipStartRect;
    private RectF clipEndRect;

    /**
     * 创建指定的播放一个片段的动画.
     *
     * @param animationType 动画类型 {@link AnimationType}.
     * @param start         片段开始播放时间
     * @param end           片段结束播放时间
     * @see AnimationEffects#AnimationEffects(int, VisualM.AnimationType, int, int, RectF, RectF)
     */
    public AnimationEffects(VisualM.AnimationType animationType, int start, int end) {
        // A duration of 0 makes getIntrinsicDuration fall back to the timeline length.
        this(0, animationType, start, end, null, null);
    }

    /**
     * 创建指定的播放一个片段的动画.
     *
     * @param duration      指定动画播放时间
     * @param animationType 动画类型 {@link AnimationType}.
     * @param start         片段开始播放时间
     * @param end           片段结束播放时间
     * @see AnimationEffects#AnimationEffects(int, VisualM.AnimationType, int, int, RectF, RectF)
     */
    public AnimationEffects(int duration, VisualM.AnimationType animationType, int start, int end) {
        this(duration, animationType, start, end, null, null);
    }

    /**
     * 此构造会自动设置{@link AnimationEffects#setAppliedByMainVideo(boolean)}
     * 为 true
     * <p>
     * 创建指定的播放一个片段的动画.
     *
     * @param duration      指定动画播放时间, 为 0 时使用时间轴上的时长
     * @param animationType 动画类型 {@link AnimationType}.
     * @param start         片段开始播放时间
     * @param end           片段结束播放时间
     * @param startRect     为相对参数,动画开始显示的位置
     * @param endRect       为相对参数,动画结束显示的位置
     */
    public AnimationEffects(int duration, AnimationType animationType,
                            int start,
                            int end, RectF startRect, RectF endRect) {
        // The no-argument constructor runs first so that blending is disabled before any
        // parameters are set.
        this();

        setIntrinsicDuration(duration);
        setAnimationType(animationType);
        // Both rectangles are copied as ratios and only become pixels in applyOutputRectangle.
        setShowRectangle(startRect, endRect);
        setTimelineRange(start, end);
        setAppliedByMainVideo(true);
        setShowAngle(0, 0);
    }

    /**
     * 在指定的时间段制作一个滤镜效果
     *
     * @param filterType 滤镜类型
     * @param index      滤镜参数
     * @param start      开始时间
     * @param end        结束时间
     */
    public AnimationEffects(int filterType, int index, int start, int end) {
        // Builds a filter-only effect with width and height of 0, so the first
        // applyOutputRectangle call does not treat the size as changed.
        this();

        setTimelineRange(start, end);

        setWidth(0);
        setHeight(0);
        setShowAngle(0, 0);
        setFilterType(filterType, index);
    }

    /**
     * 在指定的时间段制作一个滤镜效果
     *
     * @param filterType   滤镜
     * @param filterParams 滤镜参数
     * @param start        开始时间
     * @param end          结束时间
     */
    public AnimationEffects(int filterType, FilterParams filterParams, int start, int end) {
        this();

        setTimelineRange(start, end);

        setWidth(0);
        setHeight(0);
        setShowAngle(0, 0);
        setFilterType(filterType, filterParams);
    }

    /**
     * Sets the id to the identity hash as a side effect, so each call reassigns the id.
     */
    @Override
    protected int getMediaObjectType() {
        setId(hashCode());
        // 动画效果对象类型
        return MO_TYPE_ANIMATION_EFFECTS;
    }

    /**
     * 滤镜效果,时间段为 {@code [0, 0]}
     */
    public AnimationEffects(int filterType, FilterParams filterParams) {
        this(filterType, filterParams, 0, 0);
    }

    /**
     * 滤镜类型为 0 的效果,指定时间轴上位置
     */
    public AnimationEffects(int timelineOffsetStart, int timelineOffsetEnd) {
        // Uses filter type 0 with filter parameter 0.
        this(0, timelineOffsetStart, timelineOffsetEnd);
    }

    /**
     * 指定滤镜类型的效果,时间段为 {@code [0, 0]}
     */
    public AnimationEffects(int filterType) {
        // Places the effect on the timeline range [0, 0].
        this(filterType, 0, 0);
    }

    /**
     * 指定滤镜类型的效果(滤镜参数为 0),指定时间轴上位置
     */
    public AnimationEffects(int filterType, int timelineOffsetStart, int timelineOffsetEnd) {
        this(filterType, 0, timelineOffsetStart, timelineOffsetEnd);
    }

    /**
     * Used by every public constructor and by CREATOR.
     */
    protected AnimationEffects() {
        setBlendEnabled(false);
    }

    protected AnimationEffects(AnimationEffects other) {
        super(other);
    }

    @Override
    public void setAnimationType(AnimationType type) {
        setAnimationType(type, Interpolation.LINER);
    }

    /**
     * 设置动画类型,{@link AnimationEffects#setShowRectangle(RectF, RectF)}
     * 匹配位置矩形参数设置
     *
     * @param type 动画类型，{@link AnimationType}.
     * @see AnimationEffects#setShowRectangle(RectF, RectF)
     */
    @Override
    public void setAnimationType(AnimationType type, Interpolation interpolator) {
        // 低 16 位为动画类型, 高 32 位为插值方式
        native_setData(MO_INDEX_MOVE_CLASS, (((long) interpolator.ordinal() << 32) & 0xFFFF00000000L)
                | (0xFFFF & type.ordinal()));
    }

    @Override
    public AnimationType getAnimationType() {
        // Only the low 16 bits hold the animation type, and the interpolation packed above them is
        // masked away.
        int ite = native_getInteger(MO_INDEX_MOVE_CLASS);
        return AnimationType.valueOf(ite & 0xFFFF);
    }

    /**
     * 设置动画是否属于主视频
     *
     * @param applied
     */
    public void setAppliedByMainVideo(boolean applied) {
        if (applied) {
            appendFlag(EP_FLAG_APPLIED_BY_MAIN_VIDEO);
        } else {
            removeFlag(EP_FLAG_APPLIED_BY_MAIN_VIDEO);
        }
    }

    /**
     * 返回该动画是否属于视频动画
     *
     * @return
     */
    public boolean isAppliedByMainVideo() {
        // Reads the same flag bit that setAppliedByMainVideo sets or clears.
        return existsFlag(EP_FLAG_APPLIED_BY_MAIN_VIDEO);
    }

    /**
     * 设置动画滤镜
     *
     * @param filterType 滤镜类型
     * @param index      结合 type
     */
    public void setFilterType(int filterType, int index) {
        setFilterType(filterType, new FilterParams(index));
    }

    public void setFilterType(int filterType, float processValue) {
        setFilterType(filterType, new FilterParams(processValue));
    }

    /**
     * Outside preview the filter type is written first, with negative values written as 0. A null
     * params is replaced by a default FilterParams so that a parameter block is always written.
     * The value returned is the filterType passed in, not the clamped one.
     */
    @Override
    protected int addFilterParametersData(int filterType, FilterParams params, ParcelWriter p,
                                          boolean preview, boolean ios) {
        if (!preview) {
            p.writeInt(filterType < 0 ? 0 : filterType);
        }
        if (null == params) {
            params = new FilterParams();
        }
        params.writeToParcel(p);
        return filterType;
    }

    /**
     * 设置展示的两个位置(起始)
     * <p/>
     * 相对参数设置
     *
     * @param startRatioRect
     * @param endRatioRect
     */
    @Override
    public void setShowRectangle(RectF startRatioRect, RectF endRatioRect) {
        // Copies are stored, so later changes to the caller's rectangles do not affect this
        // effect.
        this.showStartRect = new RectF(startRatioRect);
        this.showEndRect = new RectF(endRatioRect);
    }

    /**
     * 设置截取部分(起始)
     * <p/>
     * 相对参数
     *
     * @param startRatioRect
     * @param endRatioRect
     * @return return AnimationEffects{@code this}
     */
    public AnimationEffects setClipRectangle(RectF startRatioRect, RectF endRatioRect) {
        // Copies, as in setShowRectangle, and returns this so calls can be chained.
        this.clipStartRect = new RectF(startRatioRect);
        this.clipEndRect = new RectF(endRatioRect);
        return this;
    }

    /**
     * 显示位置(起始)
     *
     * @return 相对数据
     */
    public RectF getShowRectangleStartF() {
        return showStartRect;
    }

    /**
     * 显示位置(结束)
     *
     * @return 相对数据
     */
    public RectF getShowRectangleEndF() {
        return showEndRect;
    }

    public RectF getClipRectangleStartF() {
        return clipStartRect;
    }

    public RectF getClipShowRectangleEndF() {
        return clipEndRect;
    }

    /**
     * 设置动画显示时角度(起始)
     *
     * @param start 开始角度
     * @param end   结束角度
     * @see #setShowRectangle(RectF, RectF)
     */
    @Override
    public void setShowAngle(int start, int end) {
        // The rotation centre defaults to the middle of the frame, (0.5, 0.5) in ratio form.
        setShowAngle(start, end, new PointF(0.5f, 0.5f));
    }

    /**
     * 设置动画显示时角度(起始)
     *
     * @param start 开始角度
     * @param end   结束角度
     * @param axes  旋转中心, 比例坐标 {@code X,Y:[0,1]} 或像素坐标
     * @see #setShowRectangle(RectF, RectF)
     */
    @Override
    public void setShowAngle(int start, int end, PointF axes) {
        // 默认中心 (0.5, 0.5)
        long axen = 327685000L;
        // The ratio test comes first, so a point inside [0,1] is always read as a ratio even if
        // pixels were meant. For example (0.25, 0.75) becomes 2500<<16 | 7500. Points outside
        // [0,1] but within [0,4999] are packed as pixels, and anything else keeps the default,
        // which equals 5000<<16 | 5000.
        if (axes.x >= 0 && axes.x <= 1 && axes.y >= 0 && axes.y <= 1) {
            axen = ((long) (axes.x * 10000) << 16) | (long) (axes.y * 10000);
        } else if (axes.x <= 4999 && axes.y <= 4999 && axes.x >= 0 && axes.y >= 0) {
            axen = ((long) axes.x << 16) | (long) axes.y;
        }
        // Negative angles are stored as 65535 plus the value, so -90 becomes 65445, and
        // getShowAngleStart turns it back into -90.
        if (start < 0) {
            start = 65535 + start;
        }
        if (end < 0) {
            end = 65535 + end;
        }
        // The packed value holds the axis in bits 32 and above, the start angle in bits 16 to 31
        // and the end angle in the low 16 bits.
        native_setData(MO_INDEX_SHOW_ANGLE_PARAMS, (axen << 32) | ((long) start << 16) | end);
    }

    @Override
    public int getShowAngleStart() {
        // Values above 32767 are treated as encoded negatives, the reverse of the encoding in
        // setShowAngle.
        int start = (int) ((native_getLong(MO_INDEX_SHOW_ANGLE_PARAMS) >> 16) & 0xFFFF);
        if (start > 32767) {
            start = start - 65535;
        }
        return start;
    }

    @Override
    public int getShowAngleEnd() {
        int end = (int) (native_getLong(MO_INDEX_SHOW_ANGLE_PARAMS) & 0xFFFF);
        if (end > 32767) {
            end = end - 65535;
        }
        return end;
    }

    @Override
    public int getIntrinsicDuration() {
        // A stored duration of 0 means the timeline length is used. For example, timeline 1000 to
        // 4000 gives 3000.
        int currentInt = super.getIntrinsicDuration();
        if (0 == currentInt) {
            return getTimelineTo() - getTimelineFrom();
        } else {
            return currentInt;
        }
    }

    /**
     * 设置一个剪切点
     *
     * @param clipRect 当前时间片段显示位置
     * @param clipTime 当前时间
     */
    public void addClipTime(RectF clipRect, int clipTime) {
        // Points are kept in the order they are added, with the rectangle as a ratio. They reach
        // the native side only in applyOutputRectangle.
        clipPoints.add(new VideoObject.ClipPoint(clipRect, clipTime));
    }

    /**
     * 获取所有剪切点
     *
     * @return 数量
     */
    public int getClipListSize() {
        return clipPoints.size();
    }

    /**
     * 获取剪切点
     *
     * @param position 位置Index {@code [0, getClipListSize())}
     * @return
     */
    public VideoObject.ClipPoint getClipTime(int position) {
        // Throws IndexOutOfBoundsException for a position outside [0, getClipListSize()).
        return clipPoints.get(position);
    }


    /**
     * 删除所有剪切点
     */
    public void removeAllClipPoints() {
        // Clears only the local list. The native clip arrays are rebuilt on the next
        // applyOutputRectangle.
        clipPoints.clear();
    }

    /**
     * MO_ARRAY_INDEX_CLIP_LIST and MO_ARRAY_INDEX_CLIP_TIME_LIST are appended together, so a
     * rectangle and its time share the same index.
     */
    private void setClipPoint(Rect clipRect, int clipTime) {
        // 索引 -1 表示追加
        native_setArrayData(MO_ARRAY_INDEX_CLIP_LIST, -1, rectToLong(clipRect));
        // The time is appended right after its rectangle so that both native arrays stay
        // index-aligned.
        native_setArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST, -1, clipTime);
    }

    /**
     * Returns true only when both native removals report a non-negative result.
     */
    private boolean clearClipData() {
        boolean f1 = native_removeArrayData(MO_ARRAY_INDEX_CLIP_LIST) >= 0;
        boolean f2 = native_removeArrayData(MO_ARRAY_INDEX_CLIP_TIME_LIST) >= 0;
        return f1 && f2;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel exactly. After the superclass data comes the
        // applied byte, then for each rectangle a presence byte followed by the parcelable itself,
        // then the clip points array.
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (applied ? 1 : 0));
        dest.writeByte(showStartRect != null ? (byte) 1 : (byte) 0);
        dest.writeParcelable(showStartRect, flags);
        dest.writeByte(showEndRect != null ? (byte) 1 : (byte) 0);
        dest.writeParcelable(showEndRect, flags);
        dest.writeByte(clipStartRect != null ? (byte) 1 : (byte) 0);
        dest.writeParcelable(clipStartRect, flags);
        dest.writeByte(clipEndRect != null ? (byte) 1 : (byte) 0);
        dest.writeParcelable(clipEndRect, flags);
        VideoObject.ClipPoint[] clipPoints1 = new VideoObject.ClipPoint[clipPoints.size()];
        clipPoints.toArray(clipPoints1);
        dest.writeParcelableArray(clipPoints1, flags);
    }

    @Override
    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        // Restores the applied state, so a size check in applyOutputRectangle can skip onApply.
        applied = source.readByte() == 1;
        // A null rect is written too, as a null marker, so each rect is read whatever its flag says.
        source.readByte();
        showStartRect = source.readParcelable(getClass().getClassLoader());
        source.readByte();
        showEndRect = source.readParcelable(getClass().getClassLoader());
        source.readByte();
        clipStartRect = source.readParcelable(getClass().getClassLoader());
        source.readByte();
        clipEndRect = source.readParcelable(getClass().getClassLoader());
        // A null array leaves an empty list. The list is replaced, not added to.
        Parcelable[] clipPoints1 = source.readParcelableArray(getClass().getClassLoader());
        clipPoints = new ArrayList<>();
        for (int i = 0; clipPoints1 != null && i < clipPoints1.length; i++) {
            clipPoints.add((VideoObject.ClipPoint) clipPoints1[i]);
        }
    }

    /**
     * Builds each instance with the protected constructor and then fills it from the parcel
     * through readFromParcel.
     */
    public static final Parcelable.Creator<AnimationEffects> CREATOR
            = new Parcelable.Creator<AnimationEffects>() {
        @Override
        public AnimationEffects createFromParcel(Parcel in) {
            AnimationEffects animationEffects = new AnimationEffects();
            animationEffects.readFromParcel(in);
            return animationEffects;
        }

        @Override
        public AnimationEffects[] newArray(int size) {
            return new AnimationEffects[size];
        }
    };


    /**
     * Synchronized because it rewrites the size, the four native rectangles and the native clip
     * arrays in one sequence.
     */
    @Override
    public synchronized void applyOutputRectangle(int w, int h, EnhanceVideoEditor editor) {
        // A size change counts only if the previous size was non-zero. For example, 1280x720 to
        // 1920x1080 resets applied, so onApply runs again. The first call after width and height
        // were set to 0 does not reset it.
        if ((w != getWidth() && getWidth() != 0) || (h != getHeight() && getHeight() != 0)) {
            applied = false;
        }
        setWidth(w);
        setHeight(h);
        //开始位置
        if (null != showStartRect) {
            // Ratios are scaled and rounded. For example (0.25, 0, 0.75, 1) at 1920x1080 gives
            // (480, 0, 1440, 1080).
            Rect rect = new Rect(Math.round(showStartRect.left * w),
                    Math.round(showStartRect.top * h), Math.round(showStartRect.right * w),
                    Math.round(showStartRect.bottom * h));
            // A rectangle with no area, such as an all-zero ratio rectangle, falls back to the
            // full frame.
            if (rect.isEmpty()) {
                rect.set(0, 0, w, h);
            }
            native_setData(MO_INDEX_RC_START, null != rect ? rectToLong(rect) : 0);
        } else {
            // A missing rectangle is sent as 0.
            native_setData(MO_INDEX_RC_START, 0);
        }

        //结束位置
        if (null != showEndRect) {
            Rect rect2 = new Rect(Math.round(showEndRect.left * w), Math.round(showEndRect.top * h),
                    Math.round(showEndRect.right * w), Math.round(showEndRect.bottom * h));

            if (rect2.isEmpty()) {
                rect2.set(0, 0, w, h);
            }

            native_setData(MO_INDEX_RC_END, null != rect2 ? rectToLong(rect2) : 0);
        } else {
            native_setData(MO_INDEX_RC_END, 0);
        }

        //设置截取时 开始
        if (null != clipStartRect) {
            // The clip start is handled the same way as the display rectangles: scaled, widened to
            // the full frame when empty, and sent as 0 when absent.
            Rect rect1 = new Rect(Math.round(clipStartRect.left * w), Math.round(clipStartRect.top * h),
                    Math.round(clipStartRect.right * w), Math.round(clipStartRect.bottom * h));

            if (rect1.isEmpty()) {
                rect1.set(0, 0, w, h);
            }

            native_setData(MO_INDEX_RC_CLIP_START, null != rect1 ? rectToLong(rect1) : 0);
        } else {
            native_setData(MO_INDEX_RC_CLIP_START, 0);
        }

        // The clip end follows the same rules as the clip start.
        if (null != clipEndRect) {
            Rect rect3 = new Rect(Math.round(clipEndRect.left * w), Math.round(clipEndRect.top * h),
                    Math.round(clipEndRect.right * w), Math.round(clipEndRect.bottom * h));

            if (rect3.isEmpty()) {
                rect3.set(0, 0, w, h);
            }
            native_setData(MO_INDEX_RC_CLIP_END, null != rect3 ? rectToLong(rect3) : 0);
        } else {
            native_setData(MO_INDEX_RC_CLIP_END, 0);
        }

        //添加处理 多处裁剪

        clearClipData();
        // The native arrays are cleared before this loop so that repeated calls do not stack old
        // points. Each point's ratio rectangle is scaled by w and h and then appended together
        // with its time.
        for (int i = 0; i < clipPoints.size(); i++) {
            Rect temp = new Rect();
            temp.set(Math.round(clipPoints.get(i).rectClip.left * w),
                    Math.round(clipPoints.get(i).rectClip.top * h),
                    Math.round(clipPoints.get(i).rectClip.right * w),
                    Math.round(clipPoints.get(i).rectClip.bottom * h));
            setClipPoint(temp, clipPoints.get(i).clipTime);
        }


        // onApply runs only while the effect is not yet applied. With the default onApply
        // returning true, later calls at the same size skip it.
        if (!applied) {
            applied = onApply(editor);
        }
    }

    /**
     * 不支持拷贝
     *
     * @throws UnsupportedOperationException 总是抛出
     */
    @Override
    public M clone() {
        // Every call throws, so instances cannot be copied through clone.
        throw new UnsupportedOperationException("Not support!");
    }


    /**
     * Hook for subclasses, whose result becomes the applied state. The default reports success
     * without doing anything.
     */
    protected boolean onApply(EnhanceVideoEditor editor) {
        return true;
    }
}
