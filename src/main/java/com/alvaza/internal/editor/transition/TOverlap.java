/*
 * Transition that holds both overlays still and blends the outgoing one in on top. The public
 * constructors set the duration, then create the overlap objects, then set the input status, in
 * that order. onApply gives each overlay a static animation, a show rectangle that falls back to
 * the full output, and its fades. A parcel restore uses the private constructor and readFromParcel
 * instead.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

/**
 * Plain overlap: both overlays keep their places, and the out overlay fades in over the in
 * overlay for the whole transition.
 */
public class TOverlap extends Transition2 {
    public TOverlap(VisualM in, VisualM out) {
        this(in, out, 0);
    }

    public TOverlap(VisualM in, VisualM out, int transitionDuration) {
        super(in, out);
        setTransitionTime(transitionDuration);
        createOverlapObjects(in, out);
        setTransitionInputObjectsStatus(in, out);
    }

    private TOverlap() {
    }

    @Override
    public void setTransitionTime(int transitionTime) {
        // The duration is floored at 15, so the two-argument default of 0 and any negative value
        // become 15; 500 stays 500.
        int time = Math.max(transitionTime, 15);
        m_nTransitionTime = time;
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor ev) {
        getOverlapIn().setAnimationType(VisualM.AnimationType.STATIC);
        // Falls back from the end rectangle to the start one, then to the whole output.
        Rect r = getOverlapIn(true).getShowRectangleEnd();
        if (r.isEmpty())
            r = getOverlapIn(true).getShowRectangleStart();
        if (r.isEmpty()) {
            r.set(0, 0, getWidth(), getHeight());
        }
        // Clearing both fades keeps the in overlay fully shown beneath the incoming one.
        getOverlapIn().setFadeInOut(0, 0);
        getOverlapIn().setShowRectangle(r, null, getWidth(), getHeight());

        getOverlapOut().setAnimationType(VisualM.AnimationType.STATIC);
        Rect showRect = getOverlapOut(true).getShowRectangleStart();
        if (showRect.isEmpty()) {
            showRect.set(0, 0, getWidth(), getHeight());
        }
        getOverlapOut().setShowRectangle(showRect, null, getWidth(), getHeight());
        // A fade-in as long as the out overlay's own duration spreads its fade over its whole
        // span.
        getOverlapOut().setFadeInOut(getOverlapOut().getDuration(), 0);
        return true;
    }

    @Override
    public Transition2 clone(VisualM in, VisualM out) {
        // The copy keeps this transition's duration but binds to the overlays passed in.
        return new TOverlap(in, out, m_nTransitionTime);
    }

    public static final Parcelable.Creator<TOverlap> CREATOR = new Parcelable.Creator<TOverlap>() {
        public TOverlap createFromParcel(Parcel in) {
            // The private constructor skips overlay setup, so state comes from readFromParcel.
            TOverlap result = new TOverlap();
            result.readFromParcel(in);
            return result;
        }

        public TOverlap[] newArray(int size) {
            return new TOverlap[size];
        }
    };
}
