/*
 * Sets up a transition in which the out overlap is given a gray media file path while both
 * overlaps use MOVE animation with no fades. The constructor only rejects a null or empty path,
 * clamps the time, creates the overlaps and sets the input objects' status. onApply places the in
 * overlap at its end rectangle, else its start, and the out overlap at its start, each falling
 * back to the full output. The path follows the superclass state in the parcel.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

import java.security.InvalidParameterException;

public class TGray extends Transition2 {

    private String filePath;

    public TGray(VisualM in, VisualM out, String grayfilePath) {
        this(in, out, grayfilePath, 0);
    }

    public TGray(VisualM in, VisualM out, String grayfilePath, int transDuration) {
        super(in, out);
        // Only emptiness is checked; whether the file exists is not.
        if (TextUtils.isEmpty(grayfilePath)) {
            throw new InvalidParameterException("gray file path is null");
        }
        setTransitionTime(transDuration);
        createOverlapObjects(in, out);
        setTransitionInputObjectsStatus(in, out);

        filePath = grayfilePath;
    }

    @Override
    public void setTransitionTime(int transitionTime) {
        // Floor of 15, e.g. 0 from the three-argument constructor becomes 15.
        m_nTransitionTime = Math.max(transitionTime, 15);
    }

    private TGray() {
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor ev) {

        // The one-argument setAnimationType is used, so the inherited interpolation field is not
        // passed.
        getOverlapIn().setAnimationType(VisualM.AnimationType.MOVE);
        Rect r = getOverlapIn(true).getShowRectangleEnd();
        if (r.isEmpty())
            r = getOverlapIn(true).getShowRectangleStart();
        if (r.isEmpty()) {
            r.set(0, 0, getWidth(), getHeight());
        }
        getOverlapIn().setFadeInOut(0, 0);
        getOverlapIn().setShowRectangle(r, null, getWidth(), getHeight());

        getOverlapOut().setAnimationType(VisualM.AnimationType.MOVE);
        getOverlapOut().setGrayMediaFilePath(filePath, 0, 0, null);

        Rect showRect = getOverlapOut(true).getShowRectangleStart();
        if (showRect.isEmpty()) {
            showRect.set(0, 0, getWidth(), getHeight());

        }
        getOverlapOut().setShowRectangle(showRect, null, getWidth(), getHeight());
        getOverlapOut().setFadeInOut(0, 0);
        return true;
    }


    @Override
    protected void readFromParcel(Parcel src) {
        // Must read in writeToParcel's order: superclass state, then the path.
        super.readFromParcel(src);
        filePath = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(filePath);
    }

    public static final Parcelable.Creator<TGray> CREATOR = new Parcelable.Creator<TGray>() {
        public TGray createFromParcel(Parcel in) {
            TGray result = new TGray();
            result.readFromParcel(in);
            return result;
        }

        public TGray[] newArray(int size) {
            return new TGray[size];
        }
    };

    /**
     * clone goes through the constructor, so an empty stored path throws here.
     */
    @Override
    public Transition2 clone(VisualM in, VisualM out) {
        return new TGray(in, out, filePath, m_nTransitionTime);
    }
}
