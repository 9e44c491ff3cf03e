/*
 * Java side of an editor media object whose state lives in native memory behind m_lNativeHandle.
 * Timing, size, fades, display rectangles, source paths and flags are read and written through the
 * native_* calls, addressed by the MO_INDEX_*, MO_ARRAY_INDEX_* and BYTES_INDEX_* slot numbers,
 * and several values are bit-packed into one long slot. Setters that change timing or fades mark
 * entries in rebuildOpList, and rebuild() hands the serialized marks to the native side.
 * writeToParcel and readFromParcel copy the scalar slots, source list, external properties and tag
 * in one fixed order. Static helpers compute centered fit and fill rectangles for an aspect ratio.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.selection.SelectionSet;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Locale;

public abstract class M implements Parcelable {
    protected static final int RESULT_OK = 0;

    protected static final int MO_TYPE_TRANSITION = 0;
    protected static final int MO_TYPE_AUDIO = 1;
    protected static final int MO_TYPE_IMAGE = 2;
    protected static final int MO_TYPE_VIDEO = 3;
    protected static final int MO_TYPE_GROUP = 4;
    protected static final int MO_TYPE_SUBTITLES_EFFECTS = 5;
    protected static final int MO_TYPE_BLEND_VISUAL_OBJECT = 6;
    protected static final int MO_TYPE_ANIMATION_EFFECTS = 7;

    protected static final int MO_TYPE_CUSTOM_DRAW = 8;
    protected static final int MO_TYPE_PARTICLE_EFFECT = 9;

    /**
     * Slot numbers for scalar native values; writeToParcel and readFromParcel copy every slot from
     * MO_INDEX_TYPE through MO_INDEX_SHOW_ANGLE_PARAMS, 23 longs, so a new slot outside that range
     * is not parcelled.
     */
    protected static final int MO_INDEX_TYPE = 0;
    protected static final int MO_INDEX_ID = 1;
    protected static final int MO_INDEX_WIDTH_HEIGHT = 2;
    protected static final int MO_INDEX_INTRINSIC_DURATION = 3;
    protected static final int MO_INDEX_FILTER_TYPE = 4;
    protected static final int MO_INDEX_TIME_START = 5;
    protected static final int MO_INDEX_TIME_END = 6;
    protected static final int MO_INDEX_TIMELINE_FROM = 7;
    protected static final int MO_INDEX_TIMELINE_TO = 8;
    protected static final int MO_INDEX_FADE_IN = 9;
    protected static final int MO_INDEX_FADE_OUT = 10;
    protected static final int MO_INDEX_TRANSITION_IN = 11;
    protected static final int MO_INDEX_TRANSITION_OUT = 12;
    protected static final int MO_INDEX_MOVE_CLASS = 13;
    protected static final int MO_INDEX_RC_START = 14;
    protected static final int MO_INDEX_RC_END = 15;
    protected static final int MO_INDEX_RC_CLIP_START = 16;
    protected static final int MO_INDEX_RC_CLIP_END = 17;
    protected static final int MO_INDEX_MIX_FACTOR = 18;
    protected static final int MO_INDEX_SPEED = 19;
    protected static final int MO_INDEX_ANGLE_OR_AUDIO_TYPE = 20;
    protected static final int MO_INDEX_FLIP = 21;
    protected static final int MO_INDEX_SHOW_ANGLE_PARAMS = 22;

    /**
     * Slot numbers for native arrays, used with native_setArrayData, native_getArrayData and
     * native_getArrayDataSize; MO_ARRAY_INDEX_MAX equals the highest of them.
     */
    protected static final int MO_ARRAY_INDEX_CLIP_LIST = 0;
    protected static final int MO_ARRAY_INDEX_CLIP_TIME_LIST = 1;
    protected static final int MO_ARRAY_INDEX_BIND_DATA = 2;
    protected static final int MO_ARRAY_INDEX_MEDIA_SOURCE_TIME = 3;
    protected static final int MO_ARRAY_INDEX_TYPE_EXTERNAL_PROPERTY = 4;

    protected static final int MO_ARRAY_INDEX_MULTI_QUAD2_LIST = 5;
    protected static final int MO_ARRAY_INDEX_MULTI_QUAD2_TIME_PARAMS_LIST = 6;

    protected static final int MO_ARRAY_INDEX_MAX = 6;

    protected static final int BYTES_INDEX_MEDIA_SOURCE_BYTES = 0;
    protected static final int DEFAULT_MEDIA_SOURCE_PATH_INDEX = 0;

    /**
     * Source paths are stored as bytes at slot 100 plus the source index, so index 2 uses slot
     * 102.
     */
    protected static final int BYTES_INDEX_MEDIA_SOURCE_PATH0 = 100;

    protected static final int BYTES_INDEX_FILTER_PARAMETERS = 201;
    protected static final int BYTES_INDEX_AUDIO_FILTER_PARAMETERS = 202;
    protected static final int BYTES_INDEX_ANIMATION_PARAMETERS = 203;
    protected static final int BYTES_INDEX_BLEND_PARAMETERS = 204;

    public static final String TAG = "MediaObject";

    private Object tag; // 额外内容

    private String mime = "*/*";

    /**
     * Collects pending rebuild marks from the time, timeline and fade setters until rebuild()
     * serializes them or resetRebuildOpsInternal clears them.
     */
    protected SelectionSet rebuildOpList = new SelectionSet();
    static protected Matrix matrix = new Matrix();

    /**
     * Integer.MIN_VALUE marks an unset weight, which isDefaultSortWeight and resetSortWeight rely
     * on.
     */
    private int sortWeight = Integer.MIN_VALUE;

    static {
        // Runs once when the class loads, before any constructor calls native_setup.
        native_init();
    }

    /**
     * Zero means no native object, which is what isRecycled and recycle test.
     */
    protected long m_lNativeHandle;

    /**
     * getMediaObjectType is called here, before subclass fields are initialized, so overrides must
     * return a constant.
     */
    protected M() {
        native_setup(null);

        native_setData(MO_INDEX_TYPE, getMediaObjectType());

        // New objects start with fade-in and fade-out limits of 100 and a transition limit of 0,
        // without marking a rebuild.
        setFadeInOutMax(100, 100, 0, false);
    }

    /**
     * The native object is set up from object2, then gets its own id from this instance's
     * hashCode; unlike the default constructor it leaves the fade limits as native_setup left
     * them.
     */
    public M(M object2) {
        native_setup(object2);
        setId(hashCode());

        native_setData(MO_INDEX_TYPE, getMediaObjectType());
    }

    public Object getTag() {
        return tag;
    }

    /**
     * 设置一个外标识
     *
     * @param tag :可以用来识别的外标(需要注意唯一性)
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    public String getMime() {
        return mime;
    }

    public M setMime(String mime) {
        this.mime = mime;
        return this;
    }

    abstract protected int getMediaObjectType();

    public int getSortWeight() {
        return sortWeight;
    }

    public void setSortWeight(int sortWeight) {
        this.sortWeight = sortWeight;
    }

    public void resetSortWeight() {
        this.sortWeight = Integer.MIN_VALUE;
    }

    public void resetRebuildOpsInternal() {
        rebuildOpList.clear();
    }

    public boolean isDefaultSortWeight() {
        return this.sortWeight == Integer.MIN_VALUE;
    }

    @Override
    abstract public M clone();

    public int getId() {
        return native_getInteger(MO_INDEX_ID);
    }

    protected void setId(int nId) {
        native_setData(MO_INDEX_ID, nId);
    }

    protected void setIntrinsicDuration(int nDuration) {
        native_setData(MO_INDEX_INTRINSIC_DURATION, nDuration);
    }

    public int getIntrinsicDuration() {
        return native_getInteger(MO_INDEX_INTRINSIC_DURATION);
    }

    /**
     * The slot holds width in the high 32 bits and height in the low 32, so width 1920 and height
     * 1080 are stored as (1920 << 32) | 1080; negative widths are ignored.
     */
    protected void setWidth(int nWidth) {
        if (nWidth >= 0) {
            long nValue = native_getLong(MO_INDEX_WIDTH_HEIGHT);
            native_setData(MO_INDEX_WIDTH_HEIGHT, ((long) nWidth << 32) | getHeight());
        }
    }

    protected int getWidth() {
        long nValue = native_getLong(MO_INDEX_WIDTH_HEIGHT);
        return (int) (nValue >> 32);
    }

    protected void setHeight(int nHeight) {
        if (nHeight >= 0) {
            long nValue = native_getLong(MO_INDEX_WIDTH_HEIGHT);
            // Shifting right then left clears the low 32 bits while keeping the width.
            nValue = nValue >> 32;
            nValue = nValue << 32;
            native_setData(MO_INDEX_WIDTH_HEIGHT, nValue | nHeight);
        }
    }

    protected int getHeight() {
        long nValue = native_getLong(MO_INDEX_WIDTH_HEIGHT);
        // The int cast keeps only the low 32 bits, which hold the height.
        return (int) (nValue & 0xffffffff);
    }

    public int getDuration() {
        return getDuration(false);
    }

    /**
     * End minus start, clamped at 0; because getTimeEnd falls back to the intrinsic duration, an
     * unset end gives the full remaining length.
     */
    protected int getDuration(boolean realTime) {
        return Math.max(0, getTimeEnd() - getTimeStart());
    }

    public boolean setTimeRange(int nFrom, int nTo) {
        // Accepts a range only when from is before to, or when both are 0; for example
        // setTimeRange(2000, 2000) returns false and changes nothing.
        if (nFrom < nTo || (nFrom == nTo && nFrom == 0)) {
            // Both ends are clamped to the intrinsic duration: with 5000 intrinsic, (1000, 8000)
            // becomes (1000, 5000).
            nFrom = Math.min(nFrom, getIntrinsicDuration());
            nTo = Math.min(nTo, getIntrinsicDuration());
            // Compared with the raw stored end, not getTimeEnd, so the fallback to intrinsic
            // duration does not hide a real change.
            int nOld = native_getInteger(MO_INDEX_TIME_END);
            if (getTimeStart() != nFrom || nOld != nTo) {
                native_setData(MO_INDEX_TIME_START, nFrom);
                native_setData(MO_INDEX_TIME_END, nTo);

                // Only an actual change marks a rebuild; storing the same range returns true
                // without marking.
                rebuildOpList.select(3L);
            }

            return true;
        }

        return false;
    }

    public int getTimeStart() {
        return native_getInteger(MO_INDEX_TIME_START);
    }

    public int getTimeEnd() {
        final int value = native_getInteger(MO_INDEX_TIME_END);
        // A stored end of 0 means unset and reads as the intrinsic duration, so setTimeRange(0, 0)
        // selects the whole clip.
        return 0 != value ? value : getIntrinsicDuration();
    }

    /**
     * 设置这个媒体的开始和结束时间
     *
     * @return 设置是否成功
     */
    public boolean setTimelineRange(int nFrom, int nTo) {
        // Returns true for any input; values are written and a rebuild marked only when either end
        // differs.
        if (getTimelineFrom() != nFrom || getTimelineTo() != nTo) {
            native_setData(MO_INDEX_TIMELINE_FROM, nFrom);
            native_setData(MO_INDEX_TIMELINE_TO, nTo);
            rebuildOpList.select(3L);
        }

        return true;
    }

    /**
     * 获取起始时间
     */
    public int getTimelineFrom() {
        return native_getInteger(MO_INDEX_TIMELINE_FROM);
    }

    /**
     * 获取终止时间
     */
    public int getTimelineTo() {
        return native_getInteger(MO_INDEX_TIMELINE_TO);
    }


    /**
     * Each fade duration sits in the low 16 bits of its slot, with the upper bits holding limits
     * from setFadeInOutMax; a value below 0 or at least 65535 leaves that side unchanged.
     */
    public M setFadeInOut(int fadeIn, int fadeOut) {
        int fMax = 65535;
        if (fadeIn >= 0 && fadeIn < fMax) {
            long value = native_getLong(MO_INDEX_FADE_IN);
            value = (value >> 16) << 16;
            value |= fadeIn;
            native_setData(MO_INDEX_FADE_IN, value);
        }

        if (fadeOut >= 0 && fadeOut < fMax) {
            long value = native_getLong(MO_INDEX_FADE_OUT);
            value = (value >> 16) << 16;
            value |= fadeOut;
            native_setData(MO_INDEX_FADE_OUT, value);
        }
        // Marks a rebuild even when both values were rejected.
        rebuildOpList.select(1L);
        return this;
    }

    /**
     * 取得视频渐入的时长
     *
     * @return 视频渐入
     */
    public int getFadeIn() {
        long value = native_getLong(MO_INDEX_FADE_IN);
        return (int) (value & 0xffff);
    }

    /**
     * 获取视频渐出的持续时间
     *
     * @return 视频渐出
     */
    public int getFadeOut() {
        long value = native_getLong(MO_INDEX_FADE_OUT);
        return (int) (value & 0xffff);
    }

    /**
     * Fade-in slot layout: bits 0-15 fade-in duration, bits 16-23 transMax, bits 24-31 trMax; the
     * fade-out slot keeps fadeoutMax in bits 16-23. A limit outside 0 to 100 keeps the stored one
     * for trMax and transMax, and skips the fade-out write for fadeoutMax.
     */
    protected void setFadeInOutMax(int transMax, int fadeoutMax, int trMax, boolean rebul) {
        long value = native_getLong(MO_INDEX_FADE_IN);
        if (trMax < 0 || trMax > 100) {
            trMax = (int) (value >> 24);
        }
        if (transMax < 0 || transMax > 100) {
            transMax = (int) ((value >> 16) & 0xff);
        }
        long low = value & 0xffff;
        // Clears everything below bit 32 before the two limits and the saved duration are ORed
        // back in.
        value = (value >> 32) << 32;
        value |= ((int) trMax) << 24;
        value |= ((int) transMax) << 16;

        value |= low;

        native_setData(MO_INDEX_FADE_IN, value);
        if (fadeoutMax >= 0 && fadeoutMax <= 100) {
            value = native_getLong(MO_INDEX_FADE_OUT);
            low = value & 0xffff;
            value = (value >> 32) << 32;
            value |= ((int) fadeoutMax) << 16;
            value |= low;

            native_setData(MO_INDEX_FADE_OUT, value);
        }
        if (rebul)
            rebuildOpList.select(1L);
    }

    public M rebuild(boolean rebuild) {
        // Serializes the marks, with the given flag, into native slot 0x200 and returns this for
        // chaining.
        native_setData(0x200, rebuildOpList.serialize(rebuild));
        return this;
    }

    protected void setMediaFilePath(String path) {
        setMediaSourcePath(DEFAULT_MEDIA_SOURCE_PATH_INDEX, 0L, path);
    }

    public String getMediaFilePath() {
        return getMediaSourcePath(DEFAULT_MEDIA_SOURCE_PATH_INDEX);
    }

    /**
     * An index that is negative or not below the current source count appends: the time is
     * written, then the index becomes the last one so the path lands at the matching byte slot.
     */
    protected boolean setMediaSourcePath(int nIndex, long nSourceTimeMS, String path) {
        boolean result;
        if (nIndex < 0 || nIndex >= native_getArrayDataSize(MO_ARRAY_INDEX_MEDIA_SOURCE_TIME)) {
            result = true;
        } else
            result = false;
        // The time is stored multiplied by 1000; getMediaSourceTime divides it back, so 1500
        // stores 1500000 and reads 1500.
        native_setArrayData(MO_ARRAY_INDEX_MEDIA_SOURCE_TIME, nIndex, nSourceTimeMS * 1000);
        if (result)
            nIndex = native_getArrayDataSize(MO_ARRAY_INDEX_MEDIA_SOURCE_TIME) - 1;
        // A null path is passed as null bytes; success means the native call returned 0 or more.
        return native_setData(BYTES_INDEX_MEDIA_SOURCE_PATH0 + nIndex, path == null ? null : path.getBytes()) >= 0;
    }

    protected long getMediaSourceTime(int nIndex) {
        long result = native_getArrayData(MO_ARRAY_INDEX_MEDIA_SOURCE_TIME, nIndex);
        // A negative stored value reads as 0.
        if (result >= 0)
            return result / 1000;
        return 0;
    }

    protected String getMediaSourcePath(int nIndex) {
        byte[] bytes = native_getByteArray(BYTES_INDEX_MEDIA_SOURCE_PATH0 + nIndex);
        // Decodes with the platform default charset, the same one getBytes used when storing.
        if (bytes != null)
            return new String(bytes);
        return null;
    }

    protected void setExternalProperty(int index, long right) {
        native_setArrayData(MO_ARRAY_INDEX_TYPE_EXTERNAL_PROPERTY, index, right);
    }

    protected long getExternalProperty(int index) {
        return native_getArrayData(MO_ARRAY_INDEX_TYPE_EXTERNAL_PROPERTY, index);
    }

    /**
     * A negative stored flag word counts as 0. Passing flag == 0 always returns true.
     */
    protected boolean existsFlag(long flag) {
        long flags = Math.max(0, getExternalProperty(EP_INDEX_FLAG));
        return (flags & flag) == flag;
    }

    protected void appendFlag(long flag) {
        // A negative stored word counts as 0 before the flag is ORed in.
        long nValue = Math.max(0, getExternalProperty(EP_INDEX_FLAG));
        setExternalProperty(EP_INDEX_FLAG, nValue | flag);
    }

    protected void removeFlag(long flag) {
        long nValue = Math.max(0, getExternalProperty(EP_INDEX_FLAG));
        // Clears only the given bits: flags 0b101 with removeFlag(0b100) leave 0b001.
        setExternalProperty(EP_INDEX_FLAG, nValue & ~flag);
    }

    /**
     * MediaObject2是否已经被回收了
     *
     * @return boolean 返回true:如果媒体对象已被回收了
     */
    public boolean isRecycled() {
        return (m_lNativeHandle == 0);
    }

    /**
     * 回收所有标识了对象内存，这个在你不需要此类媒体时才调用
     */
    public void recycle() {

        // Does nothing when the handle is already 0, so calling it more than once goes no further
        // than the check.
        if (m_lNativeHandle != 0) {
            native_finalize();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }

    /**
     * 用于静态扩展
     */
    protected final int EP_INDEX_FLAG = 0;

    public static final int MEDIA_LAYOUT_MODE_NONE = 0;
    public static final int MEDIA_LAYOUT_MODE_KEEP = 1;
    public static final int MEDIA_LAYOUT_MODE_EXPANDING = 2;

    /*********************Parcelable************************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mime);
        dest.writeInt(this.sortWeight);

        for (int i = MO_INDEX_TYPE; i <= MO_INDEX_SHOW_ANGLE_PARAMS; i++) {
            dest.writeLong(native_getLong(i));
        }
        int nCount = native_getArrayDataSize(MO_ARRAY_INDEX_MEDIA_SOURCE_TIME);
        dest.writeInt(nCount);
        if (nCount > 0) {
            for (int i = 0; i < nCount; i++) {
                // Times are written in the units getMediaSourceTime returns, which
                // setMediaSourcePath scales again on reading, so the stored value round-trips.
                dest.writeLong(getMediaSourceTime(i));
                dest.writeString(getMediaSourcePath(i));
            }
        }
        /** 外拓属性 ***/
        nCount = native_getArrayDataSize(MO_ARRAY_INDEX_TYPE_EXTERNAL_PROPERTY);
        dest.writeInt(nCount);
        for (int i = 0; i < nCount; i++) {
            dest.writeLong(getExternalProperty(i));
        }
        /** 外拓内容 ***/
        if (tag instanceof Serializable) {
            dest.writeByte((byte) 1);
            dest.writeSerializable((Serializable) tag);
        } else if (tag instanceof Parcelable) {
            dest.writeByte((byte) 2);
            dest.writeParcelable((Parcelable) tag, flags);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    protected void readFromParcel(Parcel parcel) {
        mime = parcel.readString();
        this.sortWeight = parcel.readInt();

        for (int i = MO_INDEX_TYPE; i <= MO_INDEX_SHOW_ANGLE_PARAMS; i++) {
            // Restores every scalar slot as raw longs, including type and id.
            native_setData(i, parcel.readLong());
        }
        int nCount = parcel.readInt();
        if (nCount > 0) {
            for (int i = 0; i < nCount; i++) {
                // Reading into an object with no sources yet makes each index out of range, so
                // each pair is appended in order.
                setMediaSourcePath(i, parcel.readLong(), parcel.readString());
            }
        }
        /** 外拓属性 ***/
        nCount = parcel.readInt();
        if (nCount > 0) {
            for (int i = 0; i < nCount; i++) {
                // Index -1 is out of range, so each property is appended in order.
                setExternalProperty(-1, parcel.readLong());
            }
        }
        /** 外拓内容 ***/
        byte b = parcel.readByte();
        // Marker 0 leaves the current tag as it is.
        if (b == 1) {
            tag = parcel.readSerializable();
        } else if (b == 2) {
            tag = parcel.readParcelable(getClass().getClassLoader());
        }
    }

    @Override
    public String toString() {
        // Formatted with the default locale; the last field is Object.toString for identity.
        return String.format(Locale.getDefault(), "Media path:%s,sort weight:%d,clip time(%d,%d),timeline(%d,%d),duration(%d,#%d),%s", getMediaFilePath(), getSortWeight(), getTimeStart(), getTimeEnd(), getTimelineFrom(), getTimelineTo(), getDuration(), getIntrinsicDuration(), super.toString());
    }

    protected void setShowRectangle(Rect srcStart, Rect destStart) {

        long nFrom, nTo;
        nFrom = nTo = 0;
        // A null or empty Rect is stored as 0.
        if (srcStart != null && !srcStart.isEmpty())
            nFrom = rectToLong(srcStart);

        if (destStart != null && !destStart.isEmpty())
            nTo = rectToLong(destStart);

        native_setData(MO_INDEX_RC_START, nFrom);
        native_setData(MO_INDEX_RC_END, nTo);
    }

    protected void setShowRectangle(RectF src, RectF dest) {
        // Unlike the Rect version, an empty RectF is still encoded; only null becomes 0.
        native_setData(MO_INDEX_RC_START, src != null ? rectToLong(src) : 0);
        native_setData(MO_INDEX_RC_END, dest != null ? rectToLong(dest) : 0);
    }

    protected long rectToLong(RectF r) {
        // Coordinates are rounded to the nearest int before packing.
        return rectToLong(new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom)));
    }

    /**
     * Packs left, top, right and bottom into 16-bit fields at bits 0, 16, 32 and 48; a negative
     * value is stored plus 65535, so -10 becomes 65525. Each stored field must fit in 16 bits or
     * it overlaps the next one.
     */
    protected long rectToLong(Rect r) {
        if (r == null)
            return 0;
        long value = 0;
        value |= r.left < 0 ? r.left + 65535 : r.left;
        value |= ((long) (r.top < 0 ? r.top + 65535 : r.top)) << 16;
        value |= ((long) (r.right < 0 ? r.right + 65535 : r.right)) << 32;
        value |= ((long) (r.bottom < 0 ? r.bottom + 65535 : r.bottom)) << 48;
        return value;
    }

    protected Rect longToRect(long right) {
        Rect result = new Rect();
        result.left = (int) (right & 0xffff);
        // Values above 32767 are read back as negative by subtracting 65535, so 65525 becomes -10;
        // a positive coordinate above 32767 does not survive the round trip.
        if (result.left > 32767)
            result.left = result.left - 65535;

        result.top = (int) ((right >> 16) & 0xffff);
        if (result.top > 32767)
            result.top = result.top - 65535;

        result.right = (int) ((right >> 32) & 0xffff);
        if (result.right > 32767)
            result.right = result.right - 65535;

        result.bottom = (int) ((right >> 48) & 0xffff);
        if (result.bottom > 32767)
            result.bottom = result.bottom - 65535;
        return result;
    }

    public static void getClipSrcRect(int viewW, int viewH, int clipW, int clipH, Rect dest) {
        getClipSrcRect(viewW, viewH, clipW / (float) clipH, dest);
    }

    static protected float floor1(float value) {
        // Rounds down to one decimal through BigDecimal, so 1.78 gives 1.7 and -1.72 gives -1.8;
        // NaN is returned as is because BigDecimal cannot hold it.
        return Float.isNaN(value) ? value : new BigDecimal(value).setScale(1, BigDecimal.ROUND_FLOOR).floatValue();
    }

    /**
     * Builds the largest centered rectangle of aspect clip inside the view. For a 1920x1080 view
     * and clip 1.0, the height stays 1080 and the width is 1080, giving left 420, right 1500, top
     * 0, bottom 1080.
     */
    public static void getClipSrcRect(int viewW, int viewH, float clip, Rect dest) {
        float r = viewW / (float) viewH;
        int clipWidth = clip > r ? viewW : Math.round(viewH * clip);
        int clipHeight = clip < r ? viewH : Math.round(viewW / clip);
        dest.left = (viewW - clipWidth) / 2;
        dest.right = dest.left + clipWidth;

        dest.top = (viewH - clipHeight) / 2;
        dest.bottom = dest.top + clipHeight;
    }

    /**
     * Builds a centered rectangle of aspect clipW that covers the whole output, so it can extend
     * past the edges. For 1920x1080 output and clipW 1.0, width and height are 1920, giving top
     * -420 and bottom 1500.
     */
    public static void getClipDstRect(float clipW, int outputW, int outputH, Rect dest) {
        float outputR = outputW / (float) outputH;
        int clipWidth = outputR > clipW ? outputW : Math.round(clipW * outputH);
        int clipHeight = outputR < clipW ? outputH : Math.round(outputW / clipW);
        dest.left = (outputW - clipWidth) / 2;
        dest.right = dest.left + clipWidth;

        dest.top = (outputH - clipHeight) / 2;
        dest.bottom = dest.top + clipHeight;
    }

    private final native static void native_init();

    private final native void native_setup(M object);

    private final native void native_finalize();

    protected final native int native_setData(int type, byte[] data);

    protected final native byte[] native_getByteArray(int type);

    protected final native void native_setData(int type, int data);

    protected final native void native_setData(int type, long data);

    protected final native int native_getInteger(int type);

    protected final native long native_getLong(int type);

    /**
     * An index at or past the end is how setMediaSourcePath and readFromParcel append; they read
     * the size back afterwards.
     */
    protected final native void native_setArrayData(int type, int nIndex, long nValue);

    protected final native int native_getArrayDataSize(int type);

    protected final native long native_getArrayData(int type, int nIndex);


    protected final native int native_removeArrayData(int type);
}
