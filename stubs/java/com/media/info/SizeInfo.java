package com.media.info;

/**
 * Stand-in for the size record of the maker's closed AE animation library: a media size, and a
 * base size (longer side to decode to; 0 keeps the size) that the renderer fills in.
 */
public class SizeInfo {
    public int baseSize;
    private final int width;
    private final int height;

    public SizeInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
