/*
 * A TBlinkWhite whose constructor passes 0xFF000000 as the color, so the pixel bytes, timing and
 * apply steps all come from TBlinkWhite.
 */
package com.alvaza.internal.editor.transition;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

public class TBlinkBlack extends TBlinkWhite {
    public TBlinkBlack(VisualM in, VisualM out) {
        this(in, out, 0);
    }

    public TBlinkBlack(VisualM in, VisualM out, int transitionDuration) {
        super(in, out, transitionDuration, 0xFF_00_00_00);
    }

    /**
     * Only for CREATOR, which fills the state through readFromParcel.
     */
    private TBlinkBlack() {
    }

    /**
     * Overridden because TBlinkWhite.clone would build a white-color instance; the stored, already
     * clamped time is reused.
     */
    @Override
    public Transition2 clone(VisualM in, VisualM out) {
        return new TBlinkBlack(in, out, m_nTransitionTime);
    }

    public static final Parcelable.Creator<TBlinkBlack> CREATOR = new Parcelable.Creator<TBlinkBlack>() {
        public TBlinkBlack createFromParcel(Parcel in) {
            TBlinkBlack result = new TBlinkBlack();
            result.readFromParcel(in);
            return result;
        }

        public TBlinkBlack[] newArray(int size) {
            return new TBlinkBlack[size];
        }
    };
}
