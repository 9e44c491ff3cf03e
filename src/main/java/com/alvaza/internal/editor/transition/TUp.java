package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

/**
 * Slide up: the in overlay moves off above the output, and the out overlay comes in from below
 * by the same distance.
 */
public class TUp extends Transition2 {
    public TUp(VisualM in, VisualM out) {
        this(in, out, 0);
    }

    public TUp(VisualM in, VisualM out, int transitionDuration) {
        super(in, out);
        setTransitionTime(transitionDuration);
        createOverlapObjects(in, out);
        setTransitionInputObjectsStatus(in, out);
    }

    private TUp() {
    }

    @Override
    public void setTransitionTime(int transitionTime) {
        int time = Math.max(transitionTime, 15);
        m_nTransitionTime = time;
    }

    @Override
    public boolean onApply(EnhanceVideoEditor ev) {
        getOverlapIn().setAnimationType(VisualM.AnimationType.MOVE, interpolation);
        VisualM overlapIn = getOverlapIn(true);
        Rect r = overlapIn.getShowRectangleEnd();
        if (r.isEmpty()) {
            r = overlapIn.getShowRectangleStart();
            if (r.isEmpty()) {
                r.set(0, 0, getWidth(), getHeight());
            }
        }
        // The shift is the bottom edge, so the bottom lands on the top edge. E.g. bottom 980:
        // moves up 980 to bottom 0.
        int offset = r.bottom;
        Rect r2 = new Rect(r);
        r2.offset(0, -offset);
        getOverlapIn().setShowRectangle(r, r2, getWidth(), getHeight());

        getOverlapOut().setAnimationType(VisualM.AnimationType.MOVE, interpolation);
        Rect showRect = getOverlapOut(true).getShowRectangleStart();
        Rect showRect1;
        if (showRect.isEmpty()) {
            showRect1 = new Rect(0, 0, getWidth(), getHeight());
            showRect = new Rect(showRect1);
        } else {
            showRect1 = new Rect(showRect);
        }
        // The out overlay starts the same distance below its final place (+980 in the example
        // above) and ends at showRect1.
        showRect.offset(0, offset);
        getOverlapOut().setShowRectangle(showRect, showRect1, getWidth(), getHeight());
        return true;
    }

    @Override
    public Transition2 clone(VisualM in, VisualM out) {
        return new TUp(in, out, m_nTransitionTime);
    }

    public static final Parcelable.Creator<TUp> CREATOR = new Parcelable.Creator<TUp>() {
        public TUp createFromParcel(Parcel in) {
            TUp result = new TUp();
            result.readFromParcel(in);
            return result;
        }

        public TUp[] newArray(int size) {
            return new TUp[size];
        }
    };
}
