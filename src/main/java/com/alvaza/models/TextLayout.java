/*
 * Describes one block of text to draw, with its box size, padding, alignment, content and a
 * vertical flag, and draws it at a point. Drawing asks TextBitmapRenderer to render this layout
 * with the given paints into a bitmap, draws that bitmap at its own size, then recycles it.
 * Everything except the vertical flag is fixed by the constructor.
 */
package com.alvaza.models;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.graphics.BitmapEx;
import com.alvaza.graphics.Canvas;
import com.alvaza.utils.aefragment.TextBitmapRenderer;

public final class TextLayout {
    private int width;
    private int height;
    private Alignment alignment;
    private String textContent;
    private boolean vertical;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    /**
     * Field initializers run before this body, so the padding passed in replaces the default empty
     * Rect, even when it is null.
     */
    public TextLayout(int width, int height, String textContent, Rect padding, Alignment alignment) {
        this.width = width;
        this.height = height;
        this.textContent = textContent;
        this.padding = padding;
        this.alignment = alignment;
    }

    public String getTextContent() {
        return textContent;
    }

    public boolean isVertical() {
        return vertical;
    }

    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public enum Alignment {
        right,
        center,
        left
    }

    private Rect padding = new Rect();

    public Rect getPadding() {
        return padding;
    }

    private int fontSize = 0;

    public int getFontSize() {
        return this.fontSize;
    }

    /**
     * Draws with no border paint.
     */
    public final void draw(Canvas canvas, int x, int y, Paint paint) {
        draw(canvas, x, y, paint, null);
    }

    /**
     * Renders the text to a bitmap and draws it with its top-left corner at (x, y).
     */
    public final void draw(Canvas canvas, int x, int y, Paint paint, Paint BorderPaint) {
        // The renderer gets this layout, its content and both paints; a null result means nothing
        // is drawn.
        BitmapEx bitmapEx = TextBitmapRenderer.getInstance().render(this,getTextContent(),  paint, BorderPaint);
        if (null != bitmapEx) {
            // The target rectangle starts at (x, y) and takes the bitmap's own size: a 200x50
            // bitmap at (10, 20) fills (10, 20, 210, 70).
            canvas.drawBitmap(bitmapEx, null, new RectF(x, y, x + bitmapEx.getWidth(),
                    y + bitmapEx.getHeight()), null);
            // The bitmap is recycled right after drawing, so every draw call renders the text
            // again.
            bitmapEx.recycle();
        }
    }
}
