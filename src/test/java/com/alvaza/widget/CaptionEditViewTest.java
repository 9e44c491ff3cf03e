/*
 * Checks CaptionEditView as a real view. It places itself from its centre, scale and rotation.
 * Given a render state and then an image path, it writes its text layer or frame layer to a PNG
 * that the test decodes and inspects. view() builds every caption with the same arguments,
 * changing only the frame map.
 */
package com.alvaza.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.alvaza.models.caption.FrameInfo;
import com.alvaza.models.caption.TimeArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CaptionEditViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CaptionEditView view(SparseArray<FrameInfo> frames) {
        // Rect(200, 150, 400, 250) is the starting box, 200x100 around (300, 200). The text colour
        // is yellow, which the render test counts.
        return new CaptionEditView(RuntimeEnvironment.getApplication(), 0f, "Caption", Color.YELLOW, null, 1f,
                new Point(640, 360), new Point(300, 200), 40, Color.BLACK, null, 0,
                new RectF(0.1f, 0.1f, 0.9f, 0.9f), false, false, frames, new ArrayList<TimeArray>(), null,
                new PointF(0.5f, 0.5f), new RectF(0.1f, 0.1f, 0.9f, 0.9f), Layout.Alignment.ALIGN_CENTER,
                new Rect(200, 150, 400, 250), 255, 255, 2f, false, false, false);
    }

    private static Bitmap ink(String path) {
        // decodeFile gives null when no PNG was written at the path, and the test then fails here.
        Bitmap b = BitmapFactory.decodeFile(path);
        assertNotNull(b);
        return b;
    }

    @Test
    public void laysItselfOutFromCentreScaleAndRotation() {
        CaptionEditView view = view(new SparseArray<FrameInfo>());
        assertEquals(new Rect(200, 150, 400, 250), new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));

        view.setScale(2f);
        view.setCenterOffset(10, 0);
        // Scale 2 makes the box 400x200, and the offset moves its centre from (300, 200) to (310,
        // 200), so it spans 110 to 510 by 100 to 300.
        assertEquals(new Rect(110, 100, 510, 300), new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));

        view.setCaptionRotation(90f);
        // A 90 degree turn swaps the sides to 200x400 around the same centre, giving 210 to 410 by
        // 0 to 400.
        assertEquals(new Rect(210, 0, 410, 400), new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()));
        assertEquals(4, view.getPoints().size());

        // A parent's layout pass keeps the caption where it placed itself.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(view);
        // measure and layout stand in for the pass a parent runs, and the left edge of 210 must
        // survive it.
        parent.measure(640, 360);
        parent.layout(0, 0, 640, 360);
        assertEquals(210, view.getLeft());
    }

    @Test
    public void rendersTextAndFrameLayersToPng() throws Exception {
        // newFile creates an empty file, which cannot be decoded as a frame image.
        File frameFile = tmp.newFile("frame.png");
        SparseArray<FrameInfo> frames = new SparseArray<>();
        // Frame key 0 points at that empty file.
        frames.put(0, new FrameInfo(0, frameFile.getPath()));
        CaptionEditView view = view(frames);

        String textPng = new File(tmp.getRoot(), "text.png").getPath();
        view.setRenderState(CaptionEditView.RenderState.STATE_SAVE_TEXT);
        // setImagePath writes the layer chosen by the render state to the path, so the state is
        // set first.
        view.setImagePath(textPng);
        Bitmap text = ink(textPng);
        // The text PNG has the 200x100 size of the starting box.
        assertEquals(200, text.getWidth());
        assertEquals(100, text.getHeight());
        // The text sits inside the frame's text area (10% in from each side) and is yellow.
        int yellow = 0;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 200; x++) {
                int c = text.getPixel(x, y);
                if (Color.alpha(c) != 0) {
                    assertTrue(x >= 20 && x < 180 && y >= 10 && y < 90);
                    // Only exact yellow counts, since anti-aliased edge pixels blend with
                    // transparency and differ from it.
                    if (c == Color.YELLOW) yellow++;
                }
            }
        }
        assertTrue(yellow > 50);

        // The frame file is empty, so the background layer shows the placeholder, and no text.
        String bgPng = new File(tmp.getRoot(), "bg.png").getPath();
        view.setRenderState(CaptionEditView.RenderState.STATE_SAVE_BG);
        view.setImagePath(bgPng);
        Bitmap bg = ink(bgPng);
        // A corner pixel and the centre pixel share one non-transparent colour, so the layer is a
        // uniform fill with no text over it.
        assertEquals(bg.getPixel(5, 5), bg.getPixel(100, 50));
        assertTrue(Color.alpha(bg.getPixel(100, 50)) > 0);
        // release is called once this caption is no longer used.
        view.release();

        // Without a frame the background layer is empty.
        CaptionEditView plain = view(new SparseArray<FrameInfo>());
        plain.setRenderState(CaptionEditView.RenderState.STATE_SAVE_BG);
        plain.setImagePath(bgPng);
        // With an empty frame map nothing is drawn, so inkBounds finds no ink.
        assertNull(com.alvaza.utils.aefragment.TextDrawingTest.inkBounds(ink(bgPng)));
    }
}
