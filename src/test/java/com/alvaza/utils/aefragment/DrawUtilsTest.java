/*
 * Checks DrawUtils on Robolectric bitmaps and paints. createTiledFrame grows a framed bitmap by
 * repeating its middle while keeping its edges and corners. The text helpers count lines, wrap
 * text and pick text sizes for a given space. Each test builds fresh inputs, so no state is shared
 * between tests.
 */
package com.alvaza.utils.aefragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.alvaza.widget.CaptionEditView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawUtilsTest {

    /** A 30x30 frame: red 10 px corners and edges, a green middle. */
    private static Bitmap frame() {
        // The 10 px red border matches the Rect(10, 10, 10, 10) insets given to createTiledFrame,
        // so only the green 10x10 centre is the part that gets repeated.
        Bitmap bg = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        bg.eraseColor(Color.RED);
        for (int y = 10; y < 20; y++) {
            for (int x = 10; x < 20; x++) {
                bg.setPixel(x, y, Color.GREEN);
            }
        }
        return bg;
    }

    @Test
    public void tiledFrameKeepsCornersAndTilesMiddle() {
        // The last two arguments are added to the 30x30 size: 30 + 25 = 55 wide and 30 + 15 = 45
        // high.
        Bitmap tiled = DrawUtils.createTiledFrame(30, 30, CaptionEditView.RenderState.STATE_SAVE_BG, frame(),
                new Rect(10, 10, 10, 10), 25, 15);

        assertEquals(55, tiled.getWidth());
        assertEquals(45, tiled.getHeight());
        assertEquals(Color.RED, tiled.getPixel(2, 2));
        assertEquals(Color.RED, tiled.getPixel(52, 42));
        // The middle is repeated over the widened area, the edges stay edges.
        assertEquals(Color.GREEN, tiled.getPixel(12, 12));
        // (40, 30) lies past the source's 20 px middle but above the bottom edge, which starts at
        // 35, so it shows tiled green. (40, 2) sits in the top 10 px edge rows.
        assertEquals(Color.GREEN, tiled.getPixel(40, 30));
        assertEquals(Color.RED, tiled.getPixel(40, 2));

        // Rendering the text layer: the frame is not drawn, the size is kept.
        Bitmap empty = DrawUtils.createTiledFrame(30, 30, CaptionEditView.RenderState.STATE_SAVE_TEXT, frame(),
                new Rect(10, 10, 10, 10), 5, 5);
        // 30 + 5 = 35, so the text state sizes the bitmap as the background state does. inkBounds
        // returning null proves every pixel stayed transparent.
        assertEquals(35, empty.getWidth());
        assertEquals(null, TextDrawingTest.inkBounds(empty));
    }

    @Test
    public void countsLines() {
        assertEquals(3, DrawUtils.countLines("a\nbc\nd"));
        // A null string counts as one line.
        assertEquals(1, DrawUtils.countLines(null));
        assertTrue(DrawUtils.isSingleCharLines("a\n\nb"));
        assertTrue(!DrawUtils.isSingleCharLines("a\nbc"));
        // At size 20, ten characters do not fit in 60 px, so the text is broken. Joining the
        // pieces gives the input back, so no character is lost or added.
        java.util.List<String> pieces = DrawUtils.wrapText("abcdefghij", paint(20), 60);
        assertTrue(pieces.size() >= 2);
        assertEquals("abcdefghij", String.join("", pieces));
        // A newline splits the text even when the width is ample.
        assertEquals(2, DrawUtils.wrapText("ab\ncd", paint(20), 500).size());
    }

    @Test
    public void fitsTextToSpace() {
        Rect bounds = new Rect();
        TextPaint small = paint(0);
        // paint(0) starts at size 0, so the size that follows comes from fitTextSize, which also
        // fills bounds with the measured text. That height must land above 14 and at most 20.
        DrawUtils.fitTextSize(small, 20, bounds);
        assertTrue(bounds.height() <= 20 && bounds.height() > 14);
        TextPaint big = paint(0);
        DrawUtils.fitTextSize(big, 60, bounds);
        // Three times the space must give more than twice the text size.
        assertTrue(big.getTextSize() > small.getTextSize() * 2);

        TextPaint shortText = paint(0);
        DrawUtils.autoSizeText(200, 100, "Hi", shortText, Layout.Alignment.ALIGN_CENTER);
        TextPaint longText = paint(0);
        DrawUtils.autoSizeText(200, 100, "Hello there, a longer caption", longText, Layout.Alignment.ALIGN_CENTER);
        assertTrue(longText.getTextSize() < shortText.getTextSize());
        // The size autoSizeText left on the paint must let a StaticLayout of the caption, wrapped
        // at the 200 px width, fit the 100 px height.
        assertTrue(new StaticLayout("Hello there, a longer caption", longText, 200,
                Layout.Alignment.ALIGN_CENTER, 1, 0, false).getHeight() <= 100);
    }

    private static TextPaint paint(float size) {
        TextPaint p = new TextPaint();
        p.setTextSize(size);
        return p;
    }
}
