/*
 * Wraps one effect, or one filter configuration, as a single timed animation entry. The start and
 * end values are multiplied by 1000 and truncated to ints, so 1.5 and 3.25 become 1500 and 3250.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.EffectResourceStore;
import com.alvaza.models.VisualFilterConfig;

import java.util.ArrayList;
import java.util.List;

class AnimationEffectsSource implements EffectAnimations.AnimationGenerator {
    private int effectId;
    private VisualFilterConfig filterConfig;

    public AnimationEffectsSource(int effectId, VisualFilterConfig filterConfig) {
        this.effectId = effectId;
        this.filterConfig = filterConfig;
    }

    @Override
    public List<AnimationEffects> generate(float fStart, float fEndTime, EffectResourceStore mEffectResourceStore) {
        ArrayList<AnimationEffects> list = new ArrayList<>();
        AnimationEffects effects;
        // A filter config takes priority: its own id and built parameters are used, and effectId
        // is ignored. Without one, the bare effectId is used.
        if (null !=filterConfig)
            effects = new AnimationEffects(filterConfig.getId(), filterConfig.build(), (int) (fStart * 1000), (int) (fEndTime * 1000));
        else
            effects = new AnimationEffects(effectId, (int) (fStart * 1000), (int) (fEndTime * 1000));
        list.add(effects);
        return list;
    }
}
