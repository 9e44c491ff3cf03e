/*
 * Wraps an audio clip as a media object whose settings live in native slots. Setters write speed,
 * mix factor, filter type and audio type with native_setData, and getters read them back.
 * AudioEffectParams serializes tempo, pitch, rate, echo taps, reverb taps and an optional
 * SoxOption into a ParcelWriter in a fixed order. writeEffectParams stores those bytes as a single
 * blob before the filter type is set. computeCadenceTime sends a frequency through native slot
 * 4096 and parses a list of times from the bytes that come back. Parceling and cloning go through
 * the superclass and the copy constructor.
 */
package com.alvaza.internal.editor.modal;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.parcel.ParcelWriter;

public class AudioObject extends M {

    /**
     * Builds through the private no-arg constructor and then reads all state from the parcel, so
     * the defaults set by the public constructor never run on an unparceled object.
     */
    public static final Parcelable.Creator<AudioObject> CREATOR = new Parcelable.Creator<AudioObject>() {
        @Override
        public AudioObject createFromParcel(Parcel in) {
            AudioObject audioObject = new AudioObject();
            audioObject.readFromParcel(in);
            return audioObject;
        }

        @Override
        public AudioObject[] newArray(int size) {
            return new AudioObject[size];
        }
    };

    /**
     * A new clip gets mix factor 75 and the dubbing audio type; callers change them afterwards
     * with setMixFactor and setAudioType.
     */
    public AudioObject(String filePath, int intrinsicDuration) {
        setIntrinsicDuration(intrinsicDuration);
        setMediaFilePath(filePath);
        setMixFactor(75);
        setAudioType(AUDIO_TYPE_DUBBING);
    }

    public AudioObject(AudioObject d) {
        super(d);
    }

    private AudioObject() {
    }

    @Override
    protected int getMediaObjectType() {
        // The id is set from hashCode() every time the object type is queried, not once at
        // construction.
        setId(hashCode());
        return MO_TYPE_AUDIO;
    }

    @Override
    protected int getDuration(boolean intrinsic) {
        // A non-intrinsic duration is divided by speed, so 10000 at speed 2.0 gives 5000. When
        // speed reads 0, the intrinsic value is returned instead. Without this guard the float
        // division gives Infinity, which the int cast turns into Integer.MAX_VALUE.
        if (!intrinsic && getSpeed() != 0) {
            return (int) (super.getDuration(intrinsic) / getSpeed());
        }
        return super.getDuration(intrinsic);
    }

    @Override
    public void setMediaFilePath(String filePath) {
        super.setMediaFilePath(filePath);
    }

    /**
     * 获取音频速度
     *
     * @return 音频速度，为1.0表示不变速
     */
    public float getSpeed() {
        // Speed is stored as an integer number of hundredths, so a stored 150 reads back as 1.5.
        return native_getInteger(MO_INDEX_SPEED) / 100f;
    }


    /**
     * 设置音频速度
     *
     * @param val 音频速度，取值范围 [0.25f, 4f]，为1表示不变速
     * @return 是否设置成功
     */
    public boolean setSpeed(float val) {
        // Both ends of the range are inclusive. The value is truncated to hundredths, so 1.237
        // stores 123 and reads back as 1.23. A value out of range leaves the stored speed
        // unchanged and returns false.
        if (val >= 0.25 && val <= 4f) {
            native_setData(MO_INDEX_SPEED, (int) (val * 100));
            return true;
        } else {
            return false;
        }
    }


    public static final int AUDIO_TYPE_MAIN = 0;

    public static final int AUDIO_TYPE_BACKGROUND = 1;

    public static final int AUDIO_TYPE_DUBBING = 2;

    /**
     * 获取混音因子
     * <p>音视频混音因子，默认为75</p>
     */
    public int getMixFactor() {
        return native_getInteger(MO_INDEX_MIX_FACTOR);
    }

    /**
     * 设置混音因子
     */
    public void setMixFactor(int val) {
        native_setData(MO_INDEX_MIX_FACTOR, val);
    }

    /**
     * 设置音频滤镜效果
     *
     * @param type 音频滤镜效果
     */
    public void setAudioFilterType(int type) {
        // Passes null params, which clears any effect parameters stored earlier.
        setAudioFilterType(type, null);
    }

    public void setAudioFilterType(int type, AudioEffectParams params) {
        // The parameter blob is written before the filter type slot is set.
        writeEffectParams(this, params);
        native_setData(MO_INDEX_FILTER_TYPE, (long) type);
    }

    public int getAudioFilterType() {
        return native_getInteger(MO_INDEX_FILTER_TYPE);
    }

    /**
     * 返回音频类型
     *
     * @return 音频类型
     */
    public int getAudioType() {
        return (int) native_getLong(MO_INDEX_ANGLE_OR_AUDIO_TYPE);
    }

    /**
     * 设置音频类型
     *
     * @param type 音频类型
     * @return 是否设置成功
     */
    public boolean setAudioType(int type) {
        // Only 0, 1 and 2 are accepted, which relies on the three audio type constants being
        // contiguous. Any other value is not stored and returns false.
        if (type >= AUDIO_TYPE_MAIN && type <= AUDIO_TYPE_DUBBING) {
            native_setData(MO_INDEX_ANGLE_OR_AUDIO_TYPE, type);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public AudioObject setFadeInOut(int fadeIn, int fadeOut) {
        super.setFadeInOut(fadeIn, fadeOut);
        return this;
    }

    /**
     * 获取卡点时间位置信息
     */
    public int[] getCadenceTime(float frequency) {
        // Returns null when the native side gives back no data or a count of zero or less; it
        // never returns an empty array.
        return computeCadenceTime(this, frequency);
    }

    static int[] computeCadenceTime(M mediaObject, float frequency) {
        Parcel parcel = Parcel.obtain();
        try {
            // The frequency is marshalled as a single float and stored in slot 4096. The same slot
            // is then read back, and its bytes are expected to hold an int count followed by that
            // many floats.
            parcel.writeFloat(frequency);
            mediaObject.native_setData(4096, parcel.marshall());
            byte[] data = mediaObject.native_getByteArray(4096);
            if (data != null) {
                // unmarshall replaces the parcel's contents with the returned bytes.
                // setDataPosition(0) is needed so that reading starts at the count and not at the
                // end of the data.
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                int nCount = parcel.readInt();
                if (nCount > 0) {
                    int[] cadenceTime = new int[nCount];
                    for (int i = 0; i < nCount; i++) {
                        // Each float is multiplied by 1000 and truncated, so 1.25 becomes 1250 and
                        // 0.0009 becomes 0.
                        cadenceTime[i] = (int) (parcel.readFloat() * 1000);
                    }
                    return cadenceTime;
                }
            }
        } finally {
            // The parcel is recycled in the finally block, so it is returned to the pool on every
            // path, including an exception from the native calls.
            parcel.recycle();
        }

        return null;
    }

    @Override
    public String toString() {
        // Appends the mix factor to the superclass text, for example "...,factor(75)".
        return String.format("%s,factor(%d)", super.toString(), getMixFactor());
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
    }

    @Override
    public M clone() {
        // Cloning goes through the copy constructor, so a clone has the same runtime type as the
        // original.
        return new AudioObject(this);
    }

    /**
     * Null params store null in BYTES_INDEX_AUDIO_FILTER_PARAMETERS, which clears earlier effect
     * params.
     */
    static void writeEffectParams(M mediaObject, AudioEffectParams effectParams) {
        // Non-null params are serialized with AudioEffectParams.write and stored as one byte
        // array. The ParcelWriter is recycled after either branch.
        final ParcelWriter pw = ParcelWriter.obtain();
        if (effectParams != null) {
            effectParams.write(pw);
            mediaObject.native_setData(BYTES_INDEX_AUDIO_FILTER_PARAMETERS, pw.marshall());
        } else {
            mediaObject.native_setData(BYTES_INDEX_AUDIO_FILTER_PARAMETERS, null);
        }

        pw.recycle();
    }

    /**
     * 音频效果参数
     */
    public final static class AudioEffectParams {
        /**
         * 速度
         */
        private double tempo = 1.0;
        /**
         * 音调
         */
        private double pitch = 1.0;
        /**
         * 频率
         */
        private double rate = 1.0;

        /**
         * Echo and reverb taps are each written as a count followed by that many taps. Every
         * element must be non-null, because write calls tap.write on each one.
         */
        private EchoTap[] echoParam;
        private EchoTap[] reverbParam;

        /**
         * Optional. When null, write emits -1 in place of the SoxOption fields.
         */
        private SoxOption soxOption;

        public AudioEffectParams() {
        }

        public AudioEffectParams(double tempo, double pitch, double rate) {
            this.tempo = tempo;
            this.pitch = pitch;
            this.rate = rate;
        }

        /**
         * The wire order is tempo, pitch, rate, echo count and taps, reverb count and taps, then a
         * 1 followed by the SoxOption fields, or -1 on its own. A null array and an empty array
         * both write count 0. Whatever reads this blob must consume the fields in exactly this
         * order.
         */
        void write(ParcelWriter pw) {
            pw.writeDouble(tempo);
            pw.writeDouble(pitch);
            pw.writeDouble(rate);
            if (echoParam != null && echoParam.length > 0) {
                pw.writeInt(echoParam.length);
                for (EchoTap tap : echoParam) {
                    tap.write(pw);
                }
            } else {
                pw.writeInt(0);
            }
            if (reverbParam != null && reverbParam.length > 0) {
                pw.writeInt(reverbParam.length);
                for (EchoTap tap : reverbParam) {
                    tap.write(pw);
                }
            } else {
                pw.writeInt(0);
            }
            if (soxOption != null) {
                pw.writeInt(1);
                soxOption.write(pw);
            } else {
                pw.writeInt(-1);
            }
        }

        public double getTempo() {
            return tempo;
        }

        public AudioEffectParams setTempo(double tempo) {
            this.tempo = tempo;
            return this;
        }

        public double getPitch() {
            return pitch;
        }

        public AudioEffectParams setPitch(double pitch) {
            this.pitch = pitch;
            return this;
        }

        public double getRate() {
            return rate;
        }

        public AudioEffectParams setRate(double rate) {
            this.rate = rate;
            return this;
        }

        public AudioEffectParams setEchoParam(EchoTap[] echoParam) {
            this.echoParam = echoParam;
            return this;
        }

        public AudioEffectParams setReverbParam(EchoTap[] reverbParam) {
            this.reverbParam = reverbParam;
            return this;
        }

        public EchoTap[] getEchoParam() {
            return echoParam;
        }

        public EchoTap[] getReverbParam() {
            return reverbParam;
        }

        public SoxOption getSoxOption() {
            return soxOption;
        }

        public AudioEffectParams setSoxOption(SoxOption soxOption) {
            this.soxOption = soxOption;
            return this;
        }

        /**
         * A holder of ten fields. The constructors each fill a different subset, and any field a
         * constructor does not set stays 0 or null. write always emits all ten fields.
         */
        public static class SoxOption {

            private int effectGroup;
            private int index;
            private String effectName;
            private String effectParam;
            private int reverberance;
            private int hfDamping;
            private int roomScale;
            private int stereoDepth;
            private int preDelay;
            private int wetGain;

            public SoxOption() {
            }

            public SoxOption(int effectGroup, int index) {
                this.effectGroup = effectGroup;
                this.index = index;
            }

            public SoxOption(int reverberance, int hfDamping, int roomScale, int stereoDepth, int preDelay, int wetGain) {
                this.reverberance = reverberance;
                this.hfDamping = hfDamping;
                this.roomScale = roomScale;
                this.stereoDepth = stereoDepth;
                this.preDelay = preDelay;
                this.wetGain = wetGain;
            }

            public SoxOption(String effectName, String effectParam) {
                this.effectName = effectName;
                this.effectParam = effectParam;
            }

            public SoxOption(int effectGroup,
                             int index,
                             String effectName,
                             String effectParam,
                             int reverberance,
                             int hfDamping,
                             int roomScale,
                             int stereoDepth,
                             int preDelay,
                             int wetGain) {
                this.effectGroup = effectGroup;
                this.index = index;
                this.effectName = effectName;
                this.effectParam = effectParam;
                this.reverberance = reverberance;
                this.hfDamping = hfDamping;
                this.roomScale = roomScale;
                this.stereoDepth = stereoDepth;
                this.preDelay = preDelay;
                this.wetGain = wetGain;
            }

            /**
             * Fields are written in declaration order: two ints, two strings, then six ints.
             * Reordering them would break the fixed layout that write depends on.
             */
            void write(ParcelWriter pw) {
                pw.writeInt(effectGroup);
                pw.writeInt(index);
                pw.writeString(effectName);
                pw.writeString(effectParam);
                pw.writeInt(reverberance);
                pw.writeInt(hfDamping);
                pw.writeInt(roomScale);
                pw.writeInt(stereoDepth);
                pw.writeInt(preDelay);
                pw.writeInt(wetGain);
            }

            public int getEffectGroup() {
                return effectGroup;
            }

            public SoxOption setEffectGroup(int effectGroup) {
                this.effectGroup = effectGroup;
                return this;
            }

            public int getIndex() {
                return index;
            }

            public SoxOption setIndex(int index) {
                this.index = index;
                return this;
            }

            public String getEffectName() {
                return effectName;
            }

            public SoxOption setEffectName(String effectName) {
                this.effectName = effectName;
                return this;
            }

            public String getEffectParam() {
                return effectParam;
            }

            public SoxOption setEffectParam(String effectParam) {
                this.effectParam = effectParam;
                return this;
            }

            public int getReverberance() {
                return reverberance;
            }

            public SoxOption setReverberance(int reverberance) {
                this.reverberance = reverberance;
                return this;
            }

            public int getHfDamping() {
                return hfDamping;
            }

            public SoxOption setHfDamping(int hfDamping) {
                this.hfDamping = hfDamping;
                return this;
            }

            public int getRoomScale() {
                return roomScale;
            }

            public SoxOption setRoomScale(int roomScale) {
                this.roomScale = roomScale;
                return this;
            }

            public int getStereoDepth() {
                return stereoDepth;
            }

            public SoxOption setStereoDepth(int stereoDepth) {
                this.stereoDepth = stereoDepth;
                return this;
            }

            public int getPreDelay() {
                return preDelay;
            }

            public SoxOption setPreDelay(int preDelay) {
                this.preDelay = preDelay;
                return this;
            }

            public int getWetGain() {
                return wetGain;
            }

            public SoxOption setWetGain(int wetGain) {
                this.wetGain = wetGain;
                return this;
            }
        }

        /**
         * An immutable pair of delay and attenuation, written as two floats in that order.
         */
        public static class EchoTap {
            private float delaySecond;
            private float attenuation;

            public EchoTap(float delaySecond, float attenuation) {
                this.delaySecond = delaySecond;
                this.attenuation = attenuation;
            }

            public float getDelaySecond() {
                return delaySecond;
            }

            public float getAttenuation() {
                return attenuation;
            }

            void write(ParcelWriter pw) {
                pw.writeFloat(delaySecond);
                pw.writeFloat(attenuation);
            }
        }
    }
}
