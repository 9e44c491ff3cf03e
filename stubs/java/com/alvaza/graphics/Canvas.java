package com.alvaza.graphics;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.internal.editor.modal.MGroup;

/**
 * Stand-in for the maker's native-backed canvas of its closed graphics layer: a platform
 * android.graphics.Canvas that also draws BitmapEx. Drawing an engine media group is the
 * engine's work and draws nothing here.
 */
public class Canvas extends android.graphics.Canvas {

    public Canvas() {
        super();
    }

    public Canvas(Bitmap bitmap) {
        super(bitmap);
    }

    /**
     * The native canvas library needs no set-up here.
     */
    public static void nativeInit() {
    }

    @Override
    public DrawFilter getDrawFilter() {
        android.graphics.DrawFilter filter = super.getDrawFilter();
        return filter instanceof DrawFilter ? (DrawFilter) filter : null;
    }

    public void drawBitmap(BitmapEx bitmap, float left, float top, Paint paint) {
        drawBitmap(bitmap.getBitmap(), left, top, paint);
    }

    public void drawBitmap(BitmapEx bitmap, Rect src, RectF dst, Paint paint) {
        drawBitmap(bitmap.getBitmap(), src, dst, paint);
    }

    public void drawBitmap(BitmapEx bitmap, Rect src, Rect dst, Paint paint) {
        drawBitmap(bitmap.getBitmap(), src, dst, paint);
    }

    public void drawBitmap(BitmapEx bitmap, android.graphics.Matrix matrix, Paint paint) {
        drawBitmap(bitmap.getBitmap(), matrix, paint);
    }

    public void drawBitmapMesh(BitmapEx bitmap, int meshWidth, int meshHeight, float[] verts,
                               int vertOffset, int[] colors, int colorOffset, Paint paint) {
        drawBitmapMesh(bitmap.getBitmap(), meshWidth, meshHeight, verts, vertOffset, colors,
                colorOffset, paint);
    }

    /**
     * The engine draws its media groups itself; nothing to draw without it.
     */
    public void drawMGroupLayer(MGroup group, float x, float y, Paint paint) {
    }
}
