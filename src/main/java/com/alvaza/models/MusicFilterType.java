/*
 * Lists the voice, reverb and echo filter kinds and turns int codes back into them, falling back
 * to the normal filter for any code out of range. The nested MusicReverbOption carries one delay
 * and attenuation pair; it can be parcelled and turned into the editor's EchoTap. Its
 * writeToParcel and its Parcel constructor handle the two floats in the same order.
 */
package com.alvaza.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.modal.AudioObject;

/**
 * Music Filter
 */

public enum MusicFilterType {
    /** origin */
    MUSIC_FILTER_NORMAL,
    /** boy voice */
    MUSIC_FILTER_BOY,
    /** girl voice */
    MUSIC_FILTER_GIRL,
    /** monster voice */
    MUSIC_FILTER_MONSTER,
    /** cartoon voice */
    MUSIC_FILTER_CARTOON,
    /** reverb */
    MUSIC_FILTER_REVERB,
    /** long echo */
    MUSIC_FILTER_ECHO,
    /** long echo 2 */
    MUSIC_FILTER_ECHO2,
    /** long echo 3 */
    MUSIC_FILTER_ECHO3,
    /** long echo 4 */
    MUSIC_FILTER_ECHO4,
    /** room */
    MUSIC_FILTER_ROOM,
    /** dance */
    MUSIC_FILTER_DANCE,
    /** ktv */
    MUSIC_FILTER_KTV,
    /** factory */
    MUSIC_FILTER_FACTORY,
    /** sports arena */
    MUSIC_FILTER_ARENA,
    /** electronic */
    MUSIC_FILTER_ELECTRI,
    /** the audio param diy by user*/
    MUSIC_FILTER_CUSTOM;

    /**
     * Maps a code by ordinal: 2 gives MUSIC_FILTER_GIRL and 16 gives MUSIC_FILTER_CUSTOM, while -1
     * or 17 falls back to MUSIC_FILTER_NORMAL. This overloads the enum's built-in valueOf(String),
     * so the argument type picks which one runs.
     */
    public static MusicFilterType valueOf(int value) {
        if (value >= 0 && value < MusicFilterType.values().length) {
            return MusicFilterType.values()[value];
        } else {
            return MUSIC_FILTER_NORMAL;
        }
    }

    /**
     * music reverb option
     */
    public static class MusicReverbOption implements Parcelable {

        /**
         * delay in seconds
         */
        private float delaySecond;
        /**
         * attenuation ratio
         */
        private float attenuation;

        /**
         * @param delaySecond delay in seconds
         * @param attenuation attenuation ratio
         */
        public MusicReverbOption(float delaySecond,
                                 float attenuation) {
            // Both values are stored as given, with no range check on delay or attenuation.
            this.delaySecond = delaySecond;
            this.attenuation = attenuation;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The delay is written before the attenuation, and the Parcel constructor relies on
            // that order.
            dest.writeFloat(this.delaySecond);
            dest.writeFloat(this.attenuation);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Reads the two floats in the same order writeToParcel wrote them.
         */
        protected MusicReverbOption(Parcel in) {
            this.delaySecond = in.readFloat();
            this.attenuation = in.readFloat();
        }

        /**
         * Android looks up this static field by name to rebuild options from a Parcel.
         */
        public static final Creator<MusicReverbOption> CREATOR = new Creator<MusicReverbOption>() {
            @Override
            public MusicReverbOption createFromParcel(Parcel source) {
                return new MusicReverbOption(source);
            }

            @Override
            public MusicReverbOption[] newArray(int size) {
                return new MusicReverbOption[size];
            }
        };

        /**
         * Each call builds a new EchoTap, passing the delay first and the attenuation second.
         */
        public AudioObject.AudioEffectParams.EchoTap toReverOption() {
            return new AudioObject.AudioEffectParams.EchoTap(delaySecond, attenuation);
        }

        public float getDelaySecond() {
            return delaySecond;
        }

        public float getAttenuation() {
            return attenuation;
        }
    }
}
