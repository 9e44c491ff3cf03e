package com.anim.core.value;

/**
 * Stand-in for the keyframe of the maker's closed AE animation library: the value that starts at
 * startFrame and holds or moves until endFrame. Callers move the frames in place.
 */
public class Keyframe {
    public Object startValue;
    public float startFrame;
    public float endFrame;

    public Keyframe(Object startValue, float startFrame, float endFrame) {
        this.startValue = startValue;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }
}
