/*
 * Sets up a horizontal slide: the in overlap is paired with a copy of its rectangle moved left by
 * the output width, and the out overlap with a rectangle moved right by the width. For layout mode
 * 2 with no clip yet and a rectangle covering the whole output, a clip source rectangle is set on
 * the overlap first. The in overlap's resulting left overshoot, xoffset, widens the shift for both
 * overlaps.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

public class TLeft extends Transition2 {
    public TLeft(VisualM in, VisualM out) {
        this(in, out, 0);
    }

    public TLeft(VisualM in, VisualM out, int transDuration) {
        super(in, out);
        setTransitionTime(transDuration);
        createOverlapObjects(in, out);
        setTransitionInputObjectsStatus(in, out);
    }

    @Override
    public void setTransitionTime(int transitionTime) {
        int time = Math.max(transitionTime, 15);
        m_nTransitionTime = time;
    }

    private TLeft() {
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor ev) {
        VisualM overlapIn = getOverlapIn(true);
        Rect end = overlapIn.getShowRectangleEnd();
        int xoffset = 0;
        if (end.isEmpty()) {
            end = overlapIn.getShowRectangleStart();
        }
        // After clipping, the output rectangle is reapplied and the new end rectangle reread; its
        // left edge gives xoffset, e.g. left -100 gives 100.
        if (overlapIn.getLayoutMode() == 2 && overlapIn.getClipRectangleStart().isEmpty()) {
            Rect output = new Rect(0, 0, getWidth(), getHeight());
            if (end.contains(output)) {
                getClipSrcRect(overlapIn.getWidth(), overlapIn.getHeight(), getWidth(), getHeight(), end);
                getOverlapIn().setClipRectangle(end, end);
                getOverlapIn().applyOutputRectangle(getWidth(), getHeight(), ev);
                end = getOverlapIn().getShowRectangleEnd();
                xoffset = Math.abs(end.left);
            }
        }
        if (end.isEmpty()) {
            end.set(0, 0, getWidth(), getHeight());
        }

        // With width 1920, height 1080, xoffset 0 and end 0,0,1920,1080, start becomes
        // -1920,0,0,1080; xoffset 100 makes it -2020,0,-100,1080.
        Rect start = new Rect(end);
        start.offset(-getWidth(), 0);
        start.offset(-xoffset, 0);

        getOverlapIn().setShowRectangle(end, start);
        getOverlapIn().setAnimationType(VisualM.AnimationType.MOVE, interpolation);

        VisualM overlapOut = getOverlapOut(true);
        Rect outRect = overlapOut.getShowRectangleStart();
        if (overlapOut.getLayoutMode() == 2 && overlapOut.getClipRectangleStart().isEmpty()) {
            Rect output = new Rect(0, 0, getWidth(), getHeight());
            if (outRect.contains(output)) {
                getClipSrcRect(overlapOut.getWidth(), overlapOut.getHeight(), getWidth(), getHeight(), outRect);
                getOverlapOut().setClipRectangle(outRect, outRect);
                // Emptying the rectangle sends the out overlap to the full-output case below.
                outRect.setEmpty();
            }
        }
        Rect src;
        // Full-output case: e.g. width 1920, height 1080 and xoffset 100 give 100,0,2020,1080,
        // which the shift by width then moves to 2020,0,3940,1080, paired with src 0,0,1920,1080.
        if (outRect.isEmpty()) {
            outRect.set(xoffset, 0, getWidth() + xoffset, getHeight());
            src = new Rect(0, 0, getWidth(), getHeight());
        } else {
            src = new Rect(outRect);
            outRect.offset(xoffset, 0);
        }
        outRect.offset(getWidth(), 0);

        getOverlapOut().setShowRectangle(outRect, src);
        getOverlapOut().setAnimationType(VisualM.AnimationType.MOVE, interpolation);
        return true;
    }

    @Override
    public Transition2 clone(VisualM in, VisualM out) {
        return new TLeft(in, out, m_nTransitionTime);
    }

    public static final Parcelable.Creator<TLeft> CREATOR = new Parcelable.Creator<TLeft>() {
        public TLeft createFromParcel(Parcel in) {
            TLeft result = new TLeft();
            result.readFromParcel(in);
            return result;
        }

        public TLeft[] newArray(int size) {
            return new TLeft[size];
        }
    };
}
