/*
 * How the media in a scene are arranged: linear or combined.
 */
package com.alvaza.models;

/**
 * 场景中媒体的排列方式
 */
public enum PermutationMode {
    LINEAR_MODE,
    COMBINATION_MODE
}
