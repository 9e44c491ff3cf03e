/*
 * Whether a media item is an image or a video.
 */
package com.alvaza.models;

/**
 * 媒体类型
 */
public enum MediaType {
    MEDIA_IMAGE_TYPE,
    MEDIA_VIDEO_TYPE
}
