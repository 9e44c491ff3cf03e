package com.alvaza.models;

/**
 * A replacement for one of an AE template's replaceable texts: the time, in seconds, at which the
 * replaced text should end. The texts are matched to the template's text windows in order.
 */
public class AECustomTextInfo {
    private float endTime;

    public AECustomTextInfo(float endTime) {
        this.endTime = endTime;
    }

    public float getEndTime() {
        return endTime;
    }
}
