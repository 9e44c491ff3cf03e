/*
 * Builds a blink transition from a single-pixel color image: the constructor turns a color int
 * into four little-endian bytes, hands them as a 1x1 source to each ImageObject overlap and gives
 * both overlaps the same id. Each ImageObject overlap lasts half the clamped transition time.
 * onApply stretches both overlaps over the full output with no clip or angle, passing the in
 * overlap's duration as its first fade value and the out overlap's duration as its second.
 */
package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TBlinkWhite extends Transition2 {
    public TBlinkWhite(VisualM in, VisualM out) {
        this(in, out, 0);
    }

    public TBlinkWhite(VisualM in, VisualM out, int transitionDuration) {
        this(in, out, transitionDuration, 0xFF_FF_FF_FF);
    }

    protected TBlinkWhite(VisualM in, VisualM out, int transitionDuration, int color) {
        super(in, out);
        // The overlaps are created before setTransitionTime, which hands half the time to them.
        createOverlapObjects(in, out, true);
        setTransitionTime(transitionDuration);
        // Little-endian order stores the low byte first, e.g. 0xFF000000 becomes bytes 00 00 00
        // FF; 0xFFFFFFFF gives four FF bytes either way.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.rewind();
        bb.putInt(color);
        byte[] byteArray = bb.array();
        if (getOverlapIn() instanceof ImageObject)
            ((ImageObject) getOverlapIn()).setMediaSourceBytes(byteArray, 1, 1);
        if (getOverlapOut() instanceof ImageObject)
            ((ImageObject) getOverlapOut()).setMediaSourceBytes(byteArray, 1, 1);

        setOverlapObjectsSameId();

        setTransitionInputObjectsStatus(in, out);

    }

    /**
     * The field has a minimum of 15. Each ImageObject overlap gets half of the stored time, e.g. 40
     * gives 20 each. Other overlap types are left unchanged.
     */
    @Override
    public void setTransitionTime(int transitionTime) {
        m_nTransitionTime = Math.max(transitionTime, 15);
        if (getOverlapIn() instanceof ImageObject)
            ((ImageObject) getOverlapIn()).setIntrinsicDuration(m_nTransitionTime / 2);
        if (getOverlapOut() instanceof ImageObject)
            ((ImageObject) getOverlapOut()).setIntrinsicDuration(m_nTransitionTime / 2);
    }

    /**
     * Protected so subclasses such as TBlinkBlack can use it for their parcel constructors.
     */
    protected TBlinkWhite() {
    }

    @Override
    public boolean onApply(EnhanceVideoEditor ev) {
        Rect r = new Rect(0, 0, getWidth(), getHeight());

        getOverlapIn().setAnimationType(VisualM.AnimationType.STATIC);
        getOverlapIn().setFadeInOut(getOverlapIn().getDuration(), 0);
        getOverlapIn().setShowRectangle(r, null);
        getOverlapIn().setClipRectangle(null, null);
        getOverlapIn().setAngle(0);

        getOverlapOut().setAnimationType(VisualM.AnimationType.STATIC);
        getOverlapOut().setShowRectangle(r, null);
        getOverlapOut().setFadeInOut(0, getOverlapOut().getDuration());
        getOverlapOut().setAngle(0);
        getOverlapOut().setClipRectangle(null, null);
        return true;
    }

    public static final Parcelable.Creator<TBlinkWhite> CREATOR = new Parcelable.Creator<TBlinkWhite>() {
        public TBlinkWhite createFromParcel(Parcel in) {
            TBlinkWhite result = new TBlinkWhite();
            result.readFromParcel(in);
            return result;
        }

        public TBlinkWhite[] newArray(int size) {
            return new TBlinkWhite[size];
        }
    };

    /**
     * Always uses the white default color; a subclass with another color must override this, as
     * TBlinkBlack does.
     */
    @Override
    public Transition2 clone(VisualM in, VisualM out) {
        return new TBlinkWhite(in, out, m_nTransitionTime);
    }
}
