/*
 * Builds a repeating pulse over an effect's time range. Every 500 ms step adds a fade clip and a
 * decelerating move clip, both covering the first half of the step, and the move clip shrinks a
 * clip rectangle from the full frame to two thirds of it.
 */
package com.alvaza.utils.aefragment;

import android.graphics.RectF;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.internal.editor.modal.VisualM;
import com.alvaza.models.EffectResourceStore;

import java.util.ArrayList;
import java.util.List;

class FadeMoveEffectGenerator implements EffectAnimations.AnimationGenerator {

    private int stepMs = 500;

    public FadeMoveEffectGenerator() {
    }

    @Override
    public List<AnimationEffects> generate(float timelineIn, float timelineOut, EffectResourceStore effect) {
        List<AnimationEffects> animations = new ArrayList<>();
        int timelineStartMs = (int) (timelineIn * 1000);
        int timelineEndMs = (int) (timelineOut * 1000);
        // Seconds are truncated to milliseconds. Example: 1.2 s to 2.0 s gives steps at 1200 and
        // 1700, with clips [1200,1450] and [1700,1950]; Math.min trims any clip that would run
        // past the end.
        for (int cur = timelineStartMs; cur < timelineEndMs; cur += stepMs) {
            AnimationEffects animation = new AnimationEffects(65551, cur, Math.min(timelineEndMs, cur + stepMs / 2));
            animation.setFadeInOut(stepMs / 2, 0);
            animations.add(animation);
            animation = new AnimationEffects(stepMs / 2, VisualM.AnimationType.MOVE, cur, Math.min(timelineEndMs, cur + stepMs / 2));
            animation.setAnimationType(VisualM.AnimationType.MOVE, VisualM.Interpolation.DECELERATE);
            RectF inRect = new RectF(0, 0, 1, 1);/*in from*/
            RectF outRect = new RectF(inRect);
            // The shared scratch matrix is reset before use. A scale of 0.666 about (0.5, 0.5)
            // maps the unit rect to about (0.167, 0.167, 0.833, 0.833).
            EffectAnimations.scratchMatrix.reset();
            EffectAnimations.scratchMatrix.setScale(0.666f, 0.666f, 0.5f, 0.5f);
            EffectAnimations.scratchMatrix.mapRect(outRect, inRect);
            animation.setClipRectangle(inRect, outRect);
            animations.add(animation);
        }
        return animations;
    }

}
