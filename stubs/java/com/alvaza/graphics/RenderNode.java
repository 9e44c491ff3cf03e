package com.alvaza.graphics;

import android.graphics.Bitmap;

/**
 * Stand-in for the maker's native render node, through which the engine asks Java to draw a
 * frame: start hands out a Canvas backed by a bitmap of the asked size (at least 1×1, as the
 * size is 0 until the engine reports it), end closes the frame and keeps it as the last frame.
 */
public class RenderNode {
    private Bitmap frame;
    private Bitmap lastFrame;

    public static RenderNode createRootNode() {
        return new RenderNode();
    }

    public Canvas start(int width, int height) {
        frame = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        return new Canvas(frame);
    }

    public void end(Canvas canvas) {
        canvas.setBitmap(null);
        if (null != lastFrame && lastFrame != frame) {
            lastFrame.recycle();
        }
        lastFrame = frame;
        frame = null;
    }

    /**
     * The frame drawn between the last start and end, or null before any.
     */
    public Bitmap getLastFrame() {
        return lastFrame;
    }

    public void destroy() {
        if (null != frame) {
            frame.recycle();
            frame = null;
        }
        if (null != lastFrame) {
            lastFrame.recycle();
            lastFrame = null;
        }
    }
}
