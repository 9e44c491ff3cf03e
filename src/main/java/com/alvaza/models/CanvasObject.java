/*
 * Declares the drawing surface handed to CustomDrawObject.draw: a canvas-style API covering a
 * save/restore state stack, transforms, clipping and draw calls. The geometry and bitmap methods
 * take the com.alvaza.graphics Paint, Path, Matrix, Region and PorterDuff types. The text methods
 * instead take android.graphics.Paint and android.graphics.Path, so callers must pass the matching
 * family. Most operations come in several overloads that accept a RectF, a Rect or loose
 * coordinates for the same drawing call.
 */
package com.alvaza.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;

import com.alvaza.graphics.BitmapEx;
import com.alvaza.graphics.DrawFilter;
import com.alvaza.graphics.Matrix;
import com.alvaza.graphics.Paint;
import com.alvaza.graphics.Path;
import com.alvaza.graphics.PorterDuff;
import com.alvaza.graphics.Region;

public interface CanvasObject {


    int getWidth();


    int getHeight();

    void drawPath(Path path, Paint paint);

    /**
     * Each state-stack entry point returns an int, the same type that getSaveCount returns and
     * restoreToCount accepts.
     */
    int save();

    int save(int saveFlags);




    int saveLayer(RectF bounds, Paint paint, int saveFlags);


    int saveLayer(RectF bounds, Paint paint);


    int saveLayer(float left, float top, float right, float bottom,
                  Paint paint, int saveFlags);


    int saveLayer(float left, float top, float right, float bottom,
                  Paint paint);


    /**
     * The alpha overloads take the layer opacity as an int where saveLayer takes a Paint; the
     * shorter forms omit saveFlags.
     */
    int saveLayerAlpha(RectF bounds, int alpha, int saveFlags);


    int saveLayerAlpha(RectF bounds, int alpha);


    int saveLayerAlpha(float left, float top, float right, float bottom,
                       int alpha, int saveFlags);


    int saveLayerAlpha(float left, float top, float right, float bottom,
                       int alpha);


    void restore();


    int getSaveCount();


    void restoreToCount(int saveCount);


    void translate(float dx, float dy);


    void scale(float sx, float sy);


    void scale(float sx, float sy, float px, float py);


    void rotate(float degrees);


    void rotate(float degrees, float px, float py);


    void skew(float sx, float sy);


    /**
     * Both concat and setMatrix take the library's Matrix type, not the platform one.
     */
    void concat(Matrix matrix);




    void setMatrix(Matrix matrix);


    boolean clipRect(RectF rect, Region.Op op);


    boolean clipRect(Rect rect, Region.Op op);


    boolean clipRect(RectF rect);


    boolean clipRect(Rect rect);


    boolean clipRect(float left, float top, float right, float bottom,
                     Region.Op op);




    boolean clipRect(float left, float top, float right, float bottom);


    /**
     * This is the only integer-coordinate clipRect overload, and it has no Region.Op form.
     */
    boolean clipRect(int left, int top, int right, int bottom);

    boolean clipPath(Path path, Region.Op op);


    boolean clipPath(Path path);


    boolean clipRegion(Region region, Region.Op op);


    boolean clipRegion(Region region);


    DrawFilter getDrawFilter();


    void setDrawFilter(DrawFilter filter);


    /**
     * Fills the caller's Rect and returns a boolean; the overload below returns a Rect instead.
     */
    boolean getClipBounds(Rect bounds);


    Rect getClipBounds();


    void drawRGB(int r, int g, int b);


    void drawARGB(int a, int r, int g, int b);


    void drawColor(int color);


    void drawColor(int color, PorterDuff.Mode mode);


    void drawPaint(Paint paint);


    void drawPoints(float[] pts, int offset, int count, Paint paint);


    void drawPoints(float[] pts, Paint paint);


    void drawPoint(float x, float y, Paint paint);


    void drawLine(float startX, float startY, float stopX, float stopY,
                  Paint paint);


    void drawLines(float[] pts, int offset, int count, Paint paint);

    void drawLines(float[] pts, Paint paint);

    void drawRect(RectF rect, Paint paint);

    void drawRect(Rect r, Paint paint);


    void drawRect(float left, float top, float right, float bottom,
                  Paint paint);


    void drawOval(RectF oval, Paint paint);


    void drawOval(float left, float top, float right, float bottom,
                  Paint paint);

    void drawCircle(float cx, float cy, float radius, Paint paint);


    void drawArc(RectF oval, float startAngle, float sweepAngle,
                 boolean useCenter, Paint paint);

    void drawArc(float left, float top, float right, float bottom,
                 float startAngle, float sweepAngle, boolean useCenter,
                 Paint paint);

    void drawRoundRect(RectF rect, float rx, float ry, Paint paint);


    void drawRoundRect(float left, float top, float right, float bottom,
                       float rx, float ry, Paint paint);


    /**
     * Every drawBitmap overload takes the library's BitmapEx except the one that follows the two
     * Rect forms.
     */
    void drawBitmap(BitmapEx bitmap, float left, float top, Paint paint);


    void drawBitmap(BitmapEx bitmap, Rect src, RectF dst, Paint paint);


    void drawBitmap(BitmapEx bitmap, Rect src, Rect dst,
                    Paint paint);

    /**
     * This is the only drawBitmap overload that accepts a platform android.graphics.Bitmap.
     */
    void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint);


    void drawBitmap(BitmapEx bitmap, Matrix matrix, Paint paint);




    void drawBitmapMesh(BitmapEx bitmap, int meshWidth,
                        int meshHeight, float[] verts, int vertOffset, int[] colors,
                        int colorOffset, Paint paint);




    /**
     * Takes a MediaObject, the same type CustomDrawObject collects, rather than a bitmap.
     */
    void drawMediaObject(MediaObject mediaObject, Paint pt) ;




    /**
     * From here on, text overloads take platform Paint and Path objects.
     */
    void lockDrawText();


    void drawText(CharSequence text, int start, int end, float x, float y,
                  android.graphics.Paint paint);


    void drawText(String text, int start, int end, float x, float y,
                  android.graphics.Paint paint);

    /**
     * Unlike the other text overloads, this one returns a platform Canvas.
     */
    Canvas drawText(String text, float x, float y,
                    android.graphics.Paint paint);


    void drawText(char[] text, int index, int count, float x, float y,
                  android.graphics.Paint paint);


    void drawTextOnPath(char[] text, int index, int count,
                        android.graphics.Path path, float hOffset, float vOffset,
                        android.graphics.Paint paint);


    void drawTextOnPath(String text, android.graphics.Path path,
                        float hOffset, float vOffset, android.graphics.Paint paint);

    /**
     * Takes no Paint, since an android.text.Layout carries its own paint.
     */
    void drawText(Layout layout, int left, int top);

    void unLockDrawText();

    void drawText(TextLayout txtLayout, int left, int top, android.graphics.Paint paint);

    /**
     * This matches the TextLayout overload above, with a second platform Paint added.
     */
    void drawText(TextLayout txtLayout, int left, int top, android.graphics.Paint paint, android.graphics.Paint paint1);






}
