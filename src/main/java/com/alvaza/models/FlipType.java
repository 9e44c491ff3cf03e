/*
 * Flip kinds; ordinals 0 to 3 are the engine's flip codes.
 */
package com.alvaza.models;

/**
 * 翻转类型，序号即引擎的翻转代码
 */
public enum FlipType {
    FLIP_TYPE_NONE,
    FLIP_TYPE_HORIZONTAL,
    FLIP_TYPE_VERTICAL,
    FLIP_TYPE_VERTICAL_HORIZONTAL
}
