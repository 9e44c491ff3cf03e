/*
 * Pairs an integer time with a file path and carries the pair through a Parcel.
 */
package com.alvaza.models.caption;

import android.os.Parcel;
import android.os.Parcelable;

public class FrameInfo implements Parcelable {

    public int time;
    public String path;

    public FrameInfo(int time, String path) {
        this.time = time;
        this.path = path;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Time is written before path and the Parcel constructor reads them in that order; a null
        // path reads back as null.
        dest.writeInt(this.time);
        dest.writeString(this.path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected FrameInfo(Parcel in) {
        this.time = in.readInt();
        this.path = in.readString();
    }

    public static final Parcelable.Creator<FrameInfo> CREATOR = new Creator<FrameInfo>() {
        @Override
        public FrameInfo createFromParcel(Parcel source) {
            return new FrameInfo(source);
        }

        @Override
        public FrameInfo[] newArray(int size) {
            return new FrameInfo[size];
        }
    };
}
