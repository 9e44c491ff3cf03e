/*
 * Describes one caption overlay: a source file with its creation size, a timeline range, a
 * placement given either as a rectangle or as four corner points plus an integer angle, fade
 * times, an optional CaptionAnimation, a filter config list and a list of AnimationObjects.
 * Instances come from a checked path, from a media object probed for its size, from another
 * instance by copy or clone, or from a Parcel. The Parcel form starts with a header string and a
 * version number, and parcels lacking the header are read in an older, shorter layout. The fluent
 * setters return this so calls can be chained, and moveToDraft returns a copy whose file sits in a
 * draft folder.
 */
package com.alvaza.models.caption;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvaza.base.lib.utils.FileUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.M;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.AnimationObject;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.models.VisualFilterInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CaptionLiteObject implements Parcelable, VisualFilterInterface {


    /**
     * True means showRectF gives the placement, false means the four corner points do; only
     * setShowPointFs turns it off, and setShowRectF does not turn it back on.
     */
    public boolean isShowByRectF() {
        return showByRectF;
    }

    /**
     * Set by the five-argument constructor or setAppliedByMask and carried through copy, clone and
     * Parcel; no other code in this class reads it.
     */
    private boolean appliedByMask;
    protected String path;                           //文件路径
    private int width;                         //宽
    private int height;                        //高
    private float timelineStart;            //开始时间
    private float timelineEnd;              //结束时间
    private RectF showRectF;                // 字幕显示位置
    private float fadeInTime = 0.f;                 // 渐入时间
    private float fadeOutTime = 0.f;                // 渐出时间
    /**
     * Only parcels of version 2 or later carry the angle; older and legacy parcels leave it at 0.
     */
    private int angle = 0;                  // 角度
    private CaptionAnimation captionAnimation;    // 字幕动画

    /*--------画框相关参数----------*/
    private boolean showByRectF = true;                    // 是否按矩形显示

    /**
     * setShowPointFs stores the caller's points as given, while the copy constructor and clone
     * build new PointF objects for them.
     */
    private PointF ltPoint;                       // 左上点
    private PointF rtPoint;                       // 右上点
    private PointF lbPoint;                       // 左下点
    private PointF rbPoint;                       // 右下点

    public PointF getLt() {
        return ltPoint;
    }

    public PointF getRt() {
        return rtPoint;
    }

    public PointF getLb() {
        return lbPoint;
    }

    public PointF getRb() {
        return rbPoint;
    }

    public CaptionLiteObject(String path, int width, int height) {
        // Paths starting with "asset" skip the existence check; any other path must name an
        // existing file, so an empty string or a missing file throws IllegalArgumentException.
        // Width and height are not checked.
        if (TextUtils.isEmpty(path) || (!path.startsWith("asset") && !new File(path).exists())) {
            throw new IllegalArgumentException("Invalid subtitle path.");
        }
        this.path = path;
        this.width = width;
        this.height = height;
    }

    /**
     * @param path          字幕路径
     * @param width         创建时的宽度
     * @param height        创建时的高度
     * @param appliedByMask 生成的字幕是否是mask类型的
     */
    public CaptionLiteObject(final String path, final int width, final int height, final boolean appliedByMask, int changeFilter) throws InvalidArgumentException {
        this(path, width, height);
        this.appliedByMask = appliedByMask;
        // Replaces the filter list with a single config of the given type carrying the value 0.2.
        changeFilter(changeFilter, 0.2f);
    }

    public CaptionLiteObject(Context context, String path) {
        // Opens the path as a media object only to read its width and height; the object is
        // recycled on both the failure and the success path.
        M temp = EnhanceVideoEditor.createMediaObject(context, path);
        // A null result or a non-visual media object is rejected; a non-visual one is recycled
        // before the exception is thrown.
        if (null == temp || !(temp instanceof VisualM)) {
            if (null != temp) {
                temp.recycle();
            }
            throw new IllegalArgumentException("Invalid subtitle. path:" + path);
        }

        this.path = path;
        this.width = ((VisualM) temp).getWidth();
        this.height = ((VisualM) temp).getHeight();
        temp.recycle();
    }

    /**
     * showRectF, captionAnimation and animationList end up shared with the source, while the
     * corner points get new PointF objects and the filter list becomes a new ArrayList holding the
     * same configs. tag and the bound internal object are not carried over.
     */
    public CaptionLiteObject(CaptionLiteObject captionLiteObject) {
        this.path = captionLiteObject.getPath();
        this.width = captionLiteObject.getWidth();
        this.height = captionLiteObject.getHeight();
        this.timelineStart = captionLiteObject.getTimelineStart();
        this.timelineEnd = captionLiteObject.getTimelineEnd();
        this.showRectF = captionLiteObject.getShowRectF();
        this.fadeInTime = captionLiteObject.getFadeInTime();
        this.fadeOutTime = captionLiteObject.getFadeOutTime();
        this.captionAnimation = captionLiteObject.getCaptionAnimation();
        this.animationList = captionLiteObject.getAnimationList();
        this.showByRectF = captionLiteObject.isShowByRectF();
        if (null != captionLiteObject.ltPoint) {
            this.ltPoint = new PointF(captionLiteObject.ltPoint.x, captionLiteObject.ltPoint.y);
        }
        if (null != captionLiteObject.rtPoint) {
            this.rtPoint = new PointF(captionLiteObject.rtPoint.x, captionLiteObject.rtPoint.y);
        }
        if (null != captionLiteObject.lbPoint) {
            this.lbPoint = new PointF(captionLiteObject.lbPoint.x, captionLiteObject.lbPoint.y);
        }
        if (null != captionLiteObject.rbPoint) {
            this.rbPoint = new PointF(captionLiteObject.rbPoint.x, captionLiteObject.rbPoint.y);
        }
        this.angle = captionLiteObject.getAngle();
        this.appliedByMask = captionLiteObject.isAppliedByMask();
        // The checked exception is caught and printed here, so it never makes the copy constructor
        // fail.
        try {
            this.changeFilterList(captionLiteObject.getFilterList());
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by clone, which bypasses the path validation of the public constructors.
     */
    private CaptionLiteObject() {
    }

    @Override
    public String toString() {
        return "CaptionLiteObject{" +
                ", mPath='" + path + '\'' +
                ", mStartTimeline=" + timelineStart +
                ", mEndTimeline=" + timelineEnd +
                ", showRectF=" + showRectF +
                '}';
    }

    //　时间线
    public CaptionLiteObject setTimelineRange(final float startTime, final float endTime) {
        // Both times are stored as given; nothing checks that start is at or before end.
        this.timelineStart = startTime;
        this.timelineEnd = endTime;
        return this;
    }

    // 显示框
    @Deprecated
    public CaptionLiteObject setShowRectangle(final RectF showRectF) {
        return setShowRectF(showRectF);
    }

    public CaptionLiteObject setShowRectF(final RectF showRectF) {
        // Keeps the caller's RectF itself, so later changes to it move the caption, and leaves
        // showByRectF as it was.
        this.showRectF = showRectF;
        return this;
    }

    public int getAngle() {
        return angle;
    }

    public CaptionLiteObject setAngle(final int angle) {
        this.angle = angle;
        return this;
    }

    // 点坐标
    public CaptionLiteObject setShowPointFs(final PointF lt, final PointF rt, final PointF lb, final PointF rb) {
        // Stores the caller's points as given and switches the placement to corner points.
        this.ltPoint = lt;
        this.rtPoint = rt;
        this.lbPoint = lb;
        this.rbPoint = rb;
        this.showByRectF = false;
        return this;
    }

    // 渐入/渐出
    public CaptionLiteObject setFadeInOut(final float fadeIn, final float fadeOut) {
        this.fadeInTime = fadeIn;
        this.fadeOutTime = fadeOut;
        return this;
    }

    // 字幕动画
    CaptionLiteObject setCaptionAnimation(final CaptionAnimation captionAnimation) {
        // Package-private: code outside this package can read the animation but not replace it.
        this.captionAnimation = captionAnimation;
        return this;
    }

    //获取属性
    public String getPath() {
        return path;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getTimelineStart() {
        return timelineStart;
    }

    public float getTimelineEnd() {
        return timelineEnd;
    }

    public RectF getShowRectF() {
        return showRectF;
    }

    public float getFadeInTime() {
        return fadeInTime;
    }

    public float getFadeOutTime() {
        return fadeOutTime;
    }

    public CaptionAnimation getCaptionAnimation() {
        return captionAnimation;
    }

    public boolean isAppliedByMask() {
        return appliedByMask;
    }

    public CaptionLiteObject setAppliedByMask(boolean appliedByMask) {
        this.appliedByMask = appliedByMask;
        return this;
    }

    private List<VisualFilterConfig> filterList;

    @Override
    public void changeFilterList(List<VisualFilterConfig> filterList) throws InvalidArgumentException {
        // Reuses the existing list when one exists, clearing it first, so a list obtained earlier
        // from getFilterList changes too; null or empty input leaves an empty list rather than
        // null.
        if (null == this.filterList) {
            this.filterList = new ArrayList<>();
        } else {
            this.filterList.clear();
        }
        if (null != filterList && filterList.size() > 0) {
            this.filterList.addAll(filterList);
        }
    }

    @Override
    public void changeFilter(final int type, final float... value) throws InvalidArgumentException {
        if (null == this.filterList) {
            this.filterList = new ArrayList<>();
        } else {
            this.filterList.clear();
        }
        // Whatever was in the list before is dropped, so afterwards it holds exactly one config.
        this.filterList.add(new VisualFilterConfig(type, value));
    }

    @Override
    public void changeFilter(final VisualFilterConfig visualFilterConfig) throws InvalidArgumentException {
        if (null == this.filterList) {
            this.filterList = new ArrayList<>();
        } else {
            this.filterList.clear();
        }
        // A null config leaves an empty list rather than null.
        if (null != visualFilterConfig) {
            this.filterList.add(visualFilterConfig);
        }
    }

    @Override
    public List<VisualFilterConfig> getFilterList() {
        // Returns the internal list itself; it is null for objects built by the three-argument or
        // Context constructor until one of the change methods runs.
        return filterList;
    }

    /*********************************一些外部使用的数据***********************************/
    @Override
    public int describeContents() {
        return 0;
    }

    //set tag
    private Object tag = null;

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    private Object internalObject = null;

    public void bindInternalObject(Object o) {
        this.internalObject = o;
    }

    public Object getBindInternalObject() {
        return internalObject;
    }

    public static final Creator<CaptionLiteObject> CREATOR = new Creator<CaptionLiteObject>() {
        @Override
        public CaptionLiteObject createFromParcel(Parcel in) {
            return new CaptionLiteObject(in);
        }

        @Override
        public CaptionLiteObject[] newArray(int size) {
            return new CaptionLiteObject[size];
        }
    };

    /*********************************字幕动画的参数***********************************/
    private List<AnimationObject> animationList;

    public List<AnimationObject> getAnimationList() {
        return animationList;
    }

    public void setAnimationList(List<AnimationObject> animationList) {
        this.animationList = animationList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The header and version let the reader tell this layout from the legacy one. The angle,
        // added in version 2, is written right after the version and before the version-1 fields,
        // and the Parcel constructor must read the fields in this same order.
        dest.writeString(CAPTION_OBJECT_HEADER);
        dest.writeInt(2);                       //当前版本
        //version 2
        dest.writeInt(angle);

        //version 1
        dest.writeString(this.path);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeFloat(this.timelineStart);
        dest.writeFloat(this.timelineEnd);
        dest.writeParcelable(this.showRectF, flags);
        dest.writeFloat(this.fadeInTime);
        dest.writeFloat(this.fadeOutTime);
        dest.writeParcelable(this.captionAnimation, flags);
        // A null list is written as null and reads back as null through createTypedArrayList.
        dest.writeTypedList(this.filterList);
        dest.writeByte((byte) (this.appliedByMask ? 1 : 0));
        dest.writeByte((byte) (this.showByRectF ? 1 : 0));
        dest.writeParcelable(this.ltPoint, flags);
        dest.writeParcelable(this.rtPoint, flags);
        dest.writeParcelable(this.lbPoint, flags);
        dest.writeParcelable(this.rbPoint, flags);
        dest.writeTypedList(this.animationList);
    }

    @Override
    public CaptionLiteObject clone() {
        // Unlike the copy constructor, clone gives the result its own RectF, CaptionAnimation,
        // corner points and cloned list elements, so the two objects share no mutable state except
        // tag-free strings.
        CaptionLiteObject captionLiteObject = new CaptionLiteObject();
        captionLiteObject.path = this.path;
        captionLiteObject.angle = this.angle;
        captionLiteObject.width = this.width;
        captionLiteObject.height = this.height;
        captionLiteObject.timelineStart = this.timelineStart;
        captionLiteObject.timelineEnd = this.timelineEnd;
        if (null != this.captionAnimation) {
            captionLiteObject.captionAnimation = this.captionAnimation.clone();
        }
        captionLiteObject.fadeInTime = this.fadeInTime;
        captionLiteObject.fadeOutTime = this.fadeOutTime;

        captionLiteObject.appliedByMask = this.appliedByMask;
        captionLiteObject.showByRectF = this.showByRectF;
        if (null != this.showRectF) {
            captionLiteObject.showRectF = new RectF(this.showRectF);
        }
        if (null != this.ltPoint) {
            captionLiteObject.ltPoint = new PointF(this.ltPoint.x, this.ltPoint.y);
        }
        if (null != this.rtPoint) {
            captionLiteObject.rtPoint = new PointF(this.rtPoint.x, this.rtPoint.y);
        }
        if (null != this.lbPoint) {
            captionLiteObject.lbPoint = new PointF(this.lbPoint.x, this.lbPoint.y);
        }
        if (null != this.rbPoint) {
            captionLiteObject.rbPoint = new PointF(this.rbPoint.x, this.rbPoint.y);
        }

        // An empty source list comes out as null in the clone rather than as an empty list; the
        // animation list below follows the same rule.
        if (null != this.filterList && this.filterList.size() > 0) {
            captionLiteObject.filterList = new ArrayList<>();
            int size = this.filterList.size();
            for (int i = 0; i < size; i++) {
                captionLiteObject.filterList.add(this.filterList.get(i).clone());
            }
        }
        if (null != this.animationList && this.animationList.size() > 0) {
            captionLiteObject.animationList = new ArrayList<>();
            int size = this.animationList.size();
            for (int i = 0; i < size; i++) {
                captionLiteObject.animationList.add(this.animationList.get(i).clone());
            }
        }
        return captionLiteObject;
    }

    /**
     * Compared with equals against the first string in a parcel; changing it would make every
     * parcel written with the old value be read in the legacy layout.
     */
    static final String CAPTION_OBJECT_HEADER = "180724SubObj";

    protected CaptionLiteObject(Parcel in) {
        // The position is saved so that a parcel without the header can be read again from its
        // start.
        int index = in.dataPosition();
        String flag = in.readString();
        if (CAPTION_OBJECT_HEADER.equals(flag)) {
            int readVersion = in.readInt();
            // Version-1 parcels have no angle field, so the angle stays 0 and the path is read
            // next.
            if (readVersion >= 2) {
                this.angle = in.readInt();
            }
            this.path = in.readString();
            this.width = in.readInt();
            this.height = in.readInt();
            this.timelineStart = in.readFloat();
            this.timelineEnd = in.readFloat();
            this.showRectF = in.readParcelable(RectF.class.getClassLoader());
            this.fadeInTime = in.readFloat();
            this.fadeOutTime = in.readFloat();
            this.captionAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
            this.filterList = in.createTypedArrayList(VisualFilterConfig.CREATOR);
            this.appliedByMask = in.readByte() != 0;
            this.showByRectF = in.readByte() != 0;
            this.ltPoint = in.readParcelable(PointF.class.getClassLoader());
            this.rtPoint = in.readParcelable(PointF.class.getClassLoader());
            this.lbPoint = in.readParcelable(PointF.class.getClassLoader());
            this.rbPoint = in.readParcelable(PointF.class.getClassLoader());
            this.animationList = in.createTypedArrayList(AnimationObject.CREATOR);
        } else {
            // Rewinding is needed because the legacy layout starts with the path, so the string
            // just consumed as a possible header was the path.
            in.setDataPosition(index);
            this.readFromLegacyParcel(in);
        }
    }

    @Deprecated
    private void readFromLegacyParcel(Parcel in) {
        this.path = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.timelineStart = in.readFloat();
        this.timelineEnd = in.readFloat();
        this.showRectF = in.readParcelable(RectF.class.getClassLoader());
        this.fadeInTime = in.readFloat();
        this.fadeOutTime = in.readFloat();
        // The two ints between the fade times and the animation are read and discarded to keep the
        // position aligned. Legacy parcels carry no angle, filters, mask flag, corner points or
        // animation list, so those keep their defaults, with showByRectF left true.
        in.readInt();
        in.readInt();
        this.captionAnimation = in.readParcelable(CaptionAnimation.class.getClassLoader());
    }

    public CaptionLiteObject moveToDraft(String draftPath) {
        // Returns null when the draft path does not exist.
        if (FileUtils.isExist(draftPath)) {
            // This is a substring test: a path containing draftPath anywhere counts as already in
            // the draft, and the returned copy keeps the same path.
            if (!getPath().contains(draftPath)) {
                File source = new File(getPath());
                // E.g. a path /x/cap.png with draftPath /d copies the file to /d/cap.png and the
                // returned copy points there, while this object keeps its own path.
                File target = new File(draftPath, source.getName());
                FileUtils.syncCopyFile(source, target, null);
                // Built with the copy constructor, so the result shares showRectF,
                // captionAnimation and animationList with this object.
                CaptionLiteObject obj = new CaptionLiteObject(this);
                obj.path = target.getAbsolutePath();
                return obj;
            } else {
                return new CaptionLiteObject(this);
            }

        } else {
            return null;
        }
    }
}
