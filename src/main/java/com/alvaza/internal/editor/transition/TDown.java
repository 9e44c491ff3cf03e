/*
 * Sets up a vertical slide: the in overlap is given its rectangle paired with a copy pushed down
 * past the bottom edge, and the out overlap its start rectangle moved up by the same distance,
 * paired with the unmoved one. Both use MOVE with the inherited interpolation, and the time has a
 * floor of 15.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

public class TDown extends Transition2 {
    public TDown(VisualM in, VisualM out) {
        this(in, out, 0);
    }

    public TDown(VisualM in, VisualM out, int transitionDuration) {
        super(in, out);
        setTransitionTime(transitionDuration);
        createOverlapObjects(in, out);
        setTransitionInputObjectsStatus(in, out);
    }

    private TDown() {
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
        // The in rectangle's top sets the shift for both overlaps, e.g. height 1080 and top 100
        // shift the in copy down 980, so its top lands at 1080, and the out rectangle up 980.
        int offset = r.top;
        Rect r2 = new Rect(r);
        r2.offset(0, getHeight() - offset);
        getOverlapIn().setShowRectangle(r, r2, getWidth(), getHeight());

        getOverlapOut().setAnimationType(VisualM.AnimationType.MOVE, interpolation);
        Rect showRect = getOverlapOut(true).getShowRectangleStart();
        Rect showRect1;
        // showRect1 keeps the unshifted copy because showRect is offset in place below; an empty
        // start falls back to the full output.
        if (showRect.isEmpty()) {
            showRect1 = new Rect(0, 0, getWidth(), getHeight());
            showRect = new Rect(showRect1);
        } else {
            showRect1 = new Rect(showRect);
        }
        showRect.offset(0, -getHeight() + offset);
        getOverlapOut().setShowRectangle(showRect, showRect1, getWidth(), getHeight());
        return true;
    }

    @Override
    public Transition2 clone(VisualM in, VisualM out) {
        return new TDown(in, out, m_nTransitionTime);
    }

    public static final Parcelable.Creator<TDown> CREATOR = new Parcelable.Creator<TDown>() {
        public TDown createFromParcel(Parcel in) {
            TDown result = new TDown();
            result.readFromParcel(in);
            return result;
        }

        public TDown[] newArray(int size) {
            return new TDown[size];
        }
    };
}
