/*
 * Holds a visual object that blends a main source with a mask file, a placeholder image, or a
 * whole media group. The blend type occupies the low 32 bits of external property 6, and the blend
 * mask type occupies the high 32 bits. Constructors bind the native handles of the placeholder
 * image and the group into bind-data array slots 1 and 2, and recycle zeroes those slots before
 * the superclass releases the object. The copy constructor shares those two references with the
 * original. Parceling writes a presence byte for each reference, followed by the object itself.
 */
package com.alvaza.internal.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

public class BlendVisualM extends VisualM {

    /**
     * Created only when there is no main path, or when the blend is built from a group. Its native
     * handle is bound at slot 1.
     */
    private ImageObject blendSource;
    private MGroup mixGroup;

    public static final int BLEND_TYPE_OVERLAY_ALPHA = 1;
    public static final int BLEND_TYPE_SCREEN = 2;
    public static final int BLEND_TYPE_SCREEN_REVERSE = 3;
    public static final int BLEND_TYPE_MASK = 4;
    public static final int BLEND_TYPE_MASK_REVERSE = 5;
    public static final int BLEND_TYPE_CHROMA_KEY = 8;

    public static final int BLEND_TYPE_ACV_FILTER = 65536;

    public static final int BLEND_MASK_TYPE_NONE = 0;
    public static final int BLEND_MASK_TYPE_LR = 1;
    public static final int BLEND_MASK_TYPE_TB = 2;

    public static final Parcelable.Creator<BlendVisualM> CREATOR = new Parcelable.Creator<BlendVisualM>() {
        @Override
        public BlendVisualM createFromParcel(Parcel source) {
            BlendVisualM result = new BlendVisualM();
            result.readFromParcel(source);
            return result;
        }

        @Override
        public BlendVisualM[] newArray(int size) {
            return new BlendVisualM[size];
        }
    };

    public BlendVisualM(String mainFilePath, int duration, int width, int height) {
        // Defaults to the screen blend type.
        this(mainFilePath, duration, width, height, BLEND_TYPE_SCREEN);
    }

    public BlendVisualM(String mainFilePath, int duration, int width, int height, int blendType) {
        this(mainFilePath, duration, width, height, blendType, null);
    }

    public BlendVisualM(String mainFilePath, int duration, int width, int height, int blendType, String maskFilePath) {
        setIntrinsicDuration(duration);
        setWidth(width);
        setHeight(height);
        // The blend type must be set before the mask type, because setBlendMaskType stores a value
        // only when the blend type is already BLEND_TYPE_MASK.
        setBlendType(blendType);
        setBlendMaskType(BLEND_MASK_TYPE_NONE);
        setMediaFilePath(mainFilePath);
        // With no main path, a placeholder image is created and its native handle is bound at
        // bind-data slot 1.
        if (mainFilePath == null) {
            blendSource = new ImageObject();
            blendSource.setMediaFilePath("Main_Picture");
            native_setArrayData(MO_ARRAY_INDEX_BIND_DATA, 1, blendSource.m_lNativeHandle);
        }
        // Mask blends need a source at (1, 0). An explicit mask path is used when given. Otherwise
        // the main path is used, together with the left-right mask type. When both paths are null,
        // the constructor throws.
        if (blendType == BLEND_TYPE_MASK || blendType == BLEND_TYPE_MASK_REVERSE) {
            if (maskFilePath != null) {
                setMediaSourcePath(1, 0, maskFilePath);
            } else if (mainFilePath == null) {
                throw new IllegalArgumentException("Mix media path invalid.");
            } else {
                setMediaSourcePath(1, 0, mainFilePath);
                setBlendMaskType(BLEND_MASK_TYPE_LR);//默认左右混合
            }
        } else if (mainFilePath == null && maskFilePath == null) {
            throw new IllegalArgumentException("Mix media path invalid.");
        }
    }

    public BlendVisualM(int blendType, String maskFilePath) {
        // Passes a null main path, so the placeholder image is created and bound.
        this(null, 0, 0, 0, blendType, maskFilePath);
    }


    public BlendVisualM(int blendType, MGroup mixGroup) {
        // The group must be non-null and must have no parent group.
        if (null == mixGroup) {
            throw new NullPointerException("Blend mix group  is null");
        }
        if (mixGroup.getParentGroup()!=null) {
            throw new IllegalArgumentException("Blend mix group can`t be child group.");
        }

        setIntrinsicDuration(0);
        setWidth(0);
        setHeight(0);
        setBlendType(blendType);
        setBlendMaskType(BLEND_MASK_TYPE_NONE);
        setMediaFilePath(null);

        blendSource = new ImageObject();
        blendSource.setMediaFilePath("Main_Picture");

        this.mixGroup = mixGroup;
        // The group's timeline range is reset to 0 to 0 once it becomes owned by this blend.
        mixGroup.setTimelineRange(0,0);
        native_setArrayData(MO_ARRAY_INDEX_BIND_DATA, 1, blendSource == null ? 0 : blendSource.m_lNativeHandle);
        native_setArrayData(MO_ARRAY_INDEX_BIND_DATA, 2, mixGroup == null ? 0 : mixGroup.m_lNativeHandle);

    }


    // MGroup 由 BlendVisual 内部控制，此处仅提供获取方式
    public MGroup getMixGroup(){
        return mixGroup;
    }

    /**
     * This constructor creates no placeholder image and no group, so setBlendSourceFilterType
     * returns false on objects built this way.
     */
    public BlendVisualM(int imageFormat, int blendType) {
        setImageFormat(imageFormat, null);
        setBlendType(blendType);
        setBlendMaskType(BLEND_MASK_TYPE_NONE);
    }

    @Override
    public void recycle() {

        // Both references are dropped and bind-data slots 1 and 2 are zeroed before super.recycle
        // runs.
        blendSource = null;
        mixGroup = null;

        native_setArrayData(MO_ARRAY_INDEX_BIND_DATA, 1, 0);
        native_setArrayData(MO_ARRAY_INDEX_BIND_DATA, 2, 0);
        super.recycle();
    }

    public void enableForceSW(boolean enable) {
        if (enable) {
            appendFlag(EP_FLAG_FORCE_SW);
        } else {
            removeFlag(EP_FLAG_FORCE_SW);
        }
    }

    public boolean forceSWEnabled() {
        return existsFlag(EP_FLAG_FORCE_SW);
    }

    public BlendVisualM(BlendVisualM d) {
        super(d);
        // The copy shares the same blendSource and mixGroup objects with the original rather than
        // making new ones.
        blendSource = d.blendSource;
        mixGroup = d.mixGroup;
    }

    private BlendVisualM() {
    }

    @Override
    public void setIntrinsicDuration(int intrinsicDuration) {
        super.setIntrinsicDuration(intrinsicDuration);
    }

    public int getBlendType() {
        // Casting to int keeps the low 32 bits. For example, a property of 0x0000000200000004
        // gives 4, which is BLEND_TYPE_MASK.
        return (int) getExternalProperty(6);
    }

    private void setBlendType(int blendType) {
        long externalProperty = getExternalProperty(6);
        // The high half is kept and the blend type is ORed into the low half. The int is
        // sign-extended when widened, so only a non-negative blendType leaves the stored mask type
        // intact.
        externalProperty = (externalProperty & 0xffffffff00000000L) | blendType;
        setExternalProperty(6, externalProperty);
    }

    public void setBlendMaskType(int blendType) {

        // Calls are ignored unless the blend type is BLEND_TYPE_MASK. For example, mask type TB
        // (2) with blend type 4 stores 0x0000000200000004.
        if (getBlendType() == BLEND_TYPE_MASK) {
            long externalProperty = getExternalProperty(6);
            externalProperty = (externalProperty & 0xffffffffL) | ((long) blendType << 32);
            setExternalProperty(6, externalProperty);
        }
    }

    public void setChromaColor(int color) {

        // Applies only to the chroma key blend type. The color goes into filter type 0, both as
        // the FilterParams argument and under the "colorKey" key.
        if (getBlendType() == BLEND_TYPE_CHROMA_KEY) {
            setFilterType(0, new FilterParams(color).put("colorKey",
                    color));
        }
    }

    public boolean setBlendSourceFilterType(int type) {
        return setBlendSourceFilterType(type, null);
    }

    public boolean setBlendSourceFilterType(int type, FilterParams filterParams) {
        // Returns false when there is no placeholder image. Otherwise the normal filter append is
        // switched off before the filter is applied to that image.
        if (blendSource != null) {
            blendSource.setNeedAppendNormalFilter(false);
            blendSource.setFilterType(type, filterParams);
            return true;
        }
        return false;
    }


    @Override
    public void addFilterType(int type, FilterParams filterParams, boolean feather) {
        super.addFilterType(type, filterParams, feather);
    }

    @Override
    public boolean setTimelineRange(int startTimelineTime, int endTimelineTime) {
        // Throws only when both ends are positive and the end is before the start. Zero or
        // negative values are passed on to the superclass unchecked.
        if (endTimelineTime > 0 && startTimelineTime > 0 && endTimelineTime - startTimelineTime < 0) {
            throw new IllegalArgumentException("Timeline range invalid!");
        }
        return super.setTimelineRange(startTimelineTime, endTimelineTime);
    }

    @Override
    public boolean setTimeRange(int startTime, int endTime) {
        // The ACV filter blend type does not accept a source time range.
        if (getBlendType() == BLEND_TYPE_ACV_FILTER) {
            throw new IllegalArgumentException("Not supported!");
        }
        return super.setTimeRange(startTime, endTime);
    }

    @Override
    protected int getMediaObjectType() {
        setId(hashCode());
        return MO_TYPE_BLEND_VISUAL_OBJECT;
    }

    @Override
    public M clone() {
        return new BlendVisualM(this);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        // The read order mirrors writeToParcel: a presence byte and then the parcelable, first for
        // blendSource and then for mixGroup.
        if (in.readByte() == 1) {
            blendSource = in.readParcelable(ImageObject.class.getClassLoader());
        }
        if (in.readByte() == 1) {
            mixGroup = in.readParcelable(MGroup.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        if (blendSource != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(blendSource, flags);
        } else {
            dest.writeByte((byte) 0);
        }

        if (mixGroup != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(mixGroup, flags);
        } else {
            dest.writeByte((byte) 0);
        }
    }
}
