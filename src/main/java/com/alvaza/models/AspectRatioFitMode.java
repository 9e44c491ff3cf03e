/*
 * Ways to fit media of another aspect ratio; the ordinal is the layout mode.
 */
package com.alvaza.models;

/**
 * 比例适配模式，序号即布局模式
 */
public enum AspectRatioFitMode {
    IGNORE_ASPECTRATIO,
    KEEP_ASPECTRATIO,
    KEEP_ASPECTRATIO_EXPANDING
}
