/*
 * Holds one timed effect: its effect type, a filter id (default -1) and filter config, a start and
 * end time, and optional extra arguments. If the first extra argument is an EffectResourceStore,
 * it becomes the backing store that setData and getData forward to. A resource can be built from
 * an EffectInfo, from explicit values, or from another resource, and copy and clone give a shallow
 * duplicate. The range methods compare time spans. mergeWith and mergeAll change this object's own
 * range in place.
 */
package com.alvaza.models.internal;

import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectResourceStore;
import com.alvaza.models.EffectType;
import com.alvaza.models.VisualFilterConfig;

import java.util.Arrays;
import java.util.List;

public final class EffectResource implements EffectResourceStore {

    private EffectType effectType;

    public int getFilterId() {
        return filterId;
    }

    private int filterId = -1;

    public VisualFilterConfig getFilterConfig() {
        return filterConfig;
    }

    private VisualFilterConfig filterConfig;
    private float startTime;
    private float endTime;
    private EffectResourceStore resourceStore;

    private Object[] extraArgs;

    public Object[] getExtraArgs() {
        return extraArgs;
    }

    private EffectResource() {
    }

    /**
     * Shallow copy: the new object shares the filter config, the backing store and the same
     * extraArgs array with this one.
     */
    public EffectResource copy() {
        EffectResource mResource = new EffectResource();
        mResource.effectType = effectType;
        mResource.filterConfig = filterConfig;
        mResource.filterId = filterId;
        mResource.startTime = startTime;
        mResource.endTime = endTime;
        mResource.resourceStore = resourceStore;
        mResource.extraArgs = extraArgs;
        return mResource;
    }

    /**
     * Built this way, extraArgs and resourceStore stay null, so getData returns null and setData
     * does nothing.
     */
    public EffectResource(EffectInfo data) {
        this.filterId = data.getFilterId();
        this.filterConfig = data.getFilterConfig();
        this.effectType = data.getEffectType();
        this.startTime = data.getStartTime();
        this.endTime = data.getEndTime();
    }

    public EffectResource(VisualFilterConfig config, int filterId, EffectType effectType,
                          float startTime, float endTime, Object... args) {
        this.filterConfig = config;
        this.filterId = filterId;
        this.effectType = effectType;
        this.startTime = startTime;
        this.endTime = endTime;

        this.extraArgs = args;
        // The first extra argument may supply the backing resource store
        if (args != null && args.length > 0 && args[0] != null && args[0] instanceof EffectResourceStore) {
            resourceStore = (EffectResourceStore) args[0];
        }
    }

    @Override
    public String toString() {
        return "EffectResource{" +
                "mEffectType=" + effectType +
                ", nFilterId=" + filterId +
                ", mTimeStart=" + startTime +
                ", mTimeEnd=" + endTime +
                ", mResourceStore=" + resourceStore +
                ", extraArgs=" + Arrays.toString(extraArgs) +
                '}';
    }

    /**
     * Calls the varargs constructor with no extra arguments, so extraArgs becomes an empty array
     * and the source's backing store is not carried over, unlike copy().
     */
    public EffectResource(EffectResource resource) {
        this(resource.getFilterConfig(), resource.getFilterId(), resource.getEffectType(), resource.getStartTime(),
                resource.getEndTime());
    }

    /**
     * True only when this range is non-empty and encloses the other, with both ends inclusive: 1–5
     * contains 2–5, but 5–5 contains nothing.
     */
    public boolean contains(EffectResource iDuruationable) {
        return startTime < endTime && (startTime <= iDuruationable.getStartTime() && endTime >= iDuruationable.getEndTime());
    }

    public boolean overlaps(EffectResource iDuruationable) {

        // Both comparisons are strict, so ranges that only touch do not overlap: 0–2 and 2–4 give
        // false.
        return startTime < iDuruationable.getEndTime() && endTime > iDuruationable.getStartTime();
    }


    /**
     * Stops at the first overlap, and an empty list gives false.
     */
    public boolean overlapsAny(List<EffectResource> iDuruationables) {
        for (EffectResource iDuruationable : iDuruationables) {
            if (overlaps(iDuruationable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries every element and does not stop at the first match; the result is true if any merge
     * happened.
     */
    public boolean mergeAll(List<EffectResource> iDurationables) {
        boolean ret = false;
        for (EffectResource iDuruationable : iDurationables) {
            if (mergeWith(iDuruationable)) {
                ret = true;
            }
        }
        return ret;
    }


    public boolean mergeWith(EffectResource iDurationable) {

        // Only the effect type and filter id must match; no overlap is needed. So merging 0–2 with
        // 5–6 widens this range to 0–6.
        if (iDurationable.getEffectType() != getEffectType() || iDurationable.getFilterId() != getFilterId()) {
            return false;
        }

        if (iDurationable.getStartTime() < startTime) {
            startTime = iDurationable.getStartTime();
        }
        if (iDurationable.getEndTime() > endTime) {
            endTime = iDurationable.getEndTime();
        }

        return true;
    }


    public EffectType getEffectType() {
        return effectType;
    }

    public float getStartTime() {
        return startTime;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }

    public EffectResourceStore getResourceStore() {
        return resourceStore;
    }

    /**
     * Forwards only when a store came in as the first extra argument; otherwise the value is
     * dropped.
     */
    @Override
    public void setData(Object obj) {
        if (resourceStore != null)
            resourceStore.setData(obj);
    }

    @Override
    public Object getData() {
        if (resourceStore != null)
            return resourceStore.getData();
        return null;
    }

    /**
     * Returns copy() rather than calling super.clone(), so this method never throws the declared
     * exception itself.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }
}
