package com.alvaza.graphics;

import android.graphics.Bitmap;

/**
 * Stand-in for the maker's native-backed bitmap of its closed graphics layer: holds a platform
 * android.graphics.Bitmap.
 */
public class BitmapEx {
    private final Bitmap bitmap;

    private BitmapEx(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Copies the pixels, so the caller may recycle the source right after.
     */
    public static BitmapEx createBitmap(Bitmap src) {
        Bitmap copy = src.copy(src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888, true);
        return null != copy ? new BitmapEx(copy) : null;
    }

    public static BitmapEx createBitmap(BitmapEx source, int x, int y, int width, int height) {
        return wrap(source, Bitmap.createBitmap(source.bitmap, x, y, width, height));
    }

    public static BitmapEx createBitmap(BitmapEx source, int x, int y, int width, int height,
                                        android.graphics.Matrix m, boolean filter) {
        return wrap(source, Bitmap.createBitmap(source.bitmap, x, y, width, height, m, filter));
    }

    /**
     * The same instance when the platform returned the very same bitmap, as callers recycle the
     * input only when the result differs.
     */
    private static BitmapEx wrap(BitmapEx source, Bitmap result) {
        return result == source.bitmap ? source : new BitmapEx(result);
    }

    /**
     * The platform bitmap behind this one, for drawing it.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public boolean isRecycled() {
        return bitmap.isRecycled();
    }

    public void recycle() {
        bitmap.recycle();
    }
}
