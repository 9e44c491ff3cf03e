package com.alvaza.utils.aefragment;

import android.graphics.RectF;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.EffectResourceStore;

import java.util.ArrayList;
import java.util.List;

/**
 * One MOVE effect over the range. The clip opens from the centre half of the frame to the full
 * frame during the first 500 ms, then holds full size.
 */
class AwakeneEffectGenerator implements EffectAnimations.AnimationGenerator {
    private int duration = 500;

    public AwakeneEffectGenerator() {
    }

    @Override
    public List<AnimationEffects> generate(float startTime, float endTime, EffectResourceStore store) {
        List<AnimationEffects> list = new ArrayList<AnimationEffects>();
        // Seconds to ms, truncated, e.g. 1.25 s gives 1250.
        final int timelineStart = (int) (1000 * startTime);
        final int timelineEnd = (int) (1000 * endTime);
        AnimationEffects effect = new AnimationEffects(duration, VisualM.AnimationType.MOVE, timelineStart, timelineEnd);
        effect.setAnimationType(VisualM.AnimationType.MOVE, VisualM.Interpolation.DECELERATE);

        RectF full = new RectF(0, 0, 1, 1);
        RectF centre = new RectF(full);
        EffectAnimations.scratchMatrix.reset();
        // The unit rectangle halved about its center: (0.25, 0.25, 0.75, 0.75).
        EffectAnimations.scratchMatrix.setScale(0.5f, 0.5f, 0.5f, 0.5f);
        EffectAnimations.scratchMatrix.mapRect(centre, full);
        effect.setClipRectangle(centre, full);
        list.add(effect);
        return list;
    }
}
