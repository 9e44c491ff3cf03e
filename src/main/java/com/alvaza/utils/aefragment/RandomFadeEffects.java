/*
 * Fills an interval with alternating animation effects: a hold with value 0, then a fade carrying
 * a random value from 1 to 31 that fades in and out over its halves. The random values are stored
 * in the effect resource store on first use, so a later call with the same store repeats the same
 * sequence.
 */
package com.alvaza.utils.aefragment;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.EffectResourceStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

class RandomFadeEffects implements EffectAnimations.AnimationGenerator {
    /**
     * Static, so every new instance replaces the generator that all instances share.
     */
    private static Random random;
    private int holdDuration = 100;
    private int fadeDuration = 200;

    public RandomFadeEffects() {
        random = new Random();
    }

    @Override
    public List<AnimationEffects> generate(float from, float to, EffectResourceStore effectResourceStores) {
        List<AnimationEffects> list = new ArrayList<>();
        int end = (int) (to * 1000);
        int start = (int) (from * 1000);
        int duration = end - start;
        short[] shorts = null;
        if (null != effectResourceStores) {
            try {
                shorts = (short[]) effectResourceStores.getData();
            } catch (Exception ignored) {
            }
        }
        if (null == shorts) {
            // Each value takes 300 ms, 100 for the hold and 200 for the fade. A 1 s span gives 3
            // values, and anything under 300 ms returns an empty list.
            int num = duration / (holdDuration + fadeDuration);
            if (num <= 0) {
                return list;
            }
            shorts = new short[num];

            for (int i = 0; i < shorts.length; i++) {
                shorts[i] = randomShort();
            }
            if (null != effectResourceStores) {
                effectResourceStores.setData(shorts);
            }
        }
        // Effects stop at the end time, and the last one is clipped to it. Example for 0–1 s:
        // holds at 0–100, 300–400 and 600–700, fades at 100–300, 400–600 and 700–900, then a final
        // hold at 900–1000.
        for (int i = 0; i < shorts.length; i++) {
            if (start < end) {
                AnimationEffects holdAnim = new AnimationEffects(65552, 0, start, Math.min(start + holdDuration, end));
                list.add(holdAnim);
                start += holdDuration;
                if (start < end) {
                    AnimationEffects anim = new AnimationEffects(65552, shorts[i], start, Math.min(start + fadeDuration, end));
                    anim.setFadeInOut(fadeDuration / 2, fadeDuration / 2);
                    list.add(anim);
                    start += fadeDuration;
                }
            } else {
                break;
            }
        }
        if (shorts.length > 0 && start < end) {
            AnimationEffects holdAnim = new AnimationEffects(65552, 0, start, Math.min(start + holdDuration, end));
            list.add(holdAnim);
        }
        return list;
    }

    /**
     * A draw of 0 is repeated, so the result is always between 1 and 31.
     */
    private short randomShort() {
        short number = 0;
        while (number == 0) {
            number = (short) random.nextInt(32);
        }
        return number;
    }

}
