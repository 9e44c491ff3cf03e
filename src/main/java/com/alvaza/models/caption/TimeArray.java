/*
 * Holds an integer begin and end pair, reports the span between them and carries both through a
 * Parcel.
 */
package com.alvaza.models.caption;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeArray implements Parcelable {
    /**
     * Nothing ties begin to end; the constructor stores both as given.
     */
    private int begin;
    private int end;

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return end;
    }

    public TimeArray(int begin, int end) {
        this.begin = begin;
        this.end = end;
    }

    public int getDuration() {
        // E.g. begin 1000 and end 2500 give 1500; if end is before begin, the result is negative.
        return end - begin;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Begin is written before end, the same order the Parcel constructor reads them.
        dest.writeInt(this.begin);
        dest.writeInt(this.end);
    }

    protected TimeArray(Parcel in) {
        this.begin = in.readInt();
        this.end = in.readInt();
    }

    public static final Creator<TimeArray> CREATOR = new Creator<TimeArray>() {
        @Override
        public TimeArray createFromParcel(Parcel source) {
            return new TimeArray(source);
        }

        @Override
        public TimeArray[] newArray(int size) {
            return new TimeArray[size];
        }
    };
}
