/*
 * Turns effect resources into animation lists and reconciles their time ranges. A static map from
 * effect type to generator is filled once in the static block. generate picks the mapped generator
 * for a typed effect, or builds an AnimationEffectsSource for an effect with a filter id, and
 * returns null when neither applies. mergeEffects groups entries by kind and merges overlapping
 * ranges within a kind. It also trims or splits ranges that an entry of another kind covers, then
 * appends every group to dst.
 */
package com.alvaza.utils.aefragment;

import android.graphics.Matrix;
import android.util.SparseArray;

import com.alvaza.internal.editor.modal.AnimationEffects;
import com.alvaza.models.EffectResourceStore;
import com.alvaza.models.EffectType;
import com.alvaza.models.internal.EffectResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * 根据特效来生成动画
 */
public class EffectAnimations {
    /**
     * Keyed by effect type. register uses put, so registering the same type twice keeps only the
     * later generator.
     */
    private static Map<EffectType, AnimationGenerator> generators = new HashMap<EffectType, AnimationGenerator>();

    private static void register(EffectType resid,
                                 AnimationGenerator generator) {
        generators.put(resid, generator);
    }

    static {
        {
            register(EffectType.AWAKENE, new AwakeneEffectGenerator());
            register(EffectType.HEARTBEAT, new ScaleClipEffectGenerator());
            register(EffectType.TREMBLE, new FadeMoveEffectGenerator());
            register(EffectType.SPOTLIGHT, new RandomFadeEffects());
        }
    }

    public interface AnimationGenerator {
        List<AnimationEffects> generate(float start,
                                        float end, EffectResourceStore oriInfo);
    }

    /**
     * A filter id other than -1 takes precedence over the effect type. Typed lookup happens only
     * when the id is -1. Null comes back for a null type with id -1, for an unmapped type, and for
     * an empty or reversed range. For example, start 2 and end 2 returns null because the start
     * must be strictly less than the end.
     */
    public static List<AnimationEffects> generate(EffectResource node) {
        if (node.getEffectType() != null
                && node.getFilterId() == -1) {
            AnimationGenerator generator = generators.get(node
                    .getEffectType());
            if (node.getStartTime() < node.getEndTime()
                    && generator != null) {
                return generator.generate(
                        node.getStartTime(), node.getEndTime(), node);
            }
        } else {
            // An entry that has both a type and a filter id lands here and is animated from its
            // filter id and filter config.
            if (node.getFilterId() != -1) {
                AnimationGenerator
                        generator = new AnimationEffectsSource(node.getFilterId(), node.getFilterConfig());
                if (node.getStartTime() < node.getEndTime()) {
                    return generator.generate(node.getStartTime(), node.getEndTime(), node);
                }
            }
        }
        return null;
    }

    /**
     * With fewer than two entries it returns false and leaves dst untouched; otherwise it fills
     * dst and returns true. The group key is the type ordinal for typed entries and the filter id
     * otherwise. Because both kinds share one SparseArray, an ordinal and a filter id with the
     * same number end up in the same stored list.
     */
    public static boolean mergeEffects(List<EffectResource> dst, List<EffectResource> infos) {
        if (infos.size() <= 1)
            return false;
        int infoCnt = infos.size();
        boolean[] grouped = new boolean[infoCnt];

        // 按特效类型或资源id分组，同组内合并时间段
        SparseArray<List<EffectResource>> groups = new SparseArray<>();
        List<EffectResource> group = null;
        int groupKey;
        EffectResource effect, laterEffect;
        for (int i = 0; i < infoCnt; i++) {
            effect = infos.get(i);
            if (null != effect.getEffectType() && effect.getFilterId() == -1) {
                groupKey = effect.getEffectType().ordinal();
            } else {
                groupKey = effect.getFilterId();
            }
            // Only the first entry of a kind builds its group and scans all later entries; later
            // entries of that kind were already handled by that scan and are skipped here.
            if (!grouped[i]) {
                group = new ArrayList<EffectResource>();

                // The first entry goes in as the caller's own object, not a copy. The trimming
                // below calls setStartTime or setEndTime on it, which changes the caller's
                // instance.
                group.add(effect);
                for (int j = i + 1; j < infos.size(); j++) {
                    laterEffect = infos.get(j);
                    // Same kind means same type and same filter id. Such later entries are flagged
                    // so the outer loop does not start a second group for them.
                    if (laterEffect.getEffectType() == effect
                            .getEffectType()
                            && laterEffect.getFilterId() == effect
                            .getFilterId()) {
                        grouped[j] = true;
                        // A same-kind entry that overlaps nothing in the group is added as a copy.
                        if (!laterEffect.overlapsAny(group)) {
                            group.add(new EffectResource(laterEffect));
                        } else {
                            // An overlapping same-kind entry is copied and merged with the group.
                            // Every member the merged copy contains is then dropped, so one
                            // combined entry replaces the overlapping pieces.
                            EffectResource merged = new EffectResource(
                                    laterEffect);
                            merged.mergeAll(group);
                            ListIterator<EffectResource> lists = group.listIterator();
                            EffectResource member;
                            while (lists.hasNext()) {
                                member = lists.next();
                                if (merged.contains(member))
                                    lists.remove();
                            }
                            group.add(merged);
                        }
                    } else {
                        // An entry of another kind is never added here; it only cuts this group's
                        // members. It is not flagged, so it builds its own group when the outer
                        // loop reaches it.
                        ListIterator<EffectResource> effects = group.listIterator();
                        EffectResource member;
                        while (effects.hasNext()) {
                            member = effects.next();
                            if (laterEffect.contains(member)) {
                                effects.remove();
                            } else if (member.contains(
                                    laterEffect)) {
                                // A member that contains the other entry is split around it. For
                                // example, member 0–10 and other entry 3–5 leave 0–3 and 5–10. The
                                // iterator's add inserts the pieces behind the cursor, so this
                                // loop does not visit them again.
                                effects.remove();

                                if (member.getStartTime() < laterEffect
                                        .getStartTime()) {
                                    effects.add(new EffectResource(member
                                            .getFilterConfig(), member
                                            .getFilterId(), member
                                            .getEffectType(),
                                            member.getStartTime(), laterEffect
                                            .getStartTime(), member.getExtraArgs()));
                                }

                                if (laterEffect.getEndTime()
                                        < member.getEndTime()) {
                                    effects.add(new EffectResource(member
                                            .getFilterConfig(), member
                                            .getFilterId(), member
                                            .getEffectType(),
                                            laterEffect.getEndTime(), member
                                            .getEndTime(), member.getExtraArgs()));
                                }
                            } else if (laterEffect.overlaps(
                                    member)) {
                                // On a partial overlap, a member that starts first has its end cut
                                // back to the other entry's start: 0–4 against 3–6 becomes 0–3. A
                                // member that starts inside the other entry has its start moved to
                                // that entry's end: 4–8 against 3–6 becomes 6–8.
                                if ((member.getEndTime() > laterEffect
                                        .getStartTime())
                                        && member.getStartTime() < laterEffect.getStartTime()) {
                                    member.setEndTime(laterEffect
                                            .getStartTime());
                                } else if (member.getStartTime() < laterEffect.getEndTime()
                                        && member.getStartTime() > laterEffect
                                        .getStartTime()) {
                                    member.setStartTime(laterEffect.getEndTime());
                                }
                            }
                        }
                    }
                }
                // A group whose key already has a list is appended to that list instead of
                // replacing it.
                List<EffectResource> stored = groups.get(groupKey);
                if (null == stored)
                    groups.append(groupKey, group);
                else
                    stored.addAll(group);
            }

        }

        int groupCnt = groups.size();
        // SparseArray iterates in ascending key order, so dst receives the groups ordered by key,
        // not by input position.
        for (int i = 0; i < groupCnt; i++) {
            dst.addAll(groups.valueAt(i));
        }
        return true;
    }

    static Matrix scratchMatrix = new Matrix();

}
