/*
 * Describes a particle effect loaded from a configuration file path and placed by a relative
 * centre point. Emission is switched by flag 1. Time-range, filter and quad-animation calls throw
 * RuntimeException, and output-rectangle application does nothing. Native data slot 0 travels
 * through parcels as a byte array.
 */
package com.alvaza.internal.editor.modal;

import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;

/**
 * 粒子特效资源
 */
public final class ParticleEffect extends VisualM {
    /**
     * Reused by every setPostion call; holds the scaled centre as a one-unit rectangle.
     */
    private Rect position =new Rect();
    protected ParticleEffect() {

    }
    /**
     * 构造方法
     *
     * @param path 粒子配置文件
     */
    public ParticleEffect(String path) {
        this();
        setMediaFilePath(path);
    }
    /**
     * 设置中心偏移点
     * @param val 相对值
     */
    public ParticleEffect setPostion(PointF val) {
        return setPostion(val.x, val.y);
    }
    /**
     * 设置中心偏移点
     * @param x 相对x
     * @param y 相对y
     */
    public ParticleEffect setPostion(float x,float y) {
        position.left = Math.round(x * 10000);
        position.top = Math.round(y * 10000);
        position.right =position.left + 1;
        position.bottom =position.top + 1;
        setShowRectangle(position,null);
        return this;
    }


    public ParticleEffect(ParticleEffect other) {
        super(other);
    }

    /**
     * Also assigns the object's id from hashCode.
     */
    protected int getMediaObjectType() {
        this.setId(hashCode());
        return MO_TYPE_PARTICLE_EFFECT;
    }
    /**
     * 开始/结束粒子发射
     * @param enable true:开始发射
     */
    public ParticleEffect enableEmit(boolean enable) {
        // Flag 1 is set to start emitting and removed to stop; returns this for chaining.
        if (enable) {
           appendFlag(1L);
        } else {
           removeFlag(1L);
        }
        return this;
    }

    public boolean setTimeRange(int from, int to) {
        throw new RuntimeException("Not support!");
    }

    /**
     * 设置滤镜，不支持
     */
    @Override
    public void addFilterType(int type) {
       throw new RuntimeException("Not support!");
    }

    @Override
    public void addFilterType(int type, boolean islimit) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void addFilterType(int type, FilterParams filterParams) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void addFilterType(int type, FilterParams filterParams, boolean islimit) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void addFilterTypeFinished() {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void addShowQuad2AndTime(PointQuad pointQuad2, int timelineInMs) {
        throw new RuntimeException("Not support!");
    }

    @Override
    public void addShowQuad2AndTime(PointQuad pointQuad2, int duriontimeInMs, int timelineInMs) {
        throw new RuntimeException("Not support!");
    }

    /**
     * Left empty, so the base class's output-rectangle handling never runs for particle effects.
     */
    public void applyOutputRectangle(int vlm_width, int vlm_height, EnhanceVideoEditor videoEditor) {
    }
    /**
     * 同时发射的粒子总数,不支持修改
     * @param count 粒子总数
     */
    public ParticleEffect setTotalParticles(int count) {
        return this;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Must mirror writeToParcel: base fields first, then the byte array that is handed back to
        // native slot 0.
        super.readFromParcel(in);
        native_setData(0, in.createByteArray());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByteArray(native_getByteArray(0));
    }

    public static final Parcelable.Creator<ParticleEffect> CREATOR = new Parcelable.Creator<ParticleEffect>() {
        @Override
        public ParticleEffect createFromParcel(Parcel source) {
            return new ParticleEffect(source);
        }

        @Override
        public ParticleEffect[] newArray(int size) {
            return new ParticleEffect[size];
        }
    };

    private ParticleEffect(Parcel in) {
        readFromParcel(in);
    }

    public M clone() {
        return new ParticleEffect(this);
    }
}
