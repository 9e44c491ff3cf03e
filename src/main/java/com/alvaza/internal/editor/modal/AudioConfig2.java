/*
 * Keeps audio encoding settings as named getters and setters over one seven-slot int array.
 * getConfiguration hands out that same array, so writes through it and through the setters see
 * each other. Validity depends only on channel count, sample rate and bitrate.
 */
package com.alvaza.internal.editor.modal;

import java.util.Locale;

public class AudioConfig2 {

	private int[] config = new int[7];

	public AudioConfig2() {
		setDefaultConfiguration();
	}

	/**
	 * Copies conf.length slots, so a shorter array leaves the remaining slots at zero and a longer
	 * one throws ArrayIndexOutOfBoundsException.
	 */
	public AudioConfig2(int[] conf) {
		System.arraycopy(conf, 0, config, 0, conf.length);
	}

	/**
	 * 是否相等.
	 */
	public boolean equals(AudioConfig2 conf) {
		// Compares sample rate, channel count and frame size only, so two configs differing in
		// bitrate, quality, mode or bits per sample count as equal.
		return getInSamplerate() == conf.getInSamplerate()
				&& getNumChannels() == conf.getNumChannels()
				&& getFrameSizePerBuffer() == conf.getFrameSizePerBuffer();
	}

	@Override
	public String toString() {
		return String.format(Locale.getDefault(), "bitrate:%d,sample rate:%d,channels:%d",
				getBitrate(), getInSamplerate(), getNumChannels());
	}

	public void setDefaultConfiguration() {
		setInSamplerate(44100);
		setBitrate(131072);
		setQuality(100);
		setNumChannels(2);
		setBitPerSample(16);
		setMode(0);
		setFrameSizePerBuffer(192);
	}

	public void setInvalidConfig() {
		// Writes the slots directly because setNumChannels ignores values of zero or below;
		// zeroing these three makes isValid return false.
		config[1] = 0;
		config[0] = 0;
		config[4] = 0;
	}

	public boolean isValid() {
		return getNumChannels() > 0 && getInSamplerate() > 0
				&& getBitrate() > 0;
	}

	public int[] getConfiguration() {
		return config;
	}

	public int getInSamplerate() {
		return config[0];
	}

	public void setInSamplerate(int insamplerate) {
		config[0] = insamplerate;
	}

	public int getBitrate() {
		return config[4];
	}

	public void setBitrate(int bitrate) {
		config[4] = bitrate;
	}

	public int getMode() {
		return config[3];
	}

	public void setMode(int mode) {
		config[3] = mode;
	}

	public int getNumChannels() {
		return config[1];
	}

	public void setNumChannels(int nc) {
		if (nc > 0) {
			config[1] = nc;
		}
	}

	public int getQuality() {
		return config[2];
	}

	public void setQuality(int quality) {
		config[2] = quality;
	}

	public int getBitPerSample() {
		return config[5];
	}

	public void setBitPerSample(int bitPerSample) {
		config[5] = bitPerSample;
	}

	public int getFrameSizePerBuffer() {
		return config[6];
	}

	public void setFrameSizePerBuffer(int frameSizePerBuffer) {
		config[6] = frameSizePerBuffer;
	}
}
