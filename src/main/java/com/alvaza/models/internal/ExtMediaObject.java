/*
 * Wraps a MediaObject with editor state: a scene rectangle, animation effects, a group, a
 * combination flag, a default mark, and a map from each EffectInfo to the EffectResource built
 * from it. setLineRange stores a timeline range and rebuilds that map from the media object's own
 * effect infos, while collectEffects rebuilds it from a given list and fills a result list. Time
 * effects, whose types fall in the SLOW..REVERSE ordinal span, keep their own times. Other effects
 * are shifted by lineFrom, clipped to lineTo and dropped when the result is empty. isDefault
 * reports whether a video has no edits.
 */
package com.alvaza.models.internal;

import android.graphics.Rect;
import android.graphics.RectF;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.ImageObject;
import com.alvaza.internal.editor.modal.MGroup;
import com.alvaza.models.AspectRatioFitMode;
import com.alvaza.models.EffectInfo;
import com.alvaza.models.EffectType;
import com.alvaza.models.FlipType;
import com.alvaza.models.MediaObject;
import com.alvaza.models.MediaType;
import com.alvaza.models.VisualFilterConfig;
import com.alvaza.utils.aefragment.MediaFileHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExtMediaObject {

    private final MediaObject mediaObject;

    /**
     * Starts as an empty Rect, so getSceneRect returns a non-null value before any set.
     */
    private Rect sceneRect = new Rect();

    private List<AnimationEffects> animEffects;

    private float lineFrom;
    private float lineTo;

    /**
     * getEffectResourceList reads this map; collectEffects clears it and rebuildEffects replaces
     * it entry by entry.
     */
    private Map<EffectInfo, EffectResource> effectResources = new HashMap<EffectInfo, EffectResource>();

    private MGroup group;

    private boolean combinationMode;

    public MGroup getGroup() {
        return group;
    }

    public void setGroup(MGroup mGroup) {
        this.group = mGroup;
    }

    /**
     * @param scene the scene to set
     */
    public void setSceneRect(Rect scene) {
        // Stores a copy, so later changes to the caller's Rect do not reach this object.
        this.sceneRect = new Rect(scene);
    }

    /**
     * @return the scene rect
     */
    public Rect getSceneRect() {
        return sceneRect;
    }

    public void setCombinationMode(boolean combinationMode) {
        this.combinationMode = combinationMode;
    }

    public boolean isCombinationMode() {
        return combinationMode;
    }


    public List<AnimationEffects> getAnimEffects() {
        return animEffects;
    }

    public void setAnimEffects(List<AnimationEffects> animEffects) {
        this.animEffects = animEffects;
    }

    public ExtMediaObject(MediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /**
     * Leaves mediaObject null; setLineRange checks for that, but isDefault would throw.
     */
    private ExtMediaObject() {
        mediaObject = null;
    }

    /**
     * Non-video media always gives false. For a video, any of these gives false: an effect info, a
     * flip other than none, a non-empty clip rect, a speed other than 1, a duration other than the
     * intrinsic one, a nonzero angle, a fit mode other than keep-aspect, or an animation group.
     * The filter list then decides the result.
     */
    public boolean isDefault() {
        if (mediaObject.getMediaType() == MediaType.MEDIA_VIDEO_TYPE) {
            ArrayList<EffectInfo> effectInfos = mediaObject.getEffectInfos();
            if (effectInfos != null && effectInfos.size() != 0) {
                return false;
            }

            if (mediaObject.getFlipType() != null && mediaObject.getFlipType() != FlipType.FLIP_TYPE_NONE) {
                return false;
            }
            RectF clipRectF = mediaObject.getClipRectF();
            if (clipRectF != null && !clipRectF.isEmpty()) {
                return false;
            }
            if (mediaObject.getSpeed() != 1f) {
                return false;
            }
            if (mediaObject.getDuration() != mediaObject.getIntrinsicDuration()) {
                return false;
            }
            if (mediaObject.getAngle() != 0) {
                return false;
            }
            if (mediaObject.getAspectRatioFitMode() != null && mediaObject.getAspectRatioFitMode() != AspectRatioFitMode.KEEP_ASPECTRATIO) {
                return false;
            }
            if (mediaObject.getAnimGroupList() != null && mediaObject.getAnimGroupList().size() != 0) {
                return false;
            }
            // A null or empty list gives true, and a single filter gives true only when it is not
            // valid. A single valid filter, or more than one filter, gives false.
            List<VisualFilterConfig> filterList = mediaObject.getFilterList();
            if (filterList != null && filterList.size() != 0) {
                if (filterList != null && filterList.size() == 1) {
                    if (!filterList.get(0).isValid()) {
                        return true;
                    }
                } else if (filterList != null && filterList.size() > 1) {
                    return false;
                }

            } else {
                return true;
            }
        }
        return false;

    }

    public boolean isDefaultMarked() {
        return isDefaultMarked;
    }

    public void setDefaultMarked(boolean isDefaultMarked) {
        this.isDefaultMarked = isDefaultMarked;
    }

    private boolean isDefaultMarked = false;

    /**
     * Returns null rather than an empty list when the map is empty. Otherwise it returns a new
     * list of the non-null values in HashMap iteration order, which is not the insertion order.
     */
    public List<EffectResource> getEffectResourceList() {
        List<EffectResource> ret = null;
        if (null == effectResources || effectResources.size() <= 0) return null;
        EffectResource r;
        ret = new ArrayList<>();
        Set<Map.Entry<EffectInfo, EffectResource>> set = effectResources.entrySet();
        if (null == set) return ret;
        for (Map.Entry<EffectInfo, EffectResource> mc : set) {
            if (null == mc)
                continue;
            r = mc.getValue();
            if (null != r) ret.add(r);
        }
        return ret;
    }

    /**
     * Rebuilds the derived resources at once, so the map always reflects the latest range. An
     * object without a media object only stores the values.
     */
    public void setLineRange(float lineFrom, float lineTo) {
        this.lineFrom = lineFrom;
        this.lineTo = lineTo;
        if (null != mediaObject)
            rebuildEffects();
    }

    /**
     * Walks from the end, so removing the current entry through getEffectInfos does not shift
     * entries still to be visited, as long as that call returns the same list. An effect whose
     * shifted range comes out empty is removed from the media object for good, so widening the
     * range later will not bring it back.
     */
    private void rebuildEffects() {
        ArrayList<EffectInfo> effects = mediaObject.getEffectInfos();
        EffectResource r;
        EffectType type;
        if (null == effects) return;
        for (int i = effects.size() - 1; i >= 0; i--) {
            EffectInfo ei = effects.get(i);
            r = null;
            // Drops the old resource first, so an effect that is now rejected leaves no stale
            // entry behind.
            effectResources.remove(ei);
            type = ei.getEffectType();
            // Time effects (SLOW..REVERSE) keep their own range; others are shifted onto the line range
            if (null != type && (type.ordinal() >= EffectType.SLOW.ordinal()) && (type.ordinal() <= EffectType.REVERSE.ordinal()))
                r = new EffectResource(null, -1, type, ei.getStartTime(), ei.getEndTime());
            else
                r = createEffectResource(ei);
            if (null != r) {
                effectResources.put(ei, r);
            } else {
                mediaObject.getEffectInfos().remove(ei);
            }
        }
    }

    private EffectResource createEffectResource(EffectInfo ei, Object... args) {
        // Shifts the effect onto the timeline and clips only when lineTo is positive. For example,
        // with lineFrom 10, lineTo 15 and an effect at 2–8, the result is 12–15. With an effect at
        // 6–8, start 16 is not below end 15, so the method returns null.
        float start = lineFrom + ei.getStartTime(), end = lineFrom + ei.getEndTime();
        if (lineTo > 0) {
            end = Math.min(lineTo, end);

        }
        if (start < end) {
            return new EffectResource(ei.getFilterConfig(), ei.getFilterId(), ei.getEffectType(),
                    start, end, args);

        }
        return null;
    }


    /**
     * Keeps the existing map when there is one and only empties it.
     */
    private void resetEffectResources() {
        if (null == effectResources) {
            effectResources = new HashMap<EffectInfo, EffectResource>();
        } else
            effectResources.clear();
    }

    /**
     * Rebuilds the map from filters. An entry with a filter id goes into result but gets no
     * resource, so getEffectResourceList leaves it out. A time effect goes into result with its
     * own unshifted range. Any other typed effect is added only if its shifted range is non-empty.
     * Entries with id -1 and no type are skipped. result must be non-null whenever filters has
     * entries.
     */
    public void collectEffects(ArrayList<EffectInfo> filters, ArrayList<EffectInfo> result, ImageObject iobj) {
        EffectResource r;
        EffectInfo ei;
        EffectType effectType;
        resetEffectResources();

        int size, i;
        if (null != filters && (size = filters.size()) > 0) {
            for (i = 0; i < size; i++) {
                ei = filters.get(i);
                if (null == ei) continue;
                if (-1 != ei.getFilterId()) {
                    result.add(ei);
                } else if (null != ei.getEffectType()) {
                    effectType = ei.getEffectType();
                    if ((effectType.ordinal() >= EffectType.SLOW.ordinal()) && (effectType.ordinal() <= EffectType.REVERSE.ordinal())) {
                        result.add(ei);
                        effectResources.put(ei, new EffectResource(null, -1, effectType, ei.getStartTime(), ei.getEndTime()));
                    } else {
                        r = createEffectResource(ei);
                        if (null != r) {
                            result.add(ei);
                            effectResources.put(ei, r);
                        }
                    }
                }
            }
            // Runs for any non-empty filters list, even if every entry was skipped.
            MediaFileHelper.applyFilterConfigs(iobj, mediaObject, mediaObject.getOutputAspectRatio());
        } else {
            if (null != iobj) {
                // With no filters, resets the image object's filter type to 0 when an image object
                // is given.
                iobj.setFilterType(0);
            }
        }

    }


}
