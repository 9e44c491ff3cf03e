/*
 * Produces a single 500 ms clip animation over the given start and keep times, converted from
 * seconds to milliseconds. In it the clip alternates between the whole unit square and a copy
 * scaled to 0.7 about its centre, which is (0.15, 0.15, 0.85, 0.85).
 */
package com.alvaza.utils.aefragment;

import android.graphics.RectF;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.EffectResourceStore;

import java.util.ArrayList;
import java.util.List;

class ScaleClipEffectGenerator implements EffectAnimations.AnimationGenerator {
    private int duration = 500;

    public ScaleClipEffectGenerator() {
    }

    @Override
    public List<AnimationEffects> generate(float startTime, float fromKeepTime, EffectResourceStore store) {
        List<AnimationEffects> list = new ArrayList<AnimationEffects>();
        final int timeLineStart = (int) (1000 * startTime);
        final int timelineEnd = (int) (1000 * fromKeepTime);
        final AnimationEffects effect = new AnimationEffects(duration, VisualM.AnimationType.MOVE, timeLineStart, timelineEnd);

        RectF rectF1 = new RectF(0, 0, 1, 1);
        RectF rectF2 = new RectF(rectF1);

        // scratchMatrix is shared static state, so reset comes before the scale that maps rectF1
        // into rectF2.
        EffectAnimations.scratchMatrix.reset();
        EffectAnimations.scratchMatrix.setScale(0.7f, 0.7f, 0.5f, 0.5f);
        EffectAnimations.scratchMatrix.mapRect(rectF2, rectF1);
        // Two entries share 100 ms and two share 200 ms, each pair going from shrunk to full; the
        // full square is kept from 200 ms to 500 ms.
        effect.addClipTime(rectF1, 0);
        effect.addClipTime(rectF2, duration / 5);
        effect.addClipTime(rectF1, duration / 5);
        effect.addClipTime(rectF2, duration * 2 / 5);
        effect.addClipTime(rectF1, duration * 2 / 5);
        effect.addClipTime(rectF1, duration);

        list.add(effect);
        return list;
    }
}
