package com.alvaza.models;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The specific animation when switching to the next scene
 */
public class Transition implements Parcelable {
    /**
     * Unknown param
     */
    public static final int Unknown = -1;
    private String grayAlphaPath;
    /**
     * New transitions last 1.0 unless setDuration is called.
     */
    private float duration = 1.0f;
    private TransitionType type;
    private int filterId = Unknown;
    private Object tag;

    @Override
    public Transition clone() {
        Transition newTransition = new Transition(type);
        newTransition.setTitle(title);
        newTransition.setGrayAlphaPath(grayAlphaPath);
        newTransition.setFilterId(filterId);
        newTransition.setDuration(duration);
        newTransition.setTag(tag);
        newTransition.parameters.putAll(parameters);
        return newTransition;
    }

    /**
     * @param tag param
     * @see #getTag()
     */
    public void setTag(Object tag) {

        this.tag = tag;
    }

    /**
     * can parse the tag
     *
     * @return tag
     */
    public Object getTag() {

        return tag;
    }

    /**
     * @param filterId filter id
     * @see #Transition(int)
     */
    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    /**
     * filter id
     *
     * @return filterId
     */
    public int getFilterId() {
        return filterId;
    }

    /**
     * Custom transition Name
     */
    private String title;

    /**
     * Custom transition Name
     *
     * @return Custom transition Name
     */
    public String getTitle() {
        return title;
    }

    /**
     * Custom transition Name
     *
     * @param title Custom transition Name
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param type Transition type
     */
    public Transition(TransitionType type) {
        this.type = type;
    }

    /**
     * @param type         Transition type
     * @param grayAlphaPat Gray Alpha image path
     * @see #Transition(TransitionType)
     * @see #setGrayAlphaPath(String)
     */
    public Transition(TransitionType type, String grayAlphaPat) {
        this.type = type;
        this.grayAlphaPath = grayAlphaPat;
    }

    /**
     * Initialization  {@link #setFilterId(int)}
     *
     * @param filterId Transition Id
     */
    public Transition(int filterId) {
        // This constructor leaves type null.
        this.filterId = filterId;
    }

    public HashMap<String, Object> getParameter() {
        return parameters;
    }

    /**
     * Values are stored boxed. Putting an existing key replaces its value whatever the earlier
     * type was.
     */
    private HashMap<String, Object> parameters = new HashMap<String, Object>();

    /**
     * Add param for transition animation
     *
     * @param key    key
     * @param value  value
     * @return Transition
     */
    public Transition put(String key, int value) {
        parameters.put(key, value);
        return this;
    }

    /**
     * @param key   key
     * @param value value
     * @return Transition
     * @see #put(String, int)
     */
    public Transition put(String key, float value) {
        parameters.put(key, value);
        return this;
    }

    /**
     * @param key   key
     * @param value value
     * @return Transition
     * @see #put(String, int)
     */
    public Transition put(String key, Point value) {
        parameters.put(key, value);
        return this;
    }

    /**
     * @param key   key
     * @param value value
     * @return Transition
     * @see #put(String, int)
     */
    public Transition put(String key, PointF value) {
        parameters.put(key, value);
        return this;
    }

    /**
     * @param key   key
     * @param value value
     * @return Transition
     * @see #put(String, int)
     */
    public Transition put(String key, Rect value) {
        parameters.put(key, value);
        return this;
    }

    /**
     * @param key   key
     * @param value value
     * @return Transition
     * @see #put(String, int)
     */
    public Transition put(String key, RectF value) {
        parameters.put(key, value);
        return this;
    }

    /**
     * Remove the param
     *
     * @param key Key
     */
    public void remove(String key) {
        // A null or empty key is ignored.
        if (!TextUtils.isEmpty(key)) {
            parameters.remove(key);
        }
    }

    /**
     * @return TransitionType
     */
    public TransitionType getType() {
        return type;
    }

    /**
     * @param type TransitionType
     * @return Transition
     */
    public Transition setType(TransitionType type) {
        this.type = type;
        return this;
    }

    /**
     * Gray Alpha image path
     *
     * @return Gray mask image path
     */
    public String getGrayAlphaPath() {
        return grayAlphaPath;
    }

    /**
     * @param grayAlpha Gray image path
     * @return Transition
     */
    public Transition setGrayAlphaPath(String grayAlpha) {
        this.grayAlphaPath = grayAlpha;
        return this;
    }

    /**
     * @return time duration
     */
    public float getDuration() {
        return duration;
    }

    /**
     * Duration
     *
     * @param duration time duration
     * @return Transition
     */
    public Transition setDuration(float duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The marker string and version let the Parcel constructor detect a layout that starts
        // directly at the title. It must match the string checked there.
        dest.writeString("190220Transition");
        dest.writeInt(1);

        dest.writeInt(this.filterId);
        // Tag kind codes: -200 Parcelable, -201 Serializable, -202 none. Parcelable is tested
        // first.
        if (tag instanceof Parcelable) {
            dest.writeInt(-200);
            dest.writeParcelable((Parcelable) tag, flags);
        } else if (tag instanceof Serializable) {
            dest.writeInt(-201);
            dest.writeSerializable((Serializable) tag);
        } else {
            dest.writeInt(-202);
        }
        dest.writeString(this.title);
        // The type is written as its ordinal, with -1 for null. Reordering TransitionType changes
        // what stored values mean.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.grayAlphaPath);
        dest.writeFloat(this.duration);
    }

    protected Transition(Parcel in) {
        // Without the marker, the position is rewound and reading starts at the title. filterId
        // then stays Unknown and tag stays null.
        int dataPosi = in.dataPosition();
        if ("190220Transition".equals(in.readString())) {
            // version
            in.readInt();

            this.filterId = in.readInt();
            int tagType = in.readInt();
            if (tagType == -200) {
                tag = in.readParcelable(this.getClass().getClassLoader());
            } else if (tagType == -201) {
                tag = in.readSerializable();
            } else {
                tag = null;
            }
        } else {
            in.setDataPosition(dataPosi);
        }
        // Fields from here on are read in the same order writeToParcel writes them after the tag.
        this.title = in.readString();
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : TransitionType.values()[tmpType];
        this.grayAlphaPath = in.readString();
        this.duration = in.readFloat();
    }

    public static final Parcelable.Creator<Transition> CREATOR = new Parcelable.Creator<Transition>() {
        @Override
        public Transition createFromParcel(Parcel source) {
            return new Transition(source);
        }

        @Override
        public Transition[] newArray(int size) {
            return new Transition[size];
        }
    };
}
