/*
 * Sets up a transition in which the out overlap is given an APNG file path and both overlaps stay
 * static with no fades. The constructor rejects a missing file, clamps the time, creates the
 * overlaps and sets the input objects' status. onApply later picks each overlap's rectangle,
 * falling back to the full output size. The path is written to the parcel after the superclass
 * state and read back in the same order, and clone rebuilds through the checking constructor.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

import java.io.File;
import java.security.InvalidParameterException;

public class TApng extends Transition2 {

    private String filePath;

    public TApng(VisualM in, VisualM out, String filePath) {
        this(in, out, filePath, 0);
    }

    public TApng(VisualM in, VisualM out, String apngFilePath, int transitionDuration) {
        super(in, out);
        // The check runs on every public construction, including clone, so a file deleted after
        // creation makes clone throw; objects made by CREATOR skip it.
        if (TextUtils.isEmpty(apngFilePath) || !new File(apngFilePath).exists()) {
            throw new InvalidParameterException("Apng file path is null or not exists!");
        }
        setTransitionTime(transitionDuration);
        createOverlapObjects(in, out);
        setTransitionInputObjectsStatus(in, out);
        filePath = apngFilePath;
    }

    @Override
    public void setTransitionTime(int transitionTime) {
        // Floor of 15: the three-argument constructor passes 0, which is stored as 15.
        int time = Math.max(transitionTime, 15);
        m_nTransitionTime = time;
    }

    private TApng() {
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor ev) {
        getOverlapIn().setAnimationType(VisualM.AnimationType.STATIC);
        // The in rectangle is its end rectangle, else its start, else the full output, e.g.
        // 0,0,width,height when both are empty.
        Rect r = getOverlapIn(true).getShowRectangleEnd();
        if (r.isEmpty())
            r = getOverlapIn(true).getShowRectangleStart();
        if (r.isEmpty()) {
            r.set(0, 0, getWidth(), getHeight());
        }
        getOverlapIn().setFadeInOut(0, 0);
        getOverlapIn().setShowRectangle(r, null, getWidth(), getHeight());

        getOverlapOut().setAnimationType(VisualM.AnimationType.STATIC);
        getOverlapOut().setAPNGMediaFilePath(filePath);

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
        super.readFromParcel(src);
        filePath = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(filePath);
    }

    public static final Parcelable.Creator<TApng> CREATOR = new Parcelable.Creator<TApng>() {
        public TApng createFromParcel(Parcel in) {
            TApng result = new TApng();
            result.readFromParcel(in);
            return result;
        }

        public TApng[] newArray(int size) {
            return new TApng[size];
        }
    };

    @Override
    public Transition2 clone(VisualM in, VisualM out) {
        return new TApng(in, out, filePath, m_nTransitionTime);
    }
}
