/*
 * Holds the recorder settings an app builds and passes in; each setter stores one value and
 * returns this so that calls can be chained, and copyFrom moves every field from another config
 * into this one.
 */
package com.alvaza.recorder.api;

import com.alvaza.internal.editor.modal.AudioConfig2;
import com.alvaza.recorder.CameraParams;

/**
 * Settings of the camera recorder that an app hands to {@link RecorderCore#setRecorderConfig}.
 */
public class RecorderConfig {

    /**
     * Starts as a default CameraParams; setCameraParams replaces it with the caller's own object,
     * not a copy.
     */
    private CameraParams cameraParams = new CameraParams();
    private AudioConfig2 audioConfig = new AudioConfig2();
    private boolean enableFront = false;
    private boolean enableBeautify = false;
    private int beautifyLevel = 0;
    private int exposureCompensation = 0;
    private boolean enableLowPreview = false;
    private boolean enableLowBeautify = false;
    private boolean enableHW = false;
    private boolean enableAutoFocus = false;
    private boolean enableAutoFocusRecording = false;
    private boolean enableFrontMirror = false;
    private boolean enableRecordingHint = false;
    private boolean toggleVideoStabilization = false;
    private String sourceRTSPUrl = "";
    private int bufferTime = 0;

    public RecorderConfig setCameraParams(CameraParams camera) {
        cameraParams = camera;
        return this;
    }

    /**
     * Returns the live object, so changes made to it change this config; newCameraParams gives a
     * detached copy.
     */
    public CameraParams getCameraParams() {
        return cameraParams;
    }

    /**
     * A fresh copy of the camera parameters.
     */
    public CameraParams newCameraParams() {
        // Relies on the CameraParams copy constructor; copyFrom calls this on its source to avoid
        // sharing camera parameters.
        return new CameraParams(cameraParams);
    }

    public AudioConfig2 getAudioConfig() {
        return audioConfig;
    }

    /**
     * Copies every setting of config; the camera parameters are copied, not shared.
     */
    public void copyFrom(RecorderConfig config) {
        // A null config throws NullPointerException at this first call, before any field has
        // changed.
        cameraParams = config.newCameraParams();
        // Unlike the camera parameters, this is the same AudioConfig2 object as in config, so
        // later changes to it show in both.
        audioConfig = config.audioConfig;
        // Every other field is a primitive or a String, so plain assignment leaves no shared
        // mutable state.
        enableFront = config.enableFront;
        enableBeautify = config.enableBeautify;
        beautifyLevel = config.beautifyLevel;
        exposureCompensation = config.exposureCompensation;
        enableLowPreview = config.enableLowPreview;
        enableLowBeautify = config.enableLowBeautify;
        enableHW = config.enableHW;
        enableAutoFocus = config.enableAutoFocus;
        enableAutoFocusRecording = config.enableAutoFocusRecording;
        enableFrontMirror = config.enableFrontMirror;
        enableRecordingHint = config.enableRecordingHint;
        toggleVideoStabilization = config.toggleVideoStabilization;
        sourceRTSPUrl = config.sourceRTSPUrl;
        bufferTime = config.bufferTime;
    }

    /**
     * Opens the front camera first when the device has more than one.
     */
    public RecorderConfig setEnableFront(boolean enable) {
        enableFront = enable;
        return this;
    }

    public boolean isEnableFront() {
        return enableFront;
    }

    public RecorderConfig setEnableBeautify(boolean enable) {
        enableBeautify = enable;
        return this;
    }

    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public RecorderConfig setBeauitifyLevel(int level) {
        beautifyLevel = level;
        return this;
    }

    public int getBeautifyLevel() {
        return beautifyLevel;
    }

    /**
     * Stored as given, without clamping to any camera range.
     */
    public RecorderConfig setExposureCompensation(int value) {
        exposureCompensation = value;
        return this;
    }

    public int getExposureCompensation() {
        return exposureCompensation;
    }

    public boolean isEnableLowPreview() {
        return enableLowPreview;
    }

    public boolean isEnableLowBeautify() {
        return enableLowBeautify;
    }

    public boolean isEnableHW() {
        return enableHW;
    }

    public boolean isEnableAutoFocus() {
        return enableAutoFocus;
    }

    public boolean isEnableAutoFocusRecording() {
        return enableAutoFocusRecording;
    }

    public boolean isEnableFrontMirror() {
        return enableFrontMirror;
    }

    public boolean isEnableRecordingHint() {
        return enableRecordingHint;
    }

    public boolean isToggleVideoStabilization() {
        return toggleVideoStabilization;
    }

    public String getSourceRTSPUrl() {
        return sourceRTSPUrl;
    }

    public int getBufferTime() {
        return bufferTime;
    }
}
