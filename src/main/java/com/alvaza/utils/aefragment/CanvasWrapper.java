/*
 * Pooled adapter that exposes an alvaza Canvas through the CanvasObject interface, passing state,
 * clip, transform and shape calls straight to it and checking each one for an unbound canvas.
 * Callers take an instance with obtain, draw through it, and hand it back with recycle, which
 * unbinds the canvas before returning the wrapper to a shared pool. Media objects are drawn by
 * building one matrix that flips the object's group, fits it into its show rectangle and rotates
 * it. Plain Android text goes through a separate session: lockDrawText opens an offscreen bitmap
 * sized to the clip, the drawText overloads paint into it, and unLockDrawText draws it back onto
 * the bound canvas and frees it.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;

import com.alvaza.graphics.BitmapEx;
import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.DrawFilter;
import com.alvaza.graphics.Matrix;
import com.alvaza.graphics.Path;
import com.alvaza.graphics.PorterDuff;
import com.alvaza.graphics.Region;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.CanvasObject;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.TextLayout;

/**
 * Adapts a alvaza Canvas to CanvasObject. While no canvas is bound (after recycle), every call
 * does nothing and returns 0, false or null. Plain text is collected in an offscreen bitmap
 * between lockDrawText and unLockDrawText.
 */
public class CanvasWrapper implements CanvasObject {
    /**
     * One pool is shared by all threads through a synchronized pool created with size 10.
     * Instances come out through obtain and go back through recycle.
     */
    private static final ObjectPools.SynchronizedPool<CanvasWrapper> pool = new ObjectPools.SynchronizedPool<>(10);

    /**
     * Throws on null, so a wrapper handed out here always has a canvas. A pooled instance is
     * reused when acquire returns one, otherwise a new one is made, and setCanvas binds the given
     * canvas on both paths.
     */
    public static CanvasWrapper obtain(Canvas canvas) {
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas cannot be null");
        }

        CanvasWrapper instance = pool.acquire();
        if (instance == null) {
            instance = new CanvasWrapper(canvas);
        }
        instance.setCanvas(canvas);

        return instance;
    }

    /**
     * Clearing the canvas first turns every later call through a kept reference into a no-op until
     * obtain binds a new canvas. Close any text session with unLockDrawText before this, because
     * unlocking only draws the text bitmap back while a canvas is bound.
     */
    public void recycle() {
        canvas = null;
        pool.release(this);
    }

    /**
     * Package-private, so outside callers bind a pooled wrapper only through obtain.
     */
    void setCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Null means unbound, and each delegating method checks it before use.
     */
    private Canvas canvas;

    /**
     * Non-null only inside a text session whose clip was not empty. The drawText overloads test
     * this field, not canvas.
     */
    private android.graphics.Canvas textCanvas;

    /**
     * Backing pixels for textCanvas, owned by this wrapper and recycled either by the next
     * lockDrawText or by unLockDrawText.
     */
    private Bitmap textBitmap;

    /**
     * Clip bounds taken at lock time, used at unlock as the destination rectangle for the text
     * bitmap.
     */
    private Rect textRect;

    /**
     * Wall-clock milliseconds at which the current text session opened on a bound canvas.
     */
    private long textStartTime;

    public CanvasWrapper(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Leaves canvas null, so every call is a no-op until setCanvas binds one.
     */
    public CanvasWrapper() {
    }


    @Override
    public int getWidth() {
        return null != canvas ? canvas.getWidth() : 0;
    }

    @Override
    public int getHeight() {
        return null != canvas ? canvas.getHeight() : 0;
    }


    @Override
    public void drawPath(Path path, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public int save() {
        // While unbound this returns 0 without saving. Passing that 0 to restoreToCount is also a
        // no-op while unbound.
        return null != canvas ? canvas.save() : 0;
    }

    @Override
    public int save(int saveFlags) {
        return null != canvas ? canvas.save(saveFlags) : 0;
    }

    @Override
    public int saveLayer(RectF bounds, com.alvaza.graphics.Paint paint,
                         int saveFlags) {
        return null != canvas ? canvas.saveLayer(bounds, paint, saveFlags) : 0;
    }

    @Override
    public int saveLayer(RectF bounds, com.alvaza.graphics.Paint paint) {
        return null != canvas ? canvas.saveLayer(bounds, paint) : 0;
    }

    @Override
    public int saveLayer(float left, float top, float right,
                         float bottom, com.alvaza.graphics.Paint paint, int saveFlags) {

        return null != canvas ? canvas.saveLayer(left, top, right, bottom, paint, saveFlags) : 0;
    }

    @Override
    public int saveLayer(float left, float top, float right,
                         float bottom, com.alvaza.graphics.Paint paint) {

        return null != canvas ? canvas.saveLayer(left, top, right, bottom,
                paint) : 0;
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha,
                              int saveFlags) {
        return null != canvas ? canvas.saveLayerAlpha(bounds, alpha, saveFlags) : 0;
    }

    @Override
    public int saveLayerAlpha(RectF bounds, int alpha) {
        return null != canvas ? canvas.saveLayerAlpha(bounds, alpha) : 0;
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right,
                              float bottom, int alpha, int saveFlags) {

        return null != canvas ? canvas.saveLayerAlpha(left, top, right, bottom,
                alpha, saveFlags) : 0;
    }

    @Override
    public int saveLayerAlpha(float left, float top, float right,
                              float bottom, int alpha) {

        return null != canvas ? canvas.saveLayerAlpha(left, top, right,
                bottom, alpha) : 0;
    }

    @Override
    public void restore() {
        if (null != canvas) {
            canvas.restore();
        }
    }

    @Override
    public int getSaveCount() {
        return null != canvas ? canvas.getSaveCount() : 0;
    }

    @Override
    public void restoreToCount(int saveCount) {
        if (null != canvas) {
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    public void translate(float dx, float dy) {
        if (null != canvas) {
            canvas.translate(dx, dy);
        }
    }

    @Override
    public void scale(float sx, float sy) {
        if (null != canvas) {
            canvas.scale(sx, sy);
        }
    }

    @Override
    public void scale(float sx, float sy, float px, float py) {
        if (null != canvas) {
            canvas.scale(sx, sy, px, py);
        }
    }

    @Override
    public void rotate(float degrees) {
        if (null != canvas) {
            canvas.rotate(degrees);
        }
    }

    @Override
    public void rotate(float degrees, float px, float py) {
        if (null != canvas) {
            canvas.rotate(degrees, px, py);
        }
    }

    @Override
    public void skew(float sx, float sy) {
        if (null != canvas) {
            canvas.skew(sx, sy);
        }
    }

    @Override
    public void concat(Matrix matrix) {
        if (null != canvas) {
            canvas.concat(matrix);
        }
    }


    @Override
    public void setMatrix(Matrix matrix) {
        if (null != canvas) {
            canvas.setMatrix(matrix);
        }
    }

    /**
     * The short-circuit returns false while unbound without calling the canvas, so callers can't
     * tell that apart from a real false result.
     */
    @Override
    public boolean clipRect(RectF rect, Region.Op op) {
        return null != canvas && canvas.clipRect(rect, op);
    }


    @Override
    public boolean clipRect(Rect rect, Region.Op op) {
        return null != canvas && canvas.clipRect(rect, op);
    }

    @Override
    public boolean clipRect(RectF rect) {
        return null != canvas && canvas.clipRect(rect);
    }


    @Override
    public boolean clipRect(Rect rect) {
        return null != canvas && canvas.clipRect(rect);
    }

    @Override
    public boolean clipRect(float left, float top, float right,
                            float bottom, Region.Op op) {

        return null != canvas && canvas.clipRect(left, top, right, bottom,
                op);
    }

    @Override
    public boolean clipRect(float left, float top, float right,
                            float bottom) {

        return null != canvas && canvas.clipRect(left, top, right, bottom);
    }

    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        return null != canvas && canvas.clipRect(left, top, right, bottom);
    }

    @Override
    public boolean clipPath(Path path, Region.Op op) {
        return null != canvas && canvas.clipPath(path, op);
    }

    @Override
    public boolean clipPath(Path path) {
        return null != canvas && canvas.clipPath(path);
    }

    @Override
    public boolean clipRegion(Region region, Region.Op op) {
        return null != canvas && canvas.clipRegion(region, op);
    }

    @Override
    public boolean clipRegion(Region region) {
        return null != canvas && canvas.clipRegion(region);
    }

    @Override
    public DrawFilter getDrawFilter() {
        return null != canvas ? canvas.getDrawFilter() : null;
    }

    @Override
    public void setDrawFilter(DrawFilter filter) {
        if (null != canvas) {
            canvas.setDrawFilter(filter);
        }
    }

    @Override
    public boolean getClipBounds(Rect bounds) {
        return null != canvas && canvas.getClipBounds(bounds);
    }


    @Override
    public Rect getClipBounds() {
        // Returns null while unbound, whereas the Rect-filling overload above returns false, so
        // callers must check for null before reading the result.
        return null != canvas ? canvas.getClipBounds() : null;
    }


    @Override
    public void drawRGB(int r, int g, int b) {
        if (null != canvas) {
            canvas.drawRGB(r, g, b);
        }
    }

    @Override
    public void drawARGB(int a, int r, int g, int b) {
        if (null != canvas) {
            canvas.drawARGB(a, r, g, b);
        }
    }

    @Override
    public void drawColor(int color) {
        if (null != canvas) {
            canvas.drawColor(color);
        }
    }

    @Override
    public void drawColor(int color, PorterDuff.Mode mode) {
        if (null != canvas) {
            canvas.drawColor(color, mode);
        }
    }

    @Override
    public void drawPaint(com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawPaint(paint);
        }
    }

    @Override
    public void drawPoints(float[] pts, int offset, int count,
                           com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawPoints(pts, offset, count, paint);
        }
    }

    @Override
    public void drawPoints(float[] pts, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawPoints(pts, paint);
        }
    }

    @Override
    public void drawPoint(float x, float y, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawPoint(x, y, paint);
        }
    }

    @Override
    public void drawLine(float startX, float startY, float stopX,
                         float stopY, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawLine(startX, startY, stopX, stopY, paint);
        }
    }

    @Override
    public void drawLines(float[] pts, int offset, int count,
                          com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawLines(pts, offset, count, paint);
        }
    }

    @Override
    public void drawLines(float[] pts, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawLines(pts, paint);
        }
    }

    @Override
    public void drawRect(RectF rect, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public void drawRect(Rect rect, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    public void drawRect(float left, float top, float right,
                         float bottom, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }

    @Override
    public void drawOval(RectF rect, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawOval(rect, paint);
        }
    }

    @Override
    public void drawOval(float left, float top, float right,
                         float bottom, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawOval(left, top, right, bottom, paint);
        }
    }

    @Override
    public void drawCircle(float cx, float cy, float radius,
                           com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    @Override
    public void drawArc(RectF oval, float startAngle, float sweepAngle,
                        boolean useCenter, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
        }
    }

    @Override
    public void drawArc(float left, float top, float right,
                        float bottom, float startAngle, float sweepAngle,
                        boolean useCenter, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint);
        }
    }

    @Override
    public void drawRoundRect(RectF rect, float rx, float ry,
                              com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawRoundRect(rect, rx, ry, paint);
        }
    }

    @Override
    public void drawRoundRect(float left, float top, float right,
                              float bottom, float rx, float ry, com.alvaza.graphics.Paint paint) {

        if (null != canvas) {
            canvas.drawRoundRect(left, top, right, bottom, rx, ry, paint);
        }
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, float left, float top,
                           com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawBitmap(bitmap, left, top, paint);
        }
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, Rect src, RectF dst,
                           com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, Rect src, Rect dst,
                           com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }


    /**
     * The plain Android Bitmap overload also draws on the bound alvaza canvas. Only the text calls
     * below use the offscreen Android canvas.
     */
    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst,
                           com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }

    @Override
    public void drawBitmap(BitmapEx bitmap, Matrix matrix,
                           com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    @Override
    public void drawBitmapMesh(BitmapEx bitmap, int meshWidth,
                               int meshHeight, float[] verts, int vertOffset, int[] colors,
                               int colorOffset, com.alvaza.graphics.Paint paint) {
        if (null != canvas) {
            canvas.drawBitmapMesh(bitmap, meshWidth, meshHeight, verts, vertOffset, colors, colorOffset, paint);
        }
    }


    /**
     * Returns without drawing when the canvas, media object or paint is missing. Only media
     * objects whose internal object has a group are drawn; the rest produce nothing.
     */
    @Override
    public void drawMediaObject(MediaObject mediaObject, com.alvaza.graphics.Paint paint) {
        if (null == canvas || null == mediaObject || null == paint) {
            return;
        }
        MGroup mGroup = mediaObject.getInternalObj().getGroup();
        if (null != mGroup) {
            drawMediaObjectLayer(mediaObject, mGroup, paint);
        }
    }


    /**
     * Builds one matrix that maps the whole canvas onto the object's show rectangle.
     * Post-multiplication applies the steps in written order: flips first in full-canvas space,
     * then the fit, then the rotation. Example on a 1000×500 canvas with show rect (0.1, 0.2, 0.6,
     * 0.8): rectF is (100, 100, 600, 400), the scale is 0.5 by 0.6 and the translation is 100,100,
     * so canvas corner (1000, 500) lands at (600, 400), and the rotation pivots on (350, 250).
     */
    private void drawMediaObjectLayer(MediaObject mediaObject, MGroup mGroup, com.alvaza.graphics.Paint paint) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        canvas.save();
        Matrix matrix = new Matrix();
        ///flip处理
        if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_VERTICAL || mediaObject.getFlipType() == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
            // Scaling by -1 and then shifting by the height maps y to height - y, so on a 500-high
            // canvas y=100 becomes 400 and the content stays on the canvas. The combined flip type
            // passes both this check and the horizontal one.
            matrix.postScale(1f, -1f);
            matrix.postTranslate(0f, height);
        }

        if (mediaObject.getFlipType() == FlipType.FLIP_TYPE_HORIZONTAL || mediaObject.getFlipType() == FlipType.FLIP_TYPE_VERTICAL_HORIZONTAL) {
            // Same mirror along x: x becomes width - x, done after any vertical flip.
            matrix.postScale(-1f, 1f);
            matrix.postTranslate(width, 0);
        }

        RectF showRectF = mediaObject.getShowRectF();
        // showRectF holds fractions of the canvas size, turned into pixels here.
        RectF rectF = new RectF(width * showRectF.left, height * showRectF.top, width * showRectF.right, height * showRectF.bottom);
        matrix.postScale(rectF.width() / (width + 0.0f), rectF.height() / (height + 0.0f));
        matrix.postTranslate(rectF.left, rectF.top);

        // The angle is negated before rotating, and the pivot is the rectangle's center, so the
        // object turns in place.
        matrix.postRotate(-mediaObject.getAngle(), rectF.centerX(), rectF.centerY());

        // Installed with setMatrix instead of concat. The save taken before the matrix was built
        // pairs with the restore below, so this transform lasts only for this draw.
        canvas.setMatrix(matrix);
        // The group is drawn at the origin, and all of its placement comes from the matrix.
        canvas.drawMGroupLayer(mGroup, 0,0,paint);

        canvas.restore();
    }


///    ----------------------------- draw TextLayout ----------------------------------
    @Override
    public void lockDrawText() {
        // A bitmap left by an earlier lock that was never unlocked is recycled first, so each
        // session starts with a fresh buffer.
        if (null != textBitmap) {
            textBitmap.recycle();
            textBitmap = null;
        }

        if (null != canvas) {
            textStartTime = System.currentTimeMillis();
            Rect rect = canvas.getClipBounds();
            // Sized to the current clip bounds. An empty clip opens no text canvas, so text is
            // dropped until unlock.
            textCanvas = null;
            if (!rect.isEmpty()) {
                // The bitmap is exactly clip width by clip height in ARGB_8888, so the text keeps
                // per-pixel alpha when it is drawn back.
                textBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                textCanvas = new android.graphics.Canvas(textBitmap);
                textRect = rect;
                // Shifting by the clip origin lets callers draw text in bound-canvas coordinates.
                // Example: clip (100, 50, 400, 250) gives a 300×200 bitmap, and text drawn at
                // (150, 80) lands on bitmap pixel (50, 30).
                textCanvas.translate(-rect.left, -rect.top);
            }
        }
    }

    /**
     * The text overloads write only into the session canvas. Outside a session, or when the clip
     * was empty, they draw nothing.
     */
    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, android.graphics.Paint paint) {
        if (null != textCanvas) {
            textCanvas.drawText(text, start, end, x, y, paint);
        }
    }

    @Override
    public void drawText(String text, int start, int end, float x, float y, android.graphics.Paint paint) {
        if (null != textCanvas) {
            textCanvas.drawText(text, start, end, x, y, paint);
        }
    }


    /**
     * Returns the session canvas, which is null outside a session, so callers that use the result
     * must check it.
     */
    @Override
    public android.graphics.Canvas drawText(String text, float x, float y, android.graphics.Paint paint) {
        if (null != textCanvas) {
            textCanvas.drawText(text, x, y, paint);
        }
        return textCanvas;
    }

    @Override
    public void drawText(char[] text, int index, int count, float x, float y, android.graphics.Paint paint) {
        if (null != textCanvas) {
            textCanvas.drawText(text, index, count, x, y, paint);
        }
    }

    /**
     * Both path-based overloads lay text along an Android Path in session-canvas coordinates,
     * which are shifted by the clip origin like every other text call.
     */
    @Override
    public void drawTextOnPath(char[] text, int index, int count, android.graphics.Path paint, float hOffset, float vOffset, android.graphics.Paint paint1) {
        if (null != textCanvas) {
            textCanvas.drawTextOnPath(text, index, count, paint, hOffset, vOffset, paint1);
        }
    }

    @Override
    public void drawTextOnPath(String text, android.graphics.Path paint, float hOffset, float vOffset, android.graphics.Paint paint1) {
        if (null != textCanvas) {
            textCanvas.drawTextOnPath(text, paint, hOffset, vOffset, paint1);
        }
    }

    /**
     * The translate sits inside save/restore so the x, y offset doesn't carry over into later text
     * calls in the same session.
     */
    @Override
    public void drawText(Layout layout, int x, int y) {
        if (null != textCanvas && null != layout) {
            textCanvas.save();
            textCanvas.translate(x, y);
            layout.draw(textCanvas);
            textCanvas.restore();
        }
    }

    private Paint textPaint = new Paint();

    /**
     * TextLayout text skips the offscreen session and draws straight on the bound canvas, so it
     * needs no lock.
     */
    @Override
    public void drawText(TextLayout layout, int x, int y, Paint paint) {
        if (null != canvas && null != layout && null != paint) {
            layout.draw(this.canvas, x, y, paint);
        }
    }

    @Override
    public void drawText(TextLayout layout, int x, int y, Paint paint, Paint paint1) {
        // Only the first paint is checked for null; the second goes to the layout as given.
        if (null != canvas && null != layout && null != paint) {
            layout.draw(this.canvas, x, y, paint, paint1);
        }
    }

    @Override
    public void unLockDrawText() {
        if (null != textCanvas) {
            // The bitmap is detached from the Android canvas before it is drawn back and recycled.
            textCanvas.setBitmap(null);
            try {
                if (null != textBitmap) {
                    // With no bound canvas, the text in the bitmap is dropped instead of being
                    // drawn back.
                    if (null != canvas) {
                        // The bitmap has the clip size from lock time and is copied 1:1 back onto
                        // the clip bounds it was taken from.
                        canvas.drawBitmap(textBitmap, new Rect(0, 0, textBitmap.getWidth(), textBitmap.getHeight()),
                                new RectF(textRect), null);
                    }

                    // Recycling comes after the draw because drawBitmap reads these pixels.
                    textBitmap.recycle();
                    textBitmap = null;
                }
            } finally {
                // The finally clears the session canvas even if the draw throws, so later drawText
                // calls do nothing until the next lock.
                textCanvas = null;
            }

        }
    }
}
