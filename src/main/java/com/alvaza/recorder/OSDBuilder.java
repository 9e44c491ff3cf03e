package com.alvaza.recorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Builds the on-screen display (OSD, e.g. a watermark or a clock) that is shown over the preview
 * and drawn into the recording. The app gives the view to show; subclasses may refresh its
 * content in {@link #refresh(View)}, which runs every 100 ms while the preview is up.
 */
public class OSDBuilder {

    private final View osdView;
    private boolean textureOrientation;

    /**
     * @param osdView the view to show and record
     */
    public OSDBuilder(View osdView) {
        this.osdView = osdView;
    }

    /**
     * @param texture true when the recording view renders through GL
     */
    public void setOrientationFlag(boolean texture) {
        textureOrientation = texture;
    }

    /**
     * Adds the OSD view on top of parent.
     */
    public View attach(ViewGroup parent, boolean rotated90, int displayRotation) {
        if (null != osdView.getParent()) {
            ((ViewGroup) osdView.getParent()).removeView(osdView);
        }
        parent.addView(osdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        onRotationChanged(displayRotation, osdView);
        return osdView;
    }

    /**
     * Starts the update task; it schedules itself again through {@link #postDelayed}.
     */
    public void setUpdateTask(Runnable task) {
        osdView.post(task);
    }

    public void detach(View view, ViewGroup parent, Runnable task) {
        if (null != view) {
            view.removeCallbacks(task);
            parent.removeView(view);
        }
    }

    public void cleanUp() {
    }

    public void updateLayout(View view, boolean rotated90) {
        if (null != view) {
            view.requestLayout();
        }
    }

    public void onRotationChanged(int displayRotation, View view) {
        if (null != view) {
            view.setRotation(textureOrientation ? 0 : displayRotation);
        }
    }

    public void onOriChange(View view) {
        updateLayout(view, false);
    }

    /**
     * Called every 100 ms; the default redraws the view.
     */
    public void refresh(View view) {
        if (null != view) {
            view.invalidate();
        }
    }

    /**
     * Draws the view into a width x height bitmap for the recording; outRect receives where the
     * bitmap goes in the frame.
     *
     * @return null while the view is not laid out
     */
    public Bitmap render(View view, int width, int height, int frameWidth, int frameHeight, boolean rotated,
                         int sensorRotation, int frameRotation, RectF outRect) {
        if (null == view || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
        view.draw(canvas);
        outRect.set(0, 0, width, height);
        return bitmap;
    }

    public void postDelayed(View view, Runnable task, long delayMillis) {
        view.postDelayed(task, delayMillis);
    }
}
