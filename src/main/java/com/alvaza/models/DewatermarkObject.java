/*
 * Describes a region of the video frame to hide with blur, mosaic or a watermark filter over a
 * timeline range, tied to a VirtualVideo and its player. The usual order is setVirtualVideo, which
 * also copies the player's layout size into parentSize, then setMORectF, then apply. For blur or
 * mosaic, apply writes a white PNG sized to the region and wraps it in a CaptionLiteObject that
 * carries a mask filter. For the watermark type, createEffect instead builds an AnimationEffects
 * over displayRect. Later edits reach the video through notifyUpdate, which acts only after apply
 * and while the player is paused.
 */
package com.alvaza.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.alvaza.VirtualVideo;
import com.alvaza.VirtualVideoView;
import com.alvaza.base.lib.utils.BitmapUtils;
import com.alvaza.exception.InvalidArgumentException;
import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.caption.CaptionAnimation;
import com.alvaza.models.caption.CaptionLiteObject;
import com.alvaza.models.internal.MosaicLayer;
import com.alvaza.utils.MiscUtils;
import com.alvaza.utils.aefragment.FileNames;

/**
 * 去水印
 */
public class DewatermarkObject implements Parcelable {

    /**
     * Ordinals are written to the parcel, so reordering the constants changes what stored parcels
     * read back.
     */
    public enum Type {
        blur, mosaic,
        watermark
    }


    /**
     * 指定时间轴范围
     */
    private float timelineStart;
    /**
     * Timeline bounds are in seconds; createEffect converts them to milliseconds with
     * MiscUtils.s2ms.
     */
    private float timelineEnd;
    private Type type = Type.mosaic;
    /**
     * Kept within 0 to 1 by setValue.
     */
    private float value = 0.5f;
    /**
     * recycle releases this if it is an AnimationEffects or a MosaicLayer.
     */
    private Object internalObject;
    /**
     * Starts at 1x1, so setVirtualVideo or setParentSize must run before a blur or mosaic apply.
     * Otherwise a 0.5-wide region would yield 0 pixels.
     */
    private Point parentSize = new Point(1, 1);

    /**
     * Holds fractions of the parent size, not pixels, because apply multiplies its width and
     * height by parentSize.
     */
    private RectF displayRect = new RectF();
    private VirtualVideo virtualVideo;
    private VirtualVideoView videoView;

    @Deprecated
    private CaptionAnimation animation;
    /**
     * notifyUpdate does nothing until apply sets this flag.
     */
    private boolean applied = false;
    /**
     * Pixel size of the last mask bitmap. apply rebuilds the mask only when a dimension drifts by
     * 5 or more.
     */
    private int cachedWidth;
    private int cachedHeight;
    private CaptionLiteObject liteObject;


    public AnimationEffects createEffect() {
        // Only the watermark type yields an effect, built from displayRect and the millisecond
        // range; every other type returns null.
        if (type == Type.watermark) {
            VisualM.FilterParams params = new VisualM.FilterParams(displayRect);
            params.setTimelineRange(MiscUtils.s2ms(getTimelineStart()), MiscUtils.s2ms(getTimelineEnd()));
            return new AnimationEffects(65558, params, 0, 0);
        }
        return null;
    }

    public Type getType() {
        return type;
    }

    public float getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return "DewatermarkObject{" +
                "hashCode =" + this.hashCode() + "，" +
                "mType=" + type +
                ", mValue=" + value +
                ", mStartTimeline=" + timelineStart +
                ", mEndTimeline=" + timelineEnd +
                ", parentSize=" + parentSize +
                ", mDisplayRectF=" + displayRect +
                ", isApplyEd=" + applied +
                '}';
    }


    public DewatermarkObject() {

    }

    /**
     * Shares the player, the video and the internal object by reference, but clones liteObject and
     * copies the rect and size. The cached sizes and applied flag are not copied, so the copy
     * starts unapplied.
     */
    public DewatermarkObject(DewatermarkObject mo) {
        if (null != mo) {
            this.virtualVideo = mo.virtualVideo;
            this.videoView = mo.videoView;
            this.timelineStart = mo.timelineStart;
            this.timelineEnd = mo.timelineEnd;
            this.type = Type.values()[mo.type.ordinal()];

            if (null != mo.liteObject)
                this.liteObject = mo.liteObject.clone();


            if (null != mo.displayRect) {
                this.displayRect.set(mo.displayRect);
            }
            this.internalObject = mo.internalObject;
            this.parentSize.set(mo.parentSize.x, mo.parentSize.y);

            this.value = mo.value;
        }

    }

    /**
     * Both fields are stored before the null check, so a failing call still overwrites them. On
     * success, parentSize takes the word layout's width and height.
     */
    public void setVirtualVideo(VirtualVideo virtualVideo, VirtualVideoView player) throws InvalidArgumentException {
        this.virtualVideo = virtualVideo;
        this.videoView = player;
        if (null == this.virtualVideo || null == videoView) {
            throw new InvalidArgumentException("setVirtualVideo mVirtualVideo is null | mPlayer is null ");
        }
        setParentSize(videoView.getWordLayout().getWidth(), videoView.getWordLayout().getHeight());

    }

    public void setParentSize(int width, int height) {
        parentSize.set(width, height);
    }

    public void bindInternalObject(Object internalObject) {
        this.internalObject = internalObject;
    }

    public Object getBindInternalObject() {
        return internalObject;
    }

    /**
     * 指定时间轴范围
     *
     * @param startTimeline 开始事件时间
     * @param endTimeline   结束时间
     */
    public void setTimelineRange(float startTimeline, float endTimeline) {
        setTimelineRange(startTimeline, endTimeline, true);

    }

    /**
     * 指定时间轴范围
     *
     * @param startTimeline 开始事件时间
     * @param endTimeline   结束时间
     * @param isDraft       为 true 时同步更新并刷新
     */
    public void setTimelineRange(float startTimeline, float endTimeline, boolean isDraft) {
        // Unchanged bounds return early. With isDraft false only the fields change, and the lite
        // object keeps its old range.
        if (this.timelineStart != startTimeline || this.timelineEnd != endTimeline) {

            this.timelineStart = startTimeline;
            this.timelineEnd = endTimeline;
            if (type == Type.mosaic || type == Type.blur) {
                // With no lite object yet, only the fields change; createLiteObject later reads
                // them.
                if (null != liteObject && isDraft) {
                    liteObject.setTimelineRange(timelineStart, timelineEnd);
                    notifyUpdate();
                }
            } else if (type == Type.watermark && isDraft) {
                notifyUpdate();
            }
        }
    }

    public float getTimelineStart() {
        return timelineStart;
    }

    public float getTimelineEnd() {
        return timelineEnd;
    }

    /**
     * 指定类型和显示区域
     *
     * @param Type     Type
     * @param showRectF 所在的区域
     */

    public void setMORectF(Type Type, RectF showRectF) throws InvalidArgumentException {
        // Rejects an empty rect, for example one with zero width or height.
        if (null == Type || null == showRectF || showRectF.isEmpty()) {
            throw new InvalidArgumentException("showRectF is  " + null + " , type is " + Type);
        }
        this.type = Type;
        setShowRectF(showRectF);
    }

    public void setMOType(Type Type) throws InvalidArgumentException {
        if (null == Type) {
            throw new InvalidArgumentException("type is null");
        }

        this.type = Type;
    }

    /**
     * 指定显示区域
     *
     * @param showRectF 所在的区域
     */
    public void setShowRectF(RectF showRectF) {
        // Copies the rect, so later edits to the caller's RectF leave the region unchanged. No
        // update is pushed.
        this.displayRect = new RectF(showRectF);

    }

    public void setValue(float value) {
        // The comparison happens before clamping. For example, -0.2 stores 0 and pushes an update.
        if (value != this.value) {
            this.value = Math.max(0, Math.min(1, value));
            notifyUpdate();
        }


    }

    public void updateCaption(VirtualVideo vvObject) {
        this.virtualVideo = vvObject;
        notifyUpdate();
    }

    /**
     * Skipped while the player is playing, so changes made during playback stay local until a
     * later call.
     */
    private void notifyUpdate() {
        if (applied && null != virtualVideo && null != videoView) {
            if (!videoView.isPlaying()) {
                virtualVideo.updateDewatermark(videoView, this);
            }
        }
    }

    public void remove() {
        if (null != virtualVideo && null != videoView) {
            virtualVideo.deleteDewatermark(videoView, this);
        } else {
            Log.e("DewatermarkObject", "remove: mVirtualVideo is null | mPlayer is null");
        }
    }

    public void recycle() {
        Object bindInternalObject = getBindInternalObject();
        // Frees the bound object according to its runtime type; any other type is simply dropped
        // when the reference is cleared.
        if (bindInternalObject instanceof AnimationEffects) {
            ((AnimationEffects) bindInternalObject).recycle();
        } else if (bindInternalObject instanceof MosaicLayer) {
            ((MosaicLayer) bindInternalObject).release();
        }
        bindInternalObject(null);
    }

    /**
     * @param isApplied true 时应用，否则仅刷新
     */
    public void quitEditCaptionMode(boolean isApplied) {

        // Apply failures are printed and swallowed, and the refresh below still runs.
        if (isApplied)
            try {
                apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        else
            notifyUpdate();
        if (null != videoView) {
            videoView.refresh();
        }


    }

    public void apply() throws InvalidArgumentException {
        apply(true);

    }

    /**
     * @param notify 是否刷新
     * @throws InvalidArgumentException 未设置播放器或虚拟视频时
     */
    public  void apply(boolean notify) throws InvalidArgumentException {

        // The watermark type skips the mask step and only marks itself applied.
        if (null == videoView || null == virtualVideo)
            throw new InvalidArgumentException("apply   invalid  player. .");
        if (type == Type.mosaic || type == Type.blur) {
            int width = parentSize.x;
            int height = parentSize.y;
            // For example, a 1920x1080 parent with a region 0.25 wide and 0.5 high gives a 480x540
            // mask.
            int destW = (int) (width * displayRect.width());
            int destH = (int) (height * displayRect.height());
            int offset = 5;
            // A cached 480 width against a new 483 reuses the old lite object and only updates its
            // rect.
            if (null == liteObject || Math.abs(cachedWidth - destW) >= offset
                    || Math.abs(cachedHeight - destH) >= offset) {
                // The hash code and nanoTime keep temp names apart. The bitmap is recycled even if
                // saving fails, and the lite object is then built from that path anyway.
                final Bitmap bitmap = Bitmap.createBitmap(destW, destH, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                canvas.save();
                String saveToPath = FileNames.getTempFileNameForSdcard("sub_" + identityHash() + "_" + System.nanoTime(), "png");
                try {
                    BitmapUtils.saveBitmapToFile(bitmap, true, 100, saveToPath);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    bitmap.recycle();
                }
                liteObject = createLiteObject(saveToPath, displayRect);
                cachedWidth = destW;
                cachedHeight = destH;
            } else {
                this.liteObject.setShowRectF(new RectF(displayRect));
            }
        }
        applied = true;
        if (notify) {
            notifyUpdate();
        }
    }

    private CaptionLiteObject createLiteObject(String tempFile, RectF showRectF) {
        // Sized from the video's own dimensions, while the cache check in apply uses parentSize.
        int vWidth = videoView.getVideoWidth();
        int vHeight = videoView.getVideoHeight();

        int destW = (int) (vWidth * showRectF.width());
        int destH = (int) (vHeight * showRectF.height());
        CaptionLiteObject captionLiteObject = new CaptionLiteObject(tempFile, destW, destH);
        captionLiteObject.setTimelineRange(getTimelineStart(), getTimelineEnd());
        captionLiteObject.setShowRectangle(new RectF(displayRect));
        // A filter change failing with InvalidArgumentException is ignored, and the object is
        // still returned.
        VisualFilterConfig config = new VisualFilterConfig(65554);
        try {
            captionLiteObject.changeFilter(config);
            captionLiteObject.setAppliedByMask(true);
        } catch (InvalidArgumentException e) {

        }
        return captionLiteObject;
    }

    public CaptionLiteObject getLiteObject() {
        return liteObject;
    }

    private int identityHash() {
        return hashCode();
    }


    public void moveToDraft(String dir) {

        if (null != liteObject) {
            // liteObject is replaced by whatever moveToDraft returns.
            liteObject = liteObject.moveToDraft(dir);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The header string and version let the Parcel constructor tell this layout apart from one
        // without them. The field order must match that constructor.
        dest.writeString("191030DewatermarkObject");
        dest.writeInt(1);
        dest.writeFloat(this.value);
        dest.writeFloat(this.timelineStart);
        dest.writeFloat(this.timelineEnd);
        dest.writeParcelable(this.animation, flags);
        dest.writeParcelable(this.parentSize, flags);
        dest.writeParcelable(this.displayRect, flags);
        dest.writeParcelable(this.liteObject, flags);
        dest.writeByte(this.applied ? (byte) 1 : (byte) 0);
        dest.writeInt(this.type.ordinal());
    }

    @Override
    public DewatermarkObject clone() {
        // Unlike the copy constructor, clone keeps applied but not the player, video or internal
        // object. notifyUpdate therefore does nothing, and remove only logs, until setVirtualVideo
        // runs.
        final DewatermarkObject captionObject = new DewatermarkObject();
        captionObject.timelineStart = this.timelineStart;
        captionObject.timelineEnd = this.timelineEnd;

        captionObject.animation = this.animation;
        captionObject.parentSize = new Point(this.parentSize);
        captionObject.displayRect = new RectF(this.displayRect);
        if (null != this.liteObject)
            captionObject.liteObject = this.liteObject.clone();
        captionObject.applied = this.applied;
        captionObject.type = this.type;
        captionObject.value = this.value;
        return captionObject;

    }

    protected DewatermarkObject(Parcel in) {

        // Without the header, the position is rewound and reading starts at timelineStart, leaving
        // value at 0.5.
        final int dataPosition = in.dataPosition();
        final String key = in.readString();
        if ("191030DewatermarkObject".equals(key)) {
            int version = in.readInt();
            if (version >= 1) {
                this.value = in.readFloat();
            }
        } else {
            in.setDataPosition(dataPosition);
        }

        this.timelineStart = in.readFloat();
        this.timelineEnd = in.readFloat();
        this.animation = in.readParcelable(CaptionAnimation.class.getClassLoader());

        this.parentSize = in.readParcelable(Point.class.getClassLoader());


        this.displayRect = in.readParcelable(RectF.class.getClassLoader());
        this.liteObject = in.readParcelable(CaptionLiteObject.class.getClassLoader());

        this.applied = in.readByte() != 0;


        this.type = Type.values()[in.readInt()];
    }

    public static final Creator<DewatermarkObject> CREATOR = new Creator<DewatermarkObject>() {
        @Override
        public DewatermarkObject createFromParcel(Parcel source) {
            return new DewatermarkObject(source);
        }

        @Override
        public DewatermarkObject[] newArray(int size) {
            return new DewatermarkObject[size];
        }
    };
}
