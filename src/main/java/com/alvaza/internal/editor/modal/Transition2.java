/*
 * Base for transitions that join the tail of one visual object ("in") to the head of another
 * ("out"). It keeps the objects given at construction as sources, plus overlap copies whose time
 * ranges are trimmed to fit the transition before a subclass's onApply runs. applyOutputRectangle
 * drives this: it redoes the overlap after the output size changes, and on each call it binds the
 * copies' native handles to slots 0 and 1 of MO_ARRAY_INDEX_BIND_DATA. Once applied, the duration
 * is that of the in copy.
 */
package com.alvaza.internal.editor.modal;

import android.os.Parcel;

import com.alvaza.internal.editor.EnhanceVideoEditor;

/**
 * Transition between two VisualM. It keeps the objects it was built with and working overlap
 * copies, whose native handles go into MO_ARRAY_INDEX_BIND_DATA.
 */
public abstract class Transition2 extends M implements RectangleOutputApplier {
    /**
     * Requested transition length; getDuration falls back to it until the overlap has been
     * applied.
     */
    protected int m_nTransitionTime = 0;
    protected VisualM.Interpolation interpolation = VisualM.Interpolation.ACCELERATE_DECELERATE;
   private VisualM overlapIn, overlapOut;
   /**
    * Set only by the two-object constructor. Copies and parcel reads leave these null, so
    * resolveOverlapIn/Out then look the originals up in the editor by id.
    */
   private VisualM overlapInSource, overlapOutSource;
   /**
    * True once applyOverlap succeeded for the current output size; carried through parcels.
    */
   private boolean overlapApplied;
   /**
    * Integer division makes MIN_DURATION / 3 equal 5, the floor used for trimmed ranges.
    */
   protected static final int MIN_DURATION = 15;

    protected Transition2(VisualM in, VisualM out) {
        overlapInSource = in;
        overlapOutSource = out;
    }

    protected Transition2(Transition2 other) {
        super(other);
    }

    protected Transition2() {
    }

    /**
     * in gets this as its out transition, and out gets it as its in transition.
     */
    protected void setTransitionInputObjectsStatus(VisualM in,VisualM out){
        in.setOutTransition(this);
        out.setInTransition(this);
    }

    /**
     * 获取前置转场资源.
     */
    protected VisualM getOverlapIn() {
        return getOverlapIn(false);
    }

    /**
     * 获取前置转场资源
     *
     * @param latest 是否获取最新皮肤源
     */
    protected VisualM getOverlapIn(boolean latest) {
        // Unlike resolveOverlapIn, this never asks the editor, so without a source it returns the
        // copy even when latest is true.
        if (latest) {
            if (overlapInSource != null)
                return overlapInSource;
        }
        return overlapIn;
    }

    /**
     * Tries the construction-time source, then the editor's object carrying the copy's id, then
     * the copy itself. The lookup works because createOverlapObjects gives each copy its
     * original's id.
     */
    private VisualM resolveOverlapIn(boolean latest, EnhanceVideoEditor videoEditor) {
        if (latest) {
            if (overlapInSource != null)
                return overlapInSource;
            if (overlapIn != null && videoEditor != null) {
                VisualM inObject = (VisualM) videoEditor
                        .getMediaObjectById(overlapIn.getId());
                if (null != inObject)
                    return inObject;
            }
        }
        return overlapIn;
    }

    /**
     * 获取后置转场资源.
     */
    protected VisualM getOverlapOut() {
        return getOverlapOut(false);
    }

    /**
     * 获取后置转场资源
     *
     * @param latest 是否获取最新皮肤源
     */
    protected VisualM getOverlapOut(boolean latest) {
        if (latest) {
            if (overlapOutSource != null)
                return overlapOutSource;
        }
        return overlapOut;
    }

    private VisualM resolveOverlapOut(boolean latest, EnhanceVideoEditor videoEditor) {
        if (latest) {
            if (overlapOutSource != null)
                return overlapOutSource;
            if (overlapOut != null && videoEditor != null) {
                VisualM outObject = (VisualM) videoEditor
                        .getMediaObjectById(overlapOut.getId());
                if (null != outObject)
                    return outObject;
            }
        }
        return overlapOut;
    }

   public abstract void setTransitionTime(int time);

    public void setAnimationInterpolation(VisualM.Interpolation interpolation) {
        this.interpolation = interpolation;
    }
    /**
     * @return 转场总时长
     */
    public int getIntrinsicDuration() {
        if (overlapIn != null && overlapApplied) {
            return overlapIn.getDuration();
        } else
            return m_nTransitionTime;
    }
    @Override
    public int getDuration() {
        if (overlapIn != null && overlapApplied) {
            return overlapIn.getDuration();
        } else
            return m_nTransitionTime;
    }

    protected void setOverlapObjects(VisualM in,VisualM out){
        overlapIn = in;
        overlapOut = out;
    }
    protected void createOverlapObjects(VisualM in, VisualM out) {
        createOverlapObjects(in, out, false);
    }

    /**
     * A single-image transition uses fresh ImageObjects. Otherwise videos are copied through the
     * VideoObject copy constructor and other objects are cloned. Each copy takes its original's
     * id, and copies that are not single-image switch to MOVE animation.
     */
    protected void createOverlapObjects(VisualM in, VisualM out, boolean singleImage) {

        if (singleImage) {
            overlapIn = new ImageObject();
        } else if (in instanceof VideoObject) {
            overlapIn = new VideoObject((VideoObject) in);
        } else {
            overlapIn = (VisualM) in.clone();
        }
        overlapIn.setId(in.getId());
        if (singleImage) {
            overlapOut = new ImageObject();
        } else if (out instanceof VideoObject) {
            overlapOut = new VideoObject((VideoObject) out);
        } else {
            overlapOut = (VisualM) out.clone();
        }
        overlapOut.setId(out.getId());
        if (!singleImage) {
            overlapIn.setAnimationType(VisualM.AnimationType.MOVE);
            overlapOut.setAnimationType(VisualM.AnimationType.MOVE);
        }

    }

    protected void setOverlapObjectsSameId() {
        if (overlapIn != null)
            overlapIn.setId(overlapIn.hashCode());

        // both overlap objects get the id derived from overlapIn
        if (overlapOut != null)
            overlapOut.setId(overlapIn.hashCode());

    }

    protected boolean isOverlapObjectsSameId() {
        return overlapIn != null && overlapOut != null
                && overlapIn.getId() == overlapOut.getId();
    }

    /**
     * videoEditor and each resolved original are dereferenced directly, so they must be non-null
     * whenever the matching copy exists. The in copy keeps its end and gets length max(5,
     * min(getDuration(true) - 5 - trIn, transitionTime)), where trIn is the original's preceding
     * transition. Example: 1000, trIn 200 and transition 500 give min(795, 500) = 500, so the
     * range is [end-500, end].
     */
    protected void applyOverlapObjectsTime(EnhanceVideoEditor videoEditor) {
        if (overlapIn != null) {
            VisualM overlapInOrigin = resolveOverlapIn(true, videoEditor);
            Transition2 pre = (Transition2) videoEditor.getMediaObjectById(overlapInOrigin.getInTransitionId());
            int trIn = 0;
            if (pre != null) {
                trIn = pre.getDuration();
            }

            int inDest = overlapIn.getTimeEnd();
            int inSave = inDest - Math.max(MIN_DURATION / 3, Math.min(overlapInOrigin.getDuration(true) - MIN_DURATION / 3 - trIn, m_nTransitionTime));
            overlapIn.setTimeRange(inSave, inDest);
        }
        if (overlapOut != null) {
            VisualM overlapOutOrigin = resolveOverlapOut(true, videoEditor);
            Transition2 prevOut = (Transition2) videoEditor.getMediaObjectById(overlapOutOrigin.getOutTransitionId());
            int trOut = 0;

            // If the original's following transition plus this one, plus 5, exceeds its duration,
            // the reserved length becomes half of getDuration(true). Example: duration 1000, trOut
            // 400, transition 700 gives 1105 > 1000, so trOut becomes 500.
            if (prevOut != null) {
                trOut = prevOut.getDuration();
                int sum = (trOut + m_nTransitionTime);
                if (sum + MIN_DURATION / 3 > overlapOutOrigin.getDuration()) {
                    int dura = overlapOutOrigin.getDuration(true) / 2;
                    trOut = dura;
                }
            }

            int outDest = overlapOut.getTimeStart();
            // Here the transition time caps the result last: with the numbers above, min(max(5,
            // 495), 700) = 495 from the copy's start. A transition time of 0 yields a zero-length
            // range, while the in side keeps at least 5.
            int acDur = Math.min(Math.max(MIN_DURATION / 3, overlapOutOrigin.getDuration(true) - MIN_DURATION / 3 - trOut), m_nTransitionTime);
            int outSave = outDest + acDur;
            overlapOut.setTimeRange(outDest, outSave);
        }

        // If the two lengths still differ, the longer copy is cut to the shorter length, keeping
        // the in copy's end and the out copy's start. For a VideoObject the source span is the
        // target times its speed, so 400 at speed 2.0 becomes 800.
        if (overlapIn != null && overlapOut != null) {
            if (overlapIn.getDuration() != overlapOut.getDuration()) {
                int minDura = Math.min(overlapIn.getDuration(), overlapOut.getDuration());
                if (overlapIn.getDuration() != minDura) {
                    int timeEnd = overlapIn.getTimeEnd();
                    int inSave = timeEnd - (overlapIn instanceof VideoObject ? (int) (minDura * (((VideoObject) overlapIn).getSpeed())) : minDura);
                    overlapIn.setTimeRange(inSave, timeEnd);
                }
                if (overlapOut.getDuration() != minDura) {
                    int timeStart = overlapOut.getTimeStart();

                    int outSave = timeStart + (overlapOut instanceof VideoObject ? (int) (minDura * (((VideoObject) overlapOut).getSpeed())) : minDura);
                    overlapOut.setTimeRange(timeStart, outSave);
                }
            }
        }
    }

    /**
     * Timing is fixed before onApply so subclasses work on trimmed copies; the result becomes
     * overlapApplied.
     */
    private boolean applyOverlap(EnhanceVideoEditor videoEditor) {
        applyOverlapObjectsTime(videoEditor);
        return onApply(videoEditor);
    }

    protected abstract boolean onApply(EnhanceVideoEditor videoEditor);
    @Override
    public M clone(){
        throw new RuntimeException("Not support!");
    }

    public abstract Transition2 clone(VisualM in,VisualM out);
    @Override
    protected int getMediaObjectType() {
        // Also assigns the id from hashCode.
        this.setId(this.hashCode());
        return MO_TYPE_TRANSITION;
    }

    /**
     * Layout: applied flag byte, transition time, then a presence byte and a parcelable for each
     * copy. readFromParcel reads in this order. The source objects are not written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (overlapApplied ? 1 : 0));
        dest.writeInt(m_nTransitionTime);
        if (overlapIn != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(overlapIn, flags);
        } else {
            dest.writeByte((byte) 0);
        }
        if (overlapOut != null) {
            dest.writeByte((byte) 1);
            dest.writeParcelable(overlapOut, flags);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        overlapApplied = in.readByte() == 1;
        m_nTransitionTime = in.readInt();
        if (in.readByte() == 1) {
            // ImageObject's class loader is used to read both copies.
            overlapIn = in.readParcelable(ImageObject.class.getClassLoader());
        }
        if (in.readByte() == 1) {
            overlapOut = in.readParcelable(ImageObject.class.getClassLoader());
        }
    }

    @Override
    public void recycle() {
        // Copies are recycled with this object and set to null so a later call does not recycle
        // them again.
        super.recycle();
        if (null != overlapIn) {
            overlapIn.recycle();
            overlapIn = null;
        }
        if (null != overlapOut) {
            overlapOut.recycle();
            overlapOut = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (null != overlapIn) {
            overlapIn.finalize();
            overlapIn = null;
        }
        if (null != overlapOut) {
            overlapOut.finalize();
            overlapOut = null;
        }
    }

    @Override
    public synchronized void applyOutputRectangle(int vlm_width, int vlm_height, EnhanceVideoEditor videoEditor) {
        // The applied overlap is dropped only when a known nonzero width or height changes. A
        // first call made while the size is still zero keeps the flag, including one read from a
        // parcel.
        if (vlm_width != getWidth() && getWidth() != 0
                || vlm_height != getHeight() && getHeight() != 0) {
            overlapApplied = false;
        }
        super.setWidth(vlm_width);
        super.setHeight(vlm_height);
        // Retried on each call until onApply returns true.
        if (!overlapApplied) {
            overlapApplied = applyOverlap(videoEditor);
        }
        // Rebound on every call, with 0 where a copy is missing.
        native_setArrayData(MO_ARRAY_INDEX_BIND_DATA, 0, overlapIn == null ? 0
                : overlapIn.m_lNativeHandle);
        native_setArrayData(MO_ARRAY_INDEX_BIND_DATA, 1, overlapOut == null ? 0
                : overlapOut.m_lNativeHandle);

    }
}
