/*
 * Holds a recording's capture settings. The defaults are a 1280x720 preview and output, the back
 * camera, 30 fps, and format 0 with option 0. Every field is a primitive, and the copy constructor
 * takes them all, so a copy can be changed without affecting its source. getSizes and toArray pack
 * fields into arrays for callers in this package.
 */
package com.alvaza.recorder;

/**
 * Camera and video parameters of a recording: the camera preview size, the encoded output size,
 * the camera facing and the frame rate.
 */
public class CameraParams {

    private int previewWidth = 1280;
    private int previewHeight = 720;
    private int outputWidth = 1280;
    private int outputHeight = 720;
    private boolean facingFront = false;
    private int fps = 30;
    private int format = 0;
    private int formatOption = 0;

    public CameraParams() {
    }

    public CameraParams(CameraParams src) {
        previewWidth = src.previewWidth;
        previewHeight = src.previewHeight;
        outputWidth = src.outputWidth;
        outputHeight = src.outputHeight;
        facingFront = src.facingFront;
        fps = src.fps;
        format = src.format;
        formatOption = src.formatOption;
    }

    /**
     * Camera preview size.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * Returns the preview width, not the output width; getOutputWidth gives the output size.
     */
    public int getWidth() {
        return previewWidth;
    }

    public int getHeight() {
        return previewHeight;
    }

    /**
     * Encoded video size.
     */
    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    /**
     * For a 1280x720 output this gives 720, and getLongSide gives 1280, whatever the orientation.
     */
    public int getShortSide() {
        return Math.min(outputWidth, outputHeight);
    }

    public int getLongSide() {
        return Math.max(outputWidth, outputHeight);
    }

    public void setFacingFront(boolean front) {
        facingFront = front;
    }

    public boolean isFacingFront() {
        return facingFront;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public int getFps() {
        return fps;
    }

    /**
     * The format and its option are always set together.
     */
    public void setFormat(int format, int option) {
        this.format = format;
        this.formatOption = option;
    }

    public int getFormat() {
        return format;
    }

    public int getFormatOption() {
        return formatOption;
    }

    /**
     * Preview width and height, then output width and height.
     */
    int[] getSizes() {
        // Callers read this array by position, so the order must stay fixed.
        return new int[]{previewWidth, previewHeight, outputWidth, outputHeight};
    }

    /**
     * Output width, output height and frame rate.
     */
    int[] toArray() {
        return new int[]{outputWidth, outputHeight, fps};
    }
}
