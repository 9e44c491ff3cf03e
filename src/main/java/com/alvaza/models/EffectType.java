/*
 * NONE, then animation effects, then time effects, grouped by ordinal.
 */
package com.alvaza.models;

/**
 * 特效类型：TREMBLE..SPOTLIGHT为动画特效，SLOW..REVERSE为时间特效
 */
public enum EffectType {
    NONE,
    TREMBLE,
    AWAKENE,
    HEARTBEAT,
    SPOTLIGHT,
    SLOW,
    REPEAT,
    REVERSE
}
