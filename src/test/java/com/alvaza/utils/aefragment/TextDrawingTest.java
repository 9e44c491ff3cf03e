/*
 * Reads rendered pixels back to check text and canvas drawing. TextBitmapRenderer.renderBitmap
 * turns a TextLayout into a bitmap of the layout's size. CanvasWrapper draws bitmaps, layouts and
 * plain text onto a Canvas, with plain text wrapped in lockDrawText and unLockDrawText, and is
 * pooled through obtain and recycle. inkBounds is shared with the other tests to prove that a
 * bitmap is fully transparent.
 */
package com.alvaza.utils.aefragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.alvaza.graphics.BitmapEx;
import com.alvaza.graphics.Canvas;
import com.alvaza.models.TextLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Text rendering (TextBitmapRenderer through TextLayout) and drawing on the SDK's canvas through
 * CanvasWrapper, checked on the pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class TextDrawingTest {

    /** Bounds of the pixels that are not transparent, or null when there are none. */
    public static Rect inkBounds(Bitmap b) {
        Rect r = null;
        // Every pixel is visited, so the cost grows with width times height.
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (Color.alpha(b.getPixel(x, y)) != 0) {
                    if (r == null) {
                        r = new Rect(x, y, x + 1, y + 1);
                    } else {
                        // Adding both the pixel's own corner and the point one past it keeps right
                        // and bottom exclusive, as Rect expects; a single lit pixel at (3, 4)
                        // gives Rect(3, 4, 4, 5).
                        r.union(x, y);
                        r.union(x + 1, y + 1);
                    }
                }
            }
        }
        return r;
    }

    private static android.graphics.Paint white() {
        // Anti-aliasing leaves glyph edges partly transparent, and since inkBounds counts any
        // alpha above 0, those edges are included in the bounds.
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        return p;
    }

    @Test
    public void rendersLayoutWithAutoSizeAndAlignment() {
        Rect padding = new Rect(10, 10, 10, 10);
        // 300x100 layouts with 10 px padding on each side leave a 280x80 text area, from 10 to 290
        // across and 10 to 90 down.
        TextLayout left = new TextLayout(300, 100, "Hello", padding, TextLayout.Alignment.left);
        TextLayout right = new TextLayout(300, 100, "Hello", padding, TextLayout.Alignment.right);
        TextLayout longer = new TextLayout(300, 100, "Hello\nHello Hello Hello", padding, TextLayout.Alignment.center);

        Bitmap l = TextBitmapRenderer.getInstance().renderBitmap(left, left.getTextContent(), null, white(), null);
        Bitmap r = TextBitmapRenderer.getInstance().renderBitmap(right, right.getTextContent(), null, white(), null);
        Bitmap two = TextBitmapRenderer.getInstance().renderBitmap(longer, longer.getTextContent(), null, white(), null);

        assertEquals(300, l.getWidth());
        assertEquals(100, l.getHeight());
        Rect inkL = inkBounds(l), inkR = inkBounds(r), inkTwo = inkBounds(two);
        // Left text starts at the left padding, right text ends at the right padding.
        assertTrue(inkL.toString(), inkL.left >= 10 && inkL.left < 20 && inkL.right < 290);
        assertTrue(inkR.toString(), inkR.right <= 290 && inkR.right > 280 && inkR.left > inkL.left);
        // Auto size: one short line fills the height; with a long second line the text shrinks
        // so that line fits the width.
        assertTrue(inkL.height() > 40);
        // The second line "Hello Hello Hello" makes the text shrink to fit 280 px, so the two
        // lines together stay under twice the single-line height.
        assertTrue(inkTwo.width() <= 280 && inkTwo.height() < inkL.height() * 2);
        // The ink also stays inside the top and bottom padding.
        assertTrue(inkTwo.top >= 10 && inkTwo.bottom <= 90);
    }

    @Test
    public void wrapperDrawsBitmapAndTextOnCanvas() {
        Bitmap target = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        CanvasWrapper wrapper = new CanvasWrapper(new Canvas(target));
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // BitmapEx.createBitmap copies the pixels, so red can be recycled at once and redEx still
        // draws.
        BitmapEx redEx = BitmapEx.createBitmap(red);
        red.recycle();

        // A 20x20 bitmap at (5, 5) covers 5 to 25, so (10, 10) is red and (50, 10) lies outside
        // it.
        wrapper.drawBitmap(redEx, 5f, 5f, null);
        // The TextLayout is drawn with its top-left at (100, 0), inside the 100x50 area cropped
        // and checked below.
        wrapper.drawText(new TextLayout(100, 50, "Hi", new Rect(), TextLayout.Alignment.left), 100, 0, white());
        wrapper.lockDrawText();
        // Plain text is drawn with its baseline at y = 110.
        wrapper.drawText("Hi", 10f, 110f, white());
        wrapper.unLockDrawText();

        assertEquals(Color.RED, target.getPixel(10, 10));
        assertEquals(0, Color.alpha(target.getPixel(50, 10)));
        Rect layoutInk = inkBounds(Bitmap.createBitmap(target, 100, 0, 100, 50));
        assertTrue(layoutInk != null && layoutInk.height() > 20);
        // The crop starts at y = 60, so a bottom of at most 51 means the glyphs reach no lower
        // than y = 111, just past the baseline.
        Rect plainInk = inkBounds(Bitmap.createBitmap(target, 0, 60, 100, 60));
        assertTrue(plainInk != null && plainInk.bottom <= 51);
    }

    @Test
    public void lockedTextUnderASmallerClipStaysWhereItWasDrawn() {
        Bitmap target = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        // Only the bottom-right part, 100 to 200 across by 60 to 120 down, may be drawn.
        canvas.clipRect(100, 60, 200, 120);
        CanvasWrapper wrapper = new CanvasWrapper(canvas);
        wrapper.lockDrawText();
        wrapper.drawText("Hi", 110f, 110f, white());
        wrapper.unLockDrawText();

        Rect ink = inkBounds(target);
        // The text lands at the given x with its bottom near the 110 baseline, so the narrower
        // clip does not shift where locked text appears.
        assertTrue(String.valueOf(ink), ink != null && ink.left >= 110 && ink.left < 115
                && ink.bottom > 100 && ink.bottom <= 112);
    }

    @Test
    public void lockingTextUnderAnEmptyClipDrawsNothing() {
        Bitmap target = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        // A zero-sized clip rectangle leaves no drawable area.
        canvas.clipRect(0, 0, 0, 0);
        CanvasWrapper wrapper = new CanvasWrapper(canvas);
        wrapper.lockDrawText();
        wrapper.drawText("Hi", 10f, 30f, white());
        wrapper.unLockDrawText();

        // No pixel gets any alpha through an empty clip.
        assertNull(inkBounds(target));
    }

    @Test
    public void recycledWrapperDrawsNothingAndIsReused() {
        Bitmap target = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        // obtain gives a wrapper bound to this canvas, and recycle later hands it back.
        CanvasWrapper wrapper = CanvasWrapper.obtain(new Canvas(target));
        assertEquals(50, wrapper.getWidth());
        wrapper.recycle();

        // After recycle the wrapper holds no canvas, so it draws nothing, reports width 0 and
        // returns null clip bounds.
        wrapper.drawColor(Color.BLUE);
        assertEquals(0, wrapper.getWidth());
        assertNull(wrapper.getClipBounds());
        assertEquals(0, target.getPixel(25, 25));

        Bitmap other = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        CanvasWrapper again = CanvasWrapper.obtain(new Canvas(other));
        // The next obtain returns the very same instance, now bound to the new 30x30 canvas and
        // drawing again.
        assertSame(wrapper, again);
        again.drawColor(Color.BLUE);
        assertEquals(Color.BLUE, other.getPixel(15, 15));
    }
}
