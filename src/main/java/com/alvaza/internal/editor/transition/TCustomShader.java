package com.alvaza.internal.editor.transition;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.alvaza.internal.editor.EnhanceVideoEditor;
import com.alvaza.internal.editor.parcel.ParcelWriter;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.internal.editor.modal.Transition2;
import com.alvaza.internal.editor.modal.VisualM;

import java.util.ArrayList;
import java.util.List;

/**
 * Shader transition between two groups. The low 32 bits of MO_INDEX_FILTER_TYPE hold the first
 * filter type. BYTES_INDEX_FILTER_PARAMETERS holds a parcel of filter parameters.
 */
public class TCustomShader extends Transition2 {
    public static final Parcelable.Creator<TCustomShader> CREATOR = new Parcelable.Creator<TCustomShader>() {
        public TCustomShader createFromParcel(Parcel in) {
            TCustomShader result = new TCustomShader();
            result.readFromParcel(in);
            return result;
        }

        public TCustomShader[] newArray(int size) {
            return new TCustomShader[size];
        }
    };
    /**
     * Appended in the constructor. Flag 512 is toggled separately by setBlendEnabled.
     */
    private final long baseFlag = 1L;
    private List<Integer> filterTypes = new ArrayList<Integer>();

    public TCustomShader(MGroup in, MGroup out, int transitionTime) {
        this(in, out, 0, null, transitionTime);
    }

    public TCustomShader(MGroup in, MGroup out, int transitionTime, int shaderType) {
        this(in, out, shaderType, null, transitionTime);
    }

    public TCustomShader(MGroup in, MGroup out, int shaderType, VisualM.FilterParams params, int transitionTime) {
        super(in, out);

        setTransitionTime(transitionTime);
        createOverlapObjects(in, out);
        setTransitionInputObjectsStatus(in, out);

        setFilterType(shaderType, params);
        appendFlag(baseFlag);
        setBlendEnabled(true);
        interpolation = VisualM.Interpolation.LINER;
    }

    private TCustomShader() {
    }

    @Override
    public void setTransitionTime(int transitionTime) {
        int time = Math.max(transitionTime, 15);
        m_nTransitionTime = time;
    }

    public void setBlendEnabled(boolean enable) {
        if (enable) {
            appendFlag(VisualM.EP_FLAG_BLEND_ENABLED);
        } else {
            removeFlag(VisualM.EP_FLAG_BLEND_ENABLED);
        }
    }

    /**
     * Reads only the low 32 bits; the high half of MO_INDEX_FILTER_TYPE is ignored.
     */
    public int getFilterType() {
        long value = native_getLong(MO_INDEX_FILTER_TYPE);
        value = value & 0xFFFFFFFFL;
        return (int) value;
    }

    public void setFilterType(int slideFilterType) {
        setFilterType(slideFilterType, null);
    }

    public void setFilterType(int slideFilterType, VisualM.FilterParams params) {
        applyFilterType(slideFilterType, params, true);
        syncFilterType();
    }

    /**
     * With store true, BYTES_INDEX_FILTER_PARAMETERS is cleared and rebuilt from an empty parcel.
     * Otherwise its existing bytes are loaded into dest before the new entry is written. The
     * finally block writes dest back to it even if writing the entry throws.
     */
    private int storeFilterType(int slideFilterType, VisualM.FilterParams filterParams, boolean store) {
        ParcelWriter dest = ParcelWriter.obtain();
        try {
            if (store) {
                native_setData(BYTES_INDEX_FILTER_PARAMETERS, null);
            } else {
                byte[] query = native_getByteArray(BYTES_INDEX_FILTER_PARAMETERS);
                if (query != null && query.length > 0) {
                    dest.unmarshall(query, 0, query.length);
                }
            }
            return storeFilterType(slideFilterType, filterParams, dest, store);
        } finally {
            native_setData(BYTES_INDEX_FILTER_PARAMETERS, dest.marshall());
            dest.recycle();
        }
    }

    /**
     * The first type (set true) writes only its params, because its type is kept in
     * MO_INDEX_FILTER_TYPE. Added types write the type, with negatives stored as 0, followed by the
     * params. Null params are written as a default FilterParams. The type is returned as passed
     * in, before any clamping.
     */
    private int storeFilterType(int slideFilterType, VisualM.FilterParams filterParams, ParcelWriter dest, boolean set) {
        int requestedType = slideFilterType;
        if (!set) {
            if (slideFilterType < 0)
                slideFilterType = 0;
            dest.writeInt(slideFilterType);
        }
        if (null == filterParams) {
            filterParams = new VisualM.FilterParams();
        }
        filterParams.writeToParcel(dest);
        return requestedType;
    }

    /**
     * Added types go only into the parcel in BYTES_INDEX_FILTER_PARAMETERS. filterTypes and
     * MO_INDEX_FILTER_TYPE still hold the first type.
     */
    public void addFilterType(int slideFilterType) {
        applyFilterType(slideFilterType, null, false);
    }

    private void applyFilterType(int slideFilterType, VisualM.FilterParams filterParams, boolean isFirst) {
        int type = storeFilterType(slideFilterType, filterParams, isFirst);
        if (isFirst) {
            filterTypes.add(0, type);
        }
    }

    // The first filter type is kept in the low 32 bits of MO_INDEX_FILTER_TYPE
    private void syncFilterType() {
        long oldLong = native_getLong(MO_INDEX_FILTER_TYPE);
        // Keeps the high 32 bits. For example, 0x0000000500000003 with first type 7 becomes
        // 0x0000000500000007. With no types, the low half becomes 0.
        oldLong &= 0xFFFFFFFF00000000L;
        oldLong |= (filterTypes.size() > 0 ? (filterTypes.get(0).intValue() & 0xFFFFFFFFL) : 0L);
        native_setData(MO_INDEX_FILTER_TYPE, oldLong);
    }

    @Override
    protected boolean onApply(EnhanceVideoEditor ev) {
        getOverlapIn().setAnimationType(VisualM.AnimationType.MOVE, interpolation);
        Rect r = getOverlapIn(true).getShowRectangleEnd();
        if (r.isEmpty())
            r = getOverlapIn(true).getShowRectangleStart();
        if (r.isEmpty()) {
            r.set(0, 0, getWidth(), getHeight());
        }
        getOverlapIn().setFadeInOut(0, 0);
        getOverlapIn().setShowRectangle(r, null);

        getOverlapOut().setAnimationType(VisualM.AnimationType.MOVE, interpolation);
        Rect showRect = getOverlapOut(true).getShowRectangleStart();
        if (showRect.isEmpty()) {
            showRect.set(0, 0, getWidth(), getHeight());

        }
        getOverlapOut().setShowRectangle(showRect, null);
        getOverlapOut().setFadeInOut(0, 0);
        // The intrinsic duration follows the in overlay. The filter type is synced again so
        // MO_INDEX_FILTER_TYPE matches filterTypes after apply.
        setIntrinsicDuration(getOverlapIn().getDuration());
        syncFilterType();
        return true;
    }

    @Override
    protected void readFromParcel(Parcel src) {
        super.readFromParcel(src);
        filterTypes.add(0, getFilterType());
    }

    @Override
    public synchronized void applyOutputRectangle(int renderWidth, int rendderHeight, EnhanceVideoEditor ev) {
        super.applyOutputRectangle(renderWidth, rendderHeight, ev);
        setShowRectangle(new Rect(0, 0, getWidth(), getHeight()), null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    @Override
    public Transition2 clone(VisualM in, VisualM out) {
        TCustomShader shader = new TCustomShader((MGroup) in, (MGroup) out, m_nTransitionTime, getFilterType());
        shader.native_setData(BYTES_INDEX_FILTER_PARAMETERS, native_getByteArray(BYTES_INDEX_FILTER_PARAMETERS));
        return shader;
    }
}
