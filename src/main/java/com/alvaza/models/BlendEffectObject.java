/*
 * Describes a media clip blended over the video in SCREEN, MASK or CHROMA mode, with an optional
 * separate mask source. It also carries a time range, repeat flag, filter type, frame rate, size,
 * chroma key color and a decoder preference. The setters for the paths and the chroma color return
 * this for chaining. The object can be cloned or written to a Parcel. The Parcel layout begins
 * with a marker string and a format version, and the reader still accepts older data that starts
 * directly with the media path.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvaza.AlvaZa;
import com.alvaza.VirtualVideo;

public class BlendEffectObject implements Parcelable {
    private String mediaPath;
    private String maskMediaPath;
    private EffectObjectType effectObjectType;
    private float startTime = 0;
    private float endTime = 0;
    private boolean repeat;
    private String filterType;
    private int fps;
    private float width;
    private float height;
    /**
     * Slot for caller data; neither clone nor writeToParcel carries it over.
     */
    public Object mTag;
    /**
     * The shift by zero leaves the constant unchanged. The value travels through a Parcel only in
     * the versioned layout.
     */
    private int chromaColor = 0xff00ff00 <<0;

    public int getChromaColor() {
        return chromaColor;
    }

    public BlendEffectObject setChromaColor(int chromaColor) {
        this.chromaColor = chromaColor;
        return this;
    }

    public BlendEffectObject setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
        return this;
    }

    public String getMediaPath() {
        return mediaPath;
    }

    public String getMaskMediaPath() {
        return maskMediaPath;
    }

    public BlendEffectObject setMaskMediaPath(String maskMediaPath) {
        this.maskMediaPath = maskMediaPath;
        return this;
    }

    /**
     * A null or empty mask path counts as the same source as the media path; otherwise the two
     * strings are compared for equality.
     */
    public boolean isSameMediaPath() {

        if (TextUtils.isEmpty(maskMediaPath))
            return true;

        return TextUtils.equals(maskMediaPath, mediaPath);

    }

    private boolean forceSWDecoder = false;

    /**
     * The global AlvaZa flag wins. Setting false here cannot turn off software decoding once it is
     * forced globally.
     */
    public boolean isForceSWDecoder() {

        if (AlvaZa.isForceSWDecoder())
            return true;

        return forceSWDecoder;
    }

    public BlendEffectObject setForceSWDecoder(boolean v) {
        forceSWDecoder = v;
        return this;
    }

    public float getStartTime() {
        return startTime;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }

    /**
     * Uses endTime - startTime when it is a nonzero number. If it is 0 or NaN and a media path is
     * set, it returns VirtualVideo.getMediaInfo for that path instead; with no path, the 0 or NaN
     * comes back as is. Example: start 2 and end 5 give 3, while start 0 and end 0 with a path
     * give the media's own value.
     */
    public float getDuration() {
        final float duration = endTime - startTime;
        return Float.isNaN(duration) || 0 == duration ? TextUtils.isEmpty(mediaPath) ? duration : VirtualVideo.getMediaInfo(mediaPath, null) : duration;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public String getFilterType() {
        return filterType;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public EffectObjectType getEffectObjectType() {
        return effectObjectType;
    }

    public int getFPS() {
        return fps;
    }

    public void setFPS(int fps) {
        this.fps = fps;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public BlendEffectObject(String mediaPath, EffectObjectType effectObjectType) {
        this.mediaPath = mediaPath;
        this.effectObjectType = effectObjectType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private final int formatVersion = 1;

    /**
     * forceSWDecoder and mTag are not part of this layout, so after a round trip they come back as
     * false and null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString("191218BlendObj");
        dest.writeInt(formatVersion);
        dest.writeInt(chromaColor);
        dest.writeString(this.mediaPath);
        dest.writeString(this.maskMediaPath);
        dest.writeInt(this.effectObjectType == null ? -1 : this.effectObjectType.ordinal());
        dest.writeFloat(this.startTime);
        dest.writeFloat(this.endTime);
        dest.writeByte(this.repeat ? (byte) 1 : (byte) 0);
        dest.writeString(this.filterType);
        dest.writeInt(this.fps);
        dest.writeFloat(this.width);
        dest.writeFloat(this.height);
    }

    /**
     * Copies every field except mTag, which stays null on the copy.
     */
    @Override
    public BlendEffectObject clone() {
        BlendEffectObject object = new BlendEffectObject(this.mediaPath, this.effectObjectType);
        object.maskMediaPath = maskMediaPath;
        object.startTime = startTime;
        object.endTime = endTime;
        object.repeat = repeat;
        object.filterType = filterType;
        object.fps = fps;
        object.width = width;
        object.height = height;
        object.chromaColor = chromaColor;
        object.forceSWDecoder = forceSWDecoder;
        return object;
    }

    /**
     * When the marker matches, chromaColor is read only if the stored version is at least 1.
     * Otherwise the position is rewound and chromaColor keeps its default. The remaining fields
     * are read in the same order in both cases.
     */
    protected BlendEffectObject(Parcel in) {
        final int dataPosition = in.dataPosition();
        final String s = in.readString();
        if ("191218BlendObj".equals(s)) {
            int contentSize;
            contentSize = in.readInt();
            if (contentSize >= formatVersion) {
                chromaColor = in.readInt();
            }
        } else {
            in.setDataPosition(dataPosition);
        }
        this.mediaPath = in.readString();
        this.maskMediaPath = in.readString();
        int tmpBorderStyle = in.readInt();
        // -1 maps back to null, matching how writeToParcel stores a null type.
        this.effectObjectType = tmpBorderStyle == -1 ? null : EffectObjectType.values()[tmpBorderStyle];
        this.startTime = in.readFloat();
        this.endTime = in.readFloat();
        this.repeat = in.readByte() != 0;
        this.filterType = in.readString();
        this.fps = in.readInt();
        this.width = in.readFloat();
        this.height = in.readFloat();
    }

    public static final Parcelable.Creator<BlendEffectObject> CREATOR = new Parcelable.Creator<BlendEffectObject>() {
        @Override
        public BlendEffectObject createFromParcel(Parcel source) {
            return new BlendEffectObject(source);
        }

        @Override
        public BlendEffectObject[] newArray(int size) {
            return new BlendEffectObject[size];
        }
    };

    /**
     * Ordinals of these constants are what the Parcel stores, so their order decides how stored
     * data is read back.
     */
    public enum EffectObjectType {
        SCREEN,
        MASK,
        CHROMA
    }
}
