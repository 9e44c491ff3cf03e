package com.alvaza.models;

/**
 * 片尾：一张图片，在时间轴末尾显示
 */
public class Trailer {

    private final String path;
    /**
     * Both durations are in seconds.
     */
    private final float trailerDuration;
    private final float fadeDuration;

    /**
     * @param path            片尾图片路径
     * @param trailerDuration 片尾时长，单位秒
     * @param fadeDuration    片尾前的淡入时长，单位秒
     */
    public Trailer(String path, float trailerDuration, float fadeDuration) {
        this.path = path;
        this.trailerDuration = trailerDuration;
        this.fadeDuration = fadeDuration;
    }

    public String getPath() {
        return path;
    }

    public float getTrailerDuration() {
        return trailerDuration;
    }

    public float getFadeDuration() {
        return fadeDuration;
    }
}
