/*
 * Builds a slide-right transition between two overlays. The in overlay's show rectangle moves from
 * its own place to one output width to the right, plus any overhang. The out overlay moves from
 * one width to the left, plus the same overhang, into its own place. The constructor sets the
 * time, creates the overlap copies and sets the input status, in that order; onApply then sets a
 * MOVE animation on both copies. clone rebuilds the transition with the same time, and CREATOR
 * restores it from a Parcel through the private no-argument constructor.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

/**
 * Slide right: the in overlay moves off to the right, and the out overlay enters from the left.
 */
public class TRight extends Transition2 {
    public TRight(VisualM in, VisualM out) {
        this(in, out, 0);
    }

    public TRight(VisualM in, VisualM out, int transDuration) {
        super(in, out);
        setTransitionTime(transDuration);
        createOverlapObjects(in, out);
        setTransitionInputObjectsStatus(in, out);
    }

    @Override
    public void setTransitionTime(int transitionTime) {
        // Any time below 15 is raised to 15, so the 0 passed by the two-argument constructor
        // becomes 15.
        int time = Math.max(transitionTime, 15);
        m_nTransitionTime = time;
    }

    /**
     * Used only by CREATOR, which fills the fields through readFromParcel.
     */
    private TRight() {
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor ev) {
        VisualM overlapIn = getOverlapIn(true);
        Rect end = overlapIn.getShowRectangleEnd();
        int xoffset = 0;
        // An empty end rectangle falls back to the start rectangle.
        if (end.isEmpty()) {
            end = overlapIn.getShowRectangleStart();
        }
        // As in TLeft: in layout mode 2 with no clip, a show rectangle that covers the whole
        // output becomes a source clip, and its overhang becomes xoffset.
        if (overlapIn.getLayoutMode() == 2 && overlapIn.getClipRectangleStart().isEmpty()) {
            Rect output = new Rect(0, 0, getWidth(), getHeight());
            if (end.contains(output)) {
                getClipSrcRect(overlapIn.getWidth(), overlapIn.getHeight(), getWidth(), getHeight(), end);
                getOverlapIn().setClipRectangle(end, end);
                getOverlapIn().applyOutputRectangle(getWidth(), getHeight(), ev);
                end = getOverlapIn().getShowRectangleEnd();
                // After applyOutputRectangle the show rectangle can overhang the output; for
                // example, left -120 gives an xoffset of 120.
                xoffset = Math.abs(end.left);
            }
        }
        // When both rectangles are empty, the overlay starts out covering the whole output.
        if (end.isEmpty()) {
            end.set(0, 0, getWidth(), getHeight());
        }

        // Moves one full width plus xoffset to the right.
        Rect start = new Rect(end);
        start.offset(getWidth(), 0);
        // With width 1280, end -120..1400 and xoffset 120, start becomes 1280..2800, so the left
        // edge finishes exactly on the output's right edge.
        start.offset(xoffset, 0);

        getOverlapIn().setShowRectangle(end, start);
        getOverlapIn().setAnimationType(VisualM.AnimationType.MOVE, interpolation);

        VisualM overlapOut = getOverlapOut(true);
        Rect outRect = overlapOut.getShowRectangleStart();
        if (overlapOut.getLayoutMode() == 2 && overlapOut.getClipRectangleStart().isEmpty()) {
            Rect output = new Rect(0, 0, getWidth(), getHeight());
            if (outRect.contains(output)) {
                getClipSrcRect(overlapOut.getWidth(), overlapOut.getHeight(), getWidth(), getHeight(), outRect);
                getOverlapOut().setClipRectangle(outRect, outRect);
                // Emptied so that the branch below places it like an overlay with no show
                // rectangle.
                outRect.setEmpty();
            }
        }
        Rect src;
        // The start is xoffset plus one width to the left of the end.
        if (outRect.isEmpty()) {
            // With width 1280 and xoffset 120, this gives -120..1160, and after the shift below
            // -1400..-120; it ends at the full output 0..1280.
            outRect.set(-xoffset, 0, getWidth() - xoffset, getHeight());
            src = new Rect(0, 0, getWidth(), getHeight());
        } else {
            // src is copied before the shifts so that it keeps the overlay's final place.
            src = new Rect(outRect);
            outRect.offset(-xoffset, 0);
        }
        outRect.offset(-getWidth(), 0);

        getOverlapOut().setShowRectangle(outRect, src);
        getOverlapOut().setAnimationType(VisualM.AnimationType.MOVE, interpolation);
        return true;
    }

    @Override
    public Transition2 clone(VisualM in, VisualM out) {
        return new TRight(in, out, m_nTransitionTime);
    }

    public static final Parcelable.Creator<TRight> CREATOR = new Parcelable.Creator<TRight>() {
        public TRight createFromParcel(Parcel in) {
            TRight result = new TRight();
            result.readFromParcel(in);
            return result;
        }

        public TRight[] newArray(int size) {
            return new TRight[size];
        }
    };
}
