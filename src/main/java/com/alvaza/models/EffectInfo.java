/*
 * Describes one effect identified by a filter config, a numeric filter id or an EffectType, plus a
 * timeline range, an arbitrary tag and a data object from EffectResourceStore. getFilterId,
 * isValid and getKey look at these sources in that order of preference. Parcelling writes a header
 * string and version 2, then the config, id, a marker-prefixed tag, type ordinal and times; the
 * Parcel constructor reads them back in the same order. The data object is never parcelled.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 特效 信息 保存类
 *
 */
public class EffectInfo implements Parcelable, EffectResourceStore {

    /**
     * Marks that no filter id is set; it matches filterId's default.
     */
    public static final int Unknown = -1;
    /**
     * 滤镜Id
     */
    private int filterId = -1;


    private VisualFilterConfig filterConfig;
    /**
     * 特效类型
     */
    private EffectType effectType = EffectType.NONE;
    /**
     * 开始 开始时间轴
     */
    private float startTime;
    /**
     * 结束 结束时间轴
     */
    private float endTime;

    /**
     * 附带的 Tag 对象
     */
    private Object tag;

    /**
     * 设置了 {@link #setFilterConfig(VisualFilterConfig)} 时返回其 id
     * @see #getFilterConfig()
     * @return int
     */
    public int getFilterId() {
        // The config id wins, so setFilterId has no visible effect while a config is set.
        if (filterConfig != null)
            return filterConfig.getId();
        return filterId;
    }

    /**
     * @see #setFilterConfig(VisualFilterConfig)
     * @see #getFilterId()
     * @param filterId int
     */
    public void setFilterId(int filterId) {
        this.filterId = filterId;
    }

    /**
     * 构造函数
     *
     * @param effectType 特效类型
     */
    public EffectInfo(EffectType effectType) {
        this.effectType = effectType;
    }


    /**
     * 构造函数
     *
     * @param filterId 滤镜Id
     */
    public EffectInfo(int filterId) {
        setFilterId(filterId);
    }

    public VisualFilterConfig getFilterConfig() {
        return filterConfig;
    }

    public EffectInfo setFilterConfig(VisualFilterConfig filterConfig) {
        this.filterConfig = filterConfig;
        return this;
    }

    /**
     * 构造函数
     *
     */
    public EffectInfo(VisualFilterConfig filterConfig) {
        setFilterConfig(filterConfig);
    }


    /**
     *
     *
     * @param tag  附带的 Tag 对象
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     *
     *
     * @return  return  mTag
     */
    public Object getTag() {
        return tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString("181229EffectInfo");
        dest.writeInt(2);
        // writeValue accepts null, so an absent config is written too.
        dest.writeValue(this.filterConfig);
        dest.writeInt(this.filterId);

        // A marker precedes the tag: -200 for Parcelable, -201 for Serializable, -202 for anything
        // else. A tag that is both is written as Parcelable, and any other tag, including null, is
        // dropped.
        if (tag instanceof Parcelable) {
            dest.writeInt(-200);
            dest.writeParcelable((Parcelable) tag, flags);
        } else if (tag instanceof Serializable) {
            dest.writeInt(-201);
            dest.writeSerializable((Serializable) tag);

        } else {
            dest.writeInt(-202);
        }

        dest.writeInt(this.effectType.ordinal());
        dest.writeFloat(this.startTime);
        dest.writeFloat(this.endTime);

    }


    /**
     * 构造函数
     */
    public EffectInfo() {
    }

    @Override
    public String toString() {
        return "EffectInfo{" +
                "mEffectType=" + effectType +
                ", nFilterId=" + filterId +
                ", mStartTime=" + startTime +
                ", mEndTime=" + endTime +
                ", mTag=" + tag +
                ", mObject=" + data +
                '}';
    }

    protected EffectInfo(Parcel in) {
        final int dataPosition = in.dataPosition();
        final String key = in.readString();
        if ("181229EffectInfo".equals(key)) {
            int version = in.readInt();
            if (version >= 2) {
                this.filterConfig = (VisualFilterConfig) in.readValue(VisualFilterConfig.class.getClassLoader());
            }
            this.filterId = in.readInt();
            switch (in.readInt()) {
                case -200:
                    this.tag = in.readParcelable(getClass().getClassLoader());
                    break;
                case -201:
                    this.tag = in.readSerializable();
                    break;
                default:
                    this.tag = null;
                    break;
            }
        } else {
            // Parcels without the header rewind and read only the type and times, so filterId
            // stays -1 and tag stays null.
            in.setDataPosition(dataPosition);
        }

        this.effectType = EffectType.values()[in.readInt()];
        this.startTime = in.readFloat();
        this.endTime = in.readFloat();

    }

    public static final Creator<EffectInfo> CREATOR = new Creator<EffectInfo>() {
        @Override
        public EffectInfo createFromParcel(Parcel source) {
            return new EffectInfo(source);
        }

        @Override
        public EffectInfo[] newArray(int size) {
            return new EffectInfo[size];
        }
    };




    /**
     *  {@link #getFilterConfig()} {@link #getFilterId()} {@link #getEffectType()} 任一有效则return true;
     */
    public boolean isValid() {

        // True if any source is set. For example, type NONE, no config and filterId 5 gives true;
        // a config with id 0 counts as absent.
        return !(effectType == null || effectType == EffectType.NONE) || !(filterConfig == null || filterConfig.getId() <= 0) || filterId != -1;
    }



    /**
     *
     * @return return the effectType
     */
    public EffectType getEffectType() {
        return effectType;
    }

    /**
     * set effect type
     *
     * @param effectType the effectType to set
     */
    public void setEffectType(EffectType effectType) {
        this.effectType = effectType;
    }

    /**
     * get StartTime
     *
     * @return StartTime
     */
    public float getStartTime() {
        return startTime;
    }

    /**
     * get EndTime
     *
     * @return EndTime
     */
    public float getEndTime() {
        return endTime;
    }





    /**
     * 设置 时间点
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    @Deprecated
    public EffectInfo setTimeRange(float startTime, float endTime) {
        return setTimelineRange(startTime, endTime);
    }
    /**
     * No ordering check is made, so endTime may precede startTime.
     */
    public EffectInfo setTimelineRange(float startTime, float endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        return this;
    }






    @Override
    public void setData(Object data) {
        this.data = data;
    }


    @Override
    public Object getData() {
        return data;
    }

    /**
     * Not parcelled; clone shares the same reference.
     */
    private Object data;


    @Override
    public EffectInfo clone() {
        EffectInfo effectInfo = new EffectInfo();
        effectInfo.setFilterConfig(getFilterConfig() != null ? getFilterConfig().clone() : null);
        // Passing getFilterId() means that when a config exists, the clone's filterId field
        // becomes the config's id rather than the original field value.
        effectInfo.setFilterId(getFilterId());
        effectInfo.setTimelineRange(getStartTime(), getEndTime());
        effectInfo.setEffectType(getEffectType());
        effectInfo.setData(getData());
        effectInfo.setTag(getTag());
        return effectInfo;
    }

    /**
     * Returns the config's hashCode if a config is set, otherwise the filterId. When the id is -1
     * it falls back to the effect type's ordinal, so a type at ordinal 2 gives 2.
     */
    public int getKey(){
        final VisualFilterConfig filterConfig = getFilterConfig();
        if (null != filterConfig)
        return filterConfig.hashCode();
        int filterId = getFilterId();
        return filterId == Unknown ? getEffectType().ordinal() : filterId;

    }

}
