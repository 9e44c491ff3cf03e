/*
 * Checks EffectAnimations. generate turns one EffectResource, whose times are in seconds, into
 * AnimationEffects with millisecond timelines. mergeEffects folds a list of effects into a target
 * list, joining ranges of one kind and cutting them around effects of other kinds.
 * EffectResource.mergeAll, which widens one effect by others of its kind, is checked as well.
 */
package com.alvaza.utils.aefragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.EffectType;
import com.alvaza.models.internal.EffectResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EffectAnimationsTest {

    /**
     * Typed effects pass -1 as the filter id, while the filter tests pass a null type with a real
     * id instead.
     */
    private static EffectResource effect(EffectType type, float start, float end) {
        return new EffectResource(null, -1, type, start, end);
    }

    @Test
    public void generatesEachBuiltInEffect() {
        // TREMBLE: a fade step and a move step every 500 ms of 0..1.2 s.
        List<AnimationEffects> tremble = EffectAnimations.generate(effect(EffectType.TREMBLE, 0f, 1.2f));
        // 1.2 s cut into 500 ms slots gives 0–500, 500–1000 and 1000–1200, with two effects each.
        // So index 4 opens the third slot at 1000, and index 5 ends at the shortened 1200.
        assertEquals(6, tremble.size());
        assertEquals(1000, tremble.get(4).getTimelineFrom());
        assertEquals(1200, tremble.get(5).getTimelineTo());

        List<AnimationEffects> awakene = EffectAnimations.generate(effect(EffectType.AWAKENE, 1f, 3f));
        assertEquals(1, awakene.size());
        // Seconds become milliseconds, so the 3 s end gives 3000.
        assertEquals(3000, awakene.get(0).getTimelineTo());

        // HEARTBEAT: one move effect whose clip pulses twice.
        List<AnimationEffects> heartbeat = EffectAnimations.generate(effect(EffectType.HEARTBEAT, 0f, 2f));
        assertEquals(1, heartbeat.size());
        assertEquals(6, heartbeat.get(0).getClipListSize());

        // SPOTLIGHT: 1.5 s holds five 300 ms slots, each a hold and a fade.
        List<AnimationEffects> spotlight = EffectAnimations.generate(effect(EffectType.SPOTLIGHT, 1f, 2.5f));
        // 2.5 − 1 = 1.5 s, and 1500 / 300 = 5 slots. Two effects per slot give 10, the last ending
        // at 2500.
        assertEquals(10, spotlight.size());
        assertEquals(2500, spotlight.get(9).getTimelineTo());

        // An effect given by filter id is one effect over its range.
        List<AnimationEffects> filter = EffectAnimations.generate(new EffectResource(null, 65551, null, 1f, 2f));
        assertEquals(1, filter.size());
        assertEquals(1000, filter.get(0).getTimelineFrom());
        assertEquals(2000, filter.get(0).getTimelineTo());

        // SLOW gives null here, as does a range whose start lies after its end.
        assertNull(EffectAnimations.generate(effect(EffectType.SLOW, 0f, 1f)));
        assertNull(EffectAnimations.generate(effect(EffectType.TREMBLE, 2f, 1f)));
    }

    @Test
    public void mergesOverlappingEffects() {
        List<EffectResource> merged = new ArrayList<>();
        assertTrue(EffectAnimations.mergeEffects(merged, Arrays.asList(
                effect(EffectType.TREMBLE, 0f, 2f), effect(EffectType.TREMBLE, 1f, 3f))));
        // TREMBLE 0–2 and 1–3 overlap, so they become one 0–3 effect and the call returns true.
        assertEquals(1, merged.size());
        assertEquals(0f, merged.get(0).getStartTime(), 0f);
        assertEquals(3f, merged.get(0).getEndTime(), 0f);

        // Another kind inside an effect splits it around itself.
        List<EffectResource> split = new ArrayList<>();
        EffectAnimations.mergeEffects(split, Arrays.asList(
                effect(EffectType.TREMBLE, 0f, 3f), effect(EffectType.SPOTLIGHT, 1f, 2f)));
        // TREMBLE 0–3 cut by SPOTLIGHT 1–2 leaves TREMBLE 0–1 and 2–3, followed by the SPOTLIGHT
        // itself.
        assertEquals(3, split.size());
        assertEquals(1f, split.get(0).getEndTime(), 0f);
        assertEquals(2f, split.get(1).getStartTime(), 0f);
        assertEquals(EffectType.SPOTLIGHT, split.get(2).getEffectType());

        // A single effect has nothing to merge with, so the result is false.
        assertFalse(EffectAnimations.mergeEffects(new ArrayList<EffectResource>(),
                Arrays.asList(effect(EffectType.TREMBLE, 0f, 1f))));

        // A merge reports whether any range was taken in.
        EffectResource tremble = effect(EffectType.TREMBLE, 2f, 4f);
        assertFalse(tremble.mergeAll(Arrays.asList(effect(EffectType.SPOTLIGHT, 0f, 5f))));
        // The SPOTLIGHT is passed over again. The TREMBLE 6–7 is taken in even though it does not
        // touch 2–4, and the end grows to 7.
        assertTrue(tremble.mergeAll(Arrays.asList(effect(EffectType.SPOTLIGHT, 0f, 5f), effect(EffectType.TREMBLE, 6f, 7f))));
        assertEquals(7f, tremble.getEndTime(), 0f);
    }

    @Test
    public void keepsAFilterEffectWhoseIdEqualsAnEffectTypeOrdinal() {
        List<EffectResource> merged = new ArrayList<>();
        EffectAnimations.mergeEffects(merged, Arrays.asList(effect(EffectType.HEARTBEAT, 0f, 1f),
                new EffectResource(null, EffectType.HEARTBEAT.ordinal(), null, 2f, 3f)));
        // Both effects stay apart: a filter id equal to HEARTBEAT's ordinal is not read as a
        // HEARTBEAT type, and the second entry keeps its id.
        assertEquals(2, merged.size());
        assertEquals(EffectType.HEARTBEAT.ordinal(), merged.get(1).getFilterId());
    }
}
