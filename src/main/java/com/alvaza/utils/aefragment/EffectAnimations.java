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
     * Filled once in the static block; only these four types have generators.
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

    public static List<AnimationEffects> generate(EffectResource node) {
        // Null is returned for a type without generator, a null type with resource id -1, or start
        // not before end.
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

    public static boolean mergeEffects(List<EffectResource> dst, List<EffectResource> infos) {
        // With fewer than two entries nothing is merged and dst is left untouched.
        if (infos.size() <= 1)
            return false;
        int infoCnt = infos.size();
        boolean[] grouped = new boolean[infoCnt];

        // 按特效类型或资源id分组，同组内合并时间段
        SparseArray<List<EffectResource>> groups = new SparseArray<>();
        List<EffectResource> virGroup = null;
        int start;
        EffectResource virInfo, virInfo0;
        for (int i = 0; i < infoCnt; i++) {
            virInfo = infos.get(i);
            if (null != virInfo.getEffectType() && virInfo.getFilterId() == -1) {
                start = virInfo.getEffectType().ordinal();
                virGroup = groups.get(start);
            } else {
                start = virInfo.getFilterId();
                virGroup = groups.get(start);
            }
            // Only the first entry of a kind builds its group and scans all later entries; later
            // entries of that kind were already handled by that scan and are skipped here.
            if (!grouped[i]) {
                virGroup = new ArrayList<EffectResource>();

                // The first entry is stored uncopied, so trimming it below changes the caller's
                // object in infos; later entries are copied.
                virGroup.add(virInfo);
                for (int j = i + 1; j < infos.size(); j++) {
                    virInfo0 = infos.get(j);
                    if (virInfo0.getEffectType() == virInfo
                            .getEffectType()
                            && virInfo0.getFilterId() == virInfo
                            .getFilterId()) {
                        grouped[j] = true;
                        // Same kind: a non-overlapping copy is appended; otherwise the copy
                        // absorbs the group and every entry it then covers is removed before it is
                        // added.
                        if (!virInfo0.overlapsAny(virGroup)) {
                            virGroup.add(new EffectResource(virInfo0));
                        } else {
                            EffectResource merged = new EffectResource(
                                    virInfo0);
                            merged.mergeAll(virGroup);
                            ListIterator<EffectResource> lists = virGroup.listIterator();
                            EffectResource virInfo2;
                            while (lists.hasNext()) {
                                virInfo2 = lists.next();
                                if (merged.contains(virInfo2))
                                    lists.remove();
                            }
                            virGroup.add(merged);
                        }
                    } else {
                        // An entry of another kind takes precedence in time: group entries it
                        // covers are dropped, an entry covering it is split into the parts before
                        // and after it, and a partial overlap is cut back to its edge.
                        ListIterator<EffectResource> effects = virGroup.listIterator();
                        EffectResource info1;
                        while (effects.hasNext()) {
                            info1 = effects.next();
                            if (virInfo0.contains(info1)) {
                                effects.remove();
                            } else if (info1.contains(
                                    virInfo0)) {
                                effects.remove();

                                if (info1.getStartTime() < virInfo0
                                        .getStartTime()) {
                                    // ListIterator.add inserts before the cursor, so these pieces
                                    // are not visited again in this pass.
                                    effects.add(new EffectResource(info1
                                            .getFilterConfig(), info1
                                            .getFilterId(), info1
                                            .getEffectType(),
                                            info1.getStartTime(), virInfo0
                                            .getStartTime(), info1.getExtraArgs()));
                                }

                                if (virInfo0.getEndTime()
                                        < info1.getEndTime()) {
                                    effects.add(new EffectResource(info1
                                            .getFilterConfig(), info1
                                            .getFilterId(), info1
                                            .getEffectType(),
                                            virInfo0.getEndTime(), info1
                                            .getEndTime(), info1.getExtraArgs()));
                                }
                            } else if (virInfo0.overlaps(
                                    info1)) {
                                if ((info1.getEndTime() > virInfo0
                                        .getStartTime())
                                        && info1.getStartTime() < virInfo0.getStartTime()) {
                                    info1.setEndTime(virInfo0
                                            .getStartTime());
                                } else if (info1.getStartTime() < virInfo0.getEndTime()
                                        && info1.getStartTime() > virInfo0
                                        .getStartTime()) {
                                    info1.setStartTime(virInfo0.getEndTime());
                                }
                            }
                        }
                    }
                }
                List<EffectResource> stored = groups.get(start);
                if (null == stored)
                    groups.append(start, virGroup);
                else
                    stored.addAll(virGroup);
            }

        }

        // SparseArray iterates in ascending key order, so dst receives groups by type ordinal or
        // resource id, not input order; dst is appended to, not cleared.
        int groupCnt = groups.size();
        for (int i = 0; i < groupCnt; i++) {
            dst.addAll(groups.valueAt(i));
        }
        return true;
    }

    static Matrix scratchMatrix = new Matrix();

}
