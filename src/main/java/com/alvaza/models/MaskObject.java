/*
 * Holds a mask's media path, media type, offsets, region rectangle, size and rotation, and can
 * copy itself or travel through an Android Parcel. writeToParcel and the Parcel constructor must
 * handle the fields in the same order, because a Parcel is read back strictly in sequence. clone
 * gives the copy its own region rectangle, so the two masks never share one mutable RectF.
 */
package com.alvaza.models;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class MaskObject implements Parcelable {
    private String mediaPath;
    public void setMediaPath(String path) {
        this.mediaPath = path;
    }
    public String getMediaPath(){
        return mediaPath;
    }
    private MediaType type;
    private float offsetX;
    private float offsetY;
    /**
     * Starts as an empty rectangle rather than null, but clone and parcelling both still cope with
     * a null region.
     */
    private RectF region = new RectF();
    private int width;
    private int height;
    private float rotation = 0f;

    @Override
    public MaskObject clone() {
        MaskObject ret = new MaskObject();
        ret.setMediaPath(getMediaPath());
        ret.type = this.type;
        ret.offsetX = this.offsetX;
        ret.offsetY = this.offsetY;
        // Copying the coordinates into a new RectF keeps later edits to one mask's region from
        // showing up in the other; a null region stays null.
        ret.region = null != this.region ? new RectF(this.region) : null;
        ret.width = this.width;
        ret.height = this.height;
        ret.rotation = this.rotation;
        return ret;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is stored as its ordinal, with -1 for null, so reordering the MediaType
        // constants would change what already-parcelled values mean.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.mediaPath);
        dest.writeFloat(this.offsetX);
        dest.writeFloat(this.offsetY);
        dest.writeParcelable(this.region, flags);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeFloat(this.rotation);
    }

    public MaskObject() {
    }

    /**
     * Reads in exactly the order writeToParcel wrote: type, path, both offsets, region, width,
     * height, rotation.
     */
    protected MaskObject(Parcel in) {
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : MediaType.values()[tmpType];
        this.mediaPath = in.readString();
        this.offsetX = in.readFloat();
        this.offsetY = in.readFloat();
        // A region written as null comes back as null here.
        this.region = in.readParcelable(RectF.class.getClassLoader());
        this.width = in.readInt();
        this.height = in.readInt();
        this.rotation = in.readFloat();
    }

    public static final Parcelable.Creator<MaskObject> CREATOR = new Parcelable.Creator<MaskObject>() {
        @Override
        public MaskObject createFromParcel(Parcel source) {
            return new MaskObject(source);
        }

        @Override
        public MaskObject[] newArray(int size) {
            return new MaskObject[size];
        }
    };
}
