/*
 * Holds the music filter type and reverb settings passed along when audio filters are applied to
 * video clips; clear restores the defaults of no filter, no options and a reverb mix of 0.5.
 */
package com.alvaza.models.internal;

import com.alvaza.models.MusicFilterType;

public class MusicParams {

    private MusicFilterType filterType;
    private float reverbMix = 0.5f;
    private MusicFilterType.MusicReverbOption[] options, extraOptions;


    /**
     * The option arrays are kept as given rather than copied, so later changes by the caller show
     * here.
     */
    public void setReverb(float reverbMix, final MusicFilterType.MusicReverbOption[] options, final MusicFilterType.MusicReverbOption[] extraOptions) {
        this.reverbMix = reverbMix;
        this.options = options;
        this.extraOptions = extraOptions;
    }

    public void clear() {
        this.options = null;
        this.extraOptions = null;
        filterType = null;
        this.reverbMix = 0.5f;
    }

    public void setFilterType(final MusicFilterType type) {
        this.filterType = type;
    }


    public MusicFilterType getFilterType() {
        return filterType;
    }

    public float getReverbMix() {
        return reverbMix;
    }

    public MusicFilterType.MusicReverbOption[] getOptions() {
        return options;
    }

    public MusicFilterType.MusicReverbOption[] getExtraOptions() {
        return extraOptions;
    }

}
