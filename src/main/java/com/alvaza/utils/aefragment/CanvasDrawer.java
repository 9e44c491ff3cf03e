/*
 * Draws one renderable item into a Canvas inside its own layer bounded by the preview clip. Each
 * item gets its local progress, the time since it starts divided by its duration. The first
 * overload drives a CustomDrawObject through a CanvasWrapper cached on the drawable and rebinds it
 * to the current canvas and render context on every call. The second renders a RenderableTimeLine
 * and, for AE fragments, first fits the fragment's frame centered inside the canvas. Each call
 * pairs saveLayer with restoreToCount, so clipping and transforms don't reach later draws.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Rect;

import com.alvaza.graphics.Canvas;
import com.alvaza.graphics.Paint;
import com.alvaza.models.CanvasObject;
import com.alvaza.models.CustomDrawObject;
import com.alvaza.models.internal.AEFragTimeLine;
import com.alvaza.models.internal.RenderableTimeLine;

public class CanvasDrawer {

    public static void draw(Canvas canvas, RenderContext renderCtx, CustomDrawObject drawable,
                            float timeVal, Rect previewClip, Paint paint) {
        CanvasObject canvasObject = drawable.getCanvasObject();
        // The wrapper is created once and then reused, so any canvas object already attached to
        // the drawable must be a CanvasWrapper or the cast fails.
        if (null == canvasObject) {
            canvasObject = new CanvasWrapper(canvas);
        } else {
            ((CanvasWrapper) canvasObject).setCanvas(canvas);
        }
        drawable.bindCanvasObjectInternal(canvasObject, renderCtx);

        int sc = canvas.saveLayer(previewClip.left, previewClip.top, previewClip.right, previewClip.bottom, paint);

        // Progress is 0 at the drawable's start and 1 at its end; an earlier or later timeVal
        // gives a value outside that range.
        drawable.draw(canvasObject, (timeVal - drawable.getTimelineFrom()) / drawable.getDuration());
        canvas.restoreToCount(sc);
    }

    public static void draw(Canvas canvas, RenderableTimeLine timeLine,
                            float timeVal, Rect previewClip, Paint paint) {
        int sc = canvas.saveLayer(previewClip.left, previewClip.top, previewClip.right, previewClip.bottom, paint);

        if (timeLine instanceof AEFragTimeLine) {
            // Center the AE fragment's media on the canvas.
            AEFragTimeLine aeFragTimeLine = (AEFragTimeLine) timeLine;
            int msiaWidth = aeFragTimeLine.getFragmentInfo().getWidth(), mediaHeight = aeFragTimeLine.getFragmentInfo().getHeight();
            float canvasWidth = canvas.getWidth() + 0.f, canvasHeight = canvas.getHeight() + 0.f;
            // Fit-center scaling: the smaller ratio keeps the whole fragment visible. Example: a
            // 1000x1000 canvas with a 500x250 fragment gives scale 2 and a 1000x500 result, offset
            // by y = 250.
            float scale = Math.min(canvasWidth / msiaWidth, canvasHeight / mediaHeight);
            int sWidth = (int) (msiaWidth * scale);
            int sHeight = (int) (mediaHeight * scale);

            int x = (int) ((canvasWidth - sWidth) / 2f);
            int y = (int) ((canvasHeight - sHeight) / 2f);
            // Translating before scaling keeps the offset in canvas pixels rather than in scaled
            // fragment units.
            canvas.translate(x, y);
            canvas.scale(scale, scale);

        }

        timeLine.render(canvas, (timeVal - timeLine.getStartTime()) / timeLine.getDuration());
        // Restoring also removes the translation and the scale.
        canvas.restoreToCount(sc);
    }

}
