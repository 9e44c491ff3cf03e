/*
 * Transition kinds; ordinals are written to a Parcel, so reordering the constants changes what
 * stored data means.
 */
package com.alvaza.models;

/**
 * 转场类型，序号写入Parcel
 */
public enum TransitionType {
    TRANSITION_NULL,
    TRANSITION_OVERLAP,
    TRANSITION_BLINK_BLACK,
    TRANSITION_BLINK_WHITE,
    TRANSITION_TO_DOWN,
    TRANSITION_TO_UP,
    TRANSITION_TO_LEFT,
    TRANSITION_TO_RIGHT,
    TRANSITION_GRAY
}
